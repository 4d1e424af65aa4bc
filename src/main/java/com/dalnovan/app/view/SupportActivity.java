/*
 * Hosts the help-and-support screen and, on resume, may cover it with a fullscreen web advert.
 * onCreate sets up the toolbar and the FAQ fragment and reads a location once. onResume builds the
 * advert address from stored control parameters plus a hotspot name taken from the Wi-Fi BSSID or
 * that location. Once the stored interval has passed, it runs an internet check whose success
 * loads the advert into a WebView. The page's script hides the WebView through
 * JoispotAdJSInterface, load errors hide it too, and back is ignored while it shows. The remaining
 * public methods are layout click handlers.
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

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.dalnovan.app.R;
import com.dalnovan.app.helper.DatabaseHelper;
import com.dalnovan.app.helper.LocationHelper;
import com.dalnovan.app.model.CodeLog;
import com.dalnovan.app.model.Locations;
import com.dalnovan.app.util.Constants;
import com.dalnovan.app.util.TrackEventsUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONObject;

public class SupportActivity extends AppCompatActivity {

    /**
     * Taken when the activity object is constructed, before onCreate runs; it is used only in
     * onCreate to add the FAQ fragment.
     */
    final FragmentManager fragmentManager = getSupportFragmentManager();

    private Context mCtx;
    private DatabaseHelper dbHelper;
    private LocationHelper locationHelper;
    private Location currentLocation;
    /**
     * Static, so the last coordinates written by any instance of this activity persist across
     * instances; they are set only in onResume, when no BSSID match exists and a location was
     * read.
     */
    private static double latitude, longitude;
    private ProgressDialog prgDialog;
    private String TAG = SupportActivity.class.getName();
    /**
     * Advert page address, rebuilt from scratch on every onResume so query parameters never pile
     * up; shouldOverrideUrlLoading compares navigations against this exact value.
     */
    private String fullscreenAdUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_left_white);
        getSupportActionBar().setTitle(R.string.str_help_and_support);
        mCtx = this;
        prgDialog = new ProgressDialog(mCtx);
        prgDialog.setCancelable(false);
        locationHelper = new LocationHelper(mCtx);
        // Read once per activity creation; later resumes reuse this possibly null location rather
        // than asking again.
        currentLocation = locationHelper.getLocation();
        dbHelper = DatabaseHelper.getHelper(mCtx);
        HelpFAQFragment tabSupport = new HelpFAQFragment();
        // The FAQ content lives in this fragment; the activity layout supplies its container and
        // the advert WebView.
        fragmentManager.beginTransaction().add(R.id.fragment_container_services, tabSupport).commit();
        TrackEventsUtil.trackEvent(mCtx, "Screen load", "Help & support screen", "P0034", -1);
    }

    /**
     * Decides on each resume whether to show the advert. With the defaults, an advert last shown
     * at 1,000,000 ms and a resume at 1,600,000 ms give a gap of 600,000, which is not above
     * 900,000 (15 minutes), so nothing happens. A resume at 2,000,000 gives a gap of 1,000,000 and
     * starts the internet check.
     */
    @Override
    protected void onResume() {
        super.onResume();
        String controlParamsStr = dbHelper.getControlParams();
        try {
            JSONObject controlParams = new JSONObject(controlParamsStr);
            fullscreenAdUrl = controlParams.getString("fullscreenAdUrl");
        } catch (Exception e) {
            // A failure to parse the stored parameters, or a missing fullscreenAdUrl key, falls
            // back to this fixed default address.
            fullscreenAdUrl = "https://www.vendor.example/uploads/fullscreen-ad.html";
        }
        String bssid;
        WifiManager wifiManager = (WifiManager) mCtx.getApplicationContext().getSystemService(WIFI_SERVICE);
        bssid = wifiManager.getConnectionInfo().getBSSID();
        // A known hotspot matched by BSSID wins over the device location. Only its host name is
        // sent, and only when it is non-empty, so a known hotspot without one adds no query at
        // all.
        Locations location = dbHelper.getLocationForBssid(bssid);
        if (location != null) {
            if (location.getLocationHostName() != null && !location.getLocationHostName().isEmpty()) {
                fullscreenAdUrl += "?hotspotname=" + Uri.encode(location.getLocationHostName());
            }
        } else {
            if (currentLocation != null) {
                latitude = currentLocation.getLatitude();
                longitude = currentLocation.getLongitude();
                // No hotspot match: the query carries latitude and longitude joined by a dash, so
                // 12.5 and 77.25 give ?hotspotname=12.5-77.25; a missing location sends 0-0
                // instead.
                fullscreenAdUrl += "?hotspotname=" + latitude + "-" + longitude;
            } else {
                fullscreenAdUrl += "?hotspotname=0-0";
            }
        }
        SharedPreferences sharedPrefs = getSharedPreferences("configVars", 0);
        // A stored value of 1, which is also the default when the key is absent, enables the
        // advert; any other value turns it off entirely.
        int showFullscreenAd = sharedPrefs.getInt("keyShowFullscreenAd", Constants.DEFAULT_SHOW_FULLSCREEN_AD);
        if (showFullscreenAd == 1) {
            long currentTs = System.currentTimeMillis();
            long fullscreenAdShownTs = sharedPrefs.getLong("keyFullscreenAdShownTs", 0);
            int fullscreenAdIntervalInMs = sharedPrefs.getInt("keyFullscreenAdIntervalInMs", 15 * 60 * 1000);
            if ((currentTs - fullscreenAdShownTs) > fullscreenAdIntervalInMs) {
                checkInternetStatus();
                SharedPreferences.Editor editor = sharedPrefs.edit();
                // The timestamp is stored as soon as the check starts, not when the advert
                // appears, so a failed or slow internet check still waits out the full interval
                // before the next attempt.
                editor.putLong("keyFullscreenAdShownTs", currentTs);
                editor.apply();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // finish only schedules the close, so the tracking call after it still runs.
                finish();
                TrackEventsUtil.trackEvent(mCtx, "Button tap", "Back tapped", "B0103", -1);
                break;
        }
        return true;
    }

    /**
     * While the advert WebView is visible, back presses are swallowed, so the user can leave only
     * after the page script or a load error hides it.
     */
    @Override
    public void onBackPressed() {
        WebView wvFullscreenAdContainer = (WebView) findViewById(R.id.wvFullscreenAdContainer);
        if (wvFullscreenAdContainer.getVisibility() == View.GONE) {
            super.onBackPressed();
        }
    }

    /**
     * Layout click handler: only the first question container reacts, opening the auto Wi-Fi login
     * FAQ, and other view ids do nothing.
     */
    public void showSolution(View view) {

        switch (view.getId()) {
            case R.id.layQuestion1Container:
                Intent intent = new Intent(mCtx, FaqAutoWifiLoginActivity.class);
                startActivity(intent);
                TrackEventsUtil.trackEvent(mCtx, "Button tap", "Help & support button clicked", "B0102", -1);
                break;
        }
    }

    /**
     * Layout click handler that turns every stored code log into a JSON array with Gson and puts
     * its text in the body of a mailto intent, letting the user pick an email app through the
     * chooser.
     */
    public void sendLogReport(View view) {
        ArrayList<CodeLog> codeLogs = dbHelper.getCodeLogs();
        Gson gson = new GsonBuilder().create();
        JsonArray codeLogsJSONArray = gson.toJsonTree(codeLogs).getAsJsonArray();
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "support@vendor.example", null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Log Report");
        emailIntent.putExtra(Intent.EXTRA_TEXT, codeLogsJSONArray.toString());
        startActivity(Intent.createChooser(emailIntent, "Send email"));
    }

    /**
     * Called only from the internet check's success callback. It enables JavaScript and turns
     * caching off so each display fetches a fresh page. It then installs a client that manages the
     * progress dialog and hides the view on errors, loads the advert and makes the view visible.
     */
    private void showFullscreenAd() {

        WebView wvFullscreenAdContainer = (WebView) findViewById(R.id.wvFullscreenAdContainer);
        WebSettings webviewSettings = wvFullscreenAdContainer.getSettings();
        webviewSettings.setJavaScriptEnabled(true);
        webviewSettings.setAppCacheEnabled(false);
        webviewSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        wvFullscreenAdContainer.setWebViewClient(new WebViewClient() {
            // Shows the non-cancelable dialog at each page start; it closes on page finish, on an
            // error, or when script reports an outcome.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                prgDialog.setMessage(getString(R.string.str_loading_please_wait));
                prgDialog.show();
                TrackEventsUtil.trackEvent(mCtx, "Advert", "Fullscreen ad request", "P0080", -1);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Only the advert address itself, compared case-insensitively, loads inside the
                // WebView. Any other navigation, such as a tap on the advert, goes to an external
                // viewer, and returning true stops the WebView from loading it.
                if (url.equalsIgnoreCase(fullscreenAdUrl)) {
                    return false;
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }
                    TrackEventsUtil.trackEvent(mCtx, "Advert", "Fullscreen ad shouldOverrideUrlLoading", "P0186", -1);
                    return true;
                }
            }

            @Override
            public void onPageFinished(final WebView view, String url) {
                super.onPageFinished(view, url);
                try {
                    // Exceptions from dismiss are swallowed so the tracking call below still runs.
                    prgDialog.dismiss();
                } catch (Exception e) {
                }
                TrackEventsUtil.trackEvent(mCtx, "Advert", "Fullscreen ad onPageFinished", "P0187", -1);
            }

            // A reported resource error dismisses the dialog and hides the advert, which also lets
            // the back key work again.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (!request.isForMainFrame()) return;
                try {
                    prgDialog.dismiss();
                } catch (Exception e) {
                }
                TrackEventsUtil.trackEvent(mCtx, "Advert", "Fullscreen ad error", "P0081", -1);
                WebView wvFullscreenAdContainer = (WebView) findViewById(R.id.wvFullscreenAdContainer);
                if (wvFullscreenAdContainer != null && wvFullscreenAdContainer.getVisibility() == View.VISIBLE) {
                    wvFullscreenAdContainer.setVisibility(View.GONE);
                }
            }

            // HTTP error statuses get the same handling as load errors.
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                if (!request.isForMainFrame()) return;
                try {
                    prgDialog.dismiss();
                } catch (Exception e) {
                }
                TrackEventsUtil.trackEvent(mCtx, "Advert", "Fullscreen ad error", "P0081", -1);
                WebView wvFullscreenAdContainer = (WebView) findViewById(R.id.wvFullscreenAdContainer);
                if (wvFullscreenAdContainer != null && wvFullscreenAdContainer.getVisibility() == View.VISIBLE) {
                    wvFullscreenAdContainer.setVisibility(View.GONE);
                }
            }
        });
        // Clears the WebView cache, disk files included, before each load; together with
        // LOAD_NO_CACHE this fetches the advert anew every time.
        wvFullscreenAdContainer.clearCache(true);
        wvFullscreenAdContainer.loadUrl(fullscreenAdUrl);
        // Exposes the callbacks below to page script under the name JoispotAdJSInterface; the page
        // reports a skip, a completion or the absence of an advert through it.
        wvFullscreenAdContainer.addJavascriptInterface(new JoispotAdJSInterface(), "JoispotAdJSInterface");
        wvFullscreenAdContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Probes connectivity with an asynchronous GET to the configured check address, and only its
     * success leads to showing the advert.
     */
    private void checkInternetStatus() {

        AsyncHttpClient client = new AsyncHttpClient();
        String url = getString(R.string.check_internet_url);
        // Five-second timeout; on a timeout or any other failure only the failure event is
        // tracked, and no advert appears until the next interval has passed.
        client.setTimeout(5000);
        TrackEventsUtil.trackEvent(mCtx, "Advert", "Fullscreen ad check internet request", "P0077", -1);
        client.get(mCtx, url, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                TrackEventsUtil.trackEvent(mCtx, "Advert", "Fullscreen ad check internet success", "P0078", -1);
                if (isFinishing()) return;
                showFullscreenAd();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                TrackEventsUtil.trackEvent(mCtx, "Advert", "Fullscreen ad check internet failure", "P0079", -1);
            }
        });
    }

    /**
     * Methods that page script calls on the advert. Each variant hides the WebView, dismisses the
     * progress dialog if it is showing and tracks an event. The overloads with arguments add the
     * advert type, location and vendor name to the tracked label.
     */
    public class JoispotAdJSInterface {

        @JavascriptInterface
        public void onAdSkip() {
            // JavaScript bridge methods run on a WebView background thread, so view visibility is
            // changed through runOnUiThread.
            runOnUiThread(new Runnable() {
                public void run() {
                    WebView wvFullscreenAdContainer = (WebView) findViewById(R.id.wvFullscreenAdContainer);
                    if (wvFullscreenAdContainer != null && wvFullscreenAdContainer.getVisibility() == View.VISIBLE) {
                        wvFullscreenAdContainer.setVisibility(View.GONE);
                    }
                }
            });
            if (prgDialog != null && prgDialog.isShowing()) {
                prgDialog.dismiss();
            }
            TrackEventsUtil.trackEvent(mCtx, "Advert", "Fullscreen ad skip", "P0074", -1);
        }

        @JavascriptInterface
        public void onAdSkip(String adtype, String location, String vendorname) {
            runOnUiThread(new Runnable() {
                public void run() {
                    WebView wvFullscreenAdContainer = (WebView) findViewById(R.id.wvFullscreenAdContainer);
                    if (wvFullscreenAdContainer != null && wvFullscreenAdContainer.getVisibility() == View.VISIBLE) {
                        wvFullscreenAdContainer.setVisibility(View.GONE);
                    }
                }
            });
            if (prgDialog != null && prgDialog.isShowing()) {
                prgDialog.dismiss();
            }
            TrackEventsUtil.trackEvent(mCtx, "Advert", "Fullscreen ad skip with params : " + " adtype :" + adtype + " location :" + location + " vendorname :" + vendorname, "P0183", -1);
        }

        @JavascriptInterface
        public void onAdComplete() {
            runOnUiThread(new Runnable() {
                public void run() {
                    WebView wvFullscreenAdContainer = (WebView) findViewById(R.id.wvFullscreenAdContainer);
                    if (wvFullscreenAdContainer != null && wvFullscreenAdContainer.getVisibility() == View.VISIBLE) {
                        wvFullscreenAdContainer.setVisibility(View.GONE);
                    }
                }
            });
            if (prgDialog != null && prgDialog.isShowing()) {
                prgDialog.dismiss();
            }
            TrackEventsUtil.trackEvent(mCtx, "Advert", "Fullscreen ad complete", "P0075", -1);
        }

        @JavascriptInterface
        public void onAdComplete(String adtype, String location, String vendorname) {
            runOnUiThread(new Runnable() {
                public void run() {
                    WebView wvFullscreenAdContainer = (WebView) findViewById(R.id.wvFullscreenAdContainer);
                    if (wvFullscreenAdContainer != null && wvFullscreenAdContainer.getVisibility() == View.VISIBLE) {
                        wvFullscreenAdContainer.setVisibility(View.GONE);
                    }
                }
            });
            if (prgDialog != null && prgDialog.isShowing()) {
                prgDialog.dismiss();
            }
            TrackEventsUtil.trackEvent(mCtx, "Advert", "Fullscreen ad complete with params : " + " adtype :" + adtype + " location :" + location + " vendorname :" + vendorname, "P0184", -1);
        }

        @JavascriptInterface
        public void onNoAdvert() {
            runOnUiThread(new Runnable() {
                public void run() {
                    WebView wvFullscreenAdContainer = (WebView) findViewById(R.id.wvFullscreenAdContainer);
                    if (wvFullscreenAdContainer != null && wvFullscreenAdContainer.getVisibility() == View.VISIBLE) {
                        wvFullscreenAdContainer.setVisibility(View.GONE);
                    }
                }
            });
            if (prgDialog != null && prgDialog.isShowing()) {
                prgDialog.dismiss();
            }
            TrackEventsUtil.trackEvent(mCtx, "Advert", "Fullscreen no ad", "P0076", -1);
        }

        @JavascriptInterface
        public void onNoAdvert(String adtype) {
            runOnUiThread(new Runnable() {
                public void run() {
                    WebView wvFullscreenAdContainer = (WebView) findViewById(R.id.wvFullscreenAdContainer);
                    if (wvFullscreenAdContainer != null && wvFullscreenAdContainer.getVisibility() == View.VISIBLE) {
                        wvFullscreenAdContainer.setVisibility(View.GONE);
                    }
                }
            });
            if (prgDialog != null && prgDialog.isShowing()) {
                prgDialog.dismiss();
            }
            TrackEventsUtil.trackEvent(mCtx, "Advert", "Fullscreen no ad with params : " + "adtype :" + adtype, "P0185", -1);
        }

    }

}
