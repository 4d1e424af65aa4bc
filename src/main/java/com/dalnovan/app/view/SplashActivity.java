/*
 * Runs the launch screen: it either resets the app when no stored user exists or refreshes that
 * user's data from the sync web service before opening the dashboard. With no user it clears
 * application data, cancels the location alarms, wipes several preference files and moves to
 * LauncherActivity. With a user it rotates animated text on a timer while invokeWS posts the last
 * sync date, retrying failed requests until three calls have been made. A good response is handed
 * to MasterDataSaver, which parses it off the UI thread into the database and preference files,
 * then schedules alarms and opens MainActivity. A "timeout" error result instead clears the
 * session and asks the user to log in again.
 */
package com.dalnovan.app.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dalnovan.app.R;
import com.dalnovan.app.application.Dalnovan;
import com.dalnovan.app.geofencing.GeofenceController;
import com.dalnovan.app.helper.DatabaseHelper;
import com.dalnovan.app.helper.PersistLangHelper;
import com.dalnovan.app.model.CodeLog;
import com.dalnovan.app.model.Invoices;
import com.dalnovan.app.model.Locations;
import com.dalnovan.app.model.Plans;
import com.dalnovan.app.model.Product;
import com.dalnovan.app.model.Services;
import com.dalnovan.app.model.Ticket;
import com.dalnovan.app.model.TicketSubject;
import com.dalnovan.app.model.UsageDetails;
import com.dalnovan.app.model.UsageSummary;
import com.dalnovan.app.model.UserDetail;
import com.dalnovan.app.network.AndroidAsyncHttp;
import com.dalnovan.app.receivers.Alarm;
import com.dalnovan.app.receivers.BackgroundLocationReceptor;
import com.dalnovan.app.receivers.NotifiedLocationCleaner;
import com.dalnovan.app.util.Constants;
import com.dalnovan.app.util.TrackEventsUtil;
import com.dalnovan.app.util.UniqueKeyUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity{

    //UI elements
    private RelativeLayout layScreenOneContainer,layScreenTwoContainer,layBottomTextContainer;
    /**
     * Header, subheader and content switchers get their child views from the factories set in
     * onCreate; only the content switcher is changed by the timer task.
     */
    private TextSwitcher lblSplashHeader,lblSplashSubHeader,lblSplashContentText;
    private Button btnSplashContinue,btnContinue;
    private TextView lblContinue;
    private ProgressBar prgSplash;

    //Local vars
    private String[] headers,subheaders,contentText;

    /**
     * Created only on the user-present path, so it stays null when onCreate takes the reset path;
     * every later cancel call assumes the sync was started.
     */
    private Timer splashTimer;
    /**
     * Holds this activity, so anonymous handlers and the inner tasks can pass it where a Context
     * or the activity is needed.
     */
    private SplashActivity mCtx;
    private String TAG = SplashActivity.class.getName();
    private DatabaseHelper dbHelper;
    private UserDetail userDetailObj;
    /**
     * Set in onCreate to the SyncDate file and read again by MasterDataSaver for its first write;
     * several later steps reassign it to other files.
     */
    private SharedPreferences sharedPrefs;
    private PersistLangHelper persistLangHelper;
    /**
     * Counts invokeWS calls for the life of this activity; the failure handlers compare it with 3
     * to decide whether to call again.
     */
    private int callCounter = 0;
    private Tracker mTracker;
    /**
     * Holds the thank-you dialog built by showAlertDialog, so onSplashContinue can dismiss it
     * before leaving the screen.
     */
    private AlertDialog alertDialog = null;

    /**
     * Builds the screen, sends the screen-view hit and then takes one of two paths depending on
     * whether the database holds a user. The no-user path resets state and leaves. The user path
     * sets up the text animation and starts the sync call, whose callbacks drive the rest of the
     * screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        mCtx = this;

        // The controller is set up before either path runs, so the logout path can later remove
        // geofences through it.
        GeofenceController.getInstance().init(mCtx);

        Dalnovan application = (Dalnovan) getApplication();
        mTracker = application.getDefaultTracker();

        mTracker.setScreenName("Splash Screen");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        Intent launchIntent = getIntent();
        // An intent carrying showMessage=true opens the thank-you dialog with the "message" extra
        // as its body; the sync work below still runs underneath it.
        boolean showMessage = launchIntent.getBooleanExtra("showMessage",false);
        if(showMessage){
            String message = launchIntent.getStringExtra("message");
            showAlertDialog(
                    getString(R.string.str_thank_you),
                    message,
                    getString(R.string.str_start_using_free_wifi)
            );

            TrackEventsUtil.trackEvent(
                    mCtx,
                    "Button tap",
                    "Start using Free WiFi tapped",
                    "B0120",
                    -1L
            );
        }

        //Initialize databasehelper instance
        dbHelper = DatabaseHelper.getHelper(this);
        persistLangHelper = new PersistLangHelper(mCtx);

        //Retrieve current active user
        userDetailObj = dbHelper.getUserDetail();

        TrackEventsUtil.trackEvent(mCtx,"Screen load","Splash screen", "P0003",-1L);

        // A null user means no active account, so all local state is reset instead of syncing.
        if(userDetailObj == null){
            Dalnovan appInstance = Dalnovan.getInstance();
            // Every step below depends on this call returning true; on false the method ends here,
            // with no timer, no sync and no navigation.
            boolean result = appInstance.clearApplicationData();
            if (result) {
                // Releases the cached helper after the data clear, so later getHelper calls do not
                // reuse the previous instance.
                DatabaseHelper.releaseInstance();

                //stopping Alarm's here
                BackgroundLocationReceptor backgroundLocationReceptor = new BackgroundLocationReceptor();
                backgroundLocationReceptor.cancelAlarm(mCtx);

                NotifiedLocationCleaner notifiedLocationCleaner = new NotifiedLocationCleaner();
                notifiedLocationCleaner.cancelAlarm(mCtx);

                // A local variable of the same name hides the sharedPrefs field, so this path
                // leaves the field null.
                SharedPreferences sharedPrefs = getSharedPreferences("LastLocation", Context.MODE_PRIVATE);
                sharedPrefs.edit().clear().commit();

                sharedPrefs = getSharedPreferences("SyncDate", Context.MODE_PRIVATE);
                sharedPrefs.edit().clear().commit();

                sharedPrefs = getSharedPreferences("loginComplete", Context.MODE_PRIVATE);
                sharedPrefs.edit().clear().commit();

                sharedPrefs = getSharedPreferences("resetSyncData", Context.MODE_PRIVATE);
                sharedPrefs.edit().clear().commit();

                sharedPrefs = getSharedPreferences("reverifyOtp", Context.MODE_PRIVATE);
                sharedPrefs.edit().clear().commit();

                sharedPrefs = getSharedPreferences("checkMobileData", Context.MODE_PRIVATE);
                sharedPrefs.edit().clear().commit();

                sharedPrefs = getSharedPreferences("lastLoginTs", Context.MODE_PRIVATE);
                sharedPrefs.edit().clear().commit();

                sharedPrefs = getSharedPreferences("otpLength", Context.MODE_PRIVATE);
                sharedPrefs.edit().clear().commit();

                sharedPrefs = getSharedPreferences("mobileNumber", Context.MODE_PRIVATE);
                sharedPrefs.edit().clear().commit();
                // The splash is finished before the launcher starts, so pressing back from there
                // does not return to it.
                finish();
                Intent loginActivityIntent = new Intent(mCtx, LauncherActivity.class);
                startActivity(loginActivityIntent);

            }
        }else{
            // Reads the last sync date that MasterDataSaver saved on an earlier run; with none
            // saved, the empty default is passed on as from_date.
            sharedPrefs = getSharedPreferences("SyncDate", Context.MODE_PRIVATE);
            String lastSyncDate = sharedPrefs.getString("lastSyncDate","");

            layScreenOneContainer = (RelativeLayout)findViewById(R.id.layScreenOneContainer);
            layScreenTwoContainer = (RelativeLayout)findViewById(R.id.layScreenTwoContainer);
            layBottomTextContainer = (RelativeLayout)findViewById(R.id.layBottomTextContainer);
            lblSplashHeader = (TextSwitcher)findViewById(R.id.lblSplashHeader);
            lblSplashSubHeader = (TextSwitcher)findViewById(R.id.lblSplashSubHeader);
            lblSplashContentText = (TextSwitcher)findViewById(R.id.lblSplashContentText);
            btnSplashContinue = (Button)findViewById(R.id.btnSplashContinue);
            btnContinue = (Button)findViewById(R.id.btnContinue);
            prgSplash = (ProgressBar)findViewById(R.id.prgSplash);

            //Bind custom TextView Factory for showing custom text views in TextSwitcher
            lblSplashHeader.setFactory(new ViewSwitcher.ViewFactory() {
                @Override
                public View makeView() {

                    // ViewSwitcher calls this factory to build both of its child views, so the
                    // header style set here applies to each text shown.
                    TextView lblHeader = new TextView(mCtx);
                    lblHeader.setTypeface(null, Typeface.BOLD);
                    lblHeader.setTextSize(30);
                    lblHeader.setTextColor(ContextCompat.getColor(mCtx,R.color.white));
                    lblHeader.setGravity(Gravity.CENTER);
                    lblHeader.setAllCaps(true);
                    return lblHeader;
                }
            });

            lblSplashSubHeader.setFactory(new ViewSwitcher.ViewFactory() {
                @Override
                public View makeView() {
                    TextView lblSubHeader = new TextView(mCtx);
                    lblSubHeader.setTextSize(16);
                    lblSubHeader.setTextColor(ContextCompat.getColor(mCtx,R.color.white));
                    lblSubHeader.setGravity(Gravity.CENTER);
                    return lblSubHeader;
                }
            });

            lblSplashContentText.setFactory(new ViewSwitcher.ViewFactory() {
                @Override
                public View makeView() {
                    TextView lblContentText = new TextView(mCtx);
                    lblContentText.setTextSize(20);
                    lblContentText.setTextColor(ContextCompat.getColor(mCtx,R.color.white));
                    lblContentText.setGravity(Gravity.CENTER);
                    return lblContentText;
                }
            });

            //Set In and Out animation for TextSwitcher elements
            Animation in = AnimationUtils.loadAnimation(this,android.R.anim.slide_in_left);
            // One pair of slide animations is shared by all three switchers: new text slides in
            // from the left and old text slides out to the right.
            Animation out = AnimationUtils.loadAnimation(this,android.R.anim.slide_out_right);

            lblSplashHeader.setInAnimation(in);
            lblSplashHeader.setOutAnimation(out);

            lblSplashSubHeader.setInAnimation(in);
            lblSplashSubHeader.setOutAnimation(out);

            lblSplashContentText.setInAnimation(in);
            lblSplashContentText.setOutAnimation(out);

            //Using setTimer to change the text using TextSwitchers
            //Load the array of headers, subheaders and content text
            headers = getResources().getStringArray(R.array.splash_headers);
            subheaders = getResources().getStringArray(R.array.splash_subheaders);
            contentText = getResources().getStringArray(R.array.splash_content_text);

            // Only the contentText array is cycled by the task; the header and subheader arrays
            // are passed in but not displayed by it.
            SplashTimerTask splashChanger = new SplashTimerTask(headers,subheaders,contentText);
            splashTimer = new Timer();
            // First change comes after 3000 ms and then every 3000 ms at a fixed rate. The timer
            // is cancelled on final failure, at the end of MasterDataSaver, or when this screen is
            // destroyed.
            splashTimer.scheduleAtFixedRate(splashChanger, 3000, 3000);

            // The sync starts at once; the text rotation runs in parallel until a callback or
            // MasterDataSaver cancels the timer.
            invokeWS(
                    lastSyncDate,
                    userDetailObj.getK(),
                    userDetailObj.getC());
        }
    }

    /**
     * Cancelling here stops the timer thread from posting text changes to a destroyed activity;
     * the null check covers the reset path, where no timer was made.
     */
    @Override
    protected void onDestroy() {
        if (splashTimer != null) {
            splashTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called with null from MasterDataSaver after a good sync. It dismisses the thank-you dialog
     * if it is still up, opens MainActivity and finishes this screen. Any exception thrown on the
     * way is caught and ignored.
     */
    public void onSplashContinue(View view){
        try {
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            Intent dashboardIntent = new Intent(this, MainActivity.class);
            startActivity(dashboardIntent);
            finish();
        } catch (Exception e) {
        }
    }

    /**
     * Cycles through the splash content strings. Its state lives only in this instance, so each
     * new timer starts again from the first string.
     */
    private class SplashTimerTask extends TimerTask {

        private boolean isFirstIteration = true;
        private int index = 0;

        String[] headers,subheaders,contentText;

        public SplashTimerTask(String[] headers,String[] subheaders,String[] contentText){
            this.headers = headers;
            this.subheaders = subheaders;
            this.contentText = contentText;
        }

        /**
         * Runs on the Timer's background thread, so the text change is posted to the UI thread;
         * views must not be touched directly here.
         */
        @Override
        public void run() {

            //This should be invoked in UI Thread
            SplashActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The index wraps to zero after the last entry: with four strings it shows 0,
                    // 1, 2, 3, then 0 again. The array needs at least one entry, or index 0 is out
                    // of bounds.
                    lblSplashContentText.setText(contentText[index]);
                    index++;
                    if(index == contentText.length)
                        index = 0;
                }
            });
        }
    }

    /**
     * Returns Build.VERSION.RELEASE as a string, or the initial empty string if reading it throws.
     */
    public static String getAndroidVersion() {
        String version = "";
        try {
            version = String.valueOf(Build.VERSION.RELEASE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Posts one sync request and handles its result. Success either logs the user out, on a
     * "timeout" result, or starts MasterDataSaver. A failure calls this method again with the same
     * three arguments until callCounter reaches 3, then stops the splash animation and shows an
     * error.
     */
    public void invokeWS(String lastSyncDate,String k,String c){

        // Sent with 100L when each call starts; the same event is later sent with 200L, 300L or
        // 400L by the success, parse-failure and give-up paths.
        TrackEventsUtil.trackEvent(mCtx,"API call","mobile_api/sync_data", "A0004",100L);

        String deviceId = UniqueKeyUtil.getUniqueKey(mCtx);

        SharedPreferences sharedPrefs = getSharedPreferences("configVars", MODE_PRIVATE);
        // Falls back to an empty string when configVars holds no keyFirebaseToken.
        String token = sharedPrefs.getString("keyFirebaseToken", "");

        //Invoke webservice with appropriate parameters
        RequestParams params = new RequestParams();
        params.put("k", k);
        params.put("c", c);
        // Passes the date saved by the previous successful sync; MasterDataSaver replaces it with
        // the server's sync_date.
        params.put("from_date", lastSyncDate);
        params.put("node_type", "Joispot".toLowerCase());
        params.put("app_name", "Android");
        params.put("app_os", "android");
        params.put("device_key", deviceId);
        params.put("token", token);
        params.put("app_version", "11.3.5");
        params.put("lang", persistLangHelper.getCurrentPersistLang());


        // Incremented before the request is sent, so the failure handlers see the count including
        // the call that just failed.
        callCounter++;
        AndroidAsyncHttp.post(
                mCtx,
                getString(R.string.sync_data_url),
                300000,
                params,
                new JsonHttpResponseHandler() {
                    // Runs on the UI thread with the parsed body. Heavy parsing is moved to
                    // MasterDataSaver, so only the error check runs here.
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            // Both parts must hold for logout: the "error" key must exist and
                            // data.result must equal "timeout", ignoring case. With "error"
                            // present but no "data" object, getJSONObject throws and the catch
                            // below runs. With no "error" key the body always goes to
                            // MasterDataSaver.
                            if(response.has("error")
                                    && response.getJSONObject("data").getString("result").equalsIgnoreCase("timeout")){
                                logoutUserAndShowAlertDialog();
                            }else{
                                MasterDataSaver masterDataSaver = new MasterDataSaver();
                                masterDataSaver.execute(response.toString());
                            }
                        } catch (JSONException e) {
                            // A malformed error body ends the flow: the text rotation stops, the
                            // spinner hides and no retry is made.
                            splashTimer.cancel();
                            lblSplashContentText.setText("Error Occurred");
                            prgSplash.setVisibility(View.GONE);
                            Toast.makeText(
                                    mCtx,
                                    "Error occurred. Invalid response from Server",
                                    Toast.LENGTH_LONG
                            ).show();
                            e.printStackTrace();
                        }
                    }

                    // Handles failures whose body parsed as JSON; the String-body overload below
                    // applies the same rules.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        // Retries until three calls in total have been made. First call: counter
                        // 1, retry. Second: counter 2, retry. Third: counter 3, so 3 < 3 is false
                        // and the screen shows the error instead.
                        if (callCounter < 3) {
                            invokeWS(lastSyncDate,k,c);
                        } else {
                            TrackEventsUtil.trackEvent(
                                    mCtx,
                                    "API call",
                                    "mobile_api/sync_data",
                                    "A0004",
                                    400L
                            );
                            splashTimer.cancel();
                            lblSplashContentText.setText("Error Occurred");
                            prgSplash.setVisibility(View.GONE);
                        }
                        // Default text joins the throwable's message and status; a null message
                        // gives, for example, "null: 503".
                        String errorMessage = throwable.getMessage() + ": " + statusCode;
                        // Only 404, 500 and 0 are mapped to string resources; any other status
                        // keeps the default text built above.
                        switch (statusCode) {
                            case 404:
                                errorMessage = getString(R.string.str_error_404);
                                break;
                            // When Http response code is '500'
                            case 500:
                                errorMessage = getString(R.string.str_error_500);
                                break;
                            case 0:
                                errorMessage = getString(R.string.str_error_0);
                                break;
                            default:
                                break;
                        }

                        // The toast is shown on every failure, including ones followed by a retry,
                        // so up to three toasts can appear.
                        Toast.makeText(
                                mCtx,
                                errorMessage,
                                Toast.LENGTH_LONG
                        ).show();
                    }

                    // Same retry, give-up and message rules as the JSONObject overload, for
                    // failures whose body arrived as plain text.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        if(callCounter < 3){
                            invokeWS(lastSyncDate,k,c);
                        }else{
                            TrackEventsUtil.trackEvent(
                                    mCtx,
                                    "API call",
                                    "mobile_api/sync_data",
                                    "A0004",
                                    400L
                            );
                            splashTimer.cancel();
                            lblSplashContentText.setText("Error Occurred");
                            prgSplash.setVisibility(View.GONE);
                        }
                        String errorMessage = throwable.getMessage() + ": " + statusCode;
                        switch (statusCode) {
                            case 404:
                                errorMessage = getString(R.string.str_error_404);
                                break;
                            // When Http response code is '500'
                            case 500:
                                errorMessage = getString(R.string.str_error_500);
                                break;
                            case 0:
                                errorMessage = getString(R.string.str_error_0);
                                break;
                            default:
                                break;
                        }

                        Toast.makeText(
                                mCtx,
                                errorMessage,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                });
    }

    /**
     * Shows a one-button dialog from the alert_dialog_ok layout that cannot be cancelled with back
     * or outside taps, so its button is the only way to close it.
     */
    private void showAlertDialog(String title,String content,String buttonText) {
        // Creating alert Dialog with one Button
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.alert_dialog_ok, null);
        builder.setView(view).setCancelable(false);

        // Stored in the field, not a local, so both the button below and onSplashContinue can
        // dismiss this dialog.
        alertDialog = builder.create();

        TextView lblTitle = (TextView)view.findViewById(R.id.lblTitle);
        lblTitle.setText(title);

        TextView lblContent = (TextView)view.findViewById(R.id.lblContent);
        lblContent.setText(content);

        Button btnPositive = (Button)view.findViewById(R.id.btnPositive);
        btnPositive.setText(buttonText);

        // The button only dismisses the dialog; the screen stays and the sync keeps running.
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            alertDialog.dismiss();
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * Clears the session after the server reports a timeout, then shows a session-expired dialog
     * whose OK button goes to LoginActivity. Nothing runs if clearApplicationData returns false.
     */
    private void logoutUserAndShowAlertDialog() {
        Dalnovan appInstance = Dalnovan.getInstance();
        boolean result = appInstance.clearApplicationData();
        if (result) {
            DatabaseHelper.releaseInstance();
            // Unlike the reset path in onCreate, this path also cancels the Alarm receiver that
            // onPostExecute schedules after a good sync.
            Alarm alarm = new Alarm();
            alarm.cancelAlarm(mCtx);

            //stopping Alarm's here
            BackgroundLocationReceptor backgroundLocationReceptor = new BackgroundLocationReceptor();
            backgroundLocationReceptor.cancelAlarm(mCtx);

            NotifiedLocationCleaner notifiedLocationCleaner = new NotifiedLocationCleaner();
            notifiedLocationCleaner.cancelAlarm(mCtx);

            // Geofence removal reports back through geofenceControllerListener, which only logs
            // errors to the database.
            GeofenceController.getInstance().removeAllGeofences(geofenceControllerListener);

            // Clears six preference files; LastLocation, checkMobileData and mobileNumber are kept
            // here, though the reset path in onCreate clears them too.
            SharedPreferences sharedPrefs = getSharedPreferences("SyncDate", Context.MODE_PRIVATE);
            sharedPrefs.edit().clear().commit();

            sharedPrefs = getSharedPreferences("loginComplete", Context.MODE_PRIVATE);
            sharedPrefs.edit().clear().commit();

            sharedPrefs = getSharedPreferences("resetSyncData", Context.MODE_PRIVATE);
            sharedPrefs.edit().clear().commit();

            sharedPrefs = getSharedPreferences("lastLoginTs", Context.MODE_PRIVATE);
            sharedPrefs.edit().clear().commit();

            sharedPrefs = getSharedPreferences("reverifyOtp", Context.MODE_PRIVATE);
            sharedPrefs.edit().clear().commit();

            sharedPrefs = getSharedPreferences("otpLength", Context.MODE_PRIVATE);
            sharedPrefs.edit().clear().commit();

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);

            final LayoutInflater inflater = getLayoutInflater();
            final View view = inflater.inflate(R.layout.alert_dialog_ok, null);
            builder.setView(view).setCancelable(false);

            // A local dialog that hides the alertDialog field, so onSplashContinue cannot dismiss
            // it; only its own OK button closes it.
            final AlertDialog alertDialog = builder.create();

            TextView lblTitle = (TextView) view.findViewById(R.id.lblTitle);
            lblTitle.setText(R.string.str_session_expired);

            TextView lblContent = (TextView) view.findViewById(R.id.lblContent);
            lblContent.setText(R.string.str_your_session_has_expired_please_login_again);

            final Button btnPositive = (Button) view.findViewById(R.id.btnPositive);
            btnPositive.setText(R.string.str_ok);

            // Dismisses, finishes and opens LoginActivity, so back from login does not return to
            // this splash.
            btnPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                    finish();
                    Intent loginActivityIntent = new Intent(mCtx, LoginActivity.class);
                    startActivity(loginActivityIntent);
                }
            });

            alertDialog.show();
        }
    }

    /**
     * Passed to removeAllGeofences during logout; the add and remove callbacks do nothing.
     */
    private GeofenceController.GeofenceControllerListener geofenceControllerListener = new GeofenceController.GeofenceControllerListener() {
        @Override
        public void onGeofencesAdded() {

        }

        @Override
        public void onGeofencesRemoved() {

        }

        // Tags the failure with this class's name and stores it through dbHelper as a code log.
        @Override
        public void onError(CodeLog codeLog) {
            codeLog.setTag(TAG);
            dbHelper.insertCodeLog(codeLog);
        }
    };

    /**
     * Parses a sync response string in the background and stores each section; onPostExecute then
     * moves on or shows the error, based on the boolean result.
     */
    private class MasterDataSaver extends AsyncTask<String,Integer,Boolean> {

        /**
         * Reads each section in a fixed order and returns true only when every required key is
         * present and well formed. Any JSONException or NumberFormatException ends the parse with
         * false, but writes and preference changes made before the failing key are not undone.
         */
        @Override
        protected Boolean doInBackground(String... response) {
            try {
                // The body arrives as a string from onSuccess and is parsed again here, off the UI
                // thread.
                JSONObject obj = new JSONObject(response[0]);

                //Get and store sync_date value in shared preferences
                String syncDate = obj.getString("sync_date");
                // The sharedPrefs field still points at the SyncDate file here, because onCreate
                // set it and invokeWS only used a local of the same name. The new date is saved
                // before any section is parsed.
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString("lastSyncDate",syncDate);
                editor.apply();

                String walletAmount = obj.getString("wallet_amount");
                // Stored against the current user's key read from userDetailObj.
                dbHelper.insertWalletAmount(userDetailObj.getK(), walletAmount);

                // getJSONArray throws if the key is missing, so every section array below must
                // exist even when empty.
                JSONArray arr = obj.getJSONArray("locations");

                // An empty array skips the database call entirely, so the stored rows stay as they
                // were; the same holds for each section below.
                if (arr.length() > 0) {
                    ArrayList<Locations> locationsList = new ArrayList<>();
                    ArrayList<String> inactiveLocationsList = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject jsonObject = arr.getJSONObject(i);
                        Locations locationInfo = new Locations();

                        locationInfo.setAddress_one(jsonObject.getString("address_one"));
                        locationInfo.setAddress_two(jsonObject.getString("address_two"));
                        locationInfo.setAvailability_id(jsonObject.getString("availability_id"));
                        locationInfo.setAvailability_type(jsonObject.getString("availability_type"));
                        locationInfo.setCity(jsonObject.getString("city"));
                        locationInfo.setCountry(jsonObject.getString("country"));
                        locationInfo.setLandmark(jsonObject.getString("landmark"));
                        locationInfo.setLatitude(jsonObject.getString("latitude"));
                        locationInfo.setLongitude(jsonObject.getString("longitude"));
                        locationInfo.setNode_id(jsonObject.getString("node_id"));
                        locationInfo.setPincode(jsonObject.getString("pincode"));
                        locationInfo.setProduct_id(jsonObject.getString("product_id"));
                        locationInfo.setStates(jsonObject.getString("states"));
                        locationInfo.setUpdatedOn(jsonObject.getString("updated"));
                        locationInfo.setSponsoredBy(jsonObject.getString("sponsored_by"));
                        locationInfo.setSponsorMessage(jsonObject.getString("sponsored_message"));
                        locationInfo.setSponsorLogo(jsonObject.getString("sponsored_logo"));
                        locationInfo.setLocationStatus(jsonObject.getString("location_host_status"));
                        locationInfo.setLocationHostName(jsonObject.getString("location_host_name"));
                        locationInfo.setBssid(jsonObject.getString("bss_id"));
                        locationInfo.setAdminAreaId(jsonObject.getString("admin_area_id"));
                        locationInfo.setAdminAreaName(jsonObject.getString("admin_area_name"));
                        locationInfo.setSponsorLink(jsonObject.getString("sponsor_link"));
                        locationInfo.setVendorLink(jsonObject.getString("vendor_link"));

                        // Every location, active or not, is added to the insert list; inactive
                        // ones are only recorded by id.
                        locationsList.add(locationInfo);

                        // Only entries whose "is_active" is "0" are added, by their availability_id.
                        String inactiveAvailabilityId = jsonObject.getString("availability_id");
                        if(jsonObject.getString("is_active").equalsIgnoreCase("0")){
                            inactiveLocationsList.add(inactiveAvailabilityId);
                        }
                    }
                    Log.e("LocationsList",""+locationsList.size());
                    // The insert runs first and the inactive ids are removed afterwards, with both
                    // calls using this same response.
                    dbHelper.insertLocations(locationsList);

                    Log.e("InactiveLocationsList",""+inactiveLocationsList.size());
                    dbHelper.removeInactiveLocations(inactiveLocationsList);
                }

                // The array variable is reused for each section; only the product id, code, name
                // and type are stored for each product.
                arr = obj.getJSONArray("product");

                if(arr.length() > 0){
                    ArrayList<Product> productList = new ArrayList<>();
                    for(int i=0;i<arr.length();i++){
                        JSONObject jsonObject = arr.getJSONObject(i);
                        Product productInfo = new Product();

                        productInfo.setProduct_code(jsonObject.getString("product_code"));
                        productInfo.setProduct_id(jsonObject.getString("product_id"));
                        productInfo.setProduct_name(jsonObject.getString("product_name"));
                        productInfo.setProduct_type(jsonObject.getString("product_type"));

                        productList.add(productInfo);
                    }
                    Log.e("ProductList",""+productList.size());
                    dbHelper.insertProduct(productList);
                }

                // Every field is read as a string, so a missing key in any invoice fails the whole
                // sync.
                arr = obj.getJSONArray("invoices");
                if(arr.length() > 0){
                    ArrayList<Invoices> invoicesList = new ArrayList<>();
                    for(int i=0;i<arr.length();i++){
                        JSONObject jsonObject = arr.getJSONObject(i);
                        Invoices invoice = new Invoices();

                        invoice.setOrderId(jsonObject.getString("order_id"));
                        invoice.setPlanName(jsonObject.getString("plan_name"));
                        invoice.setBillingCycle(jsonObject.getString("billing_cycle"));
                        invoice.setProdAmt(jsonObject.getString("product_amount"));
                        invoice.setInstallationAmt(jsonObject.getString("installation_amount"));
                        invoice.setProdDiscountAmt(jsonObject.getString("product_discount_amount"));
                        invoice.setInstallationDiscountAmt(jsonObject.getString("installation_discount_amount"));
                        invoice.setTotalAmtBeforeTax(jsonObject.getString("total_amount_before_tax"));
                        invoice.setTaxAmt(jsonObject.getString("tax_amount"));
                        invoice.setTaxPercentage(jsonObject.getString("tax_percentange"));
                        invoice.setTotalAmt(jsonObject.getString("total_amount"));
                        invoice.setValidity(jsonObject.getString("validity"));
                        invoice.setProdId(jsonObject.getString("product_id"));

                        invoicesList.add(invoice);
                    }
                    Log.e("InvoiceList",""+invoicesList.size());
                    dbHelper.insertInvoices(invoicesList);
                }

                // A ticket's messages are taken from its billing_ticket_comment field.
                arr = obj.getJSONArray("tickets");
                if(arr.length() > 0){
                    ArrayList<Ticket> ticketsList = new ArrayList<>();
                    for(int i=0;i<arr.length();i++){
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
                    Log.e("TicketList",""+ticketsList.size());
                    dbHelper.insertTickets(ticketsList);
                }

                // Each service is stored with its current and next order info as the strings the
                // server sends.
                arr = obj.getJSONArray("services");
                if (arr.length() > 0) {
                    ArrayList<Services> servicesList = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject jsonObject = arr.getJSONObject(i);
                        Services serviceObject = new Services();

                        serviceObject.setServicesId(jsonObject.getString("services_id"));
                        serviceObject.setCurrentOrderInfo(jsonObject.getString("current_order_info"));
                        serviceObject.setNextOrderInfo(jsonObject.getString("next_order_info"));
                        serviceObject.setServiceStatus(jsonObject.getString("service_status"));
                        serviceObject.setServiceDueDate(jsonObject.getString("service_due_date"));
                        serviceObject.setProdId(jsonObject.getString("product_id"));

                        servicesList.add(serviceObject);
                    }
                    Log.e("ServicesList", "" + servicesList.size());
                    dbHelper.insertServices(servicesList);
                }

                // A required integer key; a missing or non-numeric value fails the sync, like the
                // required arrays.
                int activationInProgressFlag = obj.getInt("activation_in_progress");

                sharedPrefs = getSharedPreferences("activationInProgressFlag", Context.MODE_PRIVATE);
                editor = sharedPrefs.edit();
                editor.putInt("keyActivationInProgressFlag", activationInProgressFlag);
                editor.apply();

                // Each usage entry carries a product_id plus a summary object and its own nested
                // usage array; both are tagged with that product id.
                arr = obj.getJSONArray("usage");
                if(arr.length() > 0){
                    for(int i=0;i<arr.length();i++){
                        JSONObject jsonObject = arr.getJSONObject(i);
                        String productId = jsonObject.getString("product_id");
                        JSONObject summaryObj = jsonObject.getJSONObject("summary");
                        // An empty summary object skips the summary insert, but that entry's
                        // detail rows are still processed.
                        if(summaryObj.length() > 0){
                            UsageSummary usageSummary = new UsageSummary();
                            usageSummary.setAccountId(summaryObj.getString("accountId"));
                            usageSummary.setDownloadData(summaryObj.getString("downloadData"));
                            usageSummary.setUploadData(summaryObj.getString("uploadData"));
                            usageSummary.setTotalData(summaryObj.getString("totalData"));
                            usageSummary.setProductId(productId);
                            usageSummary.setAllottedTotalDataTransfer(summaryObj.getString("allottedTotalDatatransfer"));
                            usageSummary.setPackageName(summaryObj.getString("packageName"));
                            dbHelper.insertUsageSummary(usageSummary);
                        }
                        // This inner array has the same key name as the outer one but holds the
                        // per-session rows for one product.
                        JSONArray usageDetailArray = jsonObject.getJSONArray("usage");
                        if(usageDetailArray.length() > 0){
                            ArrayList<UsageDetails> usageDetailsArrayList = new ArrayList<>();

                            for(int j=0;j<usageDetailArray.length();j++){
                                JSONObject usageDetailObj = usageDetailArray.getJSONObject(j);
                                UsageDetails usageDetails = new UsageDetails();
                                usageDetails.setProductId(productId);
                                usageDetails.setStartTime(usageDetailObj.getString("startTime"));
                                usageDetails.setDownloadData(usageDetailObj.getString("downloadData"));
                                usageDetails.setUploadData(usageDetailObj.getString("uploadData"));
                                // Total is download plus upload, summed exactly as decimals. For
                                // example, "1200" plus "300" is stored as "1500". A non-numeric
                                // value throws NumberFormatException, which is handled like a
                                // JSONException below.
                                usageDetails.setTotalData(
                                        new BigDecimal(usageDetails.getDownloadData()).add(
                                                new BigDecimal(usageDetails.getUploadData())).toPlainString());
                                usageDetails.setUsedTime(usageDetailObj.getString("usedTime"));
                                usageDetails.setMacAddress(usageDetailObj.getString("macAddress"));

                                usageDetailsArrayList.add(usageDetails);
                            }
                            Log.e("UsageDetailsList", "" + usageDetailsArrayList.size());
                            dbHelper.insertUsageDetails(usageDetailsArrayList);
                        }


                    }
                }

                // Plans are read in full, including amounts and tax fields, and inserted as one
                // list.
                arr = obj.getJSONArray("plans");

                if (arr.length() > 0) {
                    ArrayList<Plans> plansArrayList = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject jsonObject = arr.getJSONObject(i);
                        Plans planObj = new Plans();

                        planObj.setBillingCycle(jsonObject.getString("billing_cycle"));
                        planObj.setGroupName(jsonObject.getString("group_name"));
                        planObj.setPlanId(jsonObject.getString("plan_id"));
                        planObj.setCycleId(jsonObject.getString("cycle_id"));
                        planObj.setPlanName(jsonObject.getString("plan_name"));
                        planObj.setPlanType(jsonObject.getString("plan_type"));
                        planObj.setProductAmount(jsonObject.getString("product_amount"));
                        planObj.setProductId(jsonObject.getString("product_id"));
                        planObj.setSpeedName(jsonObject.getString("speed_name"));
                        planObj.setPlanStatus(jsonObject.getString("status"));
                        planObj.setTaxAmount(jsonObject.getString("tax_amount"));
                        planObj.setTaxPercentage(jsonObject.getString("tax_percentage"));
                        plansArrayList.add(planObj);
                    }
                    Log.e("PlansList", "" + plansArrayList.size());
                    dbHelper.insertPlans(plansArrayList);
                }

                // The subject's tag id is read from the "id" key.
                arr = obj.getJSONArray("ticket_subjects");

                if (arr.length() > 0) {
                    ArrayList<TicketSubject> ticketSubjectsList = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject jsonObject = arr.getJSONObject(i);
                        TicketSubject ticketSubjectObject = new TicketSubject();

                        ticketSubjectObject.setTagId(jsonObject.getString("id"));
                        ticketSubjectObject.setTicketSubject(jsonObject.getString("ticket_subject"));

                        ticketSubjectsList.add(ticketSubjectObject);
                    }
                    Log.e("TicketSubjectsList", "" + ticketSubjectsList.size());
                    dbHelper.insertTicketSubjects(ticketSubjectsList);
                }

                // The whole control_params object is stored as JSON text, and selected values are
                // also copied into preference files below.
                JSONObject controlParams = obj.getJSONObject("control_params");
                dbHelper.insertControlParams(controlParams.toString());

                // Reading resetSyncData and reverifyOtpDays happens outside the inner try, so
                // missing either one fails the whole sync.
                String resetSyncDataFlag = controlParams.getString(Constants.ControlParamKeys.resetSyncData);
                sharedPrefs = getSharedPreferences("resetSyncData", Context.MODE_PRIVATE);
                editor = sharedPrefs.edit();
                editor.putString("keyResetSyncData", resetSyncDataFlag);
                editor.apply();

                String reverifyOtpDays = controlParams.getString(Constants.ControlParamKeys.reverifyOtpDays);
                sharedPrefs = getSharedPreferences("reverifyOtp", Context.MODE_PRIVATE);
                editor = sharedPrefs.edit();

                editor.putString("keyReverifyOtp", reverifyOtpDays);
                editor.apply();

                // Errors in this block are swallowed and the sync still succeeds. Steps already
                // applied stay: if showBannerAd is missing, checkMobileData and updateCheckDays
                // are saved, but none of the configVars values are, because that editor's apply is
                // never reached.
                try {
                    String checkMobileData = controlParams.getString(Constants.ControlParamKeys.checkMobileData);
                    sharedPrefs = getSharedPreferences("checkMobileData", Context.MODE_PRIVATE);
                    editor = sharedPrefs.edit();
                    editor.putString("keyCheckMobileData", checkMobileData);
                    editor.apply();

                    int updateCheckDays = controlParams.getInt(Constants.ControlParamKeys.updateCheckDays);
                    sharedPrefs = getSharedPreferences("updateCheckDays", Context.MODE_PRIVATE);
                    editor = sharedPrefs.edit();
                    editor.putInt("keyUpdateCheckDays", updateCheckDays);
                    editor.apply();

                    sharedPrefs = getSharedPreferences("configVars", Context.MODE_PRIVATE);
                    editor = sharedPrefs.edit();
                    // Fullscreen flag, banner flag, interval and shown-timestamp are staged on one
                    // editor and applied together at the end.
                    int showFullscreenAd = controlParams.getInt(Constants.ControlParamKeys.showFullscreenAd);

                    editor.putInt("keyShowFullscreenAd", showFullscreenAd);

                    int showBannerAd = controlParams.getInt(Constants.ControlParamKeys.showBannerAd);
                    editor.putInt("keyShowBannerAd", showBannerAd);

                    int fullscreenAdIntervalInMs = controlParams.getInt(Constants.ControlParamKeys.fullscreenAdIntervalInMs);
                    editor.putInt("keyFullscreenAdIntervalInMs", fullscreenAdIntervalInMs);

                    // Resetting the shown timestamp to zero on every sync that reaches this point.
                    editor.putLong("keyFullscreenAdShownTs", 0);

                    editor.apply();
                } catch (Exception ex) {

                }
                return true;
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
                // Sent with 300L when the response could not be parsed; onPostExecute then shows
                // the error state.
                TrackEventsUtil.trackEvent(
                        mCtx,
                        "API call",
                        "mobile_api/sync_data",
                        "A0004",
                        300L
                );

                return false;
            }
        }

        /**
         * Runs on the UI thread after parsing. Success marks login complete, schedules the
         * background alarms and opens the dashboard; failure flags a refetch and shows an error
         * with no retry.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            if(result){
                TrackEventsUtil.trackEvent(
                        mCtx,
                        "API call",
                        "mobile_api/sync_data",
                        "A0004",
                        200L
                );

                // keyFetchSyncData is false after a good sync and true after a failed one, and
                // keyLoginComplete is the opposite.
                sharedPrefs = getSharedPreferences("fetchSyncData", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putBoolean("keyFetchSyncData", false);
                editor.apply();

                sharedPrefs = getSharedPreferences("loginComplete", Context.MODE_PRIVATE);
                editor = sharedPrefs.edit();
                editor.putBoolean("keyLoginComplete",true);
                editor.apply();

                // All three alarms are set only after data is stored; the reset and logout paths
                // cancel them.
                NotifiedLocationCleaner notifiedLocationCleaner = new NotifiedLocationCleaner();
                notifiedLocationCleaner.setAlarm(mCtx);

                Alarm alarm = new Alarm();
                alarm.setAlarm(mCtx);


                BackgroundLocationReceptor backgroundLocationReceptor = new BackgroundLocationReceptor();
                backgroundLocationReceptor.setAlarm(mCtx);

                // The timer is cancelled before navigation so no queued text change runs on the
                // finishing screen.
                splashTimer.cancel();
                onSplashContinue(null);
            }else{
                // A parse failure leaves the screen open in an error state; no new request is made
                // from here.
                sharedPrefs = getSharedPreferences("fetchSyncData", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putBoolean("keyFetchSyncData", true);
                editor.apply();

                sharedPrefs = getSharedPreferences("loginComplete", Context.MODE_PRIVATE);
                editor = sharedPrefs.edit();
                editor.putBoolean("keyLoginComplete",false);
                editor.apply();

                Toast.makeText(
                        getApplication(),
                        "Received invalid response from server",
                        Toast.LENGTH_LONG
                ).show();
                // Hides the continue button and spinner and replaces the rotating text with the
                // error string.
                splashTimer.cancel();
                btnContinue.setVisibility(View.GONE);
                lblSplashContentText.setVisibility(View.VISIBLE);
                prgSplash.setVisibility(View.GONE);
                lblSplashContentText.setText(getString(R.string.str_err_occured));
            }
        }
    }
}
