/*
 * Runs phone-number sign-in. On launch it reads stored preferences to decide between skipping
 * ahead to SplashActivity or MainActivity and asking the server which sign-in screen to show. As
 * the user moves on, it swaps ActivateFragment, ActivateCallFragment, OtpFragment,
 * AutoOtpReadFragment and CompleteSignUpFragment into one container. Each step posts form
 * parameters to the auth or profile endpoint through AndroidAsyncHttp and reacts in JSON callbacks
 * that share one progress dialog, the entered mobile number and the message pair later handed to
 * SplashActivity. A code can be verified three ways (typed, broadcast as candidates, or by missed
 * call), and each way stores the returned user detail and login time before routing. During
 * profile completion a taken or picked photo is downsampled in the background, uploaded, then
 * linked to the profile by a second request.
 */
package com.dalnovan.app.view;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dalnovan.app.R;
import com.dalnovan.app.application.Dalnovan;
import com.dalnovan.app.geofencing.GeofenceController;
import com.dalnovan.app.helper.DatabaseHelper;
import com.dalnovan.app.helper.PersistLangHelper;
import com.dalnovan.app.model.CodeLog;
import com.dalnovan.app.model.UserDetail;
import com.dalnovan.app.network.AndroidAsyncHttp;
import com.dalnovan.app.receivers.Alarm;
import com.dalnovan.app.receivers.BackgroundLocationReceptor;
import com.dalnovan.app.receivers.NotifiedLocationCleaner;
import com.dalnovan.app.util.Constants;
import com.dalnovan.app.util.GetFilePathFromDevice;
import com.dalnovan.app.util.TrackEventsUtil;
import com.dalnovan.app.util.UniqueKeyUtil;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the sign-in state that the fragments' button callbacks share. The public void methods that
 * take a View have the shape a layout onClick attribute needs. Several are also called from
 * dialogs or handlers with a null view, so none of them reads its view argument.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Fixed values sent as type, trigger_flag and user_auth on every send_otp and
     * sendOtpForMissedCall request, so changing one here changes all the send paths at once.
     */
    private static final String DEFAULT_TYPE = "register";
    private static final String DEFAULT_TRIGGER_FLAG = "send_code";
    private static final int DEFAULT_USER_AUTH = 1;
    /**
     * Static key set from UniqueKeyUtil in each onCreate and sent as device_key by onActivateNow
     * and verifyOtp. onVerify computes its own local copy instead of reading this field.
     */
    private static String DEVICE_KEY = null;

    /**
     * Tag stamped onto every CodeLog that the geofence listener writes to the database.
     */
    private String TAG = AddToWalletActivity.class.getName();
    /**
     * Captured when the activity is constructed and reused for every fragment replacement in
     * fragment_container_login, so all screens of the flow share one container.
     */
    final FragmentManager fragmentManager = getSupportFragmentManager();

    /**
     * Request codes for startActivityForResult. onActivityResult passes only these two codes to
     * ImageProcessor and ignores any other result.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    private static final int REQUEST_PICK_IMAGE = 2;
    /**
     * Static, so it outlives a single activity instance. sendOtpActivateFragment reads it to
     * choose between AutoOtpReadFragment and OtpFragment, and sendCodeActivateFragment sets it to
     * false before sending.
     */
    private static boolean isSmsPermissionGranted = false;
    /**
     * Static count of successful resends, passed to OtpFragment as otp_retry_count. It is set back
     * to zero only when the user returns to change the number.
     */
    private static int otpRetryCount = 0;

    /**
     * Obtained in onCreate. It stores the UserDetail written after verification, whose k and c
     * values the profile and upload requests read back.
     */
    DatabaseHelper dbHelper;
    /**
     * One non-cancelable dialog shared by every request. Each handler's onStart sets its own
     * message and shows it, and each outcome dismisses it, so two requests in flight would share
     * and overwrite it.
     */
    ProgressDialog prgDialog;

    /**
     * Path of the image to upload. ImageProcessor writes it on a background thread and
     * onPostExecute reads it on the main thread. It keeps its value from one photo run to the
     * next.
     */
    private String mCurrentImageFilePath;
    /**
     * Name of the form IMG_<timestamp>.jpg, set by createImageFile and used as the destination
     * name for the internal copy of a camera photo.
     */
    private String mCurrentImageFileName;
    /**
     * Temp file on external storage that the camera writes into. It is deleted on cancel or after
     * processing and set back to null once the delete succeeds.
     */
    private File photoFile;
    /**
     * Number of getUserSessionAndService attempts in the current run. onVerify increments it on
     * every call, and the handlers call again while it is at most 3.
     */
    private int callCounter = 0;
    /**
     * Payload read from the launching intent and passed unchanged to MainActivity when the user is
     * already signed in; null when the extra was absent.
     */
    private String notificationDataString;
    /**
     * Last number read from txtMobileNumber by a send method. The verify, resend and manual-entry
     * paths all use this value, not the field's current text.
     */
    private String mobileNumber = "";
    private String verificationCode = "";
    /**
     * Flag and text from the latest successful verification. They are passed to SplashActivity
     * right away, or later by onUpdateProfileDetails after profile completion.
     */
    private boolean showMessage = false;
    private String message = "";
    /**
     * Fixed folder under external storage that holds the camera's temp photo. createImageFile
     * creates it on demand, and it is removed once emptied.
     */
    private File storageDir = new File(Environment.getExternalStorageDirectory().
            toString() + "/JoispotProfile");

    /**
     * Analytics tracker taken from the Application at the end of onCreate; onResume uses it to
     * send a screen view.
     */
    private Tracker mTracker;
    /**
     * Supplies the lang parameter that every request in this class sends.
     */
    private PersistLangHelper persistLangHelper;

    public static boolean loadStringLocalizationLanguage = true;

    /**
     * This activity, kept as the Context for callbacks, dialogs and inner classes.
     */
    private LoginActivity mCtx;

    /**
     * Receives local broadcasts while the activity is resumed. VerifyOtp carries the candidate
     * codes and the index to try, and OtpReadFailed falls back to manual entry. Registration lives
     * in onResume and onPause, so a broadcast sent while the activity is paused reaches no
     * receiver here.
     */
    private BroadcastReceiver otpListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            ArrayList<String> otpCodes = intent.getStringArrayListExtra("otpCodes");
            // The index defaults to 0, so a first broadcast without the extra tests the first
            // candidate.
            int index = intent.getIntExtra("index", 0);
            if (action.equalsIgnoreCase("VerifyOtp")) {
                try {
                    JSONObject props = new JSONObject();
                    props.put("mobile_number", mobileNumber);
                } catch (Exception e) {
                }

                // Every index starts with retryCount 0. verifyOtp sends VerifyOtp again with index
                // + 1 when the server rejects a code, so a list of three candidates is tried in
                // the order 0, 1, 2 until one succeeds.
                verifyOtp(otpCodes, 0, index);
            }
            else if(action.equalsIgnoreCase("OtpReadFailed")) {
                // Automatic reading gave up, so the user is told and the manual OtpFragment
                // replaces the auto-read screen. It gets the same fixed country code and number as
                // the other OTP screens.
                Toast.makeText(mCtx, getString(R.string.str_failed_to_detect_otp), Toast.LENGTH_LONG).show();

                OtpFragment otpFragment = new OtpFragment();
                Bundle bundle = new Bundle();
                bundle.putString("country_code", "91");
                bundle.putString("mobile_number", mobileNumber);
                otpFragment.setArguments(bundle);
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fragment_container_login, otpFragment);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.commit();
            }
        }
    };

    /**
     * Only errors are acted on; the add and remove callbacks do nothing.
     * logoutUserAndShowAlertDialog passes this listener when it removes all geofences.
     */
    private GeofenceController.GeofenceControllerListener geofenceControllerListener =
            new GeofenceController.GeofenceControllerListener() {

        @Override
        public void onGeofencesAdded() {

        }

        @Override
        public void onGeofencesRemoved() {

        }

        @Override
        public void onError(CodeLog codeLog) {
            // The log is tagged before it is stored, so database logs show which screen reported
            // the geofence error.
            codeLog.setTag(TAG);
            dbHelper.insertCodeLog(codeLog);
        }
    };

    /**
     * Starts geofencing, reads the device key and the notification extra, then routes. After a
     * completed login it either skips to SplashActivity or MainActivity or, once the re-verify
     * period has passed, clears the user and reloads the flow flag. With no completed login it
     * always clears and reloads.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mCtx =this;
        // GeofenceController is set up before anything else, so the logout path can later remove
        // geofences through it.
        GeofenceController.getInstance().init(mCtx);

        DEVICE_KEY = UniqueKeyUtil.getUniqueKey(mCtx);

        Intent intent = getIntent();
        if(intent != null) {
            // Null when the activity was started without this extra; it is forwarded as is.
            notificationDataString = intent.getStringExtra("notificationData");
        }

        prgDialog = new ProgressDialog(this);
        // Set Cancelable as False
        prgDialog.setCancelable(false);
        // The helper is ready before any branch below deletes or later inserts a user record.
        dbHelper = DatabaseHelper.getHelper(this);
        dbHelper.getUserDetail();
        persistLangHelper = new PersistLangHelper(mCtx);

        // keyLoginComplete is cleared by logoutUserAndShowAlertDialog, so after a session expiry
        // this branch is skipped and the sign-in flow starts over.
        SharedPreferences sharedPrefs = getSharedPreferences("loginComplete", Context.MODE_PRIVATE);
        boolean loginComplete = sharedPrefs.getBoolean("keyLoginComplete", false);
        if(loginComplete) {
            SharedPreferences sharedPrefsFetchSyncData = getSharedPreferences("fetchSyncData", Context.MODE_PRIVATE);
            boolean fetchSyncData = sharedPrefsFetchSyncData.getBoolean("keyFetchSyncData", false);

            SharedPreferences sharedPrefsResetSyncData = getSharedPreferences("resetSyncData", Context.MODE_PRIVATE);
            // Stored as a string. Only "1", compared without case, sends the user to
            // SplashActivity; any other value falls through.
            String resetSyncData = sharedPrefsResetSyncData.getString("keyResetSyncData", "0");

            SharedPreferences sharedPrefsReverifyOtp = getSharedPreferences("reverifyOtp", Context.MODE_PRIVATE);
            // Days before the OTP must be verified again, stored as a string with "30" as the
            // default.
            String reverifyOtpDays = sharedPrefsReverifyOtp.getString("keyReverifyOtp", "30");

            long reverifyOtpDaysInTS;
            // A non-numeric value such as "abc" makes parseInt throw, and the catch falls back to
            // 30 days, which is 2,592,000,000 ms. A value of "7" gives 604,800,000 ms.
            try {
                reverifyOtpDaysInTS = TimeUnit.DAYS.toMillis(Integer.parseInt(reverifyOtpDays));
            }
            catch (Exception e) {
                reverifyOtpDaysInTS = TimeUnit.DAYS.toMillis(30);
            }

            SharedPreferences sharedPrefsLastLoginTS = getSharedPreferences("lastLoginTs", Context.MODE_PRIVATE);
            // The default is the current time, so a missing timestamp gives an elapsed time near
            // zero and never forces verification again.
            long lastLoginTs = sharedPrefsLastLoginTS.getLong("keyLastLoginTs", System.currentTimeMillis());

            // The expiry check runs before the sync flags, so an expired login forces sign-in even
            // when a sync is pending. Example: a last login 31 days ago against the 30-day default
            // gives 2,678,400,000 > 2,592,000,000, so the user detail is dropped.
            if((System.currentTimeMillis() - lastLoginTs) > reverifyOtpDaysInTS) {
                try {
                    // The stored user is removed first so the next verification writes a fresh
                    // record. If deleteUserDetail throws, the catch also skips fetchLoginFlowFlag.
                    dbHelper.deleteUserDetail();

                    fetchLoginFlowFlag();
                }
                catch (Exception e) {

                }
            }
            else if(fetchSyncData) {
                // A pending full data fetch goes through SplashActivity with no message. finish
                // removes this screen, so Back does not return to sign-in.
                Intent splashActivityIntent = new Intent(mCtx, SplashActivity.class);
                splashActivityIntent.putExtra("showMessage", false);
                splashActivityIntent.putExtra("message", "");
                startActivity(splashActivityIntent);
                finish();
            }
            else if(resetSyncData.equalsIgnoreCase("1")) {
                // A reset request takes the same route to SplashActivity as a pending fetch.
                Intent splashActivityIntent = new Intent(mCtx, SplashActivity.class);
                splashActivityIntent.putExtra("showMessage", false);
                splashActivityIntent.putExtra("message", "");
                startActivity(splashActivityIntent);
                finish();
            }
            else {
                // Otherwise the user goes straight to MainActivity, which is asked to sync and is
                // given the notification payload from the launch intent.
                Intent dashboardActivityIntent = new Intent(mCtx, MainActivity.class);
                dashboardActivityIntent.putExtra("callSync", true);
                dashboardActivityIntent.putExtra("notificationData", notificationDataString);
                startActivity(dashboardActivityIntent);
                finish();
            }
        }
        else {
            // With no completed login, any stale user is always cleared and the server is asked
            // which sign-in screen to show.
            try {
                dbHelper.deleteUserDetail();

                fetchLoginFlowFlag();
            }
            catch (Exception e) {

            }
        }

        // Fetched last. When a branch above has already called finish, onResume is skipped, so the
        // tracker is not used on that path.
        Dalnovan application = (Dalnovan) getApplication();
        mTracker = application.getDefaultTracker();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Both actions share one receiver. Registering here and unregistering in onPause ties code
        // broadcasts to the visible screen.
        IntentFilter iff = new IntentFilter("VerifyOtp");
        iff.addAction("OtpReadFailed");
        LocalBroadcastManager.getInstance(mCtx).registerReceiver(otpListener, iff);

        // A screen view is sent on every resume, so returning from the dialer or settings counts
        // again.
        mTracker.setScreenName("Login Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(mCtx).unregisterReceiver(otpListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Button entry for requesting an OTP by SMS. Setting isSmsPermissionGranted to false first
     * means this path always lands on OtpFragment. The retry dialog also calls it with a null
     * view.
     */
    public void sendCodeActivateFragment(View view) {
        isSmsPermissionGranted = false;

        sendOtpActivateFragment();

        TrackEventsUtil.trackEvent(mCtx, "Button tap", "Request OTP tapped", "B0001", -1);
    }

    /**
     * Checks the typed number and posts op send_otp. On a success result it stores the OTP length
     * and the resend limits from data, then shows the code-entry screen that
     * isSmsPermissionGranted selects.
     */
    public void sendOtpActivateFragment() {
        EditText txtMobileNumber = (EditText) findViewById(R.id.txtMobileNumber);
        // Kept in the field so later verify, resend and manual-entry calls use exactly this
        // number.
        mobileNumber = txtMobileNumber.getText().toString();
        // Device string of manufacturer, model and OS release joined by underscores, plus a fixed
        // app-version suffix, sent as host.
        String host = Build.MANUFACTURER + "_" + Build.MODEL + "_" +
                Build.VERSION.RELEASE + "_11.3.5_Joispot";

        // Only the length is checked. Exactly ten characters pass; nine or eleven show the field
        // error and send nothing.
        if (mobileNumber.length() != 10) {
            txtMobileNumber.setError(getResources().getString(R.string.str_text_enter_valid_mobile_no));
        }
        else {
            txtMobileNumber.setError(null);

            TrackEventsUtil.trackEvent(mCtx, "API call", "send_otp", "A0001", 100);

            // The country code is fixed to 91. skip_mobile_validation, device and request_from are
            // fixed values sent by every send path.
            RequestParams params = new RequestParams();
            params.put("country_code", "91");
            params.put("mobile_number", mobileNumber);
            params.put("op", "send_otp");
            params.put("trigger_flag", DEFAULT_TRIGGER_FLAG);
            params.put("type", DEFAULT_TYPE);
            params.put("user_auth", DEFAULT_USER_AUTH);
            params.put("skip_mobile_validation", "1");
            params.put("device", "android");
            params.put("host", host);
            params.put("request_from", "3");
            params.put("lang", persistLangHelper.getCurrentPersistLang());

            AndroidAsyncHttp.post(mCtx, getString(R.string.api_auth_url), params,
                    new JsonHttpResponseHandler() {

                @Override
                public void onStart() {
                    super.onStart();

                    // onStart runs before the request goes out, so the dialog is up for the whole
                    // network wait.
                    prgDialog.setMessage(getString(R.string.str_progress_dialog_verify_mobile_no));
                    prgDialog.show();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // Dismissed first, so every outcome below, including a parse error, leaves
                        // no dialog on screen.
                        prgDialog.dismiss();
                        String result = response.getString("result");

                        // result is compared without case. Any other value shows the server's
                        // message and stays on this screen.
                        if (result.equalsIgnoreCase("success")) {

                            JSONObject props = new JSONObject();
                            props.put("mobile_number", mobileNumber);

                            TrackEventsUtil.trackEvent(mCtx, "API call", "send_otp", "A0001", 200);

                            JSONObject data = response.getJSONObject("data");
                            // Each getInt throws when its key is missing and ends the block there.
                            // With otp_length present but resend_otp_duration absent, only the OTP
                            // length is stored and the retries setting keeps its old value. The
                            // screen still switches below.
                            try {
                                int otpLength = data.getInt("otp_length");
                                // Each value goes into its own preferences file under its own key,
                                // and apply saves it in the background. The otpLength file is
                                // cleared again on logout.
                                SharedPreferences sharedPreferences = getSharedPreferences("otpLength", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putInt("keyOtpLength", otpLength);
                                editor.apply();

                                int resendOtpDuration = data.getInt("resend_otp_duration");

                                editor = getSharedPreferences("resendOtpDuration", Context.MODE_PRIVATE).edit();
                                editor.putInt("keyResendOtpDuration", resendOtpDuration);
                                editor.apply();

                                int resendOtpRetries = data.getInt("resend_otp_retries");

                                editor = getSharedPreferences("resendOtpRetries", Context.MODE_PRIVATE).edit();
                                editor.putInt("keyResendOtpRetries", resendOtpRetries);
                                editor.apply();
                            } catch (JSONException jsonException) {

                            }

                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            Bundle bundle = new Bundle();

                            Fragment fragment;
                            // With SMS permission the auto-reading fragment is shown. Otherwise
                            // the manual OtpFragment is shown, with the server's message as a
                            // toast.
                            if (isSmsPermissionGranted) {
                                fragment = new AutoOtpReadFragment();
                            } else {
                                fragment = new OtpFragment();
                                Toast.makeText(mCtx, response.getString("message"), Toast.LENGTH_LONG).show();
                            }

                            // The fragment receives the fixed country code and the number that was
                            // just sent.
                            bundle.putString("country_code", "91");
                            bundle.putString("mobile_number", mobileNumber);
                            fragment.setArguments(bundle);
                            fragmentTransaction.replace(R.id.fragment_container_login,
                                    fragment);
                            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                            fragmentTransaction.commit();
                        }
                        else {
                            JSONObject props = new JSONObject();
                            props.put("mobile_number", mobileNumber);

                            TrackEventsUtil.trackEvent(mCtx, "API call", "send_otp", "A0001", 300);

                            Toast.makeText(mCtx, response.getString("message"), Toast.LENGTH_LONG).show();
                        }
                    }
                    catch (JSONException e) {
                        // A missing result, data or message key lands here, with an
                        // invalid-response toast; the dialog was already dismissed.
                        Toast.makeText(mCtx, R.string.str_invalid_response,
                                Toast.LENGTH_LONG).show();

                        e.printStackTrace();
                    }
                    catch (Exception e) {

                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    try {
                        prgDialog.dismiss();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
                    String errorMsg = e.getMessage() + ": " + statusCode;
                    switch (statusCode) {
                        case 0:
                            errorMsg = getString(R.string.str_error_0);
                            break;

                        case 404:
                            errorMsg = getString(R.string.str_error_404);
                            break;

                        case 500:
                            errorMsg = getString(R.string.str_error_500);
                            break;

                        default:
                            break;
                    }

                    try {
                        prgDialog.dismiss();
                    }
                    catch (Exception exp) {
                        exp.printStackTrace();
                    }

                    Toast.makeText(mCtx, errorMsg, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String response, Throwable t) {
                    String errorMsg = t.getMessage() + ": " + statusCode;
                    switch (statusCode) {
                        case 0:
                            errorMsg = getString(R.string.str_error_0);
                            break;

                        case 404:
                            errorMsg = getString(R.string.str_error_404);
                            break;

                        case 500:
                            errorMsg = getString(R.string.str_error_500);
                            break;

                        default:
                            break;
                    }

                    try {
                        prgDialog.dismiss();
                    }
                    catch (Exception exp) {
                        exp.printStackTrace();
                    }

                    Toast.makeText(mCtx, errorMsg, Toast.LENGTH_LONG).show();
                }

            });
        }
    }

    /**
     * Rationale dialog for SMS access. It cannot be cancelled, so the button is the only way out,
     * and the button resumes Dexter's pending request so the system prompt appears.
     */
    private void showAllowSmsAlertDialog(final PermissionToken token, String title, String content, String buttonText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);

        View view = getLayoutInflater().inflate(R.layout.alert_dialog_ok, null);
        builder.setView(view).setCancelable(false);

        final AlertDialog alertDialog = builder.create();

        TextView lblTitle = (TextView) view.findViewById(R.id.lblTitle);
        lblTitle.setText(title);

        TextView lblContent = (TextView) view.findViewById(R.id.lblContent);
        lblContent.setText(content);

        Button btnPositive = (Button) view.findViewById(R.id.btnPositive);
        btnPositive.setText(buttonText);
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();

                if (token != null) {
                    // Continue the permission request
                    token.continuePermissionRequest();
                }
            }
        });

        alertDialog.show();
    }

    /**
     * Shown after a permanent denial. The positive button opens this app's system settings page;
     * the negative one goes ahead without permission by sending the OTP for manual entry.
     */
    private void showSmsHelpAlertDialog(String title, String content, String positiveButtonText,
                                        String negativeButtonText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);

        View view = getLayoutInflater().inflate(R.layout.alert_dialog_yes_no, null);
        builder.setView(view).setCancelable(false);

        final AlertDialog alertDialog = builder.create();

        TextView lblTitle = (TextView) view.findViewById(R.id.lblTitle);
        lblTitle.setText(title);

        TextView lblContent = (TextView) view.findViewById(R.id.lblContent);
        lblContent.setText(content);

        Button btnPositive = (Button) view.findViewById(R.id.btnPositive);
        btnPositive.setText(positiveButtonText);

        Button btnNegative = (Button) view.findViewById(R.id.btnNegative);
        btnNegative.setText(negativeButtonText);

        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();

                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // A package: URI carrying this app's package name tells
                // ACTION_APPLICATION_DETAILS_SETTINGS which app's page to open.
                Uri uri = Uri.fromParts("package", mCtx.getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        });

        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();

                Toast.makeText(mCtx, R.string.str_enter_otp_received, Toast.LENGTH_SHORT).show();

                // isSmsPermissionGranted is not reset on this path, so the screen chosen depends
                // on its current static value.
                sendOtpActivateFragment();
            }
        });

        alertDialog.show();
    }

    /**
     * Missed-call sign-in entry. It checks CALL_PHONE through Dexter and starts a check only when
     * none is running, since Dexter handles one request at a time.
     */
    public void onProceed(View view) {
        if (!Dexter.isRequestOngoing()) {
            Dexter.checkPermission(new PermissionListener() {
                @Override
                public void onPermissionGranted(PermissionGrantedResponse response) {
                    sendOtpForMissedCall();
                }

                @Override
                public void onPermissionDenied(PermissionDeniedResponse response) {
                    // A permanent denial leads to settings. A one-time denial still asks for the
                    // callback number, and the later permission check in sendOtpForMissedCall then
                    // stops before the call is placed.
                    if (response.isPermanentlyDenied()) {
                        showPhoneCallHelpAlertDialog("Allow phone call permission",
                                "Enable phone under permissions",
                                "Go to Settings", "Ignore");
                    }
                    else {
                        sendOtpForMissedCall();
                    }
                }

                @Override
                public void onPermissionRationaleShouldBeShown(PermissionRequest permission,
                                                               PermissionToken token) {
                    // Rationale dialog whose button continues this same request through the token.
                    showAllowPhoneCallAlertDialog(
                            token,
                            "Allow phone call permission",
                            "Allow phone call permission so that we can give a missed call to our number",
                            "OK");
                }
            }, Manifest.permission.CALL_PHONE);
        }
    }

    /**
     * Posts op sendOtpForMissedCall for the typed number and, on success, dials the
     * callback_number the server returns. The screen then swaps Proceed for Verify, so the next
     * tap runs onVerify.
     */
    public void sendOtpForMissedCall() {

        TrackEventsUtil.trackEvent(mCtx, "Button tap", "Proceed tapped", "B0129", -1);

        final EditText txtMobileNumber = (EditText) findViewById(R.id.txtMobileNumber);
        // Kept in the field because onVerify sends this value later, after the call.
        mobileNumber = txtMobileNumber.getText().toString();
        String host = Build.MANUFACTURER + "_" + Build.MODEL + "_" +
                Build.VERSION.RELEASE + "_11.3.5_Joispot";

        // Same ten-character rule as the SMS path.
        if (mobileNumber.length() != 10) {
            txtMobileNumber.setError(getResources().getString(R.string.str_text_enter_valid_mobile_no));
        }
        else {
            txtMobileNumber.setError(null);

            TrackEventsUtil.trackEvent(mCtx, "API call", "sendOtpForMissedCall", "A0056", 100);

            RequestParams params = new RequestParams();
            params.put("country_code", "91");
            params.put("mobile_number", mobileNumber);
            params.put("op", "sendOtpForMissedCall");
            params.put("trigger_flag", DEFAULT_TRIGGER_FLAG);
            params.put("type", DEFAULT_TYPE);
            params.put("user_auth", DEFAULT_USER_AUTH);
            params.put("skip_mobile_validation", "1");
            params.put("device", "android");
            params.put("host", host);
            params.put("request_from", "3");
            params.put("lang", persistLangHelper.getCurrentPersistLang());

            AndroidAsyncHttp.post(mCtx, getString(R.string.api_auth_url), params,
                    new JsonHttpResponseHandler() {

                // Shows the same verify-number message as the SMS send.
                @Override
                public void onStart() {
                    super.onStart();

                    prgDialog.setMessage(getString(R.string.str_progress_dialog_verify_mobile_no));
                    prgDialog.show();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        prgDialog.dismiss();
                        String result = response.getString("result");

                        // A result other than success shows the server's message and leaves
                        // Proceed in place.
                        if (result.equalsIgnoreCase("success")) {

                            JSONObject props = new JSONObject();
                            props.put("mobile_number", mobileNumber);

                            TrackEventsUtil.trackEvent(mCtx, "API call", "sendOtpForMissedCall", "A0056", 200);

                            // data must be an object, or the outer catch shows the
                            // invalid-response toast. A missing callback_number instead ends
                            // quietly in the inner catch, with nothing dialled and the UI
                            // unchanged.
                            JSONObject jsonObject = response.getJSONObject("data");
                            try {
                                String callbackNumber = jsonObject.getString("callback_number");

                                // ACTION_CALL places the call directly rather than opening the
                                // dialer, which is why CALL_PHONE is needed.
                                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + callbackNumber));
                                // Without the permission the method returns before touching the
                                // UI, so Proceed stays visible and the user can try again.
                                if (ActivityCompat.checkSelfPermission(mCtx, Manifest.permission.CALL_PHONE) !=
                                        PackageManager.PERMISSION_GRANTED) {
                                    return;
                                }

                                TextView lblInfoText = (TextView) findViewById(R.id.lblInfoText);
                                // Tells the user the next step is Verify, which onVerify handles.
                                lblInfoText.setText(R.string.str_tap_verify_to_activate_free_wifi);

                                // Locks the field so its text cannot drift from mobileNumber,
                                // which onVerify sends.
                                txtMobileNumber.setEnabled(false);

                                Button btnVerify = (Button) findViewById(R.id.btnVerify);
                                Button btnProceed = (Button) findViewById(R.id.btnProceed);
                                btnVerify.setVisibility(View.VISIBLE);
                                // INVISIBLE rather than GONE keeps Proceed's space in the layout.
                                btnProceed.setVisibility(View.INVISIBLE);

                                // The call starts only after the UI has switched, so returning
                                // from the dialer shows the Verify step.
                                startActivity(intent);

                            } catch (JSONException jsonException) {

                            }
                        }
                        else {
                            JSONObject props = new JSONObject();
                            props.put("mobile_number", mobileNumber);

                            TrackEventsUtil.trackEvent(mCtx, "API call", "sendOtpForMissedCall", "A0056", 300);

                            Toast.makeText(mCtx, response.getString("message"), Toast.LENGTH_LONG).show();
                        }
                    }
                    catch (JSONException e) {
                        Toast.makeText(mCtx, R.string.str_text_invalid_response_from_server,
                                Toast.LENGTH_LONG).show();

                        e.printStackTrace();
                    }
                    catch (Exception e) {

                    }
                }

                // A top-level array is not acted on; only the dialog is closed.
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    try {
                        prgDialog.dismiss();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {

                    // Every transport failure is tracked with status 400, whatever the HTTP code.
                    TrackEventsUtil.trackEvent(mCtx, "API call", "sendOtpForMissedCall", "A0056", 400);

                    String errorMsg = e.getMessage() + ": " + statusCode;
                    switch (statusCode) {
                        case 0:
                            errorMsg = getString(R.string.str_error_0);
                            break;

                        case 404:
                            errorMsg = getString(R.string.str_error_404);
                            break;

                        case 500:
                            errorMsg = getString(R.string.str_error_500);
                            break;

                        default:
                            break;
                    }

                    try {
                        prgDialog.dismiss();
                    }
                    catch (Exception exp) {
                        exp.printStackTrace();
                    }

                    Toast.makeText(mCtx, errorMsg, Toast.LENGTH_LONG).show();
                }

                // Plain-text failure body; it gets the same tracking and message mapping as the
                // JSON failure.
                @Override
                public void onFailure(int statusCode, Header[] headers, String response, Throwable t) {

                    TrackEventsUtil.trackEvent(mCtx, "API call", "sendOtpForMissedCall", "A0056", 400);

                    String errorMsg = t.getMessage() + ": " + statusCode;
                    switch (statusCode) {
                        case 0:
                            errorMsg = getString(R.string.str_error_0);
                            break;

                        case 404:
                            errorMsg = getString(R.string.str_error_404);
                            break;

                        case 500:
                            errorMsg = getString(R.string.str_error_500);
                            break;

                        default:
                            break;
                    }

                    try {
                        prgDialog.dismiss();
                    }
                    catch (Exception exp) {
                        exp.printStackTrace();
                    }

                    Toast.makeText(mCtx, errorMsg, Toast.LENGTH_LONG).show();
                }

            });
        }
    }

    /**
     * Asks the server, through getUserSessionAndService, whether mobileNumber has been verified by
     * the missed call, and calls itself again on failure. The first tap makes callCounter 1;
     * failures at 1, 2 and 3 call again, so the fourth failure (counter 4) resets it to 0 and
     * offers retry by OTP. A success leaves the counter as it was.
     */
    public void onVerify(View view) {

        TrackEventsUtil.trackEvent(mCtx, "API call", "getUserSessionAndService", "A0057", 100);

        callCounter++;
        // A local key computed for this request, shadowing the static field.
        String DEVICE_KEY = UniqueKeyUtil.getUniqueKey(mCtx);
        String deviceModel = Build.MANUFACTURER + " " + Build.MODEL +
                " " + Build.VERSION.RELEASE;
        SharedPreferences sharedPreferences = getSharedPreferences("configVars",Context.MODE_PRIVATE);
        // Push token saved under configVars; empty when none has been stored yet.
        String deviceToken =  sharedPreferences.getString("keyFirebaseToken", "");

        // A new local helper for lang, shadowing the field.
        PersistLangHelper persistLangHelper = new PersistLangHelper(mCtx);

        RequestParams params = new RequestParams();
        // Same session fields as the signup request but without verification_code. app_name is the
        // fixed name in lower case.
        params.put("from_app_page", "1");
        params.put("is_mobile", "1");
        params.put("country_code", "91");
        params.put("mobile_number", mobileNumber);
        params.put("invitational_offer", "4mbps");
        params.put("check_joispot", "1");
        params.put("device_key", DEVICE_KEY);
        params.put("op", "getUserSessionAndService");
        params.put("request_from", "3");
        params.put("lang" , persistLangHelper.getCurrentPersistLang());
        params.put("token", deviceToken);
        params.put("app_version", "11.3.5");
        params.put("os_version", Build.VERSION.RELEASE);
        params.put("device_type", "Android");
        params.put("app_name", "Joispot".toLowerCase());
        params.put("device_model", deviceModel);

        AndroidAsyncHttp.post(mCtx, getString(R.string.api_auth_url), params,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onStart() {
                        super.onStart();

                        // A fixed English message, unlike the localized ones the other requests
                        // use.
                        prgDialog.setMessage("Please wait while we verify your mobile number...");
                        prgDialog.show();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        try {
                            prgDialog.dismiss();

                            JSONObject props = new JSONObject();
                            props.put("mobile_number", mobileNumber);

                            // result decides between storing the session and retrying the check.
                            String result = response.getString("result");
                            if(result.equalsIgnoreCase("success")) {

                                TrackEventsUtil.trackEvent(mCtx, "API call", "getUserSessionAndService", "A0057", 200);

                                // Every key below must be present. getString or getBoolean throws
                                // on a missing one, and the catch shows the invalid-response toast
                                // before anything is stored.
                                JSONObject jsonObject = response.getJSONObject("data");
                                String activityType = jsonObject.getString("activity_type");

                                String k = jsonObject.getString("k");
                                String c = jsonObject.getString("c");
                                String profileDisplayName = jsonObject.getString("profile_display_name");
                                String profilePicUrl = jsonObject.getString("profile_pic_url");
                                String username = jsonObject.getString("user_name");
                                showMessage = jsonObject.getBoolean("show_msg_flag");
                                String userInfoId = jsonObject.getString("joispot_users_info_id");
                                message = "";
                                // The server message is kept only when show_msg_flag is true;
                                // otherwise message stays empty for SplashActivity.
                                if(showMessage) {
                                    message = response.getString("message");
                                }

                                // The empty string fills one UserDetail slot with no value. The
                                // stored record is what onUpdateProfileDetails, uploadImage and
                                // updateProfileImage read back.
                                UserDetail userDetailObj = new UserDetail(c, profileDisplayName,
                                        k, profilePicUrl, username, "", userInfoId);
                                dbHelper.insertUserDetails(userDetailObj);

                                // Stamping the login time restarts the re-verify window that
                                // onCreate checks.
                                SharedPreferences sharedPrefs = mCtx.getSharedPreferences("lastLoginTs", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPrefs.edit();
                                editor.putLong("keyLastLoginTs", System.currentTimeMillis());
                                editor.apply();

                                // The verified number is kept in its own preferences file.
                                editor = mCtx.getSharedPreferences("mobileNumber", Context.MODE_PRIVATE).edit();
                                editor.putString("keyMobileNumber", mobileNumber);
                                editor.apply();

                                // A sign-in with a real profile name goes to SplashActivity. A new
                                // account, or a name that holds the number or is shorter than 3
                                // characters, goes to profile completion. Example: for number
                                // 9876543210, "User 9876543210" or "Al" shows
                                // CompleteSignUpFragment, while "Alice" goes on.
                                if (activityType.equalsIgnoreCase("signin")) {

                                    if (profileDisplayName.contains(mobileNumber) || profileDisplayName.length() < 3) {
                                        showCompleteSignUp();
                                    }
                                    else {
                                        Intent splashActivityIntent = new Intent(mCtx, SplashActivity.class);
                                        splashActivityIntent.putExtra("showMessage", showMessage);
                                        splashActivityIntent.putExtra("message", message);
                                        startActivity(splashActivityIntent);
                                        finish();
                                    }
                                }
                                else {
                                    showCompleteSignUp();
                                }
                            }
                            else {
                                // The server has not confirmed yet, so onVerify is called again
                                // and raises the counter; see the trace above onVerify.
                                if (callCounter <= 3) {
                                    onVerify(null);
                                }
                                else {
                                    // Reset so a later tap begins a new run of attempts.
                                    callCounter = 0;
                                    showRetryWithOtpDialog(getString(R.string.str_txt_error_title),
                                            getString(R.string.str_sorry_your_verification_attempt_failed),
                                            getString(R.string.str_retry_with_otp));

                                    // A 300 status is tracked only once the attempts run out, not
                                    // on each retry.
                                    TrackEventsUtil.trackEvent(mCtx, "API call", "getUserSessionAndService", "A0057", 300);
                                }
                            }
                        }
                        catch (JSONException e) {
                            Toast.makeText(mCtx, getString(R.string.str_txt_invalid_response_from_server),
                                    Toast.LENGTH_LONG).show();

                            e.printStackTrace();
                        }
                        catch (Exception e) {

                        }
                    }

                    // A top-level array just closes the dialog, with no retry.
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONArray response) {
                        try {
                            prgDialog.dismiss();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable e,
                                          JSONObject response) {
                        // On a retry the dialog stays up and the next onStart reuses it; it is
                        // dismissed only once the attempts run out.
                        if (callCounter <= 3) {
                            onVerify(null);
                        }
                        else {
                            callCounter = 0;
                            showRetryWithOtpDialog(getString(R.string.str_txt_error_title),
                                    getString(R.string.str_sorry_your_verification_attempt_failed),
                                    getString(R.string.str_retry_with_otp));

                            TrackEventsUtil.trackEvent(mCtx, "API call", "getUserSessionAndService", "A0057", 400);

                            try {
                                prgDialog.dismiss();
                            }
                            catch (Exception exp) {
                                exp.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String response, Throwable t) {
                        // Same retry rule for failures with a plain-text body.
                        if (callCounter <= 3) {
                            onVerify(null);
                        }
                        else {
                            callCounter = 0;
                            showRetryWithOtpDialog(getString(R.string.str_txt_error_title),
                                    getString(R.string.str_sorry_your_verification_attempt_failed),
                                    getString(R.string.str_retry_with_otp));

                            TrackEventsUtil.trackEvent(mCtx, "API call", "getUserSessionAndService", "A0057", 400);

                            try {
                                prgDialog.dismiss();
                            }
                            catch (Exception exp) {
                                exp.printStackTrace();
                            }
                        }
                    }

                });
    }

    /**
     * Rationale dialog for CALL_PHONE. Its button resumes the pending Dexter request.
     */
    private void showAllowPhoneCallAlertDialog(final PermissionToken token, String title, String content,
                                               String buttonText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);

        View view = getLayoutInflater().inflate(R.layout.alert_dialog_ok, null);
        builder.setView(view).setCancelable(false);

        final AlertDialog alertDialog = builder.create();

        TextView lblTitle = (TextView) view.findViewById(R.id.lblTitle);
        lblTitle.setText(title);

        TextView lblContent = (TextView) view.findViewById(R.id.lblContent);
        lblContent.setText(content);

        Button btnPositive = (Button) view.findViewById(R.id.btnPositive);
        btnPositive.setText(buttonText);
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();

                if (token != null) {
                    // Continue the permission request
                    token.continuePermissionRequest();
                }
            }
        });

        alertDialog.show();
    }

    /**
     * Permanently denied CALL_PHONE. The positive button opens app settings, and the negative one
     * (Ignore) only closes, leaving the user on the Proceed step.
     */
    private void showPhoneCallHelpAlertDialog(String title, String content, String positiveButtonText,
                                              String negativeButtonText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);

        View view = getLayoutInflater().inflate(R.layout.alert_dialog_yes_no, null);
        builder.setView(view).setCancelable(false);

        final AlertDialog alertDialog = builder.create();

        TextView lblTitle = (TextView) view.findViewById(R.id.lblTitle);
        lblTitle.setText(title);

        TextView lblContent = (TextView) view.findViewById(R.id.lblContent);
        lblContent.setText(content);

        Button btnPositive = (Button) view.findViewById(R.id.btnPositive);
        btnPositive.setText(positiveButtonText);

        Button btnNegative = (Button) view.findViewById(R.id.btnNegative);
        btnNegative.setText(negativeButtonText);

        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();

                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", mCtx.getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        });

        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Shown after the missed-call check fails four times. Its only button switches to SMS by
     * calling sendCodeActivateFragment with a null view, which reads the number field again and
     * sends an OTP.
     */
    private void showRetryWithOtpDialog(String title, String content, String buttonText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);

        View view = getLayoutInflater().inflate(R.layout.alert_dialog_ok, null);
        builder.setView(view).setCancelable(false);

        final AlertDialog alertDialog = builder.create();

        TextView lblTitle = (TextView) view.findViewById(R.id.lblTitle);
        lblTitle.setText(title);

        TextView lblContent = (TextView) view.findViewById(R.id.lblContent);
        lblContent.setText(content);

        Button btnPositive = (Button) view.findViewById(R.id.btnPositive);
        btnPositive.setText(buttonText);
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();

                sendCodeActivateFragment(null);
            }
        });

        alertDialog.show();
    }

    /**
     * Returns to number entry. The resend count is cleared because it belonged to the previous
     * number.
     */
    public void onChangeNumberOtpFragment(View view) {
        otpRetryCount = 0;
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        ActivateFragment activateFragment = new ActivateFragment();
        fragmentTransaction.replace(R.id.fragment_container_login, activateFragment);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.commit();

        TrackEventsUtil.trackEvent(mCtx, "Button tap", "Change number tapped", "B0006", -1);
    }

    /**
     * Resends an OTP to the stored mobileNumber without reading any field. On success it raises
     * otpRetryCount and rebuilds OtpFragment with the new count.
     */
    public void resendCodeOtpFragment(View view) {
        TrackEventsUtil.trackEvent(mCtx, "Button tap", "Resend OTP tapped", "B0008", -1);

        TrackEventsUtil.trackEvent(mCtx, "API call", "send_otp", "A0002", 100);

        // host here is manufacturer, model and release only, without the suffix that the first
        // send adds.
        String host = Build.MANUFACTURER + "_" + Build.MODEL + "_" + Build.VERSION.RELEASE;

        RequestParams params = new RequestParams();
        params.put("country_code", "91");
        params.put("mobile_number", mobileNumber);
        params.put("op", "send_otp");
        params.put("trigger_flag", DEFAULT_TRIGGER_FLAG);
        params.put("type", DEFAULT_TYPE);
        params.put("user_auth", DEFAULT_USER_AUTH);
        params.put("skip_mobile_validation", "1");
        params.put("device", "android");
        params.put("host", host);
        params.put("request_from", "3");
        params.put("lang", persistLangHelper.getCurrentPersistLang());

        AndroidAsyncHttp.post(mCtx, getString(R.string.api_auth_url), params,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onStart() {
                        super.onStart();

                        // Its own resending message tells this request apart from the first send.
                        prgDialog.setMessage(getString(R.string.str_resending_verification_code));
                        prgDialog.show();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        try {
                            prgDialog.dismiss();

                            JSONObject props = new JSONObject();
                            props.put("mobile_number", mobileNumber);

                            String result = response.getString("result");
                            if(result.equalsIgnoreCase("success")) {
                                // Counted only after a success result; failed resends leave it
                                // unchanged.
                                otpRetryCount++;
                                TrackEventsUtil.trackEvent(mCtx, "API call", "send_otp", "A0002", 200);

                                JSONObject jsonObject = response.getJSONObject("data");
                                try {
                                    // Only otp_length is refreshed. The resend duration and retry
                                    // limits stored by the first send are kept.
                                    int otpLength = jsonObject.getInt("otp_length");
                                    SharedPreferences sharedPreferences = getSharedPreferences("otpLength", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putInt("keyOtpLength", otpLength);
                                    editor.apply();
                                }
                                catch (JSONException jsonException) {

                                }

                                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                OtpFragment otpFragment = new OtpFragment();
                                Bundle bundle = new Bundle();
                                bundle.putString("country_code", "91");
                                bundle.putString("mobile_number", mobileNumber);
                                // The fragment receives the running resend count, e.g. 2 after two
                                // successful resends for this number.
                                bundle.putInt("otp_retry_count", otpRetryCount);
                                otpFragment.setArguments(bundle);
                                fragmentTransaction.replace(R.id.fragment_container_login, otpFragment);
                                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                                fragmentTransaction.commit();
                                Toast.makeText(mCtx, response.getString("message"), Toast.LENGTH_LONG).show();
                            }
                            else {
                                TrackEventsUtil.trackEvent(mCtx, "API call", "send_otp", "A0002", 300);

                                Toast.makeText(mCtx, response.getString("message"), Toast.LENGTH_LONG).show();
                            }
                        }
                        catch (JSONException e) {
                            // A fixed English message here, unlike the localized toast in the
                            // other parse handlers.
                            Toast.makeText(mCtx, "Error occurred. Invalid response from Server",
                                    Toast.LENGTH_LONG).show();

                            e.printStackTrace();
                        }
                        catch (Exception e) {

                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONArray response) {
                        try {
                            prgDialog.dismiss();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable e,
                                          JSONObject response) {

                        // Failures are tracked under the resend label A0002 with status 400.
                        TrackEventsUtil.trackEvent(mCtx, "API call", "send_otp", "A0002", 400);

                        String errorMsg = e.getMessage() + ": " + statusCode;
                        switch (statusCode) {
                            case 0:
                                errorMsg = getString(R.string.str_error_0);
                                break;

                            case 404:
                                errorMsg = getString(R.string.str_error_404);
                                break;

                            case 500:
                                errorMsg = getString(R.string.str_error_500);
                                break;

                            default:
                                break;
                        }

                        try {
                            prgDialog.dismiss();
                        }
                        catch (Exception exp) {
                            exp.printStackTrace();
                        }

                        Toast.makeText(mCtx, errorMsg, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String response, Throwable t) {

                        TrackEventsUtil.trackEvent(mCtx, "API call", "send_otp", "A0002", 400);

                        String errorMsg = t.getMessage() + ": " + statusCode;
                        switch (statusCode) {
                            case 0:
                                errorMsg = getString(R.string.str_error_0);
                                break;

                            case 404:
                                errorMsg = getString(R.string.str_error_404);
                                break;

                            case 500:
                                errorMsg = getString(R.string.str_error_500);
                                break;

                            default:
                                break;
                        }

                        try {
                            prgDialog.dismiss();
                        }
                        catch (Exception exp) {
                            exp.printStackTrace();
                        }

                        Toast.makeText(mCtx, errorMsg, Toast.LENGTH_LONG).show();
                    }

                });
    }

    /**
     * Submits the typed code with op signup. Only emptiness is checked here; the server decides
     * whether the code is right.
     */
    public void onActivateNow(View view) {
        final EditText txtVerificationCode = (EditText) findViewById(R.id.txtVerificationCode);
        verificationCode = txtVerificationCode.getText().toString();

        // An empty field shows an error and sends nothing.
        if (verificationCode.length() == 0) {
            txtVerificationCode.setError(getString(R.string.str_enter_verification_code));

            // Request the focus
            txtVerificationCode.requestFocus();
        }
        else {
            txtVerificationCode.setError(null);

            try {
                JSONObject props = new JSONObject();
                props.put("mobile_number", mobileNumber);
            }
            catch (Exception e) {
            }

            TrackEventsUtil.trackEvent(mCtx, "Button tap", "Verify OTP tapped", "B0007", -1);

            String deviceModel = Build.MANUFACTURER + " " + Build.MODEL +
                    " " + Build.VERSION.RELEASE;
            SharedPreferences sharedPreferences = getSharedPreferences("configVars",Context.MODE_PRIVATE);
            String deviceToken =  sharedPreferences.getString("keyFirebaseToken", "");

            RequestParams params = new RequestParams();
            params.put("from_app_page", "1");
            params.put("is_mobile", "1");
            params.put("country_code", "91");
            params.put("mobile_number", mobileNumber);
            // verification_code is what makes this a code check. The other fields match the
            // onVerify session request, with device_key taken from the static field set in
            // onCreate.
            params.put("verification_code", verificationCode);
            params.put("invitational_offer", "4mbps");
            params.put("check_joispot", "1");
            params.put("device_key", DEVICE_KEY);
            params.put("op", "signup");
            params.put("request_from", "3");
            params.put("lang", persistLangHelper.getCurrentPersistLang());
            params.put("token", deviceToken);
            params.put("app_version", "11.3.5");
            params.put("os_version", Build.VERSION.RELEASE);
            params.put("device_type", "Android");
            params.put("app_name", "Joispot".toLowerCase());
            params.put("device_model", deviceModel);

            AndroidAsyncHttp.post(mCtx, getString(R.string.api_auth_url), params,
                    new JsonHttpResponseHandler() {

                                @Override
                                public void onStart() {
                                    super.onStart();

                                    // onStart shows the activation message while the code is
                                    // checked.
                                    prgDialog.setMessage(getString(R.string.str_progress_dialog_activate_otp));
                                    prgDialog.show();
                                }

                                @Override
                                public void onSuccess(int statusCode, Header[] headers,
                                                      JSONObject response) {
                                    try {
                                        prgDialog.dismiss();

                                        JSONObject props = new JSONObject();
                                        props.put("mobile_number", mobileNumber);

                                        String result = response.getString("result");
                                        // Same storing and routing as the success path in
                                        // onVerify: user detail, login time and number are saved,
                                        // then the user goes to SplashActivity or to profile
                                        // completion.
                                        if (result.equalsIgnoreCase("success")) {

                                            JSONObject jsonObject = response.getJSONObject("data");
                                            String activityType = jsonObject.getString("activity_type");

                                            String k = jsonObject.getString("k");
                                            String c = jsonObject.getString("c");
                                            String profileDisplayName = jsonObject.getString("profile_display_name");
                                            String profilePicUrl = jsonObject.getString("profile_pic_url");
                                            String username = jsonObject.getString("user_name");
                                            showMessage = jsonObject.getBoolean("show_msg_flag");
                                            String userInfoId = jsonObject.getString("joispot_users_info_id");
                                            message = "";
                                            if(showMessage) {
                                                message = response.getString("message");
                                            }

                                            UserDetail userDetailObj = new UserDetail(c, profileDisplayName,
                                                    k, profilePicUrl, username, "", userInfoId);
                                            dbHelper.insertUserDetails(userDetailObj);

                                            SharedPreferences sharedPrefs = getSharedPreferences("lastLoginTs", Context.MODE_PRIVATE);
                                            SharedPreferences.Editor editor = sharedPrefs.edit();
                                            editor.putLong("keyLastLoginTs", System.currentTimeMillis());
                                            editor.apply();

                                            editor = getSharedPreferences("mobileNumber", Context.MODE_PRIVATE).edit();
                                            editor.putString("keyMobileNumber", mobileNumber);
                                            editor.apply();

                                            if (activityType.equalsIgnoreCase("signin")) {

                                                // Same name rule as onVerify: a name holding the
                                                // number, or shorter than 3 characters, needs
                                                // completion.
                                                if(profileDisplayName.contains(mobileNumber) || profileDisplayName.length() < 3) {
                                                    showCompleteSignUp();
                                                }
                                                else {
                                                    Intent splashActivityIntent = new Intent(mCtx, SplashActivity.class);
                                                    splashActivityIntent.putExtra("showMessage", showMessage);
                                                    splashActivityIntent.putExtra("message", message);
                                                    startActivity(splashActivityIntent);
                                                    finish();
                                                }
                                            }
                                            else {
                                                showCompleteSignUp();
                                            }
                                        }
                                        else {
                                            // A rejected code stays on this screen with the
                                            // server's message and no automatic retry.
                                            Toast.makeText(mCtx,
                                                    response.getString("message"),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    catch (JSONException e) {
                                        Toast.makeText(mCtx, getString(R.string.str_txt_invalid_response_from_server),
                                                Toast.LENGTH_LONG).show();

                                        e.printStackTrace();
                                    }
                                    catch (Exception e) {

                                    }
                                }

                                @Override
                                public void onSuccess(int statusCode, Header[] headers,
                                                      JSONArray response) {
                                    try {
                                        prgDialog.dismiss();
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, Throwable e,
                                                      JSONObject response) {
                                    // Same status mapping as the send requests. The user stays on
                                    // the code screen to try again.
                                    String errorMsg = e.getMessage() + ": " + statusCode;
                                    switch (statusCode) {
                                        case 0:
                                            errorMsg = getString(R.string.str_error_0);
                                            break;

                                        case 404:
                                            errorMsg = getString(R.string.str_error_404);
                                            break;

                                        case 500:
                                            errorMsg = getString(R.string.str_error_500);
                                            break;

                                        default:
                                            break;
                                    }

                                    try {
                                        prgDialog.dismiss();
                                    }
                                    catch (Exception exp) {
                                        exp.printStackTrace();
                                    }

                                    Toast.makeText(mCtx, errorMsg, Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers,
                                                      String response, Throwable t) {
                                    String errorMsg = t.getMessage() + ": " + statusCode;
                                    switch (statusCode) {
                                        case 0:
                                            errorMsg = getString(R.string.str_error_0);
                                            break;

                                        case 404:
                                            errorMsg = getString(R.string.str_error_404);
                                            break;

                                        case 500:
                                            errorMsg = getString(R.string.str_error_500);
                                            break;

                                        default:
                                            break;
                                    }

                                    try {
                                        prgDialog.dismiss();
                                    }
                                    catch (Exception exp) {
                                        exp.printStackTrace();
                                    }

                                    Toast.makeText(mCtx, errorMsg, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
    }

    /**
     * Swaps in CompleteSignUpFragment. Any exception from the commit, such as the
     * IllegalStateException thrown after the activity has saved its state, is swallowed and the
     * screen stays as it was.
     */
    public void showCompleteSignUp() {
        try {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            CompleteSignUpFragment completeSignUpFragment = new CompleteSignUpFragment();
            fragmentTransaction.replace(R.id.fragment_container_login, completeSignUpFragment);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragmentTransaction.commit();
        }
        catch (Exception e) {

        }
    }

    /**
     * Checks both names, then posts update_user_profile with the stored user's k and c. On success
     * the local display name becomes "first last" and the user goes to SplashActivity with the
     * message kept from verification.
     */
    public void onUpdateProfileDetails(View view) {
        final EditText txtFirstName = (EditText) findViewById(R.id.txtFirstName);
        final String firstName = txtFirstName.getText().toString();
        final EditText txtLastName = (EditText) findViewById(R.id.txtLastName);
        final String lastName = txtLastName.getText().toString();

        /** Hiding Soft Keyboard */
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden whether or not the checks below pass.
        imm.hideSoftInputFromWindow(txtFirstName.getWindowToken(), 0);

        // First name is checked first; the last-name error appears only once the first name is
        // filled in.
        if (firstName.length() == 0) {
            txtFirstName.setError(getString(R.string.str_enter_first_name));
        }
        else {
            txtFirstName.setError(null);

            if (lastName.length() == 0) {
                txtLastName.setError(getString(R.string.str_enter_last_name));
            }
            else {
                txtLastName.setError(null);

                TrackEventsUtil.trackEvent(mCtx, "Button tap", "Finish tapped", "B0010", -1);

                TrackEventsUtil.trackEvent(mCtx, "API call", "update_user_profile", "A0005", 100);

                // Needs a UserDetail already stored by a verification step, since its k and c go
                // into the request.
                final UserDetail userDetailObj = dbHelper.getUserDetail();

                RequestParams params = new RequestParams();
                params.put("k", userDetailObj.getK());
                params.put("c", userDetailObj.getC());
                params.put("first_name", firstName);
                params.put("last_name", lastName);
                params.put("op", "update_user_profile");
                params.put("is_mobile", "1");
                params.put("request_from", "3");
                params.put("lang", persistLangHelper.getCurrentPersistLang());

                try {
                    JSONObject props = new JSONObject();
                    props.put("mobile_number", mobileNumber);
                    props.put("c", userDetailObj.getC());
                    props.put("k", userDetailObj.getK());
                }
                catch (Exception e) {
                }

                // Profile updates go to the profile URL, not the auth URL used for sign-in.
                AndroidAsyncHttp.post(mCtx, getString(R.string.api_profile_url), params,
                        new JsonHttpResponseHandler() {

                    @Override
                    public void onStart() {
                        super.onStart();

                        prgDialog.setMessage(getString(R.string.str_update_profile_details));
                        prgDialog.show();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        try {
                            prgDialog.dismiss();

                            JSONObject props = new JSONObject();
                            props.put("mobile_number", mobileNumber);
                            props.put("c", userDetailObj.getC());
                            props.put("k", userDetailObj.getK());

                            String result = response.getString("result");
                            if(result.equalsIgnoreCase("success")) {

                                TrackEventsUtil.trackEvent(mCtx, "API call", "update_user_profile", "A0005", 200);

                                // Names "First" and "Last" are stored as "First Last", joined by
                                // one space.
                                dbHelper.updateDisplayName(firstName + " " + lastName);

                                Intent splashActivityIntent = new Intent(mCtx, SplashActivity.class);
                                // Uses the message pair saved during verification, since this
                                // request does not supply one.
                                splashActivityIntent.putExtra("showMessage", showMessage);
                                splashActivityIntent.putExtra("message", message);
                                startActivity(splashActivityIntent);
                                finish();
                            }
                            else if (response.has("error") &&
                                    response.getJSONObject("data").getString("result").equalsIgnoreCase("timeout")) {

                                logoutUserAndShowAlertDialog();
                            }
                            else {

                                TrackEventsUtil.trackEvent(mCtx, "API call", "update_user_profile", "A0005", 300);

                                Toast.makeText(mCtx, response.getString("message"),
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        catch (JSONException e) {
                            Toast.makeText(mCtx,
                                    getString(R.string.str_txt_invalid_response_from_server),
                                    Toast.LENGTH_LONG).show();

                            e.printStackTrace();
                        }
                        catch (Exception e) {

                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONArray response) {
                        try {
                            prgDialog.dismiss();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable e,
                                          JSONObject response) {

                        // Transport failures are tracked with status 400 and shown through the
                        // same code mapping.
                        TrackEventsUtil.trackEvent(mCtx, "API call", "update_user_profile", "A0005", 400);

                        String errorMsg = e.getMessage() + ": " + statusCode;
                        switch (statusCode) {
                            case 0:
                                errorMsg = getString(R.string.str_error_0);
                                break;

                            case 404:
                                errorMsg = getString(R.string.str_error_404);
                                break;

                            case 500:
                                errorMsg = getString(R.string.str_error_500);
                                break;

                            default:
                                break;
                        }

                        try {
                            prgDialog.dismiss();
                        }
                        catch (Exception exp) {
                            exp.printStackTrace();
                        }

                        Toast.makeText(mCtx, errorMsg, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String response, Throwable t) {

                        TrackEventsUtil.trackEvent(mCtx, "API call", "update_user_profile", "A0005", 400);

                        String errorMsg = t.getMessage() + ": " + statusCode;
                        switch (statusCode) {
                            case 0:
                                errorMsg = getString(R.string.str_error_0);
                                break;

                            case 404:
                                errorMsg = getString(R.string.str_error_404);
                                break;

                            case 500:
                                errorMsg = getString(R.string.str_error_500);
                                break;

                            default:
                                break;
                        }

                        try {
                            prgDialog.dismiss();
                        }
                        catch (Exception exp) {
                            exp.printStackTrace();
                        }

                        Toast.makeText(mCtx, errorMsg, Toast.LENGTH_LONG).show();
                    }

                });
            }
        }
    }

    /**
     * Handles only the two image request codes. RESULT_OK passes the code and intent to
     * ImageProcessor; any other result means cancellation, and the empty temp photo is removed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_IMAGE_CAPTURE || requestCode == REQUEST_PICK_IMAGE) {
            if (resultCode == RESULT_OK) {
                ImageProcessorParams imageProcessorParams = new ImageProcessorParams(requestCode, data);

                new ImageProcessor().execute(imageProcessorParams);
            }
            else {
                // photoFile is null on the gallery path, so only a cancelled camera capture
                // deletes anything.
                if (photoFile != null) {
                    // Camera activity is cancelled, delete the photoFile
                    if (photoFile.delete()) {
                        photoFile = null;
                        // The folder delete succeeds only when it is empty, per File.delete, so
                        // other files in it keep it in place.
                        storageDir.delete();
                    }
                }
            }
        }
    }

    /**
     * Two-stage permission check: READ_EXTERNAL_STORAGE first, then CAMERA inside its granted
     * callback, and only then the capture intent. Each stage has its own rationale, denial and
     * permanent-denial handling.
     */
    public void onTakePhoto() {
        if (!Dexter.isRequestOngoing()) {
            Dexter.checkPermission(new PermissionListener() {
                @Override
                public void onPermissionGranted(PermissionGrantedResponse response) {
                    if (!Dexter.isRequestOngoing()) {
                        Dexter.checkPermission(new PermissionListener() {
                            @Override
                            public void onPermissionGranted(PermissionGrantedResponse response) {
                                // The photo goes to a file this activity creates and passes as
                                // EXTRA_OUTPUT, so ImageProcessor reads photoFile rather than the
                                // result intent.
                                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // Ensure that there's a camera activity to handle the intent
                                if (takePictureIntent.resolveActivity(mCtx.getPackageManager()) != null) {
                                    // Create the File where the photo should go
                                    photoFile = null;
                                    try {
                                        // createImageFile also sets mCurrentImageFileName, which
                                        // ImageProcessor uses as the name of the internal copy.
                                        photoFile = createImageFile();
                                    } catch (IOException ex) {
                                        // Error occurred while creating the File
                                    }
                                    // Continue only if the File was successfully created
                                    if (photoFile != null) {
                                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                                Uri.fromFile(photoFile));
                                        // REQUEST_IMAGE_CAPTURE sends the result to
                                        // ImageProcessor's camera branch.
                                        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                                    }
                                }
                            }

                            @Override
                            public void onPermissionDenied(PermissionDeniedResponse response) {
                                // Camera denied for good: settings help. A one-time denial only
                                // explains with a toast.
                                if (response.isPermanentlyDenied()) {
                                    showHelpAlertDialog(getString(R.string.str_allow_camera),
                                            getString(R.string.str_enable_camera),
                                            getString(R.string.str_go_to_settings));
                                }
                                else {
                                    Toast.makeText(mCtx, getString(R.string.str_enable_camera_permission),
                                            Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(PermissionRequest permission,
                                                                           PermissionToken token) {
                                showAllowAlertDialog(
                                        token,
                                        getString(R.string.str_allow_camera),
                                        getString(R.string.str_camera_is_required),
                                        getString(R.string.str_ok));
                            }
                        }, Manifest.permission.CAMERA);
                    }
                }

                @Override
                public void onPermissionDenied(PermissionDeniedResponse response) {
                    // Storage denied: a permanent denial leads to settings, a one-time denial gets
                    // a toast, and in both cases the camera permission is not asked.
                    if (response.isPermanentlyDenied()) {
                        showHelpAlertDialog(getString(R.string.str_allow_storage_access),
                                getString(R.string.str_enable_storage),
                                getString(R.string.str_go_to_settings));
                    }
                    else {
                        Toast.makeText(mCtx, R.string.str_storage_permission_is_required_to_take_photo,
                                Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onPermissionRationaleShouldBeShown(PermissionRequest permission,
                                                               PermissionToken token) {
                    showAllowAlertDialog(
                            token,
                            getString(R.string.str_allow_storage_access),
                            getString(R.string.str_storage_access_is_required_camera),
                            getString(R.string.str_ok));

                }
            }, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    public void onChoosePhoto() {
        if (!Dexter.isRequestOngoing()) {
            Dexter.checkPermission(new PermissionListener() {
                @Override
                public void onPermissionGranted(PermissionGrantedResponse response) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_PICK_IMAGE);
                }

                @Override
                public void onPermissionDenied(PermissionDeniedResponse response) {
                    if (response.isPermanentlyDenied()) {
                        showHelpAlertDialog(getString(R.string.str_allow_storage_access),
                                getString(R.string.str_enable_storage),
                                getString(R.string.str_go_to_settings));
                    }
                    else {
                        Toast.makeText(mCtx, R.string.str_gallery_required_to_take_photo,
                                Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onPermissionRationaleShouldBeShown(PermissionRequest permission,
                                                               PermissionToken token) {
                    showAllowAlertDialog(
                            token,
                            getString(R.string.str_allow_storage_access),
                            getString(R.string.str_storage_access_is_required),
                            getString(R.string.str_ok));

                }
            }, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    /**
     * Pairs the request code with the result intent, because AsyncTask passes one parameter type
     * to doInBackground.
     */
    private static class ImageProcessorParams {
        int requestCode;
        Intent data;

        ImageProcessorParams(int requestCode, Intent data) {
            this.requestCode = requestCode;
            this.data = data;
        }
    }

    /**
     * Does the file work off the main thread. onPreExecute shows the dialog, doInBackground copies
     * the image into internal storage and downsamples it, then saves it again as JPEG, and
     * onPostExecute uploads the result or reports failure.
     */
    class ImageProcessor extends AsyncTask<ImageProcessorParams, Integer, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            prgDialog.setMessage(getString(R.string.str_processing_image_please_wait));
            prgDialog.show();
        }

        @Override
        protected Void doInBackground(ImageProcessorParams... params) {
            // Only the first parameter is read; the one execute call in this class passes exactly
            // one.
            int requestCode = params[0].requestCode;
            Intent data = params[0].data;

            if(requestCode == REQUEST_IMAGE_CAPTURE) {
                try {
                    if (photoFile != null) {
                        // The copy goes into the app's private files directory as
                        // IMG_<timestamp>.jpg, without the random digits createTempFile added to
                        // the temp name.
                        File out = new File(getFilesDir(), mCurrentImageFileName);
                        copyFile(photoFile, out);

                        // Decoded from the copy; decodeFile downsamples it when a side exceeds
                        // IMAGE_MAX_SIZE.
                        Bitmap bitmap = decodeFile(out);

                        // The copy is deleted and the same path opened again, so the encoded JPEG
                        // replaces the raw copy under one name.
                        out.delete();

                        // Save the image
                        OutputStream os = new FileOutputStream(out);
                        // Quality 100 keeps JPEG loss to a minimum; the size reduction comes from
                        // the downsampling.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                        os.flush();
                        os.close();

                        // Once the external temp photo is gone, photoFile is cleared and the
                        // emptied folder removed, the same cleanup the cancel path does.
                        if (photoFile.delete()) {
                            photoFile = null;
                            storageDir.delete();
                        }

                        // The path recorded last is what onPostExecute uploads.
                        mCurrentImageFilePath = out.getAbsolutePath();
                    }
                }
                catch (Exception e) {
                    Log.e("LA", "Error while capturing image");
                }
            }
            else if(requestCode == REQUEST_PICK_IMAGE) {
                if(data != null && data.getData() != null) {
                    Uri uri = data.getData();

                    try {
                        // Get the image path from the device
                        mCurrentImageFilePath = GetFilePathFromDevice.getPath(mCtx, uri);

                        // Null when the URI cannot be mapped to a file path; then nothing is
                        // processed on this path.
                        if (mCurrentImageFilePath != null) {
                            File imageFile = new File(mCurrentImageFilePath);

                            // Whitespace is stripped from the name, so "My Photo 1.jpg" becomes
                            // MyPhoto1.jpg in the files directory.
                            String imageFileName = imageFile.getName().replaceAll("\\s+","");
                            File out = new File(getFilesDir(), imageFileName);
                            copyFile(imageFile, out);

                            Bitmap bitmap = decodeFile(out);

                            // Same delete-then-save pattern as the camera branch, leaving one
                            // downsampled JPEG under the new name.
                            out.delete();

                            // Save the image
                            OutputStream os = new FileOutputStream(out);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                            os.flush();
                            os.close();

                            mCurrentImageFilePath = out.getAbsolutePath();
                        }
                    }
                    catch (Exception e) {
                        Log.e("LA", "Error while selecting image");
                    }
                }
            }

            // The Void result carries nothing; the outcome passes through mCurrentImageFilePath.
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);

            // Dismissed before the upload, whose onStart shows the dialog again with its own
            // message.
            prgDialog.dismiss();

            if (mCurrentImageFilePath != null) {
                File imageFile = new File(mCurrentImageFilePath);

                uploadImage(imageFile);
            }
            else {
                Toast.makeText(getBaseContext(), getString(R.string.str_something_went_wrong),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Creates an empty temp file in storageDir for the camera to fill. The file is named
     * IMG_yyyyMMdd_HHmmss, then random digits from createTempFile, then .jpg, while
     * mCurrentImageFileName keeps only IMG_yyyyMMdd_HHmmss.jpg. Locale.ENGLISH keeps the digits
     * ASCII whatever the device locale.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        String imageFileName = "IMG_" + timeStamp;

        if(!storageDir.exists()) {
            // mkdir creates only the last level of the path. If the folder is still missing,
            // createTempFile throws IOException, and onTakePhoto launches nothing.
            storageDir.mkdir();
        }

        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        mCurrentImageFileName = imageFileName + ".jpg";
        return image;
    }

    /**
     * Copies src to dst through file channels, replacing any earlier content of dst. Closing each
     * channel also closes the stream it came from.
     */
    public static void copyFile(File src, File dst) throws IOException {
        FileChannel inChannel = new FileInputStream(src).getChannel();
        FileChannel outChannel = new FileOutputStream(dst).getChannel();
        try
        {
            // transferTo starts at offset 0 and asks for the source's full size in one call.
            inChannel.transferTo(0, inChannel.size(), outChannel);
        }
        finally
        {
            if (inChannel != null) {
                inChannel.close();
            }
            if (outChannel != null) {
                outChannel.close();
            }
        }
    }

    /**
     * Two-pass decode. The first pass reads only the bounds; the second decodes with a
     * power-of-two inSampleSize that brings the longest side to about IMAGE_MAX_SIZE or below. It
     * returns null after a toast if either pass throws.
     */
    private Bitmap decodeFile(File f) {
        Bitmap b;
        try {
            // Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            // inJustDecodeBounds fills outWidth and outHeight without allocating any pixels.
            o.inJustDecodeBounds = true;

            FileInputStream fis = new FileInputStream(f);
            BitmapFactory.decodeStream(fis, null, o);
            fis.close();

            int scale = 1;
            // Example, if IMAGE_MAX_SIZE were 1024, with a 3000-pixel longest side: 1024/3000 =
            // 0.341, log(0.341)/log(0.5) = 1.55, the ceiling is 2, so scale = 2^2 = 4 and the
            // image decodes at 750 pixels. A 1500-pixel side gives 0.55, ceiling 1, scale 2. At or
            // below the limit, scale stays 1.
            if (o.outHeight > Constants.IMAGE_MAX_SIZE || o.outWidth > Constants.IMAGE_MAX_SIZE) {
                scale = (int) Math.pow(2, (int) Math.ceil(Math.log(Constants.IMAGE_MAX_SIZE /
                        (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
            }

            // Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            // A fresh stream is needed because the bounds pass already read through and closed the
            // previous one.
            fis = new FileInputStream(f);
            b = BitmapFactory.decodeStream(fis, null, o2);
            fis.close();
        }
        catch (Exception e) {
            Toast.makeText(getBaseContext(), getString(R.string.str_error_while_selecting_image),
                    Toast.LENGTH_LONG).show();

            b = null;
        }

        return b;
    }

    /**
     * Uploads the processed file as multipart form data with op upload_file and the stored k and
     * c. On success the server's file details go to updateProfileImage. The dialog stays up across
     * both requests and is dismissed by the second response.
     */
    public void uploadImage(File inputFile) {
        final UserDetail userDetailObj = dbHelper.getUserDetail();

        try {
            // Put Image data into Request Params
            RequestParams params = new RequestParams();
            params.put("c", userDetailObj.getC());
            params.put("k", userDetailObj.getK());
            // The MIME type comes from the extension, e.g. .jpg gives image/jpeg, and the
            // processed files keep a .jpg-style name from their source.
            params.put("file", inputFile, getMimeType(inputFile.getAbsolutePath()));
            params.put("op", "upload_file");
            params.put("request_from", "3");
            params.put("lang", persistLangHelper.getCurrentPersistLang());

            // Invoke RESTful Web Service with Procided Parameters
            AndroidAsyncHttp.post(mCtx, getString(R.string.api_auth_url), params,
                    new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();

                    prgDialog.setMessage(getString(R.string.str_adding_profile_picture_please_wait));

                    // Show Progress Dialog
                    prgDialog.show();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // A timeout error ends the session, and any other error shows data.msg. A
                        // response without an error key counts as success, with the file details
                        // under msg.
                        if (response.has("error") &&
                                response.getJSONObject("data").getString("result").equalsIgnoreCase("timeout")) {

                            prgDialog.dismiss();
                            logoutUserAndShowAlertDialog();
                        }
                        else if (response.has("error")) {
                            prgDialog.dismiss();
                            String message = response.getJSONObject("data").getString("msg");

                            Toast.makeText(getApplicationContext(), message,
                                    Toast.LENGTH_LONG).show();
                        }
                        else {
                            // All six fields are required. A missing one raises JSONException,
                            // which shows the invalid-response toast and dismisses the dialog.
                            JSONObject responseObj = response.getJSONObject("msg");
                            String fileName = responseObj.getString("file_name");
                            String filePath = responseObj.getString("file_path");
                            String fileExt = responseObj.getString("file_ext");
                            String fileSize = responseObj.getString("file_size");
                            String lotId = responseObj.getString("lot_id");
                            String subPath = responseObj.getString("lot_sub_path");

                            // The dialog is left showing; updateProfileImage's response closes it.
                            updateProfileImage(fileName, filePath, fileExt, fileSize, lotId, subPath);
                        }
                    }
                    catch (JSONException e) {
                        // Show Toast Message
                        Toast.makeText(getApplicationContext(), getString(R.string.str_txt_invalid_response_from_server),
                                Toast.LENGTH_LONG).show();

                        // Hide Progress Dialog
                        prgDialog.dismiss();
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                    try {
                        prgDialog.dismiss();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // A plain-text failure: status 0 means no response arrived; any other code shows
                // the body with the error prefix.
                @Override
                public void onFailure(int statusCode, Header[] headers, String response, Throwable t) {
                    // Hide Progress Dialog
                    prgDialog.dismiss();

                    // No connection
                    if (statusCode == 0) {
                        Toast.makeText(getApplicationContext(), getString(R.string.str_check_internet_connection),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.str_err_occured) + "\n"
                                        + getString(R.string.str_err_response) + response,
                                Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response)
                {
                    // Hide Progress Dialog
                    prgDialog.dismiss();

                    if (statusCode == 0) {
                        Toast.makeText(getApplicationContext(), getString(R.string.str_processing_image_please_wait),
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Toast.makeText(
                                getApplicationContext(),
                                getString(R.string.str_err_occured) + "\n"
                                        + getString(R.string.str_err_response) + response,
                                Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        catch (FileNotFoundException e1) {
            Toast.makeText(getApplicationContext(), getString(R.string.str_error_occured_try_again),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Second half of the photo flow. It tells the profile endpoint to attach the uploaded file to
     * the stored user, using the name, path, extension, size, lot id and sub-path that upload_file
     * returned.
     */
    private void updateProfileImage(String fileName, String filePath, String fileExt, String fileSize,
                                    String lotId, String subPath) {
        final UserDetail userDetailObj = dbHelper.getUserDetail();

        RequestParams params = new RequestParams();

        params.put("c", userDetailObj.getC());
        params.put("k", userDetailObj.getK());
        params.put("file_name", fileName);
        params.put("file_path", filePath);
        params.put("file_ext", fileExt);
        params.put("file_size", fileSize);
        params.put("lot_id", lotId);
        params.put("sub_path", subPath);
        params.put("op", "updateprofileimage");
        params.put("request_from", "3");
        params.put("lang", persistLangHelper.getCurrentPersistLang());

        // Invoke RESTful Web Service with Procided Parameters
        AndroidAsyncHttp.post(mCtx, getString(R.string.api_profile_url), params,
                new JsonHttpResponseHandler() {
            /**
             * When the Profile Image save Process Completes
             */
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Same error checks as the upload response: a timeout logs out, any other
                    // error shows data.msg.
                    if (response.has("error") &&
                            response.getJSONObject("data").getString("result").equalsIgnoreCase("timeout")) {

                        logoutUserAndShowAlertDialog();
                    }
                    else if (response.has("error")) {
                        String message = response.getJSONObject("data").getString("msg");

                        Toast.makeText(getApplicationContext(), message,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Toast.makeText(mCtx, "Please fill rest of the details and Continue",
                                Toast.LENGTH_LONG).show();

                        EditText txtFirstName = (EditText) findViewById(R.id.txtFirstName);
                        txtFirstName.requestFocus();

                        // The stored profile URL is reused with &t=<current millis> appended, so
                        // Picasso and any HTTP cache see a new address and fetch the new picture.
                        // The & expects the stored URL to already carry a query string.
                        String profilePicUrl = userDetailObj.getProfilePicUrl();
                        profilePicUrl += "&t=" + System.currentTimeMillis();

                        CircleImageView imgProfilePic = (CircleImageView) findViewById(R.id.imgProfilePic);
                        Picasso picassoObj = Picasso.with(mCtx);
                        // The placeholder shows while loading and placeholder_image on failure;
                        // noFade swaps the image in at once.
                        picassoObj.load(profilePicUrl).placeholder(R.drawable.progress_animation)
                                .error(R.drawable.placeholder_image).noFade().into(imgProfilePic);

                        Button btnAddProfilePic = (Button) findViewById(R.id.btnAddProfilePic);
                        // The add-photo button is hidden once a picture is set.
                        btnAddProfilePic.setVisibility(View.GONE);
                    }
                }
                catch (JSONException e) {
                    // Show Toast Message
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.str_text_invalid_response_from_server),
                            Toast.LENGTH_LONG).show();
                }

                // Hide Progress Dialog
                prgDialog.dismiss();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                try {
                    prgDialog.dismiss();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // This handler has no onStart, so it only closes the dialog left open by uploadImage.
            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable t) {
                // Hide Progress Dialog
                prgDialog.dismiss();

                // No connection
                if (statusCode == 0) {
                    Toast.makeText(getApplicationContext(), getString(R.string.str_check_internet_connection),
                            Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.str_err_occured) + "\n"
                                    + getString(R.string.str_err_response) + response,
                            Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject response)
            {
                // Hide Progress Dialog
                prgDialog.dismiss();

                // No connection
                if (statusCode == 0) {
                    Toast.makeText(getApplicationContext(), getString(R.string.str_check_internet_connection),
                            Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.str_err_occured) + "\n"
                                    + getString(R.string.str_err_response) + response,
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Returns the MIME type for a path's extension, or null when MimeTypeMap does not know the
     * extension.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Rationale dialog for the camera and storage checks. It cannot be cancelled, and its button
     * resumes the pending Dexter request.
     */
    private void showAllowAlertDialog(final PermissionToken token, String title, String content,
                                      String buttonText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);

        View view = getLayoutInflater().inflate(R.layout.alert_dialog_ok, null);
        builder.setView(view).setCancelable(false);

        final AlertDialog alertDialog = builder.create();

        TextView lblTitle = (TextView) view.findViewById(R.id.lblTitle);
        lblTitle.setText(title);

        TextView lblContent = (TextView) view.findViewById(R.id.lblContent);
        lblContent.setText(content);

        Button btnPositive = (Button) view.findViewById(R.id.btnPositive);
        btnPositive.setText(buttonText);
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();

                if (token != null) {
                    // Continue the permission request
                    token.continuePermissionRequest();
                }
            }
        });

        alertDialog.show();
    }

    /**
     * Unlike the other dialogs this one stays cancelable, so Back or a tap outside closes it. Its
     * one button opens this app's settings page.
     */
    private void showHelpAlertDialog(String title, String content, String buttonText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);

        View view = getLayoutInflater().inflate(R.layout.alert_dialog_ok, null);
        builder.setView(view);

        final AlertDialog alertDialog = builder.create();

        TextView lblTitle = (TextView) view.findViewById(R.id.lblTitle);
        lblTitle.setText(title);

        TextView lblContent = (TextView) view.findViewById(R.id.lblContent);
        lblContent.setText(content);

        Button btnPositive = (Button) view.findViewById(R.id.btnPositive);
        btnPositive.setText(buttonText);

        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();

                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", mCtx.getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        });

        alertDialog.show();
    }

    /**
     * Leaves automatic reading for the manual OtpFragment without sending another request, keeping
     * the same country code and number.
     */
    public void onEnterManually(View view) {

        try {
            JSONObject props = new JSONObject();
            props.put("mobile_number", mobileNumber);
        }
        catch (Exception e) {
        }

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        OtpFragment otpFragment = new OtpFragment();
        Bundle bundle = new Bundle();
        bundle.putString("country_code", "91");
        bundle.putString("mobile_number", mobileNumber);
        otpFragment.setArguments(bundle);
        fragmentTransaction.replace(R.id.fragment_container_login, otpFragment);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.commit();
    }

    /**
     * Resend from the auto-read screen. It sends the same send_otp request as the first send,
     * including the host suffix, but returns to AutoOtpReadFragment and leaves otpRetryCount
     * alone.
     */
    public void resendCodeAutoOtpFragment(View view) {
        try {
            JSONObject props = new JSONObject();
            props.put("mobile_number", mobileNumber);
        }
        catch (Exception e) {
        }

        String host = Build.MANUFACTURER + "_" + Build.MODEL + "_" +
                Build.VERSION.RELEASE + "_11.3.5_Joispot";

        RequestParams params = new RequestParams();
        params.put("country_code", "91");
        params.put("mobile_number", mobileNumber);
        params.put("op", "send_otp");
        params.put("trigger_flag", DEFAULT_TRIGGER_FLAG);
        params.put("type", DEFAULT_TYPE);
        params.put("user_auth", DEFAULT_USER_AUTH);
        params.put("skip_mobile_validation", "1");
        params.put("device", "android");
        params.put("host", host);
        params.put("request_from", "3");
        params.put("lang", persistLangHelper.getCurrentPersistLang());

        AndroidAsyncHttp.post(mCtx, getString(R.string.api_auth_url), params,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onStart() {
                        super.onStart();

                        prgDialog.setMessage(getString(R.string.str_resending_verification_code));
                        prgDialog.show();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            prgDialog.dismiss();

                            JSONObject props = new JSONObject();
                            props.put("mobile_number", mobileNumber);

                            String result = response.getString("result");
                            if (result.equalsIgnoreCase("success")) {
                                JSONObject jsonObject = response.getJSONObject("data");
                                try {
                                    // Only the OTP length is refreshed, as in the manual resend.
                                    int otpLength = jsonObject.getInt("otp_length");
                                    SharedPreferences sharedPreferences = getSharedPreferences("otpLength", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putInt("keyOtpLength", otpLength);
                                    editor.apply();
                                }
                                catch (JSONException jsonException) {

                                }

                                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                                AutoOtpReadFragment autoOtpReadFragment = new AutoOtpReadFragment();
                                Bundle bundle = new Bundle();
                                bundle.putString("country_code", "91");
                                bundle.putString("mobile_number", mobileNumber);
                                autoOtpReadFragment.setArguments(bundle);
                                fragmentTransaction.replace(R.id.fragment_container_login, autoOtpReadFragment);
                                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                                fragmentTransaction.commit();
                                // The server's message is shown once the auto-read screen is back
                                // in place.
                                Toast.makeText(mCtx, response.getString("message"), Toast.LENGTH_LONG).show();
                            }
                            else {
                                Toast.makeText(mCtx, response.getString("message"), Toast.LENGTH_LONG).show();
                            }
                        }
                        catch (JSONException e) {
                            Toast.makeText(mCtx, getString(R.string.str_txt_invalid_response_from_server),
                                    Toast.LENGTH_LONG).show();

                            e.printStackTrace();
                        }
                        catch (Exception e) {
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                        try {
                            prgDialog.dismiss();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
                        String errorMsg = e.getMessage() + ": " + statusCode;
                        switch (statusCode) {
                            case 0:
                                errorMsg = getString(R.string.str_error_0);
                                break;

                            case 404:
                                errorMsg = getString(R.string.str_error_404);
                                break;

                            case 500:
                                errorMsg = getString(R.string.str_error_500);
                                break;

                            default:
                                break;
                        }

                        try {
                            prgDialog.dismiss();
                        } catch (Exception exp) {
                            exp.printStackTrace();
                        }

                        Toast.makeText(mCtx, errorMsg, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String response, Throwable t) {
                        String errorMsg = t.getMessage() + ": " + statusCode;
                        switch (statusCode) {
                            case 0:
                                errorMsg = getString(R.string.str_error_0);
                                break;

                            case 404:
                                errorMsg = getString(R.string.str_error_404);
                                break;

                            case 500:
                                errorMsg = getString(R.string.str_error_500);
                                break;

                            default:
                                break;
                        }

                        try {
                            prgDialog.dismiss();
                        }
                        catch (Exception exp) {
                            exp.printStackTrace();
                        }

                        Toast.makeText(mCtx, errorMsg, Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Checks otpCodes[index] with op signup and shows no progress dialog. A non-success result
     * moves to the next candidate by broadcasting VerifyOtp with index + 1, which comes back
     * through otpListener with retryCount 0. After the last candidate the server's message is
     * shown. A JSONException retries the same index up to three more times before offering a
     * restart.
     */
    private void verifyOtp(final ArrayList<String> otpCodes, final int retryCount, final int index) {
        TrackEventsUtil.trackEvent(mCtx, "API call", "signup", "A0003", 100);

        String deviceModel = Build.MANUFACTURER + " " + Build.MODEL + " " +
                Build.VERSION.RELEASE;
        SharedPreferences sharedPreferences = getSharedPreferences("configVars",Context.MODE_PRIVATE);
        String deviceToken =  sharedPreferences.getString("keyFirebaseToken","");

        RequestParams params = new RequestParams();
        params.put("from_app_page", "1");
        params.put("is_mobile", "1");
        params.put("country_code", "91");
        params.put("mobile_number", mobileNumber);
        // index must lie within otpCodes; otpListener sets it from the broadcast, and the
        // next-candidate step keeps it below the size.
        params.put("verification_code", otpCodes.get(index));
        params.put("invitational_offer", "4mbps");
        params.put("check_joispot", "1");
        params.put("device_key", DEVICE_KEY);
        // Same signup fields as onActivateNow, with the candidate code in place of the typed one.
        params.put("op", "signup");
        params.put("request_from", "3");
        params.put("lang", persistLangHelper.getCurrentPersistLang());
        params.put("token", deviceToken);
        params.put("app_version", "11.3.5");
        params.put("os_version", Build.VERSION.RELEASE);
        params.put("device_type", "Android");
        params.put("app_name", "Joispot".toLowerCase());
        params.put("device_model", deviceModel);

        AndroidAsyncHttp.post(mCtx, getString(R.string.api_auth_url), params,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        try {
                            JSONObject props = new JSONObject();
                            props.put("mobile_number", mobileNumber);

                            String result = response.getString("result");
                            // Same storing and routing as the success path in onVerify when a
                            // candidate is accepted.
                            if (result.equalsIgnoreCase("success")) {

                                TrackEventsUtil.trackEvent(mCtx, "API call", "signup", "A0003", 200);

                                JSONObject jsonObject = response.getJSONObject("data");
                                String activityType = jsonObject.getString("activity_type");

                                String k = jsonObject.getString("k");
                                String c = jsonObject.getString("c");
                                String profileDisplayName = jsonObject.getString("profile_display_name");
                                String profilePicUrl = jsonObject.getString("profile_pic_url");
                                String username = jsonObject.getString("user_name");
                                showMessage = jsonObject.getBoolean("show_msg_flag");
                                String userInfoId = jsonObject.getString("joispot_users_info_id");
                                message = "";
                                if(showMessage) {
                                    message = response.getString("message");
                                }

                                UserDetail userDetailObj = new UserDetail(c, profileDisplayName,
                                        k, profilePicUrl, username, "", userInfoId);
                                dbHelper.insertUserDetails(userDetailObj);

                                SharedPreferences sharedPrefs = getSharedPreferences("lastLoginTs", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPrefs.edit();
                                editor.putLong("keyLastLoginTs", System.currentTimeMillis());
                                editor.apply();

                                editor = getSharedPreferences("mobileNumber", Context.MODE_PRIVATE).edit();
                                editor.putString("keyMobileNumber", mobileNumber);
                                editor.apply();

                                if (activityType.equalsIgnoreCase("signin")) {
                                    if (profileDisplayName.contains(mobileNumber) || profileDisplayName.length() < 3) {
                                        showCompleteSignUp();
                                    }
                                    else {
                                        Intent splashActivityIntent = new Intent(mCtx, SplashActivity.class);
                                        splashActivityIntent.putExtra("showMessage", showMessage);
                                        splashActivityIntent.putExtra("message", message);
                                        startActivity(splashActivityIntent);
                                        finish();
                                    }
                                }
                                else {
                                    showCompleteSignUp();
                                }
                            }
                            else {
                                // Example with three candidates: index 0 and index 1 are rejected
                                // and sent on as 1 and 2; at index 2, which equals size - 1, the
                                // message is shown.
                                if (index < otpCodes.size() - 1) {
                                    Intent intent = new Intent("VerifyOtp");
                                    intent.putExtra("otpCodes", otpCodes);
                                    intent.putExtra("index", index + 1);
                                    LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);
                                }
                                else {
                                    TrackEventsUtil.trackEvent(mCtx, "API call", "signup", "A0003", 300);

                                    Toast.makeText(mCtx, response.getString("message"), Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        catch (JSONException e) {
                            e.printStackTrace();

                            // retryCount values 0, 1 and 2 retry, four requests in all. At 3,
                            // navigateToMobileNumberFragment offers a restart.
                            if (retryCount < 3) {
                                verifyOtp(otpCodes, retryCount + 1, index);
                            }
                            else {
                                navigateToMobileNumberFragment();
                            }
                        }
                        catch (Exception e) {

                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONArray response) {
                        try {
                            // No dialog was shown for this request, so this dismiss has nothing to
                            // close.
                            prgDialog.dismiss();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable e,
                                          JSONObject response) {

                        // Transport failures are tracked under signup with status 400 and shown as
                        // a toast, without trying the next candidate.
                        TrackEventsUtil.trackEvent(mCtx, "API call", "signup", "A0003", 400);

                        String errorMsg = e.getMessage() + ": " + statusCode;
                        switch (statusCode) {
                            case 0:
                                errorMsg = getString(R.string.str_error_0);
                                break;

                            case 404:
                                errorMsg = getString(R.string.str_error_404);
                                break;

                            case 500:
                                errorMsg = getString(R.string.str_error_500);
                                break;

                            default:
                                break;
                        }

                        try {
                            prgDialog.dismiss();
                        }
                        catch (Exception exp) {
                            exp.printStackTrace();
                        }

                        Toast.makeText(mCtx, errorMsg, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String response, Throwable t) {

                        TrackEventsUtil.trackEvent(mCtx, "API call", "signup", "A0003", 400);

                        String errorMsg = t.getMessage() + ": " + statusCode;
                        switch (statusCode) {
                            case 0:
                                errorMsg = getString(R.string.str_error_0);
                                break;

                            case 404:
                                errorMsg = getString(R.string.str_error_404);
                                break;

                            case 500:
                                errorMsg = getString(R.string.str_error_500);
                                break;

                            default:
                                break;
                        }

                        try {
                            prgDialog.dismiss();
                        }
                        catch (Exception exp) {
                            exp.printStackTrace();
                        }

                        Toast.makeText(mCtx, errorMsg, Toast.LENGTH_LONG).show();
                    }

                });
    }

    /**
     * Shows a non-cancelable retry dialog. Only its OK button replaces the screen with
     * ActivateFragment to start over.
     */
    private void navigateToMobileNumberFragment() {

        AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);

        View view = getLayoutInflater().inflate(R.layout.alert_dialog_ok, null);
        builder.setView(view).setCancelable(false);

        final AlertDialog alertDialog = builder.create();

        TextView lblTitle = (TextView) view.findViewById(R.id.lblTitle);
        lblTitle.setText(R.string.str_retry);

        TextView lblContent = (TextView) view.findViewById(R.id.lblContent);
        lblContent.setText(R.string.str_connection_to_server_broke_try_again);

        Button btnPositive = (Button) view.findViewById(R.id.btnPositive);
        btnPositive.setText(R.string.str_ok);
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();

                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                ActivateFragment activateFragment = new ActivateFragment();
                fragmentTransaction.replace(R.id.fragment_container_login, activateFragment);
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.commit();
            }
        });

        alertDialog.show();
    }

    /**
     * Asks the server, through getverifyOtpMissCall, which sign-in screen to show.
     * ActivateCallFragment is used only when the flag is 1 and the SIM is ready. Every other
     * outcome, including non-success results, parse errors and network failures, falls back to
     * ActivateFragment.
     */
    public void fetchLoginFlowFlag() {
        RequestParams params = new RequestParams();
        params.put("op", "getverifyOtpMissCall");
        params.put("lang", persistLangHelper.getCurrentPersistLang());

        AndroidAsyncHttp.post(mCtx, getString(R.string.api_auth_url), params,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onStart() {
                        super.onStart();

                        // Shows the loading message while the flag request runs; each outcome
                        // dismisses it.
                        prgDialog.setMessage(getString(R.string.str_loading_please_wait));
                        prgDialog.show();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            String result = response.getString("result");
                            // Compared with equals, so only lower-case success counts here, unlike
                            // the other handlers, which ignore case.
                            if (result.equals("success")) {
                                JSONObject jsonObject = response.getJSONObject("data");
                                int missedCallFlag = jsonObject.getInt("getverify_otp_miss_call");

                                // Example: a flag of 1 with SIM_STATE_READY gives the call screen;
                                // a flag of 1 with no SIM, or a flag of 0, gives the SMS screen.
                                boolean isCallBasedLogin = missedCallFlag == 1;
                                if (canMakeCall() && isCallBasedLogin) {
                                    ActivateCallFragment activateCallFragment = new ActivateCallFragment();
                                    // These commits use no transition, unlike the swaps the user
                                    // starts.
                                    fragmentManager.beginTransaction().replace(R.id.fragment_container_login,
                                            activateCallFragment).commit();
                                }
                                else {
                                    ActivateFragment activateFragment = new ActivateFragment();
                                    fragmentManager.beginTransaction().replace(R.id.fragment_container_login,
                                            activateFragment).commit();
                                }
                            }
                            else {
                                ActivateFragment activateFragment = new ActivateFragment();
                                fragmentManager.beginTransaction().replace(R.id.fragment_container_login,
                                        activateFragment).commit();
                            }

                            try {
                                prgDialog.dismiss();
                            }
                            catch (Exception exp) {

                            }
                        }
                        catch (JSONException e) {
                            e.printStackTrace();

                            // A missing data or flag key still ends on the SMS screen with the
                            // dialog closed.
                            try {
                                prgDialog.dismiss();

                                ActivateFragment activateFragment = new ActivateFragment();
                                fragmentManager.beginTransaction().replace(R.id.fragment_container_login,
                                        activateFragment).commit();
                            } catch (Exception exp) {

                            }
                        }
                        catch (Exception e) {

                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                        try {
                            prgDialog.dismiss();
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {

                        try {
                            // Network failure also falls back to the SMS screen, so the container
                            // always gets a form.
                            ActivateFragment activateFragment = new ActivateFragment();
                            fragmentManager.beginTransaction().replace(R.id.fragment_container_login,
                                    activateFragment).commit();

                            prgDialog.dismiss();
                        }
                        catch (Exception exp) {
                            exp.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String response, Throwable t) {
                        try {
                            ActivateFragment activateFragment = new ActivateFragment();
                            fragmentManager.beginTransaction().replace(R.id.fragment_container_login,
                                    activateFragment).commit();

                            prgDialog.dismiss();
                        }
                        catch (Exception exp) {
                            exp.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Session-expiry logout. Only when the Application reports its data cleared does it release
     * the database and cancel the three alarms. It then removes geofences, clears six preference
     * files and shows a blocking dialog whose OK restarts LoginActivity. If clearApplicationData
     * returns false, nothing else happens.
     */
    private void logoutUserAndShowAlertDialog() {
        Dalnovan appInstance = Dalnovan.getInstance();
        boolean result = appInstance.clearApplicationData();

        if(result) {
            DatabaseHelper.releaseInstance();

            Alarm alarm = new Alarm();
            alarm.cancelAlarm(mCtx);

            BackgroundLocationReceptor backgroundLocationReceptor = new BackgroundLocationReceptor();
            backgroundLocationReceptor.cancelAlarm(mCtx);

            NotifiedLocationCleaner notifiedLocationCleaner = new NotifiedLocationCleaner();
            notifiedLocationCleaner.cancelAlarm(mCtx);

            // Delete geofence if any
            GeofenceController.getInstance().removeAllGeofences(geofenceControllerListener);

            SharedPreferences sharedPrefs = getSharedPreferences("SyncDate", Context.MODE_PRIVATE);
            // commit writes synchronously, so the cleared files, including loginComplete, are on
            // disk before the relaunched LoginActivity reads them.
            sharedPrefs.edit().clear().commit();

            SharedPreferences sharedPrefsLoginComplete = getSharedPreferences("loginComplete", Context.MODE_PRIVATE);
            sharedPrefsLoginComplete.edit().clear().commit();

            SharedPreferences sharedPrefsResetSyncData = getSharedPreferences("resetSyncData", Context.MODE_PRIVATE);
            sharedPrefsResetSyncData.edit().clear().commit();

            SharedPreferences sharedPrefsLastLoginTs = getSharedPreferences("lastLoginTs", Context.MODE_PRIVATE);
            sharedPrefsLastLoginTs.edit().clear().commit();

            SharedPreferences sharedPrefsReverifyOtp = getSharedPreferences("reverifyOtp", Context.MODE_PRIVATE);
            // Clearing reverifyOtp brings back the 30-day default for the next session.
            sharedPrefsReverifyOtp.edit().clear().commit();

            SharedPreferences sharedPrefsOtpLength = getSharedPreferences("otpLength", Context.MODE_PRIVATE);
            sharedPrefsOtpLength.edit().clear().commit();

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            View view = getLayoutInflater().inflate(R.layout.alert_dialog_ok, null);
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
                public void onClick(View view) {
                    alertDialog.dismiss();

                    // finish runs before the new LoginActivity starts, so the old instance leaves
                    // the back stack. The new onCreate finds no completed login and fetches the
                    // flow flag.
                    finish();

                    Intent loginActivityIntent = new Intent(mCtx, LoginActivity.class);
                    startActivity(loginActivityIntent);
                }
            });

            alertDialog.show();
        }
    }

    /**
     * True only for SIM_STATE_READY; absent, locked or unknown SIM states all count as unable to
     * call. The raw state is logged at error level.
     */
    private boolean canMakeCall() {
        boolean result = false;
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        int simState = telMgr.getSimState();
        Log.e("SIM STATE", "State: " + simState);

        if (simState == TelephonyManager.SIM_STATE_READY) {
            result = true;
        }

        return result;
    }
}
