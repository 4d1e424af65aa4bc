/*
 * Shows the user's support tickets from the local database in a list, with an optional web banner
 * above it. onCreate builds the banner URL and, when a preference flag is set, posts a ticket
 * request to the mobile API, stores the parsed tickets and clears the flag. onCreateView loads the
 * stored tickets into a list that the adapter keeps. populateTicketList, run after a fetch and on
 * every resume, appends any new database rows to that list. The banner loads only after a
 * connectivity probe succeeds, and page script can hide it through a JavaScript bridge.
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
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dalnovan.app.R;
import com.dalnovan.app.adapters.TicketListAdapter;
import com.dalnovan.app.application.Dalnovan;
import com.dalnovan.app.helper.DatabaseHelper;
import com.dalnovan.app.helper.LocationHelper;
import com.dalnovan.app.helper.PersistLangHelper;
import com.dalnovan.app.model.Locations;
import com.dalnovan.app.model.Services;
import com.dalnovan.app.model.Ticket;
import com.dalnovan.app.model.UserDetail;
import com.dalnovan.app.network.AndroidAsyncHttp;
import com.dalnovan.app.util.Constants;
import com.dalnovan.app.util.TrackEventsUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on the lifecycle order onAttach, onCreate, onCreateView, onResume: onCreate sets up
 * dbHelper, prgDialog and bannerAdUrl, which the later methods use without checking them.
 */
public class TabTickets extends Fragment {

    private static String TAG = "TabTickets";
    /**
     * Static, so the value is shared across all instances; it is written only when no stored
     * location matches the current Wi-Fi BSSID.
     */
    private static double latitude;
    private static double longitude;
    private Tracker mTracker;
    private Context mCtx;
    /**
     * May be null; onCreate then uses "0-0" as the hotspot name.
     */
    private Location currentLocation;
    private LocationHelper locationHelper;
    private DatabaseHelper dbHelper;
    private UserDetail userDetail;
    private PersistLangHelper persistLangHelper;
    private OnTicketsFragmentInteractionListener mListener;
    private ProgressDialog prgDialog;
    private ListView listTickets;
    /**
     * Filled from the database in onCreateView and only grown afterwards by populateTicketList;
     * the adapter is built on this same list, so notifyDataSetChanged is enough to show appended
     * tickets.
     */
    private ArrayList<Ticket> ticketArrayList;
    /**
     * Stays null while no tickets exist; populateTicketList uses that null to decide whether to
     * build the list UI.
     */
    private TicketListAdapter adapter;
    private WebView wvBannerAdContainer;
    private LinearLayout layNoTicketsContainer;
    private View rootView;
    /**
     * Built once in onCreate; shouldOverrideUrlLoading compares each navigation against this exact
     * string.
     */
    private String bannerAdUrl;

    /**
     * Profile picture URL with a "&t=" millisecond suffix, so each refresh yields a distinct URL;
     * it is passed to ViewTicketActivity.
     */
    private String profilePicUrl;

    /**
     * Public static flag that onResume checks and clears, so the picture URL is rebuilt at most
     * once per setting.
     */
    public static boolean isProfilePicRefreshRequired = false;

    public TabTickets() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtain the shared Tracker instance.
        Dalnovan application = Dalnovan.getInstance();
        // Used in onResume to send a screen view on every resume.
        mTracker = application.getDefaultTracker();

        mCtx = getActivity();
        locationHelper = new LocationHelper(mCtx);
        // The result may be null; the hotspot-name logic below handles that case.
        currentLocation = locationHelper.getLocation();

        dbHelper = DatabaseHelper.getHelper(mCtx);
        userDetail = dbHelper.getUserDetail();

        persistLangHelper = new PersistLangHelper(mCtx);

        // Created here so the network callbacks below can show it; onCreateView makes a new one
        // only if this is still null.
        prgDialog = new ProgressDialog(mCtx);
        prgDialog.setCancelable(false);

        // Any exception here (invalid JSON or a missing "bannerAdUrl" key) falls back to the fixed
        // default URL.
        String controlParamsStr = dbHelper.getControlParams();

        try {
            JSONObject controlParamsJson = new JSONObject(controlParamsStr);
            bannerAdUrl = controlParamsJson.getString("bannerAdUrl");
        } catch (Exception e) {
            bannerAdUrl = "https://www.app-host.example/uploads/BannerAd.html";
        }

        WifiManager wm = (WifiManager) mCtx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The BSSID of the current Wi-Fi connection is the key for looking up a stored location
        // record.
        String bssid = wm.getConnectionInfo().getBSSID();

        // Appends the hotspotname parameter in one of three ways: an encoded host name (a host
        // name "Cafe A" gives "?hotspotname=Cafe%20A"), coordinates (12.5 and 77.25 give
        // "?hotspotname=12.5-77.25"), or "0-0". A matching location with an empty host name
        // appends nothing.
        Locations location = dbHelper.getLocationForBssid(bssid);
        if (location != null) {
            if (location.getLocationHostName() != null && !location.getLocationHostName().isEmpty()) {
                bannerAdUrl += "?hotspotname=" + Uri.encode(location.getLocationHostName());
            }
        } else {
            if (currentLocation != null) {
                latitude = currentLocation.getLatitude();
                longitude = currentLocation.getLongitude();
                bannerAdUrl += "?hotspotname=" + latitude + "-" + longitude;
            } else {
                bannerAdUrl += "?hotspotname=0-0";
            }
        }

        // Defaults to false, so no network fetch happens unless the flag has been set; it is
        // cleared only after a response is handled without a JSONException.
        SharedPreferences sharedPrefsTicketFetch = mCtx.getSharedPreferences("fetchTickets", 0);
        boolean isTicketFetchRequired = sharedPrefsTicketFetch.getBoolean("keyFetchTickets", false);

        if (isTicketFetchRequired) {
            // Credentials come from the stored user detail, and the language from the persisted
            // setting.
            RequestParams requestParams = new RequestParams();
            requestParams.put("k", userDetail.getK());
            requestParams.put("c", userDetail.getC());
            requestParams.put("node_type", "Joispot".toLowerCase());
            requestParams.put("app_name", "Android");
            requestParams.put("call_from", "dashboard");
            requestParams.put("op", "customerTickets");
            requestParams.put("request_from", "3");
            requestParams.put("lang", persistLangHelper.getCurrentPersistLang());

            // The timeout is 5 * 60 * 1000 = 300000 ms, which is five minutes.
            AndroidAsyncHttp.post(mCtx, getString(R.string.mobile_api_url), 5 * 60 * 1000, requestParams, new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                    prgDialog.setMessage(getString(R.string.str_fetching_tickets_please_wait));
                    prgDialog.show();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // Hide Progress Dialog
                    prgDialog.dismiss();

                    // Stays true for a success result, for an empty data array and for a
                    // non-success result. Only a JSONException clears it, which leaves the fetch
                    // flag set so the next onCreate tries again.
                    boolean doPopulateTicketList = true;

                    try {
                        String result = response.getString("result");
                        if (result.equalsIgnoreCase("success")) {
                            // Each field is read with getString, so one missing key throws
                            // JSONException for the whole batch. Because insertTickets runs after
                            // the loop, nothing is stored in that case.
                            JSONArray arr = response.getJSONArray("data");
                            int len = arr.length();

                            if (len > 0) {
                                ArrayList<Ticket> ticketsList = new ArrayList<>();

                                for (int i = 0; i < len; i++) {
                                    JSONObject jsonObject = arr.getJSONObject(i);

                                    Ticket ticket = new Ticket();
                                    ticket.setTicketId(jsonObject.getString("ticket_id"));
                                    ticket.setUserId(jsonObject.getString("user_id"));
                                    ticket.setDepartmentId(jsonObject.getString("department_id"));
                                    ticket.setTicketSubject(jsonObject.getString("ticket_subject"));
                                    ticket.setTicketStatus(jsonObject.getString("ticket_status"));
                                    ticket.setTicketStatusLabel(jsonObject.getString("ticket_status_label"));
                                    ticket.setServiceId(jsonObject.getString("service_id"));
                                    ticket.setStartTime(jsonObject.getString("start_time"));
                                    ticket.setEndTime(jsonObject.getString("end_time"));
                                    ticket.setProdId(jsonObject.getString("product_id"));
                                    ticket.setTicketMessages(jsonObject.getString("billing_ticket_comment"));
                                    ticket.setAvailabilityId(jsonObject.getString("availability_id"));

                                    ticketsList.add(ticket);
                                }

                                // Tickets go to the database, not to the list; populateTicketList
                                // reads them back from there.
                                dbHelper.insertTickets(ticketsList);
                            }
                        } else {
                            // The listener is told the session expired only when an "error" key is
                            // present and data.result equals "timeout", ignoring case, and the
                            // fragment is still attached.
                            if (response.has("error")) {
                                JSONObject errorObj = response.getJSONObject("data");
                                String errorMsg = errorObj.getString("result");
                                if (errorMsg.equalsIgnoreCase("timeout") && mListener != null) {
                                    mListener.onSessionExpired();
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        doPopulateTicketList = false;
                    }

                    // The flag is cleared before repopulating, so a later onCreate skips the
                    // fetch.
                    if (doPopulateTicketList) {
                        SharedPreferences sharedPrefsFetchTickets = mCtx.getSharedPreferences("fetchTickets", 0);
                        SharedPreferences.Editor editor = sharedPrefsFetchTickets.edit();
                        editor.putBoolean("keyFetchTickets", false);
                        editor.apply();

                        populateTicketList();
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    // A top-level array response only closes the dialog: nothing is parsed and the
                    // fetch flag stays set.
                    try {
                        // Hide Progress Dialog
                        prgDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // Hide Progress Dialog
                    String errMsg = throwable.getMessage() + ": " + statusCode;

                    switch (statusCode) {
                        case 0: {
                            errMsg = getString(R.string.str_error_0);
                            break;
                        }
                        case 404: {
                            errMsg = getString(R.string.str_error_404);
                            break;
                        }
                        case 500: {
                            errMsg = getString(R.string.str_error_500);
                            break;
                        }
                    }

                    // Dismissing is wrapped because the dialog's window may no longer be attached
                    // when the response arrives.
                    try {
                        prgDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Toast.makeText(mCtx, errMsg, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                    // Hide Progress Dialog
                    String errMsg = t.getMessage() + ": " + statusCode;

                    switch (statusCode) {
                        case 0: {
                            errMsg = getString(R.string.str_error_0);
                            break;
                        }
                        case 404: {
                            errMsg = getString(R.string.str_error_404);
                            break;
                        }
                        case 500: {
                            errMsg = getString(R.string.str_error_500);
                            break;
                        }
                    }

                    try {
                        prgDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Toast.makeText(mCtx, errMsg, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        rootView = inflater.inflate(R.layout.fragment_tab_tickets, container, false);

        mCtx = getActivity();
        listTickets = (ListView) rootView.findViewById(R.id.listTickets);

        // A fallback for when onCreate did not run on this instance.
        if (prgDialog == null) {
            prgDialog = new ProgressDialog(getActivity());
        }

        // This dialog is shown and dismissed within this same synchronous method.
        prgDialog.setMessage("Fetching Tickets. Please wait...");
        prgDialog.show();

        wvBannerAdContainer = (WebView) rootView.findViewById(R.id.wvBannerAdContainer);

        SharedPreferences sharedPrefsConfigVars = mCtx.getSharedPreferences("configVars", 0);
        // The banner is used only when the stored config value is exactly 1; any other value hides
        // the web view.
        int showBannerAd = sharedPrefsConfigVars.getInt("keyShowBannerAd", Constants.DEFAULT_SHOW_BANNER_AD);

        if (showBannerAd == 1) {
            // Connectivity is checked first, and loadBannerAd runs only from that check's success
            // callback.
            checkInternetStatus();
        } else {
            wvBannerAdContainer.setVisibility(View.GONE);
        }

        // Sets the list the adapter and populateTicketList share from here on.
        ticketArrayList = dbHelper.getTickets("3");


        // When tickets exist, the adapter is built here, so later calls to populateTicketList only
        // notify it.
        if (ticketArrayList.size() > 0) {
            profilePicUrl = dbHelper.getUserDetail().getProfilePicUrl();
            // Appending the current time makes each built URL differ, for example "...&t=123456".
            profilePicUrl += "&t=" + System.currentTimeMillis();

            adapter = new TicketListAdapter(getActivity(), ticketArrayList);
            listTickets.setAdapter(adapter);

            listTickets.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // This listener reads the ticket values from the tapped row's TextViews rather
                    // than from the list.
                    Intent viewTicketIntent = new Intent(getActivity(), ViewTicketActivity.class);

                    // Extract ticket number from the tapped ticket
                    TextView lblTicketNo = (TextView) view.findViewById(R.id.lblTicketNo);
                    String strTicketNo = lblTicketNo.getText().toString();
                    viewTicketIntent.putExtra("ticketId", strTicketNo);

                    TextView lblTicketSubject = (TextView) view.findViewById(R.id.lblTicketSubject);
                    String strTicketSubject = lblTicketSubject.getText().toString();
                    viewTicketIntent.putExtra("ticketSubject", strTicketSubject);

                    TextView lblTicketDate = (TextView) view.findViewById(R.id.lblTicketDate);
                    String strTicketDate = lblTicketDate.getText().toString();
                    viewTicketIntent.putExtra("ticketDate", strTicketDate);

                    viewTicketIntent.putExtra("profilePicUrl", profilePicUrl);

                    getActivity().startActivityForResult(viewTicketIntent, Constants.REQUEST_EXIT);

                }
            });
        } else {
            // With no tickets, the empty-state layout is looked up and shown only here.
            // populateTicketList later hides it through this field when tickets first appear.
            listTickets.setVisibility(View.GONE);

            layNoTicketsContainer = (LinearLayout) rootView.findViewById(R.id.layNoTicketsContainer);
            layNoTicketsContainer.setVisibility(View.VISIBLE);
        }

        // The add-ticket button shows only when at least one service is stored.
        ArrayList<Services> servicesArrayList = dbHelper.getServices();
        FloatingActionButton fabAddTicket = (FloatingActionButton)rootView.findViewById(R.id.fabAddTicket);
        if (servicesArrayList.size() > 0) {
            fabAddTicket.setVisibility(View.VISIBLE);
        } else {
            fabAddTicket.setVisibility(View.GONE);
        }

        prgDialog.dismiss();
        return rootView;
    }

    /**
     * Fails fast if the host activity cannot receive onSessionExpired, because the fetch callback
     * relies on it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnTicketsFragmentInteractionListener) {
            mListener = (OnTicketsFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnTicketsFragmentInteractionListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilds the picture URL with a new timestamp when requested, then clears the flag so it
        // is not rebuilt again.
        if (isProfilePicRefreshRequired) {
            profilePicUrl = dbHelper.getUserDetail().getProfilePicUrl();
            profilePicUrl += "&t=" + System.currentTimeMillis();

            isProfilePicRefreshRequired = false;
        }

        // Runs on every resume, so tickets inserted while the screen was away appear when it
        // returns.
        populateTicketList();

        // Set screen name.
        mTracker.setScreenName("Ticket list screen");
        // Send a screen view.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a late network callback does not call into a detached activity; onSuccess
        // checks it for null.
        mListener = null;
    }

    /**
     * Merges stored tickets into the displayed list. removeAll uses Ticket's equals, so it decides
     * which rows count as already shown. If the list holds A and B and the database returns A, B
     * and C, only C is appended.
     */
    private void populateTicketList() {
        Collection<Ticket> tickets = dbHelper.getTickets("3");
        tickets.removeAll(ticketArrayList);
        ticketArrayList.addAll(tickets);

        // A null adapter means the list was empty when the view was created, so the list UI is
        // built now if tickets have arrived.
        if (adapter == null) {
            if (ticketArrayList.size() > 0) {
                layNoTicketsContainer.setVisibility(View.GONE);
                listTickets.setVisibility(View.VISIBLE);

                profilePicUrl = dbHelper.getUserDetail().getProfilePicUrl();
                profilePicUrl += "&t=" + System.currentTimeMillis();

                adapter = new TicketListAdapter(getActivity(), ticketArrayList);
                listTickets.setAdapter(adapter);

                listTickets.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Reads the ticket by position from the shared list, which matches the
                        // adapter because both use the same list.
                        Ticket ticketObj = ticketArrayList.get(position);

                        String strTicketNo = ticketObj.getTicketId();
                        String strTicketSubject = ticketObj.getTicketSubject();
                        String strTicketDate = ticketObj.getStartTime();

                        Intent viewTicketIntent = new Intent(mCtx, ViewTicketActivity.class);
                        viewTicketIntent.putExtra("ticketId", strTicketNo);
                        viewTicketIntent.putExtra("ticketSubject", strTicketSubject);
                        viewTicketIntent.putExtra("ticketDate", strTicketDate);
                        viewTicketIntent.putExtra("profilePicUrl", profilePicUrl);

                        getActivity().startActivityForResult(viewTicketIntent, Constants.REQUEST_EXIT);

                    }
                });
            }
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Probes a fixed URL with a 5000 ms timeout before any banner request, and logs an analytics
     * event first.
     */
    private void checkInternetStatus() {
        AsyncHttpClient client = new AsyncHttpClient();
        String internetTestUrl = getString(R.string.check_internet_url);

        // Set time-out time (5 seconds)
        client.setTimeout(5000);

        TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad request", "P0117", -1L);

        client.get(mCtx, internetTestUrl, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad check internet success", "P0118", -1L);
                // Only a successful probe loads the banner; on failure the web view is never
                // loaded.
                loadBannerAd();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad check internet failure", "P0119", -1L);
            }
        });
    }

    /**
     * JavaScript is enabled for the page's bridge calls, and caching is off so each load fetches
     * the page again.
     */
    private void loadBannerAd() {
        WebSettings webviewSettings = wvBannerAdContainer.getSettings();
        webviewSettings.setJavaScriptEnabled(true);
        webviewSettings.setAppCacheEnabled(false);
        webviewSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        wvBannerAdContainer.loadUrl(bannerAdUrl);

        wvBannerAdContainer.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad request", "P0120", -1L);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any URL other than the banner URL (compared ignoring case) opens outside the app
                // with ACTION_VIEW, and returning true stops the WebView from navigating. If no
                // app can handle the URL, the exception is ignored but the event is still logged.
                if (!url.equalsIgnoreCase(bannerAdUrl)) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                    }
                    TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad request", "P0210", -1L);
                    return true;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad request", "P0211", -1L);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Errors for sub-resources such as images are ignored; only a main-frame failure
                // hides the banner.
                if (!request.isForMainFrame()) return;

                TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad error", "P0121", -1L);

                // Looks the view up again through rootView and hides it only if it is currently
                // visible.
                WebView wvBannerAdContainer = (WebView) rootView.findViewById(R.id.wvBannerAdContainer);
                if (wvBannerAdContainer != null) {
                    if (wvBannerAdContainer.getVisibility() == View.VISIBLE) {
                        wvBannerAdContainer.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                // HTTP error statuses follow the same main-frame rule and hide the banner the same
                // way.
                if (!request.isForMainFrame()) return;
                TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad error", "P0121", -1L);
                WebView wvBannerAdContainer = (WebView) rootView.findViewById(R.id.wvBannerAdContainer);
                if (wvBannerAdContainer != null) {
                    if (wvBannerAdContainer.getVisibility() == View.VISIBLE) {
                        wvBannerAdContainer.setVisibility(View.GONE);
                    }
                }
            }
        });

        // Registers the bridge under the name that page script uses to call onNoAdvert.
        wvBannerAdContainer.addJavascriptInterface(new JoispotAdJSInterface(), "JoispotAdJSInterface");
    }

    /**
     * Bridge methods are called on a WebView background thread, so each one posts its view change
     * to the main looper.
     */
    public class JoispotAdJSInterface {
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void onNoAdvert() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    WebView wvBannerAdContainer = (WebView) rootView.findViewById(R.id.wvBannerAdContainer);
                    if (wvBannerAdContainer != null) {
                        if (wvBannerAdContainer.getVisibility() == View.VISIBLE) {
                            wvBannerAdContainer.setVisibility(View.GONE);
                        }
                    }
                }
            });

            if (prgDialog != null) {
                if (prgDialog.isShowing()) {
                    prgDialog.dismiss();
                }
            }

            TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner no ad", "P0116", -1L);
        }

        @JavascriptInterface
        @SuppressWarnings("unused")
        public void onNoAdvert(final String adtype) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    WebView wvBannerAdContainer = (WebView) rootView.findViewById(R.id.wvBannerAdContainer);
                    if (wvBannerAdContainer != null) {
                        if (wvBannerAdContainer.getVisibility() == View.VISIBLE) {
                            wvBannerAdContainer.setVisibility(View.GONE);
                        }
                    }
                }
            });

            if (prgDialog != null) {
                if (prgDialog.isShowing()) {
                    prgDialog.dismiss();
                }
            }

            TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner no ad with params : adtype :" + adtype, "P0209", -1L);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    interface OnTicketsFragmentInteractionListener {
        /**
         * Called when a ticket fetch reports a "timeout" result.
         */
        void onSessionExpired();
    }
}
