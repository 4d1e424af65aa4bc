/*
 * Shows a full-screen web ad and closes itself when the ad ends, fails or cannot load. onCreate
 * builds the ad address from stored control parameters. It then appends a hotspotname query, taken
 * either from the stored record for the connected Wi-Fi BSSID or from the device's coordinates.
 * Next it starts an asynchronous connectivity request, and only on success does loadAd set up the
 * WebView; its client shows and dismisses the shared progress dialog and hands other links to
 * outside apps. The page reports its outcome through the JoispotAdJSInterface methods, and each of
 * them logs an event, dismisses the dialog and finishes the activity.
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
import android.support.v7.app.AppCompatActivity;
import android.view.View;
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
import com.dalnovan.app.util.TrackEventsUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class FullscreenAdActivity extends AppCompatActivity {

    /**
     * Static, so these coordinates are shared by every instance of this activity and keep the last
     * values written; they are only written when no hotspot record matches the BSSID.
     */
    private static double latitude;
    private static double longitude;

    /**
     * Base ad address plus the hotspotname query; shouldOverrideUrlLoading compares every
     * navigation target against this exact string.
     */
    private String fullscreenAdUrl;

    /**
     * Shared by the page client, the connectivity failure path and the script bridge; it is
     * non-cancelable, so the back key cannot dismiss it while the ad loads.
     */
    private ProgressDialog prgDialog;

    private LocationHelper locationHelper;
    private Location currentLocation;

    // Context.
    private Context mCtx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen_ad);

        mCtx = this;

        prgDialog = new ProgressDialog(mCtx);
        // Set Cancelable as False
        prgDialog.setCancelable(false);

        locationHelper = new LocationHelper(mCtx);  // Context reference.
        // Fetch user current location
        currentLocation = locationHelper.getLocation();

        DatabaseHelper dbHelper = DatabaseHelper.getHelper(mCtx);

        // Get control params from DB
        String controlParamsStr = dbHelper.getControlParams();

        JSONObject controlParams;
        try {
            controlParams = new JSONObject(controlParamsStr);
            // Malformed JSON or a missing fullscreenAdUrl key throws here, and any exception falls
            // back to the fixed default address.
            fullscreenAdUrl = controlParams.getString("fullscreenAdUrl");
        } catch (Exception e) {
            fullscreenAdUrl = "https://www.hotspot-ads.example/uploads/JoispotFullscreenAd.html";
        }

        // Look up the hotspot for the connected BSSID.
        WifiManager wifi = (WifiManager) mCtx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifi.getConnectionInfo();
        // getBSSID can be null when no network is connected; the value is passed to
        // getLocationForBssid as is.
        String currentBssid = wifiInfo.getBSSID();

        Locations location = dbHelper.getLocationForBssid(currentBssid);

        // Set ad url path according to the hotspots params.
        if (location != null) {
            // A matching record with a null or empty host name leaves the address with no query at
            // all; a name such as "Cafe One" is encoded, giving ?hotspotname=Cafe%20One.
            if (location.getLocationHostName() != null && !location.getLocationHostName().isEmpty()) {
                fullscreenAdUrl += "?hotspotname=" + Uri.encode(location.getLocationHostName());
            }
        } else {
            if (currentLocation != null) {
                latitude = currentLocation.getLatitude();
                longitude = currentLocation.getLongitude();

                // The dash separator and a minus sign run together: latitude 12.5 and longitude
                // -3.25 give ?hotspotname=12.5--3.25.
                fullscreenAdUrl += "?hotspotname=" + latitude + "-" + longitude;
            } else {
                // With neither a hotspot record nor a location fix, the query is ?hotspotname=0-0.
                fullscreenAdUrl += "?hotspotname=" + 0 + "-" + 0;
            }
        }

        // onCreate returns before the result arrives; the ad is only loaded from the success
        // callback.
        checkInternetStatus();
    }

    /**
     * Prevent user from clicking back button.
     */
    @Override
    public void onBackPressed() {
        //no need to do anything
    }

    /**
     * Turns on scripts and turns caching off so each load fetches the ad again, attaches the
     * client that drives the dialog and the exit paths, then loads fullscreenAdUrl and makes the
     * view visible.
     */
    private void loadAd() {

            WebView wvFullscreenAdContainer = (WebView) findViewById(R.id.wvFullscreenAdContainer);
            WebSettings webviewSettings = wvFullscreenAdContainer.getSettings();
            webviewSettings.setJavaScriptEnabled(true);
            webviewSettings.setAppCacheEnabled(false);
            webviewSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

            wvFullscreenAdContainer.setWebViewClient(new WebViewClient() {
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    prgDialog.setMessage(getString(R.string.str_loading_please_wait));
                    // The isFinishing guard stops the dialog from being shown once finish has been
                    // called.
                    if (!isFinishing()) prgDialog.show();

                    // TrackEvents
                    TrackEventsUtil.trackEvent(mCtx, "Advert", "Fullscreen ad request", "P0048", -1);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    // Only a case-insensitive exact match with the ad address stays in the
                    // WebView; any other address, including the ad address with a changed query,
                    // goes to an outside app.
                    if (url.equalsIgnoreCase(fullscreenAdUrl)) {
                        return false;
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // If no app can handle the link, the exception is dropped, the event is
                        // still logged, and returning true still keeps the WebView from loading
                        // it.
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                        }

                        // TrackEvents
                        TrackEventsUtil.trackEvent(mCtx, "Advert", "Fullscreen ad check " + "shouldOverrideUrlLoading", "P0176", -1);
                        return true;
                    }
                }


                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // dismiss is wrapped because it can throw once the dialog's window is no
                    // longer attached.
                    try {
                        prgDialog.dismiss();
                    } catch (Exception e) {
                    }

                    // TrackEvents
                    TrackEventsUtil.trackEvent(mCtx, "Advert", "Fullscreen ad check" + " onPageFinished", "P0177", -1);
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    // Failures of sub-resources such as images or scripts are ignored; only a
                    // failed main page closes the activity.
                    if (!request.isForMainFrame()) return;
                    try {
                        prgDialog.dismiss();
                    } catch (Exception e) {
                    }

                    // TrackEvents
                    TrackEventsUtil.trackEvent(mCtx, "Advert", "Fullscreen ad error", "P0049", -1);

                    // A failed main page ends the ad screen instead of leaving a blank page.
                    finish();
                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    super.onReceivedHttpError(view, request, errorResponse);
                    if (!request.isForMainFrame()) return;
                    try {
                        prgDialog.dismiss();
                    } catch (Exception e) {
                    }

                    // TrackEvents
                    TrackEventsUtil.trackEvent(mCtx, "Advert", "Fullscreen ad error", "P0049", -1);

                    finish();
                }
            });

            wvFullscreenAdContainer.clearCache(true);
            wvFullscreenAdContainer.loadUrl(fullscreenAdUrl);
            // Page scripts reach the bridge methods under the name JoispotAdJSInterface.
            wvFullscreenAdContainer.addJavascriptInterface(new JoispotAdJSInterface(), "JoispotAdJSInterface");
            wvFullscreenAdContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Sends a GET to the check_internet_url resource with a 5-second timeout; any success status
     * leads to loadAd, and any failure or timeout finishes the activity without showing an ad.
     */
    private void checkInternetStatus() {
        AsyncHttpClient client = new AsyncHttpClient();
        String url = getString(R.string.check_internet_url);

        client.setTimeout(5000); // 5 secs.

        // TrackEvents
        TrackEventsUtil.trackEvent(mCtx, "Advert", "Fullscreen ad check internet request", "P0045", -1);

        client.get(mCtx, url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                // TrackEvents
                TrackEventsUtil.trackEvent(mCtx, "Advert", "Fullscreen ad check internet success", "P0046", -1);

                // The response can arrive after the activity has begun finishing, and then no
                // WebView is set up.
                if (isFinishing()) return;
                loadAd();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                // TrackEvents
                TrackEventsUtil.trackEvent(mCtx, "Advert", "Fullscreen ad check internet failure", "P0047", -1);

                // No Internet
                if (!isFinishing() && prgDialog != null && prgDialog.isShowing()) prgDialog.dismiss();

                // Without connectivity the activity closes at once instead of waiting on a page
                // that cannot load.
                finish();
            }
        });
    }

    /**
     * Methods callable from page scripts. Every one logs its own event code, dismisses the dialog
     * if it is showing and finishes the activity, so any of them ends the ad screen. The overloads
     * with parameters only add their arguments to the logged label.
     */
    public class JoispotAdJSInterface {

        @JavascriptInterface
        public void onAdSkip() {
            // TrackEvents
            TrackEventsUtil.trackEvent(mCtx, "Advert", "Fullscreen ad skip", "P0042", -1);
            if (prgDialog != null && prgDialog.isShowing()) prgDialog.dismiss();

            finish();
        }

        @JavascriptInterface
        public void onAdSkip(String adtype, String location, String vendorname) {
            // TrackEvents
            TrackEventsUtil.trackEvent(mCtx, "Advert", "Fullscreen ad skip with params :  adtype :" + adtype + " location :" + location + " vendorname :" + vendorname, "P0173", -1);
            if (prgDialog != null && prgDialog.isShowing()) prgDialog.dismiss();

            finish();
        }

        @JavascriptInterface
        public void onAdComplete() {
            // TrackEvents
            TrackEventsUtil.trackEvent(mCtx, "Advert", "Fullscreen ad complete", "P0043", -1);
            if (prgDialog != null && prgDialog.isShowing()) prgDialog.dismiss();

            finish();
        }

        @JavascriptInterface
        public void onAdComplete(String adtype, String location, String vendorname) {
            // TrackEvents
            TrackEventsUtil.trackEvent(mCtx, "Advert", "Fullscreen ad complete with params :  adtype :" + adtype + " location :" + location + " vendorname :" + vendorname, "P0174", -1);
            if (prgDialog != null && prgDialog.isShowing()) prgDialog.dismiss();

            finish();
        }

        @JavascriptInterface
        public void onNoAdvert() {
            // TrackEvents
            TrackEventsUtil.trackEvent(mCtx, "Advert", "Fullscreen no ad", "P0044", -1);
            if (prgDialog != null && prgDialog.isShowing()) prgDialog.dismiss();

            finish();
        }

        @JavascriptInterface
        public void onNoAdvert(String adtype) {
            // TrackEvents
            TrackEventsUtil.trackEvent(mCtx, "Advert", "FullScreen no ad with params" + " : adtype:" + adtype, "P0175", -1);
            if (prgDialog != null && prgDialog.isShowing()) prgDialog.dismiss();

            finish();
        }
    }
}
