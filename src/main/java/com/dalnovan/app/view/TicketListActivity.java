/*
 * Shows the ticket list, opens the create-ticket screen, and on resume may show a fullscreen web
 * ad over the list once enough time has passed. onCreate sets up the shared helpers (progress
 * dialog, database, location, language) that later callbacks rely on, so it must run before
 * onResume or any button handler. onResume builds the ad URL from the control params plus a
 * hotspot or coordinate suffix. A reachability check then lets showFullscreenAd load that URL into
 * a WebView, and the page reports back through JoispotAdJSInterface. An expired session, reported
 * by the fragment or by the ticket-tag request, goes through logoutUserAndShowAlertDialog, which
 * wipes local state and returns result 3000 to the caller.
 */
package com.dalnovan.app.view;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.dalnovan.app.R;
import com.dalnovan.app.application.Dalnovan;
import com.dalnovan.app.geofencing.GeofenceController;
import com.dalnovan.app.helper.DatabaseHelper;
import com.dalnovan.app.helper.LocationHelper;
import com.dalnovan.app.helper.PersistLangHelper;
import com.dalnovan.app.model.CodeLog;
import com.dalnovan.app.model.Locations;
import com.dalnovan.app.model.TicketSubject;
import com.dalnovan.app.model.UserDetail;
import com.dalnovan.app.network.AndroidAsyncHttp;
import com.dalnovan.app.receivers.Alarm;
import com.dalnovan.app.receivers.BackgroundLocationReceptor;
import com.dalnovan.app.receivers.NotifiedLocationCleaner;
import com.dalnovan.app.util.Constants;
import com.dalnovan.app.util.TrackEventsUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the fragment's listener so that TabTickets can report an expired session back to this
 * activity.
 */
public class TicketListActivity extends AppCompatActivity implements TabTickets.OnTicketsFragmentInteractionListener {
    /**
     * Shared by the ticket-tag request and the ad WebView. Several callbacks dismiss it, so most
     * dismissals are wrapped in try/catch.
     */
    private ProgressDialog prgDialog;         // Progress Dialog Object
    private Context mCtx;
    private DatabaseHelper dbHelper;
    private LocationHelper locationHelper;
    private Location currentLocation;
    /**
     * Written only in onResume from the currentLocation snapshot, and used there to build the
     * coordinate suffix of the ad URL.
     */
    private static double latitude;
    private static double longitude;
    /**
     * Rebuilt on every onResume. shouldOverrideUrlLoading compares each navigation against it, so
     * it must hold exactly the URL that was loaded.
     */
    private String fullscreenAdUrl;
    private UserDetail userDetail;
    private PersistLangHelper persistLangHelper;
    private String TAG = TicketListActivity.class.getName();
    /**
     * Used when logout removes all geofences. Only errors are acted on: the CodeLog is tagged with
     * this class name and stored through dbHelper.
     */
    private GeofenceController.GeofenceControllerListener geofenceControllerListener = new GeofenceController.GeofenceControllerListener() {
        @Override
        public void onGeofencesAdded() {

        }

        @Override
        public void onGeofencesRemoved() {

        }

        @Override
        public void onError(CodeLog codeLog) {
            codeLog.setTag(TAG);
            dbHelper.insertCodeLog(codeLog);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_list);

        mCtx = this;

        // The singleton is initialised here so that a later logout can call removeAllGeofences on
        // it.
        GeofenceController.getInstance().init(mCtx);

        //prepare progress bar
        prgDialog = new ProgressDialog(mCtx);
        prgDialog.setCancelable(false); // set progress bar not cancelable on back button

        locationHelper = new LocationHelper(mCtx);
        // The location is read only once, at creation. onResume reuses this snapshot, so a null
        // here leads to the zero-zero hotspot suffix.
        currentLocation = locationHelper.getLocation();

        dbHelper = DatabaseHelper.getHelper(mCtx);

        // userDetail supplies the k and c parameters for the ticket-tag request in onCreateTicket.
        userDetail = dbHelper.getUserDetail();

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_left_white);
        getSupportActionBar().setTitle(R.string.str_tickets);

        // add tickets fragment to activity
        FragmentManager fragmentManager = getSupportFragmentManager();
        TabTickets tabTickets = new TabTickets();
        // TabTickets lives in fragment_container_tickets and calls back through onSessionExpired.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().add(R.id.fragment_container_tickets, tabTickets).commit();
        }

        persistLangHelper = new PersistLangHelper(mCtx);

        TrackEventsUtil.trackEvent(mCtx,"Screen load","Ticket list screen","P0019",-1L);
    }

    @Override
    protected void onResume() {
        super.onResume();

        String controlParamsStr = dbHelper.getControlParams();

        // Control params are stored as a JSON string. A missing string, unparsable JSON or a
        // missing fullscreenAdUrl key all fall back to the built-in default address.
        try
        {
            JSONObject controlParams = new JSONObject(controlParamsStr);
            fullscreenAdUrl = controlParams.getString("fullscreenAdUrl");
        }
        catch (Exception e)
        {
            fullscreenAdUrl = "https://www.appvendor.example/uploads/FullscreenAd.html";
        }

        WifiManager wifiManager = (WifiManager) mCtx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The BSSID of the current Wi-Fi connection is used to look up a known location in the
        // database, and that lookup picks the branch below.
        String bssid = (wifiManager.getConnectionInfo().getBSSID());

        Locations location = dbHelper.getLocationForBssid(bssid);

        // The suffix is chosen in this order: the matched hotspot's host name, then the stored
        // coordinates, then zeros. With no match and a location of 12.5, 77.3, the URL ends in
        // ?hotspotname=12.5-77.3. A match whose host name is null or empty adds no suffix.
        if(location != null)
        {
            if(location.getLocationHostName() != null && !location.getLocationHostName().isEmpty())
            {
                fullscreenAdUrl += "?hotspotname="+Uri.encode(location.getLocationHostName());
            }
        }
        else if(currentLocation != null)
        {
            latitude = currentLocation.getLatitude();
            longitude = currentLocation.getLongitude();

            fullscreenAdUrl += "?hotspotname="+latitude+"-"+longitude;
        }
        else
        {
            fullscreenAdUrl += "?hotspotname="+0+"-"+0;
        }

        SharedPreferences sharedPrefs = getSharedPreferences("configVars", MODE_PRIVATE);

        // A stored 1, which is also the default when the key is unset, enables the ad. Any other
        // value turns it off.
        int showFullscreenAd = sharedPrefs.getInt("keyShowFullscreenAd", Constants.DEFAULT_SHOW_FULLSCREEN_AD);

        if(showFullscreenAd == 1)
        {
            long currentTs = System.currentTimeMillis();
            long fullscreenAdShownTs = sharedPrefs.getLong("keyFullscreenAdShownTs", 0);
            int fullscreenAdIntervalInMs = sharedPrefs.getInt("keyFullscreenAdIntervalInMs", Constants.DEFAULT_FULLSCREEN_AD_INTERVAL_IN_MS);

            // Throttle check. With the default interval of 900000 ms, an ad last shown at
            // 1,000,000 is skipped at 1,800,000, since the difference of 800,000 is not greater.
            // It is allowed again after 1,900,000.
            if(currentTs - fullscreenAdShownTs > fullscreenAdIntervalInMs)
            {
                checkInternetStatus();

                // The timestamp is written as soon as the reachability check starts. A failed
                // check or a page load error therefore still counts as a shown ad for the whole
                // interval.
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putLong("keyFullscreenAdShownTs", currentTs);
                editor.apply();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar up arrow is handled. Every item, including unknown ones, is reported as
        // consumed by returning true.
        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                TrackEventsUtil.trackEvent(mCtx,"Button tap","Back tapped","B0122",-1L);
                break;

            default:
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 1002 is used for every CreateTicketActivity launch in this class. Result
        // 3000 is the code the logout dialog sets, so a session expiry inside the create screen is
        // passed on to this activity's caller and closes this screen too.
        if (requestCode == Constants.REQUEST_EXIT) {
            if (resultCode == Constants.RESULT_SESSION_EXPIRED) {
                setResult(resultCode);
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // back is ignored while the fullscreen ad is shown
        WebView wvFullscreenAdContainer = (WebView)findViewById(R.id.wvFullscreenAdContainer);
        if(wvFullscreenAdContainer.getVisibility() == View.GONE)
        {
            super.onBackPressed();
        }
    }

    @Override
    public void onSessionExpired() {
        // Called by TabTickets when its own request finds the session expired.
        logoutUserAndShowAlertDialog();
    }

    /**
     * Bound to the add-ticket button. Depending on a stored flag, it either opens the create
     * screen directly or first refreshes the ticket tags from the server.
     */
    public void onCreateTicket(View view) {
        TrackEventsUtil.trackEvent(mCtx,"Button tap","Add ticket tapped","B0123",-1L);

        // keyFetchTicketSubjects says whether the tag list must be fetched before opening the
        // create screen. Unset means false, which skips the fetch.
        final SharedPreferences sharedPrefsFetchTicketSubjects = mCtx.getSharedPreferences("fetchTicketSubjects", MODE_PRIVATE);

        boolean fetchTicketSubjects = sharedPrefsFetchTicketSubjects.getBoolean("keyFetchTicketSubjects", false);

        if(fetchTicketSubjects) {
            TrackEventsUtil.trackEvent(mCtx, "API call","viewtickettags","A0049", 100L);

            // The request authenticates with k and c from the stored user detail, and asks only
            // for active tags in the persisted language.
            RequestParams params = new RequestParams();
            params.put("k", userDetail.getK());
            params.put("c", userDetail.getC());
            params.put("op", "viewtickettags");
            params.put("active_only", "1");
            params.put("call_from", "com_api");
            params.put("request_from", "3");
            params.put("node_type", "Joispot");
            params.put("lang",persistLangHelper.getCurrentPersistLang());

            AndroidAsyncHttp.post(mCtx, getString(R.string.api_reseller_url), params, new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                    // onStart runs before the request is sent, so the non-cancelable dialog covers
                    // the whole wait.
                    prgDialog.setMessage(getString(R.string.str_text_create_ticket_progress_dialog_message));
                    prgDialog.show();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        prgDialog.dismiss();

                        if (response.getString("result").equalsIgnoreCase("success")) {
                            TrackEventsUtil.trackEvent(mCtx,"API call","viewtickettags","A0049",200L);
                            // Tags are read from data.data in the response. Each entry's id and
                            // ticket_subject become one TicketSubject.
                            JSONArray jsonArray = response.getJSONObject("data").getJSONArray("data");

                            // An empty tag list opens no screen and leaves the fetch flag set, so
                            // the next tap requests the tags again.
                            if (jsonArray.length() > 0) {
                                ArrayList<TicketSubject> ticketSubjectsList = new ArrayList<TicketSubject>();

                                for (int i = 0; i < jsonArray.length(); i++) {

                                    JSONObject ticketObj = jsonArray.getJSONObject(i);

                                    TicketSubject ticketSubjectObject = new TicketSubject();
                                    ticketSubjectObject.setTagId(ticketObj.getString("id"));
                                    ticketSubjectObject.setTicketSubject(ticketObj.getString("ticket_subject"));

                                    ticketSubjectsList.add(ticketSubjectObject);
                                }

                                // The flag is cleared only after the tags are stored. An exception
                                // while parsing any entry skips this, and the next tap fetches
                                // again.
                                dbHelper.insertTicketSubjects(ticketSubjectsList);

                                SharedPreferences.Editor editor = sharedPrefsFetchTicketSubjects.edit();
                                editor.putBoolean("keyFetchTicketSubjects", false);
                                editor.apply();

                                Intent createTicketIntent = new Intent(mCtx, CreateTicketActivity.class);
                                startActivityForResult(createTicketIntent, Constants.REQUEST_EXIT);
                            }

                        } else {
                            // A non-success reply counts as an expired session only when it has an
                            // error key and data.result equals timeout, ignoring case. Any other
                            // non-success reply still opens the create screen.
                            if ((response.has("error")) && response.getJSONObject("data").getString("result").equalsIgnoreCase("timeout"))
                            {
                                logoutUserAndShowAlertDialog();
                            }
                            else
                            {
                                Intent createTicketIntent = new Intent(mCtx, CreateTicketActivity.class);
                                startActivityForResult(createTicketIntent, Constants.REQUEST_EXIT);
                                TrackEventsUtil.trackEvent(mCtx, "API call","viewtickettags","A0049", 300L);
                            }
                        }
                    } catch (JSONException e) {
                        // A malformed reply, such as one with no data object, still opens the
                        // create screen so that the user is not stuck.
                        Intent createTicketIntent = new Intent(mCtx, CreateTicketActivity.class);
                        startActivityForResult(createTicketIntent, Constants.REQUEST_EXIT);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray responseArray) {
                    try {
                        prgDialog.dismiss();
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // Network or HTTP failures with a JSON body are tracked and then open the
                    // create screen, so a failed tag fetch does not stop ticket creation.
                    TrackEventsUtil.trackEvent(mCtx, "API call","viewtickettags","A0053",400L);
                    try
                    {
                        prgDialog.dismiss();
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    Intent createTicketIntent = new Intent(mCtx, CreateTicketActivity.class);
                    startActivityForResult(createTicketIntent, Constants.REQUEST_EXIT);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Same handling as the JSON failure above, for failures whose body is not
                    // JSON.
                    TrackEventsUtil.trackEvent(mCtx, "API call","viewtickettags","A0053",400L);
                    try
                    {
                        prgDialog.dismiss();
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    Intent createTicketIntent = new Intent(mCtx, CreateTicketActivity.class);
                    startActivityForResult(createTicketIntent, Constants.REQUEST_EXIT);
                }
            });
        }
        else
        {
            // No refresh is needed, so the create screen opens directly.
            Intent createTicketIntent = new Intent(mCtx, CreateTicketActivity.class);
            startActivityForResult(createTicketIntent, Constants.REQUEST_EXIT);
        }
    }

    /**
     * Runs the full local logout only if clearApplicationData returns true. When it returns false,
     * nothing is reset and no dialog appears.
     */
    private void logoutUserAndShowAlertDialog() {
        final Dalnovan appInstance = Dalnovan.getInstance();
        boolean result = appInstance.clearApplicationData();

        if (result) {
            //Release database instance
            DatabaseHelper.releaseInstance();

            //cancel alarms
            Alarm alarm = new Alarm();
            // Three separate receiver classes each cancel their own alarm, so all three calls are
            // needed.
            alarm.cancelAlarm(mCtx);
            BackgroundLocationReceptor backgroundLocationReceptor = new BackgroundLocationReceptor();
            backgroundLocationReceptor.cancelAlarm(mCtx);
            NotifiedLocationCleaner notifiedLocationCleaner = new NotifiedLocationCleaner();
            notifiedLocationCleaner.cancelAlarm(mCtx);

            //remove all geofences
            GeofenceController.getInstance().removeAllGeofences(geofenceControllerListener);

            //clean sync date shared prefs
            SharedPreferences sharedPrefs = getSharedPreferences("SyncDate", Context.MODE_PRIVATE);
            // commit writes synchronously, so these six preference files are already empty before
            // the dialog shows and before LoginActivity starts.
            sharedPrefs.edit().clear().commit();

            SharedPreferences sharedPrefsLoginComplete = getSharedPreferences("loginComplete", Context.MODE_PRIVATE);
            sharedPrefsLoginComplete.edit().clear().commit();

            SharedPreferences sharedPrefsResetSyncData = getSharedPreferences("resetSyncData", Context.MODE_PRIVATE);
            sharedPrefsResetSyncData.edit().clear().commit();

            SharedPreferences sharedPrefsLastLoginTs = getSharedPreferences("lastLoginTs", Context.MODE_PRIVATE);
            sharedPrefsLastLoginTs.edit().clear().commit();

            SharedPreferences sharedPrefsReverifyOtp = getSharedPreferences("reverifyOtp", Context.MODE_PRIVATE);
            sharedPrefsReverifyOtp.edit().clear().commit();

            SharedPreferences sharedPrefsOtpLength = getSharedPreferences("otpLength", Context.MODE_PRIVATE);
            sharedPrefsOtpLength.edit().clear().commit();

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);

            final View view = getLayoutInflater().inflate(R.layout.alert_dialog_ok, null);
            // The dialog cannot be cancelled, so the OK button is the only way out. That ensures
            // the result code and the navigation below always run once it is shown.
            builder.setView(view).setCancelable(false);

            final AlertDialog alertDialog = builder.create();

            TextView lblTitle = (TextView) view.findViewById(R.id.lblTitle);
            lblTitle.setText(R.string.str_session_expired);

            TextView lblContent = (TextView) view.findViewById(R.id.lblContent);
            lblContent.setText(R.string.str_your_session_has_expired_please_login_again);

            Button btnPositive = (Button) view.findViewById(R.id.btnPositive);
            btnPositive.setText(R.string.str_ok);
            btnPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // OK returns 3000 to the caller (see onActivityResult), closes this screen and
                    // starts LoginActivity in its place.
                    alertDialog.dismiss();
                    setResult(Constants.RESULT_SESSION_EXPIRED);
                    finish();

                    Intent loginActivityIntent = new Intent(mCtx, LoginActivity.class);
                    startActivity(loginActivityIntent);
                }
            });

            alertDialog.show();
        }
    }

    /**
     * Loads fullscreenAdUrl into the overlay WebView and makes it visible. The page then reports a
     * skip, a completion or no ad through the bridge, and any of those, or a load error, hides the
     * overlay again. Called only from the success callback of checkInternetStatus.
     */
    private void showFullscreenAd()
    {
        WebView wvFullscreenAdContainer = (WebView)findViewById(R.id.wvFullscreenAdContainer);

        WebSettings webviewSettings = wvFullscreenAdContainer.getSettings();

        // JavaScript must be on for the page to call the bridge. Caching is disabled here and
        // clearCache runs below, so every show fetches the page fresh.
        webviewSettings.setJavaScriptEnabled(true);
        webviewSettings.setAppCacheEnabled(false);
        webviewSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        wvFullscreenAdContainer.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The progress dialog covers every page load inside the WebView. onPageFinished or
                // one of the error callbacks dismisses it.
                prgDialog.setMessage(getString(R.string.str_loading_please_wait)); // Set Progress Dialog Text
                prgDialog.show();
                TrackEventsUtil.trackEvent(mCtx,"Advert","Fullscreen ad request","P0088",-1L);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean result = false;

                // links other than the ad page itself open in an external app
                if(!url.equalsIgnoreCase(fullscreenAdUrl)) {
                    // Returning true cancels the navigation inside the WebView, which stays on the
                    // ad while ACTION_VIEW hands the link to another app. The comparison is
                    // against the full URL including the hotspotname suffix, so only that exact
                    // address loads in place.
                    result = true;
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    TrackEventsUtil.trackEvent(mCtx, "Advert", "Fullscreen ad shouldOverrideUrlLoading", "P0181", -1L);
                }
                else
                {
                    return false;
                }

                return result;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                try
                {
                    prgDialog.dismiss();
                }catch (Exception e)
                {}
                TrackEventsUtil.trackEvent(mCtx,"Advert","Fullscreen ad onPageFinished","P0182",-1L);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Hiding the overlay on an error also makes the back button work again, because
                // onBackPressed only passes back through when the WebView is GONE.
                super.onReceivedError(view, request, error);
                if (!request.isForMainFrame()) return;
                try
                {
                    prgDialog.dismiss();
                }catch (Exception e)
                {}
                TrackEventsUtil.trackEvent(mCtx,"Advert","Fullscreen ad error","P0089",-1L);

                WebView wvFullscreenAdContainer = (WebView)findViewById(R.id.wvFullscreenAdContainer);

                if (wvFullscreenAdContainer != null && wvFullscreenAdContainer.getVisibility() == View.VISIBLE) {
                    wvFullscreenAdContainer.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // HTTP error statuses are handled the same way as load errors: the dialog closes,
                // the error is tracked and the overlay is hidden.
                super.onReceivedHttpError(view, request, errorResponse);
                if (!request.isForMainFrame()) return;
                try
                {
                    prgDialog.dismiss();
                }catch (Exception e)
                {}
                TrackEventsUtil.trackEvent(mCtx,"Advert","Fullscreen ad error","P0089",-1L);

                WebView wvFullscreenAdContainer = (WebView)findViewById(R.id.wvFullscreenAdContainer);

                if (wvFullscreenAdContainer != null && wvFullscreenAdContainer.getVisibility() == View.VISIBLE) {
                    wvFullscreenAdContainer.setVisibility(View.GONE);
                }
            }
        });

        wvFullscreenAdContainer.clearCache(true);

        wvFullscreenAdContainer.loadUrl(fullscreenAdUrl);

        // The page reaches this bridge as the global object JoispotAdJSInterface.
        wvFullscreenAdContainer.addJavascriptInterface(new JoispotAdJSInterface(), "JoispotAdJSInterface");

        // VISIBLE is the state that onBackPressed and the bridge callbacks test to decide whether
        // the ad is still on screen.
        wvFullscreenAdContainer.setVisibility(View.VISIBLE);
    }

    /**
     * The WebView calls these methods from page script on a background thread, so view changes are
     * posted with runOnUiThread. Each pair of overloads behaves the same way and differs only in
     * the tracked label, which in the parameter versions includes the page-supplied values.
     */
    public class JoispotAdJSInterface
    {
        @JavascriptInterface
        public void onAdSkip()
        {
            // The visibility check makes repeated hide calls harmless, for example when the page
            // reports both a skip and an error.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebView wvFullscreenAdContainer = (WebView)findViewById(R.id.wvFullscreenAdContainer);
                    if (wvFullscreenAdContainer != null && wvFullscreenAdContainer.getVisibility() == View.VISIBLE) {
                        wvFullscreenAdContainer.setVisibility(View.GONE);
                    }
                }
            });

            if(prgDialog != null && prgDialog.isShowing())
                prgDialog.dismiss();

            TrackEventsUtil.trackEvent(mCtx,"Advert","Fullscreen ad skip","P0082",-1L);
        }

        @JavascriptInterface
        public void onAdSkip(String adtype, String location, String vendorname)
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebView wvFullscreenAdContainer = (WebView)findViewById(R.id.wvFullscreenAdContainer);
                    if (wvFullscreenAdContainer != null && wvFullscreenAdContainer.getVisibility() == View.VISIBLE) {
                        wvFullscreenAdContainer.setVisibility(View.GONE);
                    }
                }
            });

            if(prgDialog != null && prgDialog.isShowing())
                prgDialog.dismiss();

            // The page-supplied strings are joined into the event label exactly as received.
            TrackEventsUtil.trackEvent(mCtx, "Advert", "Fullscreen ad skip with params :  adtype :" + adtype + " location :" + location + " vendorname :" + vendorname, "P0178", -1L);
        }
        @JavascriptInterface
        public void onAdComplete()
        {
            // Same hide-dismiss-track sequence as onAdSkip, reported when the ad plays to its end.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebView wvFullscreenAdContainer = (WebView)findViewById(R.id.wvFullscreenAdContainer);
                    if (wvFullscreenAdContainer != null && wvFullscreenAdContainer.getVisibility() == View.VISIBLE) {
                        wvFullscreenAdContainer.setVisibility(View.GONE);
                    }
                }
            });

            if(prgDialog != null && prgDialog.isShowing())
                prgDialog.dismiss();

            TrackEventsUtil.trackEvent(mCtx,"Advert","Fullscreen ad complete","P0083",-1L);
        }

        @JavascriptInterface
        public void onAdComplete(String adtype, String location, String vendorname)
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebView wvFullscreenAdContainer = (WebView)findViewById(R.id.wvFullscreenAdContainer);
                    if (wvFullscreenAdContainer != null && wvFullscreenAdContainer.getVisibility() == View.VISIBLE) {
                        wvFullscreenAdContainer.setVisibility(View.GONE);
                    }
                }
            });

            if(prgDialog != null && prgDialog.isShowing())
                prgDialog.dismiss();

            TrackEventsUtil.trackEvent(mCtx,"Advert","Fullscreen ad complete with params :  adtype :" + adtype + " location :" + location + " vendorname :" + vendorname,"P0179",-1L);
        }

        @JavascriptInterface
        public void onNoAdvert()
        {
            // Reported when the page has no ad to show. The overlay closes the same way, so the
            // list becomes usable at once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebView wvFullscreenAdContainer = (WebView)findViewById(R.id.wvFullscreenAdContainer);
                    if (wvFullscreenAdContainer != null && wvFullscreenAdContainer.getVisibility() == View.VISIBLE) {
                        wvFullscreenAdContainer.setVisibility(View.GONE);
                    }
                }
            });

            if(prgDialog != null && prgDialog.isShowing())
                prgDialog.dismiss();

            TrackEventsUtil.trackEvent(mCtx,"Advert","Fullscreen no ad","P0084",-1L);
        }

        @JavascriptInterface
        public void onNoAdvert(String adtype)
        {
            // Same as the no-argument onNoAdvert, but the tracked label also carries the adtype
            // the page passed in.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebView wvFullscreenAdContainer = (WebView)findViewById(R.id.wvFullscreenAdContainer);
                    if (wvFullscreenAdContainer != null && wvFullscreenAdContainer.getVisibility() == View.VISIBLE) {
                        wvFullscreenAdContainer.setVisibility(View.GONE);
                    }
                }
            });

            if(prgDialog != null && prgDialog.isShowing())
                prgDialog.dismiss();

            TrackEventsUtil.trackEvent(mCtx,"Advert","Fullscreen no ad with params : adtype :" + adtype,"P0179",-1L);
        }
    }

    /**
     * Runs a plain GET against check_internet_url with a 5000 ms timeout, and loads the ad WebView
     * only if that request succeeds. On failure the event is tracked and the ad is skipped until
     * the next interval, because onResume has already stored the shown timestamp.
     */
    private void checkInternetStatus()
    {
        AsyncHttpClient client = new AsyncHttpClient();

        String url = getString(R.string.check_internet_url);

        client.setTimeout(5000);

        TrackEventsUtil.trackEvent(mCtx,"Advert","Fullscreen ad check internet request","P0085",-1L);

        client.get(mCtx, url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                TrackEventsUtil.trackEvent(mCtx,"Advert","Fullscreen ad check internet success","P0086",-1L);
                // A successful probe is the only path that calls showFullscreenAd.
                if (isFinishing()) return;
                showFullscreenAd();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                TrackEventsUtil.trackEvent(mCtx,"Advert","Fullscreen ad check internet failure","P0087",-1L);
            }
        });
    }
}
