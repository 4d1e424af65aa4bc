/*
 * Hosts the settings screen and shows two web-based ads around it. onCreate builds the banner and
 * fullscreen ad URLs from stored control parameters and tags each one with the connected hotspot's
 * name, the device coordinates or zeros. It then places the settings fragment and starts a
 * connectivity probe that loads the banner once. onResume runs a throttled probe for the
 * fullscreen ad, whose WebView covers the screen until its page fails or calls back through
 * JoispotAdJSInterface. The ad URLs, the progress dialog and both WebViews are shared between the
 * lifecycle methods, the WebViewClient callbacks and the JavaScript bridge.
 */
package com.dalnovan.app.view;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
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

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dalnovan.app.R;
import com.dalnovan.app.application.Dalnovan;
import com.dalnovan.app.geofencing.GeofenceController;
import com.dalnovan.app.helper.DatabaseHelper;
import com.dalnovan.app.helper.LocaleHelper;
import com.dalnovan.app.helper.LocationHelper;
import com.dalnovan.app.model.Locations;
import com.dalnovan.app.util.Constants;
import com.dalnovan.app.util.TrackEventsUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity {
    private String TAG = SettingsActivity.class.getName();
    private Location currentLocation;
    /**
     * Static, so these coordinates are shared by every instance and outlive this one; they are
     * written only when no hotspot entry matches the current BSSID and a location fix exists.
     */
    private static double latitude;
    private static double longitude;
    private Context mCtx;
    private String persistLang;
    private Tracker mTracker;
    private LocationHelper locationHelper;

    /**
     * One dialog is reused for every fullscreen ad load. Page-finished, error and bridge callbacks
     * all dismiss it, and because it is not cancelable, only those callbacks can close it.
     */
    private ProgressDialog prgDialog;
    /**
     * Holds the full URL including the hotspotname query. It is also the only URL the fullscreen
     * WebView may open internally, because shouldOverrideUrlLoading compares against this exact
     * string.
     */
    private String fullscreenAdUrl;
    private String bannerAdUrl;

    /**
     * When onResume finds this true, it resets it to false, reports RESULT_OK and finishes, so
     * each true value closes one resume. Being static, it is shared by all instances.
     */
    public static boolean closeActivity = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        mCtx = this;
        prgDialog = new ProgressDialog(mCtx);
        // Set Cancelable as False
        prgDialog.setCancelable(false);

        //Getting current location to show ad based on location
        locationHelper = new LocationHelper(mCtx);
        // May be null when no fix is available; the URL-building branch below then falls back to
        // zeros.
        currentLocation = locationHelper.getLocation();

        DatabaseHelper dbHelper = DatabaseHelper.getHelper(mCtx);
        String controlParamsStr = dbHelper.getControlParams();
        // The control params are stored as JSON text. Any exception, such as a missing key or
        // unparseable text, falls back to the built-in default for that ad only, so one URL can
        // come from the params while the other uses its default.
        try {
            bannerAdUrl = new JSONObject(controlParamsStr).getString("bannerAdUrl");
        } catch (Exception e) {
            bannerAdUrl = "https://www.adhost.example/uploads/BannerAd.html";
        }
        try {
            fullscreenAdUrl = new JSONObject(controlParamsStr).getString("fullscreenAdUrl");
        } catch (Exception e) {
            fullscreenAdUrl = "https://www.adhost.example/uploads/FullscreenAd.html";
        }

        // The BSSID of the current access point is the key into the local locations table, used to
        // find a hotspot name for the ad request.
        WifiManager manager = (WifiManager) mCtx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();
        String bssidAddress = info.getBSSID();
        Locations locations = dbHelper.getLocationForBssid(bssidAddress);
        // Precedence is hotspot name, then coordinates, then "0-0". A matching entry with a null
        // or empty host name adds no query at all, and the coordinate branch is then skipped.
        if (locations != null) {
            if (locations.getLocationHostName() != null && !locations.getLocationHostName().isEmpty()) {
                // The same suffix goes on both URLs, so banner and fullscreen requests name the
                // same place.
                fullscreenAdUrl += "?hotspotname=" + Uri.encode(locations.getLocationHostName());
                bannerAdUrl += "?hotspotname=" + Uri.encode(locations.getLocationHostName());
            }
        } else if (currentLocation != null) {
            latitude = currentLocation.getLatitude();
            longitude = currentLocation.getLongitude();
            // Example: latitude 12.5 and longitude 77.25 give "?hotspotname=12.5-77.25". With
            // latitude 40.4 and longitude -3.7, the separator and the minus sign run together as
            // "40.4--3.7".
            fullscreenAdUrl += "?hotspotname=" + String.valueOf(latitude) + "-" + String.valueOf(longitude);
            bannerAdUrl += "?hotspotname=" + String.valueOf(latitude) + "-" + String.valueOf(longitude);

        } else {
            fullscreenAdUrl += "?hotspotname=" + "0" + "-" + "0";
            bannerAdUrl += "?hotspotname=" + "0" + "-" + "0";
        }

        //Init GeofenceController
        GeofenceController.getInstance().init(mCtx);
        // The toolbar becomes the action bar, and its home button is handled in
        // onOptionsItemSelected as a back action.
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_left_white);
        getSupportActionBar().setTitle(R.string.title_activity_settings);

        // replace clears anything already in the container, so it holds only this new settings
        // fragment.
        FragmentManager fragmentManager = getFragmentManager();
        SettingsFragment settingsFragment = new SettingsFragment();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.fragment_container_settings, settingsFragment);
        fragmentTransaction.commit();
        Dalnovan application = (Dalnovan) getApplication();
        // Uses the application's shared tracker, then sends one screen-view hit under the name
        // Settings each time the activity is created.
        mTracker = application.getDefaultTracker();
        mTracker.setScreenName("Settings");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // The language is read only so it can be printed.
        persistLang = LocaleHelper.getLanguage(mCtx);
        System.out.println("SettingsActivity persistLang :" + persistLang);
        TrackEventsUtil.trackEvent(mCtx, "Screen load", "Settings screen", "P0032", -1L);
//Banner ad url loading
        checkInternetStatusForBannerAd();
    }

    /**
     * Runs on every return to the screen, including the first one after onCreate. A pending close
     * request is handled first, before the ad check.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (closeActivity) {
            closeActivity = false;
            setResult(Activity.RESULT_OK);
            finish();
            return;
        }
        // Mode 0 is MODE_PRIVATE. The three keys control whether a fullscreen ad may appear and
        // how often.
        SharedPreferences sharedPrefs = getSharedPreferences("configVars", 0);
        // The flag defaults to 1, so the ad is allowed unless a stored value other than 1 turns it
        // off.
        int fullscreenAdFlag = sharedPrefs.getInt("keyShowFullscreenAd", Constants.DEFAULT_SHOW_FULLSCREEN_AD);
        if (fullscreenAdFlag == 1) {
            long currentTs = System.currentTimeMillis();
            long lastShownTime = sharedPrefs.getLong("keyFullscreenAdShownTs", 0l);
            // The default interval is 15 * 60 * 1000 = 900000 ms. Example: last shown at 1,000,000
            // and now 1,600,000 gives 600000, which is not greater than 900000, so no probe runs.
            int adInterval = sharedPrefs.getInt("keyFullscreenAdIntervalInMs", 15 * 60 * 1000);
            if (currentTs - lastShownTime > adInterval) {
                checkInternetStatusForFullscreenAd();
                // The timestamp is written when the probe starts, not when an ad appears. A failed
                // probe or a failed page therefore still pushes the next attempt back by a full
                // interval.
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putLong("keyFullscreenAdShownTs", currentTs);
                editor.apply();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                TrackEventsUtil.trackEvent(mCtx, "Button tap", "Back tapped", "B0107", -1L);
            default:
                break;
        }
        return true;
    }

    public void onBackPressed() {
        // Only GONE lets back through. Any other visibility, including INVISIBLE, keeps the user
        // on the ad.
        WebView wvFullscreenAdContainer = (WebView) findViewById(R.id.wvFullscreenAdContainer);
        // Back is ignored while the fullscreen ad is shown
        if (wvFullscreenAdContainer.getVisibility() == View.GONE) {
            super.onBackPressed();
        }
    }

    /**
     * Sets up the fullscreen WebView, loads fullscreenAdUrl and makes the view visible. From then
     * on onBackPressed ignores back until an error handler or a bridge callback hides the view
     * again.
     */
    private void loadFullscreenAd() {
        WebView wvFullscreenAdContainer = (WebView) findViewById(R.id.wvFullscreenAdContainer);
        WebSettings webviewSettings = wvFullscreenAdContainer.getSettings();
        // JavaScript must be on for the ad page to reach JoispotAdJSInterface.
        webviewSettings.setJavaScriptEnabled(true);
        // App cache is off, no-cache mode is set, and clearCache runs below, so every show fetches
        // the ad page fresh from the network.
        webviewSettings.setAppCacheEnabled(false);
        webviewSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        wvFullscreenAdContainer.setWebViewClient(new WebViewClient() {
            // Every navigation that stays inside this WebView shows the dialog again. Only a load
            // of the exact ad URL stays inside.
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                prgDialog.setMessage(getString(R.string.str_loading_please_wait));
                prgDialog.show();
                TrackEventsUtil.trackEvent(mCtx, "Advert", "Fullscreen ad request", "P0072", -1L);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Case-insensitive equality with the full URL, query included. Any other link, or
                // any redirect to a different address, is handed to an external ACTION_VIEW intent
                // and blocked in the WebView.
                if (url.equalsIgnoreCase(fullscreenAdUrl)) {
                    return false;
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {

                    }
                    TrackEventsUtil.trackEvent(mCtx, "Advert", "Fullscreen ad shouldOverrideUrlLoading", "P0234", -1L);
                    return true;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The dismiss is guarded so a dialog whose window is already gone cannot crash the
                // callback; any exception is ignored.
                try {
                    prgDialog.dismiss();
                } catch (Exception e) {

                }
                TrackEventsUtil.trackEvent(mCtx, "Advert", "Fullscreen ad onPageFinished", "P0235", -1L);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (!request.isForMainFrame()) return;
                try {
                    prgDialog.dismiss();
                } catch (Exception e) {

                }
                TrackEventsUtil.trackEvent(mCtx, "Advert", "Fullscreen ad error", "P0073", -1L);
                // Hiding the view on error removes the overlay and lets back work again. The
                // lookup is repeated because the outer local is shadowed here.
                WebView wvFullscreenAdContainer = (WebView) findViewById(R.id.wvFullscreenAdContainer);
                if (wvFullscreenAdContainer != null && wvFullscreenAdContainer.getVisibility() == View.VISIBLE) {
                    wvFullscreenAdContainer.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                if (!request.isForMainFrame()) return;
                try {
                    prgDialog.dismiss();
                } catch (Exception e) {

                }
                TrackEventsUtil.trackEvent(mCtx, "Advert", "Fullscreen ad error", "P0073", -1L);
                WebView wvFullscreenAdContainer = (WebView) findViewById(R.id.wvFullscreenAdContainer);
                if (wvFullscreenAdContainer != null && wvFullscreenAdContainer.getVisibility() == View.VISIBLE) {
                    wvFullscreenAdContainer.setVisibility(View.GONE);
                }
            }
        });
        wvFullscreenAdContainer.clearCache(true);
        wvFullscreenAdContainer.loadUrl(fullscreenAdUrl);
        // Registers the bridge under the name the page's scripts call. Its callbacks are what
        // normally hide this view when the ad ends.
        wvFullscreenAdContainer.addJavascriptInterface(new JoispotAdJSInterface(), "JoispotAdJSInterface");
        wvFullscreenAdContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Probes the connectivity URL from resources and loads the fullscreen ad only if that request
     * succeeds.
     */
    private void checkInternetStatusForFullscreenAd() {
        final AsyncHttpClient client = new AsyncHttpClient();
        String baseUrl = getString(R.string.check_internet_url);
        // A 5000 ms timeout bounds the probe; a timeout arrives as onFailure.
        client.setTimeout(5000);
        client.get(mCtx, baseUrl, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                TrackEventsUtil.trackEvent(mCtx, "Advert", "Fullscreen ad check internet success", "P0070", -1L);
                if (isFinishing()) return;
                loadFullscreenAd();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                TrackEventsUtil.trackEvent(mCtx, "Advert", "Fullscreen ad check internet failure", "P0071", -1L);
            }

        });
    }

    /**
     * Same probe as the fullscreen one, but called only from onCreate, so the banner loads at most
     * once per activity instance.
     */
    private void checkInternetStatusForBannerAd() {
        final AsyncHttpClient client = new AsyncHttpClient();
        String baseUrl = getString(R.string.check_internet_url);
        client.setTimeout(5000);
        TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad check internet request", "P0160", -1L);
        client.get(mCtx, baseUrl, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad check internet success", "P0161", -1L);
                if (isFinishing()) return;
                loadBannerAd();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad check internet success", "P0161", -1L);
            }

        });
    }

    /**
     * Unlike the fullscreen ad, there is no progress dialog and no change to visibility here. The
     * banner keeps its layout visibility until an error or onNoAdvert("1") hides it.
     */
    private void loadBannerAd() {
        WebView wvBannerAdContainer = (WebView) findViewById(R.id.wvBannerAdContainer);
        WebSettings webviewSettings = wvBannerAdContainer.getSettings();
        webviewSettings.setJavaScriptEnabled(true);
        webviewSettings.setAppCacheEnabled(false);
        webviewSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        wvBannerAdContainer.loadUrl(bannerAdUrl);

        wvBannerAdContainer.setWebViewClient(new WebViewClient() {
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad request", "P0163", -1L);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The same rule as the fullscreen client: only the exact banner URL opens in
                // place, and every other link goes to an external app.
                if (url.equalsIgnoreCase(bannerAdUrl)) {
                    return false;
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }
                    TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad shouldOverrideUrlLoading", "P0235", -1L);
                    return true;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad onPageFinished", "P0236", -1L);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (!request.isForMainFrame()) return;
                TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad error", "P0164", -1L);
                WebView wvBannerAdContainer = (WebView) findViewById(R.id.wvBannerAdContainer);
                // Only a visible banner is hidden. An error on an already hidden banner just logs.
                if (wvBannerAdContainer != null && wvBannerAdContainer.getVisibility() == View.VISIBLE) {
                    wvBannerAdContainer.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                if (!request.isForMainFrame()) return;
                TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner ad error", "P0164", -1L);
                WebView wvBannerAdContainer = (WebView) findViewById(R.id.wvBannerAdContainer);
                if (wvBannerAdContainer != null && wvBannerAdContainer.getVisibility() == View.VISIBLE) {
                    wvBannerAdContainer.setVisibility(View.GONE);
                }
            }
        });

        // The banner shares the same bridge class. Its skip, complete and parameterless no-advert
        // callbacks therefore hide the fullscreen view even when the banner page calls them.
        wvBannerAdContainer.addJavascriptInterface(new JoispotAdJSInterface(), "JoispotAdJSInterface");
    }

    public class JoispotAdJSInterface {
        @JavascriptInterface
        public void onAdSkip() {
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
            TrackEventsUtil.trackEvent(mCtx, "Advert", "Fullscreen ad skip", "P0066", -1L);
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
            TrackEventsUtil.trackEvent(mCtx, "Advert", "Fullscreen ad skip with params :  adtype :" + adtype + " location :" + location + " vendorname :" + vendorname, "P0230", -1L);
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
            TrackEventsUtil.trackEvent(mCtx, "Advert", "Fullscreen ad complete", "P0067", -1L);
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
            TrackEventsUtil.trackEvent(mCtx, "Advert", "Fullscreen ad complete with params :  adtype :" + adtype + " location :" + location + " vendorname :" + vendorname, "P0231", -1L);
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
            TrackEventsUtil.trackEvent(mCtx, "Advert", "No Advert", "P0076", -1L);
        }

        @JavascriptInterface
        public void onNoAdvert(String adtype) {
            // "1" is the banner ad, "2" the fullscreen ad
            if (adtype.equalsIgnoreCase("1")) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        WebView wvBannerAdContainer = (WebView) findViewById(R.id.wvBannerAdContainer);
                        if (wvBannerAdContainer != null && wvBannerAdContainer.getVisibility() == View.VISIBLE) {
                            wvBannerAdContainer.setVisibility(View.GONE);
                        }
                    }
                });
                TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner no ad with params : adtype:" + adtype, "P0232", -1L);
            } else if (adtype.equalsIgnoreCase("2")) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        WebView wvFullscreenAdContainer = (WebView) findViewById(R.id.wvFullscreenAdContainer);
                        if (wvFullscreenAdContainer != null && wvFullscreenAdContainer.getVisibility() == View.VISIBLE) {
                            wvFullscreenAdContainer.setVisibility(View.GONE);
                        }
                    }
                });
                TrackEventsUtil.trackEvent(mCtx, "Advert", "FullScreen no ad with params : adtype:" + adtype, "P0233", -1L);
            }
            // Runs for every adtype, so a banner no-ad report also dismisses a dialog left open by
            // a fullscreen load.
            if (prgDialog != null && prgDialog.isShowing()) {
                prgDialog.dismiss();
            }
        }
    }
}
