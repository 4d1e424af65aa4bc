/*
 * Shows a sponsor screen for the network identified by the "bssid" extra and reveals a continue
 * button only after a configurable delay. It loads a sponsor image and a vendor image from the
 * server; if the sponsor image fails, it hides it and requests an AdMob banner and a Facebook
 * banner in its place. Tapping either image opens its redirect URL in a browser, or fetches
 * broadband plans for the network's city. The plans are stored in SQLite on a background task,
 * then CheckPlansActivity opens for a result that either continues or passes a session expiry
 * back. Back presses are swallowed, so the screen closes only through the continue path or that
 * expiry result.
 */
package com.dalnovan.app.view;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.dalnovan.app.R;
import com.dalnovan.app.application.Dalnovan;
import com.dalnovan.app.helper.DatabaseHelper;
import com.dalnovan.app.model.BroadbandPlans;
import com.dalnovan.app.model.Locations;
import com.dalnovan.app.model.UserDetail;
import com.dalnovan.app.network.AndroidAsyncHttp;
import com.dalnovan.app.util.Constants;
import com.dalnovan.app.util.TrackEventsUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SponsorActivity extends AppCompatActivity {
    private ProgressDialog prgDialog;
    private DatabaseHelper dbHelper;
    private Context mCtx;
    private com.google.android.gms.ads.AdView mAdView;
    private com.facebook.ads.AdView fbAdView;
    private AdRequest adRequest;
    /**
     * Parsed from the JSON string kept in the database; read only in onCreate, to get the sponsor
     * image delay.
     */
    private JSONObject controlParams;
    private UserDetail userDetail;
    private String extraC, extraK, bssid, vendorRedirectUrl, sponsorRedirectUrl, sponsorImageUrl, vendorImageUrl, screenDpiString;
    private ImageView imgSponsorImage, imgVendorImage, imgErrorAd, imgErrorFbAd;
    private Button btnSponsorContinue;
    private Picasso picassoObj;
    private Tracker mTracker;
    private DisplayMetrics displayMetrics;
    /**
     * Delay in milliseconds before the continue button may appear after a successful load. It
     * stays 0 when no control params are stored, so each timer then finishes at once.
     */
    private int timeout;
    private String city = "";
    /**
     * Each flag is set only when its own ad's post-load timer finishes. Whichever timer finishes
     * second sees the other flag true and shows the button, so a successful ad pair needs both
     * timers done.
     */
    private boolean hasAdLoaded = false, hasFbAdLoaded = false;

    /**
     * Spinner views: imgLoader belongs to the sponsor image, and the other two stand in for each
     * banner until it loads or fails.
     */
    private ImageView imgLoader, imgLoaderFbAdView, imgLoaderAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sponsor);
        this.mCtx = this;

        this.prgDialog = new ProgressDialog(this.mCtx);
        this.prgDialog.setCancelable(false);
        this.dbHelper = DatabaseHelper.getHelper(this.mCtx);
        // Read before anything else so the tracking and plan lookup below can rely on dbHelper
        // already being set.
        this.userDetail = this.dbHelper.getUserDetail();

        TrackEventsUtil.trackEvent(this.mCtx, "Screen load", "Sponser Screen", "P0007", -1);

        picassoObj = Picasso.with(mCtx);
        imgLoader = (ImageView) findViewById(R.id.imgLoader);
        imgLoaderFbAdView = (ImageView) findViewById(R.id.imgLoaderFbAdView);
        imgLoaderAdView = (ImageView) findViewById(R.id.imgLoaderAdView);
        imgErrorFbAd = (ImageView) findViewById(R.id.imgErrorFbAd);
        imgErrorAd = (ImageView) findViewById(R.id.imgErrorAd);

        mAdView = (com.google.android.gms.ads.AdView) findViewById(R.id.adView);

        // Create an ad request.
        adRequest = new AdRequest.Builder()
                .build();

        // An empty string skips the block and leaves timeout at 0 rather than the 5000 ms
        // fallback.
        String controlParamJson = this.dbHelper.getControlParams();
        if (controlParamJson.length() > 0) {
            try {
                this.controlParams = new JSONObject(controlParamJson);
                // The value is stored as a string of seconds. For example "8" parses to 8 and
                // becomes 8000 ms. A missing key or non-numeric text throws, which lands in the
                // catch and gives 5000.
                this.timeout = Integer.parseInt(this.controlParams.getString(Constants.ControlParamKeys.sponsorImgTimeout));
                this.timeout *= 1000;
            } catch (Exception ex) {
                this.timeout = 5000;
            }
        }

        // Set an AdListener to be notified of various ad lifecycle events
        mAdView.setAdListener(new AdListener() {
            /**
             * Called when an ad is received from AdMob. Shows the continue
             * button after the timeout once the facebook ad has loaded too.
             */
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // The spinner goes away at once, but the continue button still waits for the
                // timeout and for the Facebook ad's own timer.
                imgLoaderAdView.setVisibility(View.GONE);
                TrackEventsUtil.trackEvent(mCtx, "Screen load", "Admob add loaded", "P0036", -1);
                // The timer only serves as a delay; onTick does nothing and the 1000 ms interval
                // is irrelevant. With timeout 5000, hasAdLoaded turns true 5 s after this
                // callback.
                CountDownTimer timedCounter = new CountDownTimer(timeout, 1000) {

                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        hasAdLoaded = true;
                        if (hasFbAdLoaded) {
                            btnSponsorContinue.setVisibility(View.VISIBLE);
                        }
                    }
                };
                timedCounter.start();
            }

            /**
             * Called when an ad could not be loaded from AdMob. Shows a
             * placeholder image and the continue button instead.
             *
             * @param errorCode the error code describing the reason for the
             *                  failure
             */
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // A failure shows the continue button straight away, whatever state the Facebook
                // ad is in, and swaps the banner for a static placeholder.
                super.onAdFailedToLoad(errorCode);
                imgLoaderAdView.setVisibility(View.GONE);
                mAdView.setVisibility(View.GONE);
                picassoObj.load(R.drawable.placeholder_image)
                        .noFade()
                        .into(imgErrorAd);
                imgErrorAd.setVisibility(View.VISIBLE);
                btnSponsorContinue.setVisibility(View.VISIBLE);
                TrackEventsUtil.trackEvent(mCtx, "Screen load", "Admob add failed to load", "P0039", -1);
            }
        });


        // Create a facebook banner ad.
        this.fbAdView = new AdView(this, getString(R.string.str_fb_banner_ad_placement_id), AdSize.BANNER_HEIGHT_90);

        // Find the Ad Container
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.fbAdViewContainer);

        // Add the ad view to your activity layout
        adContainer.addView(fbAdView);

        fbAdView.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // Mirrors the AdMob failure path: the banner is replaced by the placeholder and
                // the continue button appears immediately, without waiting for the other ad.
                imgLoaderFbAdView.setVisibility(View.GONE);
                fbAdView.setVisibility(View.GONE);
                picassoObj.load(R.drawable.placeholder_image)
                        .noFade()
                        .into(imgErrorFbAd);
                imgErrorFbAd.setVisibility(View.VISIBLE);
                btnSponsorContinue.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                imgLoaderFbAdView.setVisibility(View.GONE);
                // Same gate as the AdMob timer: after timeout ms it marks the Facebook ad done and
                // shows the button only if the AdMob timer has already finished.
                CountDownTimer timedCounter = new CountDownTimer(timeout, 1000) {

                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {
                        hasFbAdLoaded = true;
                        if (hasAdLoaded) {
                            btnSponsorContinue.setVisibility(View.VISIBLE);
                        }
                    }
                };
                timedCounter.start();
            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }
        });

        // Get the passed in bundle
        this.extraC = getIntent().getStringExtra("c");
        this.extraK = getIntent().getStringExtra("k");
        // Identifies the network whose sponsor and vendor images and stored location are used
        // below.
        this.bssid = getIntent().getStringExtra("bssid");
        this.vendorRedirectUrl = getIntent().getStringExtra("vendorRedirectUrl");
        this.sponsorRedirectUrl = getIntent().getStringExtra("sponsorRedirectUrl");

        this.imgSponsorImage = (ImageView) findViewById(R.id.imgSponsorImage);
        this.imgVendorImage = (ImageView) findViewById(R.id.imgVendorImage);
        this.btnSponsorContinue = (Button) findViewById(R.id.btnSponsorContinue);

        // Set the vendor redirect url if the valid one is set from the server.
        if (this.vendorRedirectUrl.length() != 0 && !this.vendorRedirectUrl.contains("www.brandportal.example")) {
            this.imgVendorImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // ACTION_VIEW with the URL lets the system pick a handler. If no app can
                        // handle it, the exception is caught and a toast asks for a browser.
                        Intent vendorClickIntent = new Intent(Intent.ACTION_VIEW);
                        vendorClickIntent.setData(Uri.parse(vendorRedirectUrl));
                        startActivity(vendorClickIntent);
                        TrackEventsUtil.trackEvent(mCtx, "Button tap", "Vendor image tapped", "B0109", -1);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(mCtx, "Please install a browser app", Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            // If vendorClick url is not a valid one, show plan comparison page with user plans city
            this.imgVendorImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starts the plans request; the screen changes only once PlansDataSaver
                    // finishes, so the tap itself has no visible effect besides the progress
                    // dialog.
                    getPlans();
                    TrackEventsUtil.trackEvent(mCtx, "Button tap", "Vendor image tapped", "B0109", -1);
                }
            });
        }

        // Set the sponsor redirect url if the valid one is set from the server.
        if (this.sponsorRedirectUrl.length() != 0 && !this.sponsorRedirectUrl.contains("www.brandportal.example")) {
            this.imgSponsorImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent sponsorClickIntent = new Intent(Intent.ACTION_VIEW);
                        sponsorClickIntent.setData(Uri.parse(sponsorRedirectUrl));
                        startActivity(sponsorClickIntent);
                        TrackEventsUtil.trackEvent(mCtx, "Button tap", "Sponser image tapped", "B0016", -1);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(mCtx, "Please install a browser app", Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            // If sponsorClick url is not a valid one, show plan comparison page with user plans city
            this.imgSponsorImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getPlans();
                    TrackEventsUtil.trackEvent(mCtx, "Button tap", "Sponser image tapped", "B0016", -1);
                }
            });
        }

        this.displayMetrics = getResources().getDisplayMetrics();
        // Maps the device density bucket to its resource qualifier name. A density with no case
        // here, such as an intermediate value between buckets, leaves screenDpiString unset.
        int screenDensity = this.displayMetrics.densityDpi;
        switch (screenDensity) {
            case DisplayMetrics.DENSITY_LOW:
                screenDpiString = "ldpi";
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                screenDpiString = "mdpi";
                break;
            case DisplayMetrics.DENSITY_HIGH:
                screenDpiString = "hdpi";
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                screenDpiString = "xhdpi";
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                screenDpiString = "xxhdpi";
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                screenDpiString = "xxxhdpi";
                break;
        }
        // The format fills in the image kind, the bssid and the current time in ms. The time makes
        // each load's URL differ from earlier ones, so a copy cached under an older URL is not
        // reused.
        this.sponsorImageUrl = getString(R.string.server_url) + String.format(getString(R.string.sponsor_vendor_image_url), "sponsor", this.bssid, String.valueOf(System.currentTimeMillis()));
        this.vendorImageUrl = getString(R.string.server_url) + String.format(getString(R.string.sponsor_vendor_image_url), "vendor", this.bssid, String.valueOf(System.currentTimeMillis()));

        // Only the sponsor image drives the flow. On success the continue button appears after
        // timeout ms. On failure the ad banners are requested, and this is the only place either
        // banner's loadAd is called.
        picassoObj.load(this.sponsorImageUrl)
                .fit()
                .placeholder(R.drawable.progress_animation)
                .error(R.drawable.placeholder_image)
                .noFade()
                .into(this.imgSponsorImage, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        CountDownTimer timedCounter = new CountDownTimer(timeout, 1000) {

                            public void onTick(long millisUntilFinished) {
                            }

                            public void onFinish() {
                                btnSponsorContinue.setVisibility(View.VISIBLE);
                            }
                        };
                        timedCounter.start();
                    }

                    @Override
                    public void onError() {
                        // Fall back to the ad banners when the sponsor image cannot be loaded
                        imgLoader.setVisibility(View.GONE);
                        imgSponsorImage.setVisibility(View.GONE);
                        imgLoaderAdView.setVisibility(View.VISIBLE);
                        imgLoaderFbAdView.setVisibility(View.VISIBLE);
                        mAdView.loadAd(adRequest);
                        fbAdView.loadAd();
                    }
                });

        // The vendor image has no callback: a failed load just shows the placeholder and does not
        // affect the continue button.
        picassoObj.load(this.vendorImageUrl)
                .placeholder(R.drawable.progress_animation)
                .error(R.drawable.placeholder_image)
                .noFade()
                .into(this.imgVendorImage);

        // Send the screen view event to google analytics
        Dalnovan application = (Dalnovan) getApplication();
        mTracker = application.getDefaultTracker();

        // The screen name is set on the shared application tracker before the hit is built, so
        // this screen view is attributed to "Sponsor Screen".
        mTracker.setScreenName("Sponsor Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // REQUEST_EXIT is the code PlansDataSaver uses to open CheckPlansActivity. RESULT_OK there
        // continues past this screen too. A session expiry result is forwarded to whoever started
        // this activity before finishing, and any other result leaves the screen open.
        if (requestCode == Constants.REQUEST_EXIT) {
            if (resultCode == RESULT_OK) {
                onSponsporContinue(null);
            } else if (resultCode == Constants.RESULT_SESSION_EXPIRED) {
                setResult(resultCode);
                finish();
            }
        }
    }

    @Override
    public void onPause() {
        // Only the AdMob banner is paused and resumed with the activity; both banners are
        // destroyed in onDestroy.
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    public void onDestroy() {
        // Null checks guard each banner, and the AdMob view is released before the superclass
        // call.
        if (mAdView != null) {
            mAdView.destroy();
        }

        if (fbAdView != null) {
            fbAdView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Left empty so the back key cannot dismiss the sponsor screen before the continue button is
     * offered.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Takes a View so it can act as a click handler for the continue button. The view is never
     * read, which is why onActivityResult can pass null.
     */
    public void onSponsporContinue(View view) {
        TrackEventsUtil.trackEvent(mCtx, "Button tap", "Continue tapped", "B0015", -1);
        finish();
    }

    /**
     * Method to invoke the api for plans listings
     */
    public void getPlans() {
        // Look up the city from the database if it is not set yet
        if (this.city.isEmpty()) {
            // The city is looked up only once per activity, and the result is cached in the field.
            // If no location is stored for the bssid, city stays "" and the request is sent with
            // an empty city.
            if (this.dbHelper == null) {
                this.dbHelper = DatabaseHelper.getHelper(this.mCtx);
            }
            Locations locations = this.dbHelper.getLocationForBssid(this.bssid);
            if (locations != null) {
                this.city = locations.getCity();
            }
        }

        // Send tracking request for plans API call
        TrackEventsUtil.trackEvent(this.mCtx, "API call", "plansBasedOnCity", "A0044", 100);

        RequestParams params = new RequestParams();
        // Add specific api params
        params.put("op", "plansBasedOnCity");
        params.put("city", this.city);

        AndroidAsyncHttp.post(this.mCtx, getString(R.string.api_sales_app_url), params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                // The dialog was built non-cancelable, so it stays up until one of the callbacks
                // below or PlansDataSaver dismisses it.
                prgDialog.setMessage("Searching plans. Please wait...");
                prgDialog.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // On success the dialog is left showing: the raw JSON is handed as a string to
                    // PlansDataSaver, which parses it again off the main thread and dismisses the
                    // dialog when done.
                    if (response.getString("result").equalsIgnoreCase("success")) {
                        PlansDataSaver plansDataSaver = new PlansDataSaver();
                        plansDataSaver.execute(response.toString());
                        TrackEventsUtil.trackEvent(mCtx, "API call", "plansBasedOnCity", "A0044", 200);
                    } else {
                        // A non-success result only closes the dialog and logs stage 300; the user
                        // sees no message.
                        try {
                            prgDialog.dismiss();
                        } catch (Exception ex) {
                        }
                        TrackEventsUtil.trackEvent(mCtx, "API call", "plansBasedOnCity", "A0044", 300);
                    }
                } catch (JSONException e) {
                    // Reached when the object has no "result" key, for example; the dialog closes
                    // and a generic server error is shown.
                    prgDialog.dismiss();
                    Toast.makeText(mCtx, "Error occurred. Invalid response from Server", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

            // When the response returned by REST has Http Array response
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray responseArray) {
                try {
                    // An array body is not a plans response; the dialog is closed and nothing else
                    // happens.
                    prgDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // When the response returned by REST has Http Response JSON Object
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Send tracking request for plans API call
                TrackEventsUtil.trackEvent(mCtx, "API call", "plansBasedOnCity", "A0044", 400);

                // The default text joins the throwable's message and the status, for example a 503
                // gives "<message>: 503". Status 0 (no HTTP response), 404 and 500 are replaced by
                // their string resources.
                String message = throwable.getMessage() + ": " + statusCode;
                switch (statusCode) {
                    case 0:
                        message = getString(R.string.str_error_0);
                        break;
                    case 404:
                        message = getString(R.string.str_error_404);
                        break;
                    case 500:
                        message = getString(R.string.str_error_500);
                        break;
                }
                try {
                    prgDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Toast.makeText(mCtx, message, Toast.LENGTH_LONG).show();
            }

            // When the response returned by REST has Http Response String
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Send tracking request for plans API call
                TrackEventsUtil.trackEvent(mCtx, "API call", "plansBasedOnCity", "A0044", 400);

                // Same mapping as the JSON-object failure handler; this overload is reached when
                // the error body is not JSON.
                String message = throwable.getMessage() + ": " + statusCode;
                switch (statusCode) {
                    case 0:
                        message = getString(R.string.str_error_0);
                        break;
                    case 404:
                        message = getString(R.string.str_error_404);
                        break;
                    case 500:
                        message = getString(R.string.str_error_500);
                        break;
                }
                try {
                    prgDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Toast.makeText(mCtx, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Updates data into local sqlite database through AsyncTask
     */
    private class PlansDataSaver extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            // Returns true only when "result" is "success" and every element of "data" parses. A
            // missing "data" key throws JSONException and gives false.
            boolean result = true;
            try {
                JSONObject obj = new JSONObject(params[0]);
                if (obj.getString("result").equalsIgnoreCase("success")) {
                    JSONArray dataArr = obj.getJSONArray("data");
                    ArrayList<BroadbandPlans> broadbandPlansArrayList = new ArrayList<>();
                    if (dataArr.length() > 0) {
                        for (int i = 0; i < dataArr.length(); i++) {
                            JSONObject planObj = dataArr.getJSONObject(i);
                            // Each element is re-serialized and mapped with Gson, so the
                            // BroadbandPlans fields must match the JSON keys.
                            BroadbandPlans broadbandPlan = new Gson().fromJson(planObj.toString(), BroadbandPlans.class);
                            broadbandPlansArrayList.add(broadbandPlan);
                        }
                    }

                    // Delete existing plans & after that insert new data
                    dbHelper.deleteBroadbandPlans();

                    // Insert the new plans list
                    dbHelper.insertBroadbandPlans(broadbandPlansArrayList);
                } else {
                    result = false;
                }
            } catch (JSONException e) {
                result = false;
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // If the activity is finishing, the dialog is not dismissed and no activity is
            // started.
            if (!isFinishing()) {
                prgDialog.dismiss();
                if (result) {
                    // The city sent to the server is passed on as the "city" extra, and
                    // REQUEST_EXIT routes the outcome back to onActivityResult.
                    Intent checkPlansIntent = new Intent(mCtx, CheckPlansActivity.class);
                    checkPlansIntent.putExtra("city", city);
                    startActivityForResult(checkPlansIntent, Constants.REQUEST_EXIT);
                } else {
                    // Shown for a non-success result or a JSON error during saving.
                    Toast.makeText(mCtx, "Unable to process your request", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
