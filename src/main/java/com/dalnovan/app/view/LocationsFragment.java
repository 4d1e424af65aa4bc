/*
 * Hosts a two-tab pager for the location list and map, plus a WebView banner whose URL is built
 * once in onCreateView. The base URL comes from the bannerAdUrl entry of the stored control params
 * JSON. A hotspotname query is appended from the location matched to the current Wi-Fi BSSID, or
 * else the device coordinates, or else 0-0. When the configVars flag allows banners, a
 * reachability GET must succeed before loadBannerAd loads the URL. Page errors and the page's own
 * onNoAdvert calls through the JavaScript bridge hide the banner, and setSelectedTab lets the host
 * switch tabs.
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
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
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

import com.dalnovan.app.R;
import com.dalnovan.app.helper.DatabaseHelper;
import com.dalnovan.app.helper.LocationHelper;
import com.dalnovan.app.model.Locations;
import com.dalnovan.app.util.Constants;
import com.dalnovan.app.util.TrackEventsUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class LocationsFragment extends Fragment {
    private static String TAG = "LocationsFragment";
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private Context mCtx;
    private View rootView;
    private ProgressDialog prgDialog;
    private Location currentLocation;
    private LocationHelper locationHelper;
    private String bannerAdUrl;
    private WebView wvBannerAdContainer;
    /**
     * These are static, so the last coordinates written here are shared by every instance of this
     * fragment.
     */
    private static double latitude;
    private static double longitude;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_joispot_locations, container, false);
        mCtx = getActivity();
        // Made non-cancellable; the bridge callbacks dismiss it only when it is showing.
        prgDialog = new ProgressDialog(mCtx);
        prgDialog.setCancelable(false);

        // Get current location
        locationHelper = new LocationHelper(mCtx);
        // getLocation may yield null; the 0-0 branch below handles that case.
        currentLocation = locationHelper.getLocation();

        viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        // The adapter must be set before setupWithViewPager, which builds the tabs from the
        // adapter's page titles.
        setupViewPager(viewPager);

        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        DatabaseHelper dbHelper = DatabaseHelper.getHelper(mCtx);
        String controlParamsStr = dbHelper.getControlParams();
        // The catch takes every Exception, so missing or malformed JSON, or a missing bannerAdUrl
        // key, all fall back to the fixed default URL.
        try {
            JSONObject controlParamsObj = new JSONObject(controlParamsStr);
            bannerAdUrl = controlParamsObj.getString("bannerAdUrl");
        } catch (Exception e) {
            bannerAdUrl = "https://www.hotspot-ads.example/uploads/BannerAd.html";
        }

        WifiManager wifiManager = (WifiManager) mCtx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // The BSSID of the current Wi-Fi connection is the key for finding a stored location.
        String bssid = wifiInfo.getBSSID();

        Locations selectedLocation = dbHelper.getLocationForBssid(bssid);

        if (selectedLocation != null) {
            // A matched location with a null or empty host name leaves the URL with no query at
            // all. A host name of abc gives base?hotspotname=abc.
            if ((selectedLocation.getLocationHostName() != null) && !selectedLocation.getLocationHostName().isEmpty())
                bannerAdUrl = bannerAdUrl + "?hotspotname=" + Uri.encode(selectedLocation.getLocationHostName());
        } else {
            if (currentLocation != null) {
                latitude = currentLocation.getLatitude();
                longitude = currentLocation.getLongitude();
                // Coordinates are joined with a hyphen using default double formatting, so 12.5
                // and 77.25 give hotspotname=12.5-77.25.
                bannerAdUrl = bannerAdUrl + "?hotspotname=" + latitude + "-" + longitude;
            } else {
                bannerAdUrl = bannerAdUrl + "?hotspotname=0-0";
            }
        }

        wvBannerAdContainer = (WebView) rootView.findViewById(R.id.wvBannerAdContainer);
        SharedPreferences prefsJoispot = mCtx.getSharedPreferences("configVars", Context.MODE_PRIVATE);
        // The banner is shown by default when keyShowBannerAd has never been stored. Any value
        // other than 1 hides the WebView without a network request.
        int showBannerAd = prefsJoispot.getInt("keyShowBannerAd", Constants.DEFAULT_SHOW_BANNER_AD);
        if(showBannerAd == 1) {
            checkInternetStatus();
        } else {
            wvBannerAdContainer.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
    }


    @Override
    public void onResume() {
        super.onResume();

    }


    /**
     * Reuses TabServices.ViewPagerAdapter with the child fragment manager, so the tab fragments
     * belong to this fragment. Page 0 is the list and page 1 the map, matching the indexes in
     * setSelectedTab.
     */
    private void setupViewPager(ViewPager viewPager) {
        TabServices.ViewPagerAdapter adapter = new TabServices.ViewPagerAdapter(getChildFragmentManager());
        adapter.addFragment(new TabLocation(), getString(R.string.str_tab_wifi_locations));
        adapter.addFragment(new TabMap(), getString(R.string.str_tab_view_on_map));
        viewPager.setAdapter(adapter);
    }


    /**
     * Does nothing until onCreateView has set tabLayout. For MAP, the static TabMap flags
     * loadAllLocations=false and reloadMap=true are set before page 1 is selected.
     */
    public void setSelectedTab(LocationTabs selectedTab) {
        if (tabLayout != null) {
            switch (selectedTab) {
                case LIST:
                    tabLayout.getTabAt(0).select();
                    // Track event
                    TrackEventsUtil.trackEvent(mCtx, "Button tap", "Wifi Locations tapped", "B0038", -1);
                    break;
                case MAP:
                    TabMap.loadAllLocations = false;
                    TabMap.reloadMap = true;
                    tabLayout.getTabAt(1).select();
                    // Track event
                    TrackEventsUtil.trackEvent(mCtx, "Button tap", "View on Map tapped", "B0039", -1);
                default:
                    break;
            }
        }
    }

    /**
     * getValue returns 1 or 2, but setSelectedTab switches on the constants themselves, not on
     * these values.
     */
    public enum LocationTabs {
        LIST(1), MAP(2);

        private int stepCode;

        LocationTabs(int stepCode) {
            this.stepCode = stepCode;
        }

        /**
         * Get the value of the step code
         */
        public int getValue() {
            return stepCode;
        }
    }

    /**
     * Sends a GET to the check_internet_url resource on a new client with a 5000 ms timeout. Only
     * a successful reply loads the banner; a failure is only tracked, leaving the WebView visible
     * but unloaded.
     */
    private void checkInternetStatus() {
        // Check for internet connectivity using check_internet_url
        AsyncHttpClient checkInternetHttpClient = new AsyncHttpClient();
        String check_internet_status_result_url = getString(R.string.check_internet_url);

        checkInternetHttpClient.setTimeout(5000); // timeout in milliseconds

        // Track event
        TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad check internet request", "P0138", -1);

        checkInternetHttpClient.get(mCtx, check_internet_status_result_url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // Track event
                TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad check internet success", "P0139", -1);

                loadBannerAd();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable throwable) {
                // This function will be called when some issue occurs.. timeout/incorrect url etc

                // Track event
                TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad check internet failure", "P0140", -1);
            }
        });
    }


    /**
     * Looks the WebView up again from rootView. JavaScript is enabled for the banner page, and
     * LOAD_NO_CACHE with the app cache off makes each load fetch afresh.
     */
    private void loadBannerAd() {
        final WebView wvBannerAdContainer = (WebView) rootView.findViewById(R.id.wvBannerAdContainer);
        WebSettings webviewSettings = wvBannerAdContainer.getSettings();
        webviewSettings.setJavaScriptEnabled(true);
        webviewSettings.setAppCacheEnabled(false);
        webviewSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        wvBannerAdContainer.loadUrl(bannerAdUrl);
        wvBannerAdContainer.setWebViewClient(new WebViewClient() {
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Track event
                TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad request", "P0141", -1);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the exact banner URL, compared case-insensitively, loads inside the
                // WebView. Any other link goes to an external ACTION_VIEW activity, and returning
                // true cancels the in-view load.
                if (url.equalsIgnoreCase(bannerAdUrl)) {
                    return false;
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }
                    // Track event
                    TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad request", "P0204", -1);
                    return true;
                }
            }

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Track event
                TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad request", "P0205", -1);
            }

            // This callback carries a WebResourceRequest for any resource, so a failed subresource
            // also hides the whole banner.
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (!request.isForMainFrame()) return;
                // Track event
                TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad error", "P0142", -1);
                WebView AdvertContainer = (WebView) rootView.findViewById(R.id.wvBannerAdContainer);
                if (AdvertContainer != null && AdvertContainer.getVisibility() == View.VISIBLE) {
                    AdvertContainer.setVisibility(View.GONE);
                }
            }

            // HTTP error statuses are handled like network errors: the same event is tracked and
            // the banner is hidden if it is visible.
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                if (!request.isForMainFrame()) return;
                // Track event
                TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad error", "P0142", -1);
                WebView AdvertContainer = (WebView) rootView.findViewById(R.id.wvBannerAdContainer);
                if (AdvertContainer != null && AdvertContainer.getVisibility() == View.VISIBLE) {
                    AdvertContainer.setVisibility(View.GONE);
                }
            }
        });

        // Exposes the bridge to the page under the name JoispotAdJSInterface; only its
        // @JavascriptInterface methods are callable from script.
        wvBannerAdContainer.addJavascriptInterface(new JoispotAdJSInterface(), "JoispotAdJSInterface");
    }

    /**
     * The page calls onNoAdvert with or without an adtype. Both overloads hide the banner and
     * dismiss prgDialog if it is showing, differing only in the tracked label. They run on the
     * WebView's bridge thread, so the view change is posted as a Runnable to the main Looper,
     * while dismissal and tracking run on the calling thread.
     */
    public class JoispotAdJSInterface {
        @JavascriptInterface
        public void onNoAdvert() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    final WebView wvBannerAdContainer = (WebView) rootView.findViewById(R.id.wvBannerAdContainer);
                    if (wvBannerAdContainer != null && wvBannerAdContainer.getVisibility() == View.VISIBLE) {
                        wvBannerAdContainer.setVisibility(View.GONE);
                    }
                }
            });

            if ((prgDialog != null) && prgDialog.isShowing()) {
                prgDialog.dismiss();
            }
            // Track event
            TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner no ad", "P0137", -1);
        }

        @JavascriptInterface
        public void onNoAdvert(final String adtype) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    final WebView wvBannerAdContainer = (WebView) rootView.findViewById(R.id.wvBannerAdContainer);
                    if (wvBannerAdContainer != null && wvBannerAdContainer.getVisibility() == View.VISIBLE) {
                        wvBannerAdContainer.setVisibility(View.GONE);
                    }
                }
            });

            if ((prgDialog != null) && prgDialog.isShowing()) {
                prgDialog.dismiss();
            }
            // Track event
            TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner no ad with params : adtype :"+ adtype, "P0203", -1);
        }
    }

}
