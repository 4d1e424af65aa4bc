/*
 * Builds a screen that shows a language picker and, once a connectivity probe succeeds, a banner
 * page inside a WebView. onCreateView reads bannerAdUrl from the stored control parameters JSON
 * and appends a hotspotname query built from one of three sources: the stored location for the
 * current Wi-Fi BSSID, the device coordinates, or "0-0". It then presets the radio buttons from
 * the saved language and starts the probe. checkInternetStatus calls loadBannerAd only on success,
 * and loadBannerAd relies on rootView and bannerAdUrl having been set first. The page's JavaScript
 * can hide the banner through the methods of JoispotAdJSInterface.
 */
package com.dalnovan.app.view;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.dalnovan.app.R;
import com.dalnovan.app.helper.DatabaseHelper;
import com.dalnovan.app.helper.LocaleHelper;
import com.dalnovan.app.helper.LocationHelper;
import com.dalnovan.app.model.Locations;
import com.dalnovan.app.util.TrackEventsUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class ActivateCallFragment extends Fragment {

    /**
     * Built once in onCreateView with its query already appended; shouldOverrideUrlLoading
     * compares every navigation against this exact string, so it decides which pages stay inside
     * the WebView.
     */
    private String bannerAdUrl;
    private  Context mCtx;
    private ProgressDialog prgDialog;
    /**
     * Static, so shared by every instance of this fragment; written only when no stored location
     * matches the BSSID and the helper returned a device location.
     */
    private static double latitude;
    private static double longitude;
    private static String TAG = ActivateCallFragment.class.getSimpleName();
    private Location currentLocation;
    private LocationHelper locationHelper;
    private View rootView;
    RadioButton rdoLanguageEnglish;
    RadioButton rdoLanguageHindi;
    RadioButton rdoLanguageMarathi;

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_activate_call, container, false);

        // The hosting activity, kept so the HTTP, WebView and JavaScript callbacks that run later
        // can pass it to the tracking calls.
        mCtx = getActivity();
        prgDialog = new ProgressDialog(mCtx);
        prgDialog.setCancelable(false);

        locationHelper = new LocationHelper(mCtx);
        // May be null; the branch further down substitutes "0-0" in that case.
        currentLocation = locationHelper.getLocation();


        // Set Banner Ad Url

        //Get the ads config from database
        DatabaseHelper db = DatabaseHelper.getHelper(mCtx);
        String controlParamsStr = db.getControlParams();
        // Any exception here falls back to the built-in URL, including text that is not JSON or an
        // object without a "bannerAdUrl" key.
        try {
            JSONObject controlParamsJson = new JSONObject(controlParamsStr);
            bannerAdUrl = controlParamsJson.getString("bannerAdUrl");
        } catch (Exception e){
            // json error - fall back to the default banner ad url
            bannerAdUrl = "https://ads.example/uploads/BannerAd.html";
        }
        WifiManager wm = (WifiManager)mCtx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The access point's BSSID is the key for the stored Locations lookup, which decides how
        // the hotspotname value is chosen.
        String bssid = wm.getConnectionInfo().getBSSID();
        Locations loc = db.getLocationForBssid(bssid);
        // There are three outcomes. A stored location with a non-empty host name adds the encoded
        // name. A stored location whose name is null or empty adds no query at all. No stored
        // location adds coordinates, or "0-0".
        if (loc != null){
            if (loc.getLocationHostName() != null && !loc.getLocationHostName().isEmpty()){
                // Uri.encode percent-escapes the name so spaces and reserved characters stay
                // inside one query value, e.g. "Cafe One" becomes "Cafe%20One".
                bannerAdUrl += "?hotspotname=" + Uri.encode(loc.getLocationHostName());
            }
        } else {
            // if current location is null, use default location
            if (currentLocation != null) {
                latitude = currentLocation.getLatitude();
                longitude = currentLocation.getLongitude();
                // The doubles are joined with Double.toString and are not encoded. For latitude
                // 19.07 and longitude 72.88 this gives "?hotspotname=19.07-72.88", and a negative
                // longitude such as -0.12 gives "19.07--0.12".
                bannerAdUrl += "?hotspotname=" + latitude + "-" + longitude;
            } else {
                bannerAdUrl += "?hotspotname=0-0";
            }
        }

        // Set the toggle buttons for localization
        RelativeLayout layLocalizationLanguageContainer = (RelativeLayout) rootView.findViewById(R.id.layLocalizationLanguageContainer);
        layLocalizationLanguageContainer.setVisibility(View.VISIBLE);
        RadioGroup rdoLocalizationLanguageViewToggle = (RadioGroup) rootView.findViewById(R.id.rdoLocalizationLanguageViewToggle);
        rdoLanguageEnglish = (RadioButton) rootView.findViewById(R.id.rdoLanguageEnglish);
        rdoLanguageHindi = (RadioButton) rootView.findViewById(R.id.rdoLanguageHindi);
        rdoLanguageMarathi = (RadioButton) rootView.findViewById(R.id.rdoLanguageMarathi);
        // Set the language based on user choice
        String persistLang = LocaleHelper.getLanguage(getActivity());
        // The comparison ignores case, and any saved code other than "mr" or "hi" checks English.
        // The buttons are preset before the listener is attached below, so this does not trigger a
        // restart.
        if (persistLang.equalsIgnoreCase("mr")) {
            rdoLanguageMarathi.setChecked(true);
        } else if (persistLang.equalsIgnoreCase("hi")) {
            rdoLanguageHindi.setChecked(true);
        } else {
            rdoLanguageEnglish.setChecked(true);
        }
        rdoLocalizationLanguageViewToggle.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each known button passes its code to updateViews and then records its own event.
                // An unknown id falls back to "en" without tracking.
                switch (checkedId) {
                    case R.id.rdoLanguageEnglish:
                        updateViews("en");
                        // This still runs after updateViews, because finish() only asks for the
                        // activity to close and mCtx still refers to it.
                        TrackEventsUtil.trackEvent(mCtx, "Button tap", "English tapped", "B0003", -1L);
                        break;
                    case R.id.rdoLanguageHindi:
                        updateViews("hi");
                        TrackEventsUtil.trackEvent(mCtx, "Button tap", "Hindi tapped", "B0004", -1L);
                        break;
                    case R.id.rdoLanguageMarathi:
                        updateViews("mr");
                        TrackEventsUtil.trackEvent(mCtx, "Button tap", "Marathi tapped", "B0005", -1L);
                        break;
                    default:
                        updateViews("en");
                        break;
                }
            }
        });

        // Track screen load analytics
        TrackEventsUtil.trackEvent(mCtx, "Screen load", "Send Missed Call Screen", "P0165", -1L);

        // Check for Connectivity
         checkInternetStatus();

        // checkInternetStatus returns at once; the banner is loaded later from the response
        // callback, not here.
        return rootView;
    }

    /**
     * Only calls super; nothing is saved, so the URL and views are rebuilt the next time
     * onCreateView runs.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Helper method to update views based on language selection
     */
    private void updateViews(String languageCode) {
        // Passes the code to LocaleHelper.setLocale first, then finishes the hosting activity and
        // starts LauncherActivity, so the screens are created again under the new language.
        Log.d(TAG, "In updateViews");
        LocaleHelper.setLocale(getActivity(), languageCode);
        Intent intent = new Intent(getActivity(), LauncherActivity.class);
        getActivity().finish();
        startActivity(intent);
    }

    private void checkInternetStatus() {
        // A new client is made per call, with a 5000 ms timeout. The probe URL comes from a string
        // resource and its response body is ignored.
        AsyncHttpClient client = new AsyncHttpClient();
        String url = getString(R.string.check_internet_url);
        client.setTimeout(5000);
        TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad check internet request", "P0168", -1L);
        // The handler is created on the main thread during onCreateView, so its callbacks return
        // to that looper, which lets onSuccess touch views.
        client.get(mCtx, url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad check internet success", "P0169", -1L);
                //Load banner ad into web view
                loadBannerAd();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failed probe is only recorded; no banner is requested and there is no retry.
                TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad check internet failure", "P0170", -1L);
            }
        });
    }

    private void loadBannerAd() {
        WebView wvBannerAdContainer = (WebView) rootView.findViewById(R.id.wvBannerAdContainer);

        // Configure and Enable settings for webview
        WebSettings webviewSettings = wvBannerAdContainer.getSettings();
        // JavaScript must be on for the page to run and to call the exposed interface; with
        // caching off, each load goes to the network.
        webviewSettings.setJavaScriptEnabled(true);
        webviewSettings.setAppCacheEnabled(false);
        webviewSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        // This is the only place the banner page is requested.
        wvBannerAdContainer.loadUrl(bannerAdUrl);

        // Client to override the default browser with the app webview
        wvBannerAdContainer.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad request", "P0171", -1L);
            }

            // Only a URL equal to bannerAdUrl, ignoring case, returns false and loads inside the
            // WebView. Any other URL, such as a link tapped in the ad, goes to an ACTION_VIEW
            // intent and returns true so the WebView does not load it.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // If its bannerAddUrl then load
                if (url.equalsIgnoreCase(bannerAdUrl)) {
                    return false; // load this page
                } else {
                    // open external link in browser
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // If no app can handle the URI, the exception is swallowed and the link is
                    // dropped; the event below is still recorded.
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                    }
                    TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad request", "P0192", -1L);
                }
                return true;

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad request", "P0193", -1L);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // The event is recorded for any failing resource, but the view is hidden only when
                // the main frame fails, so a broken subresource leaves the banner visible.
                super.onReceivedError(view, request, error);
                TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad error", "P0172", -1L);
                WebView wvBannerAdContainer = (WebView) rootView.findViewById(R.id.wvBannerAdContainer);
                // The visibility check makes repeated errors harmless once the view is GONE.
                if(request.isForMainFrame() && wvBannerAdContainer != null && wvBannerAdContainer.getVisibility() == View.VISIBLE){
                    wvBannerAdContainer.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                // Unlike onReceivedError, HTTP errors on subresources are neither tracked nor
                // acted on; only a main-frame error records the event and hides the banner.
                if (!request.isForMainFrame()) return;
                TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad error", "P0172", -1L);
                WebView wvBannerAdContainer = (WebView) rootView.findViewById(R.id.wvBannerAdContainer);
                if(wvBannerAdContainer != null && wvBannerAdContainer.getVisibility() == View.VISIBLE){
                    wvBannerAdContainer.setVisibility(View.GONE);
                }
            }
        });
        // Expose JS interface
        wvBannerAdContainer.addJavascriptInterface(new JoispotAdJSInterface(mCtx), "JoispotAdJSInterface");
    }

    // An instance of the following class can be converted to JS interface
    public class JoispotAdJSInterface{
        Context mContext;
        /** Instantiate the interface and set the context */
        JoispotAdJSInterface(Context c) {
            mContext = c;
        }

        /**
         * The bridge calls this on a WebView background thread, so the view change is posted to
         * the main looper. The tracking call runs right away on the calling thread, possibly
         * before the view is hidden.
         */
        @JavascriptInterface  // exposes the method to the page's javascript
        public void onNoAdvert() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    WebView wvBannerAdContainer = (WebView) rootView.findViewById(R.id.wvBannerAdContainer);
                    if(wvBannerAdContainer != null && wvBannerAdContainer.getVisibility() == View.VISIBLE){
                        wvBannerAdContainer.setVisibility(View.GONE);
                    }
                }
            });
            TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner no ad", "P0167", -1L);
        }

        /**
         * Lets the page report no advert with a type argument. The value goes into the event
         * label, e.g. "video" gives "Banner no ad with params : adtype :video".
         */
        @JavascriptInterface  // exposes the method to the page's javascript
        public void onNoAdvert(String adtype) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    WebView wvBannerAdContainer = (WebView) rootView.findViewById(R.id.wvBannerAdContainer);
                    // Visibility is checked first, so repeated calls from the page do nothing once
                    // the view is GONE.
                    if(wvBannerAdContainer != null && wvBannerAdContainer.getVisibility() == View.VISIBLE){
                        wvBannerAdContainer.setVisibility(View.GONE);
                    }
                }
            });
            TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner no ad with params : adtype :" + adtype, "P0191", -1L);
        }
    }
}
