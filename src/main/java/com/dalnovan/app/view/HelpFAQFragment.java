/*
 * Shows the help and FAQ screen with an optional banner ad and an optional contact-us label, and
 * reports a screen view to the analytics tracker on creation. onCreateView reads a stored flag:
 * when it is 1 it starts an asynchronous connectivity check, otherwise the banner WebView is
 * hidden. The banner address is built from the control params plus a hotspotname query, which
 * comes from the record for the connected BSSID or from the device's coordinates. After a
 * successful check, loadBannerAd loads that address; page errors or a no-ad callback hide the
 * banner but leave the screen open. The control params also decide whether the contact-us text
 * appears.
 */
package com.dalnovan.app.view;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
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
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dalnovan.app.R;
import com.dalnovan.app.application.Dalnovan;
import com.dalnovan.app.helper.DatabaseHelper;
import com.dalnovan.app.helper.LocationHelper;
import com.dalnovan.app.model.Locations;
import com.dalnovan.app.util.Constants;
import com.dalnovan.app.util.TrackEventsUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Simple {@link Fragment} subclass.
 */
@SuppressWarnings("deprecation")
public class HelpFAQFragment extends Fragment {

    private JSONObject controlParams;

    private DatabaseHelper dbHelper;

    private Tracker mTracker;

    private TextView lblContactUs;

    // Context.
    private Context mCtx;

    private View rootView;
    /**
     * Set in onCreateView; the page client and the bridge look the view up again from rootView
     * instead of reading this field.
     */
    private WebView wvBannerAdContainer;

    private ProgressDialog prgDialog;

    // Stores the link of banner ad url.
    private String bannerAdUrl;

    /**
     * Static, so these are shared by every instance of this fragment and hold the last coordinates
     * written.
     */
    private static double latitude;
    private static double longitude;

    private LocationHelper locationHelper;
    private Location currentLocation;

    private static String TAG = "HelpFAQFragment";

    public HelpFAQFragment() {
        // Required empty public constructor
    }

    /**
     * Runs before onCreateView. The screen name is set on the shared tracker before the
     * screen-view hit is sent, so that hit carries it.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtain the shared Tracker instance.
        Dalnovan application = Dalnovan.getInstance();
        mTracker = application.getDefaultTracker();

        mTracker.setScreenName("Help & FAQ");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the view to container itself.
        rootView = inflater.inflate(R.layout.fragment_help_faq, container, false);

        // getActivity supplies the Context for the dialog, location helper, preferences and
        // database; it is non-null only while the fragment is attached.
        mCtx = getActivity();

        prgDialog = new ProgressDialog(mCtx);
        // Set Cancelable as False
        prgDialog.setCancelable(false);

        locationHelper = new LocationHelper(mCtx);  // Context reference.
        // Fetch user current location
        currentLocation = locationHelper.getLocation();

        wvBannerAdContainer = (WebView) rootView.findViewById(R.id.wvBannerAdContainer);

        // A missing key falls back to Constants.DEFAULT_SHOW_BANNER_AD; only exactly 1 starts the
        // check, and any other value hides the banner.
        int showBannerAd = mCtx.getSharedPreferences("configVars", Context.MODE_PRIVATE).getInt("keyShowBannerAd", Constants.DEFAULT_SHOW_BANNER_AD);

        if (showBannerAd == 1) {
            // loadBannerAd, which reads bannerAdUrl, runs only from this request's success
            // callback, not directly here.
            checkInternetStatus();
        } else {
            wvBannerAdContainer.setVisibility(View.GONE);
        }

        // Initialize the contact us label.
        lblContactUs = (TextView) rootView.findViewById(R.id.lblContactUs);

        // DatabaseHelper
        dbHelper = DatabaseHelper.getHelper(mCtx);

        // Get control params from DB
        String controlParamsStr = dbHelper.getControlParams();

        JSONObject controlParams;
        try {
            controlParams = new JSONObject(controlParamsStr);
            // Malformed JSON or a missing bannerAdUrl key falls back to the fixed default address.
            bannerAdUrl = controlParams.getString("bannerAdUrl");
        } catch (Exception e) {
            bannerAdUrl = "https://www.hotspot-ads.example/uploads/JoispotBannerAd.html";
        }

        // Look up the hotspot for the connected BSSID.
        WifiManager wifi = (WifiManager) mCtx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifi.getConnectionInfo();
        // getBSSID can be null when no network is connected; it is passed to the lookup unchanged.
        String currentBssid = wifiInfo.getBSSID();

        Locations location = dbHelper.getLocationForBssid(currentBssid);

        // Set ad url path according to the hotspots params.
        if (location != null) {
            if (location.getLocationHostName() != null && !location.getLocationHostName().isEmpty()) {
                // A record with a null or empty host name leaves the address without any query;
                // other names are percent-encoded.
                bannerAdUrl += "?hotspotname=" + Uri.encode(location.getLocationHostName());
            }
        } else {
            if (currentLocation != null) {
                latitude = currentLocation.getLatitude();
                longitude = currentLocation.getLongitude();

                // For example, latitude 12.5 and longitude -3.25 give ?hotspotname=12.5--3.25.
                bannerAdUrl += "?hotspotname=" + latitude + "-" + longitude;
            } else {
                // With no record and no location fix, the query is ?hotspotname=0-0.
                bannerAdUrl += "?hotspotname=" + 0 + "-" + 0;
            }
        }


        // Get control params from DB
        String controlParamJson = dbHelper.getControlParams();

        JSONObject controlParam;
        try {

            // Any JSONException, including a missing showContactUs or contactUsString key, leaves
            // the label with its layout visibility.
            controlParam = new JSONObject(controlParamJson);

            // Only the value 1 enables the label, and even then an empty text keeps it hidden.
            if (controlParam.getString(Constants.ControlParamKeys.showContactUs).equalsIgnoreCase("1")) {
                // Get contact us text.
                String contactUsText = controlParam.getString(Constants.ControlParamKeys.contactUsString);
                // Show the contact us text if one was sent.
                if (contactUsText.length() > 0) {
                    lblContactUs.setText(contactUsText);
                    lblContactUs.setVisibility(View.VISIBLE);
                }
            }

        } catch (JSONException e) {
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Probes connectivity with a GET to check_internet_url and a 5-second timeout. Success loads
     * the banner; failure only logs the event and leaves the banner view as it is.
     */
    private void checkInternetStatus() {
        AsyncHttpClient client = new AsyncHttpClient();
        String url = getString(R.string.check_internet_url);

        client.setTimeout(5000); // 5 secs.

        // TrackEvents
        TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad check internet request", "P0110", -1);

        client.get(mCtx, url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // TrackEvents
                TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad check internet success", "P0111", -1);

                loadBannerAd();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // TrackEvents
                TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad check internet failure", "P0112", -1);
                // No Internet
            }
        });
    }

    /**
     * Enables scripts and disables caching, attaches the client and the script bridge, then loads
     * bannerAdUrl. Unlike the full-screen ad, no progress dialog is shown and clearCache is not
     * called.
     */
    private void loadBannerAd() {

        final WebView wvBannerAdContainer = (WebView) rootView.findViewById(R.id.wvBannerAdContainer);
        WebSettings webviewSettings = wvBannerAdContainer.getSettings();
        webviewSettings.setJavaScriptEnabled(true);
        webviewSettings.setAppCacheEnabled(false);
        webviewSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // The client and script bridge are attached before loadUrl is called.
        wvBannerAdContainer.setWebViewClient(new WebViewClient() {
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // TrackEvents
                TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad request", "P0113", -1);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Only a case-insensitive exact match with the banner address stays in the
                // WebView; every other link is handed to an outside app.
                if (url.equalsIgnoreCase(bannerAdUrl)) {
                    return false;
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        // startActivity can throw IllegalStateException if the fragment is no
                        // longer attached, and ActivityNotFoundException if no app handles the
                        // link; both are dropped, and true still stops the WebView from loading
                        // it.
                        startActivity(intent);
                    } catch (ActivityNotFoundException | IllegalStateException e) {
                    }

                    // TrackEvents
                    TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad " + "shouldOverrideUrlLoading", "P0201", -1);

                    return true;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // TrackEvents
                TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad" + " onPageFinished", "P0202", -1);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Sub-resource failures are ignored, so a broken image does not hide the banner.
                if (!request.isForMainFrame()) return;

                // TrackEvents
                TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad error", "P0114", -1);

                // Hides the banner instead of closing the screen; the visibility check makes
                // repeated errors harmless.
                WebView wvBannerAdContainer = (WebView) rootView.findViewById(R.id.wvBannerAdContainer);
                if (wvBannerAdContainer != null && wvBannerAdContainer.getVisibility() == View.VISIBLE) {
                    wvBannerAdContainer.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Unlike onReceivedError, the event is logged for every HTTP error, sub-resources
                // included.
                super.onReceivedHttpError(view, request, errorResponse);

                // TrackEvents
                TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad error", "P0114", -1);

                WebView wvBannerAdContainer = (WebView) rootView.findViewById(R.id.wvBannerAdContainer);
                // The banner is hidden only when the error belongs to the main frame.
                if (request.isForMainFrame() && wvBannerAdContainer != null && wvBannerAdContainer.getVisibility() == View.VISIBLE) {
                    wvBannerAdContainer.setVisibility(View.GONE);
                }
            }
        });
        wvBannerAdContainer.addJavascriptInterface(new JoispotAdJSInterface(), "JoispotAdJSInterface");

        wvBannerAdContainer.loadUrl(bannerAdUrl);

    }

    /**
     * Methods page scripts call when no ad is available. Both overloads hide the banner on the
     * main thread, dismiss the dialog if it is showing and log an event; adtype only goes into the
     * event label.
     */
    public class JoispotAdJSInterface {
        @JavascriptInterface
        public void onNoAdvert() {

            // Script callbacks arrive off the main thread, so the visibility change is posted
            // through a Handler on the main Looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    WebView wvBannerAdContainer = (WebView) rootView.findViewById(R.id.wvBannerAdContainer);
                    if (wvBannerAdContainer != null && wvBannerAdContainer.getVisibility() == View.VISIBLE) {
                        wvBannerAdContainer.setVisibility(View.GONE);
                    }
                }
            });
            // This runs on the calling thread, outside the posted Runnable, so it can run before
            // the banner is hidden.
            if (prgDialog != null && prgDialog.isShowing()) prgDialog.dismiss();

            // TrackEvents
            TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner no ad", "P0109", -1);
        }

        @JavascriptInterface
        public void onNoAdvert(String adtype) {
            // Same main-thread hiding as the overload without parameters, since script callbacks
            // do not arrive on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    WebView wvBannerAdContainer = (WebView) rootView.findViewById(R.id.wvBannerAdContainer);
                    if (wvBannerAdContainer != null && wvBannerAdContainer.getVisibility() == View.VISIBLE) {
                        wvBannerAdContainer.setVisibility(View.GONE);
                    }
                }
            });
            if (prgDialog != null && prgDialog.isShowing()) prgDialog.dismiss();

            // TrackEvents
            TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner no ad with params" + " : adtype :" + adtype, "P0200", -1);
        }
    }

}
