/*
 * Shows the mobile number awaiting a verification code, runs a countdown before a resend is
 * allowed, and loads a banner page into a WebView. onCreateView reads the arguments, builds the
 * banner URL from stored control params plus a hotspotname query, and starts a connectivity check.
 * Only a successful check leads to loadBannerAd. onActivityCreated creates the countdown that
 * enables the retry label; onResume restarts it from its full duration and onPause cancels it. The
 * banner page can call back through JoispotAdJSInterface to hide the WebView when it has no
 * advert.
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
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnovan.app.R;
import com.dalnovan.app.helper.DatabaseHelper;
import com.dalnovan.app.helper.LocationHelper;
import com.dalnovan.app.model.Locations;
import com.dalnovan.app.util.TrackEventsUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class OtpFragment extends Fragment {

    private static String TAG = OtpFragment.class.getSimpleName();
    private String countryCode;
    private String mobileNumber;
    /**
     * Compared in onActivityCreated against the stored retry limit; once it reaches that limit,
     * the resend controls are hidden.
     */
    private int otpRetryCount;
    private TextView lblMobileNumber;
    private EditText txtVerificationCode;
    private Context mCtx;
    private ProgressDialog prgDialog;

    /**
     * Static, so shared by every instance of this fragment; written only when no stored location
     * matches the connected BSSID and a device location exists.
     */
    private static double latitude;
    private static double longitude;
    /**
     * Built once in onCreateView; shouldOverrideUrlLoading also compares against it to decide
     * which navigations stay inside the WebView.
     */
    private String bannerAdUrl;

    private Location currentLocation;
    private LocationHelper locationHelper;
    private View rootView;

    /**
     * Stays null when the retry limit is already reached, so onResume and onPause skip it.
     */
    private CountDownTimer retryCountdownTimer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mCtx = getActivity();
        prgDialog = new ProgressDialog(mCtx);
        prgDialog.setCancelable(false);
        locationHelper = new LocationHelper(mCtx);
        // May be null; the hotspotname fallback below handles that case.
        currentLocation=locationHelper.getLocation();

        // Requires an arguments bundle; absent keys give null strings and a retry count of 0.
        Bundle args = getArguments();
        countryCode = args.getString("country_code");
        mobileNumber = args.getString("mobile_number");
        otpRetryCount = args.getInt("otp_retry_count");


        rootView = inflater.inflate(R.layout.fragment_otp, container, false);
        txtVerificationCode = (EditText) rootView.findViewById(R.id.txtVerificationCode);

        lblMobileNumber = (TextView) rootView.findViewById(R.id.lblMobileNumber);
        lblMobileNumber.setText(String.format(getString(R.string.str_mobile_number_placeholder), countryCode, mobileNumber));

        DatabaseHelper dbHelper = DatabaseHelper.getHelper(mCtx);
        String controlParamsStr = dbHelper.getControlParams();
        // Any exception, such as a null or malformed params string or a missing key, falls back to
        // the default banner URL.
        try {
            bannerAdUrl = new JSONObject(controlParamsStr).getString("bannerAdUrl");
        } catch (Exception e) {
            bannerAdUrl = "https://www.app-host.example/uploads/BannerAd.html";
        }

        WifiManager wifiManager = (WifiManager) mCtx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String bssid = wifiManager.getConnectionInfo().getBSSID();
        Locations location = dbHelper.getLocationForBssid(bssid);
        // Three cases for hotspotname: a matching stored location with a non-empty host name
        // appends the URL-encoded name; no match appends coordinates, e.g. 12.5 and 77.25 give
        // "?hotspotname=12.5-77.25"; no match and no location gives "0-0". A match with an empty
        // host name appends nothing.
        if (location != null) {
            if (location.getLocationHostName() != null && !location.getLocationHostName().isEmpty()) {
                bannerAdUrl = bannerAdUrl + "?hotspotname=" + Uri.encode(location.getLocationHostName());
                Log.e(TAG, "bannerAdUrl :" + bannerAdUrl);
            }
        } else {
            if (currentLocation!= null) {
                latitude = currentLocation.getLatitude();
                longitude = currentLocation.getLongitude();
                bannerAdUrl = bannerAdUrl + "?hotspotname=" + latitude + "-" + longitude;
            } else {
                bannerAdUrl = bannerAdUrl + "?hotspotname=" + 0 + "-" + 0;
            }
        }

        TrackEventsUtil.trackEvent(mCtx, "Screen load", "Verify OTP Screen", "P0002",-1L);

        // The progress dialog stays up until this request either succeeds or fails.
        checkInternetStatus();
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final TextView lblCountdownTimer = (TextView) rootView.findViewById(R.id.lblCountdownTimerOtpFragment);
        final TextView lblRetry = (TextView) rootView.findViewById(R.id.lblRetryOtpFragment);
        lblRetry.setEnabled(false);
        lblCountdownTimer.setVisibility(View.VISIBLE);

        SharedPreferences sPref = mCtx.getSharedPreferences("resendOtpDuration", Context.MODE_PRIVATE);
        // Falls back to 10 seconds and 2 retries when the preferences have never been written.
        final int resendOtpDuration = sPref.getInt("keyResendOtpDuration", 10);
        sPref = mCtx.getSharedPreferences("resendOtpRetries", Context.MODE_PRIVATE);
        final int resendOtpRetries = sPref.getInt("keyResendOtpRetries", 2);

        // With the default limit of 2, retry counts 0 and 1 start the timer, and a count of 2
        // hides the whole resend container.
        if (otpRetryCount < resendOtpRetries) {
            // 10 seconds becomes 10000 ms, ticking once per second.
            long timerDuration = resendOtpDuration * 1000;
            retryCountdownTimer = new CountDownTimer(timerDuration, 1000) {
                public void onTick(long millisUntilFinished) {
                    // Integer division truncates, so 9999 ms remaining displays as 9 seconds.
                    lblCountdownTimer.setText("in " + millisUntilFinished / 1000 + " " + getString(R.string.str_seconds));
                }

                public void onFinish() {
                    // The retry label becomes usable only after the full countdown completes.
                    lblRetry.setEnabled(true);
                    lblCountdownTimer.setVisibility(View.GONE);
                }
            }.start();
        } else {
            LinearLayout layResendOtpContainer = (LinearLayout) rootView.findViewById(R.id.layResendOtpContainer);
            layResendOtpContainer.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Because onPause cancels the timer, each resume restarts the countdown from its full
        // duration rather than from where it stopped.
        if (retryCountdownTimer != null) {
            retryCountdownTimer.cancel();
            retryCountdownTimer.start();
        }
        // Focuses the code field and asks for the soft keyboard each time the fragment becomes
        // visible.
        txtVerificationCode.requestFocus();
        InputMethodManager mgr = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(txtVerificationCode, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (retryCountdownTimer != null) {
            retryCountdownTimer.cancel();
        }
        InputMethodManager mgr = (InputMethodManager)
                getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the code field's window token to hide the keyboard while the fragment is paused.
        mgr.hideSoftInputFromWindow(txtVerificationCode.getWindowToken(), 0);
    }


    /**
     * Connectivity check with a 5-second timeout that gates the banner load.
     */
    private void checkInternetStatus() {
        prgDialog.setMessage(getString(R.string.str_loading_please_wait));
        prgDialog.show();

        AsyncHttpClient client = new AsyncHttpClient();
        String url = getString(R.string.check_internet_url);
        client.setTimeout(5000);

        TrackEventsUtil.trackEvent(mCtx, "Advert","Banner ad check internet request", "P0145",-1L);
        client.get(mCtx, url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Any exception from dismissing is swallowed, so the banner still loads after a
                // successful check.
                try {
                    prgDialog.dismiss();
                } catch (Exception e) {
                }
                TrackEventsUtil.trackEvent(mCtx, "Advert","Banner ad check internet success", "P0146",-1L);
                loadBannerAd();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseString, Throwable throwable) {
                try {
                    prgDialog.dismiss();
                } catch (Exception e) {
                }
                TrackEventsUtil.trackEvent(mCtx, "Advert","Banner ad check internet failure", "P0147",-1L);

                // On failure the banner is never loaded; the outcome is only tracked and logged.
                Log.e("TEST", "onFailure");
            }

        });
    }

    /**
     * JavaScript is enabled so the page can call the interface registered below. Caching is off,
     * so each load fetches the page from the network.
     */
    private void loadBannerAd() {
        WebView wvBannerAdContainer = (WebView) rootView.findViewById(R.id.wvBannerAdContainer);
        WebSettings webviewSettings = wvBannerAdContainer.getSettings();
        webviewSettings.setJavaScriptEnabled(true);
        webviewSettings.setAppCacheEnabled(false);
        webviewSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        wvBannerAdContainer.loadUrl(bannerAdUrl);
        wvBannerAdContainer.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                TrackEventsUtil.trackEvent(mCtx, "Advert","Banner ad request", "P0148",-1L);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only a case-insensitive exact match of bannerAdUrl loads inside the WebView.
                // Every other URL, including redirects, goes to an external ACTION_VIEW handler.
                if (url.equalsIgnoreCase(bannerAdUrl)) {
                    return false;
                }

                // Links clicked inside the banner open in an external app
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    // When no app can open the link it is only logged; returning true still stops
                    // the WebView from loading it.
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "No activity to handle banner link");
                }
                TrackEventsUtil.trackEvent(mCtx, "Advert","Banner ad shouldOverrideUrlLoading", "P0195",-1L);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                TrackEventsUtil.trackEvent(mCtx, "Advert","Banner ad onPageFinished", "P0196",-1L);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Failures of subresources such as images are ignored; only a main-page failure
                // hides the banner.
                if (!request.isForMainFrame()) return;
                TrackEventsUtil.trackEvent(mCtx, "Advert","Banner ad error", "P0149",-1L);
                WebView wvBannerAdContainer = (WebView) rootView.findViewById(R.id.wvBannerAdContainer);
                if (wvBannerAdContainer != null && wvBannerAdContainer.getVisibility() == View.VISIBLE) {
                    wvBannerAdContainer.setVisibility(View.GONE);
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                // An HTTP error status on the main page, such as 404, hides the banner in the same
                // way as a network error.
                if (!request.isForMainFrame()) return;
                TrackEventsUtil.trackEvent(mCtx, "Advert","Banner ad error", "P0149",-1L);
                WebView wvBannerAdContainer = (WebView) rootView.findViewById(R.id.wvBannerAdContainer);
                if (wvBannerAdContainer != null && wvBannerAdContainer.getVisibility() == View.VISIBLE) {
                    wvBannerAdContainer.setVisibility(View.GONE);
                }
            }
        });
        // Page scripts reach the methods annotated with @JavascriptInterface through this name.
        wvBannerAdContainer.addJavascriptInterface(new JoispotAdJSInterface(), "JoispotAdJSInterface");
    }

    // Called from the banner page's JavaScript when no advert is available
    public class JoispotAdJSInterface {

        /**
         * JavaScript interface methods run off the UI thread, so the view change is posted to the
         * main looper. The dialog check below runs immediately on the calling thread.
         */
        @JavascriptInterface
        public void onNoAdvert() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    WebView wvBannerAdContainer = (WebView) rootView.findViewById(R.id.wvBannerAdContainer);
                    if (wvBannerAdContainer != null && wvBannerAdContainer.getVisibility() == View.VISIBLE) {
                        wvBannerAdContainer.setVisibility(View.GONE);
                    }
                    TrackEventsUtil.trackEvent(mCtx, "Advert","Banner no ad", "P0144",-1L);
                }
            });

            // Closes the loading dialog if it is still showing.
            if (prgDialog != null && prgDialog.isShowing()) {
                prgDialog.dismiss();
            }


        }

        @JavascriptInterface
        public void onNoAdvert(final String adtype) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    WebView wvBannerAdContainer = (WebView) rootView.findViewById(R.id.wvBannerAdContainer);
                    if (wvBannerAdContainer != null && wvBannerAdContainer.getVisibility() == View.VISIBLE) {
                        wvBannerAdContainer.setVisibility(View.GONE);
                    }
                }
            });

            if (prgDialog != null && prgDialog.isShowing()) {
                prgDialog.dismiss();
            }
            // The ad type is concatenated into the event label, so a null value appears as "null".
            TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner no ad with params : adtype :" + adtype, "P0194", -1L);

        }
    }
}
