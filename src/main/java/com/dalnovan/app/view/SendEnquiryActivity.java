/*
 * Hosts the send-enquiry fragment and handles logout when that fragment reports an expired
 * session. onCreate copies the city, plan id and billing cycle from the launching intent into the
 * fragment's arguments and attaches the fragment. onSessionExpired clears the application data
 * and, only if that succeeds, releases the database helper, cancels three background alarms,
 * removes all geofences and clears six preference files. It then shows a dialog that closes this
 * screen and opens the login screen.
 */
package com.dalnovan.app.view;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalnovan.app.R;
import com.dalnovan.app.application.Dalnovan;
import com.dalnovan.app.geofencing.GeofenceController;
import com.dalnovan.app.helper.DatabaseHelper;
import com.dalnovan.app.model.CodeLog;
import com.dalnovan.app.receivers.Alarm;
import com.dalnovan.app.receivers.BackgroundLocationReceptor;
import com.dalnovan.app.receivers.NotifiedLocationCleaner;
import com.dalnovan.app.util.Constants;
import com.dalnovan.app.util.TrackEventsUtil;

public class SendEnquiryActivity extends AppCompatActivity implements SendEnquiryFragment.OnSendEnquiryFragmentInteractionListener {

    private Context mCtx;
    private String planId;
    private String mBillingCycle;
    private String city;
    private DatabaseHelper dbHelper;
    private Toolbar toolbar;
    /**
     * Set as the tag on every code log the geofence listener stores, marking errors raised from
     * this screen.
     */
    private String TAG = SendEnquiryActivity.class.getName();
    private SendEnquiryFragment sendBroadbandEnquiryFragment;
    private Bundle bundle;

    /**
     * Passed to removeAllGeofences during logout; an error is saved to the database as a code log,
     * and the success callbacks do nothing.
     */
    private GeofenceController.GeofenceControllerListener geofenceControllerListener = new GeofenceController.GeofenceControllerListener() {

        @Override
        public void onError(CodeLog codeLog) {

            codeLog.setTag(TAG);
            dbHelper.insertCodeLog(codeLog);
        }

        @Override
        public void onGeofencesAdded() {
        }

        @Override
        public void onGeofencesRemoved() {
        }
    };

    /**
     * Set up when the activity object is created, before onCreate, and used only to start the
     * fragment transaction.
     */
    final FragmentManager fragmentManager = getSupportFragmentManager();

    FragmentTransaction fragmentTransaction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_send_enquiry);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setTitle(getString(R.string.str_send_enquiry));

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_left_white);

        mCtx = this;

        //Initialize geofence class
        GeofenceController.getInstance().init(this);

        TrackEventsUtil.trackEvent(mCtx, "Screen load", "New enquiry screen", "P0006", -1);
        dbHelper = DatabaseHelper.getHelper(mCtx);
        Intent mainIntent = getIntent();
        // Without an intent the bundle stays null, and the fragment is given null arguments.
        if (mainIntent != null) {
            city = mainIntent.getStringExtra("city");
            planId = mainIntent.getStringExtra("plan_id");
            mBillingCycle = mainIntent.getStringExtra("billing_cycle");

            bundle = new Bundle();
            bundle.putString("city", city);
            bundle.putString("plan_id", planId);
            bundle.putString("billing_cycle", mBillingCycle);
        }

        fragmentTransaction = fragmentManager.beginTransaction();

        sendBroadbandEnquiryFragment = new SendEnquiryFragment();
        sendBroadbandEnquiryFragment.setArguments(bundle);
        // replace rather than add, so any fragment already in the container is swapped out instead
        // of stacked.
        fragmentTransaction.replace(R.id.fragment_container_send_broadband_enquiry, sendBroadbandEnquiryFragment);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.commit();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle action bar actions click
        switch (item.getItemId()) {
            case android.R.id.home:
                // Tracked before finish here, while onBackPressed tracks after super; both routes
                // log the same event id.
                TrackEventsUtil.trackEvent(mCtx, "Button tap", "Back tapped", "B0014", -1);
                finish();
                break;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        TrackEventsUtil.trackEvent(mCtx, "Button tap", "Back tapped", "B0014", -1);
    }

    @Override
    public void onSessionExpired() {
        logoutUserAndShowAlertDialog();
    }

    private void logoutUserAndShowAlertDialog() {
        Dalnovan appInstance = Dalnovan.getInstance();
        //Clear all the user data in Dalnovan global Application object
        boolean result = appInstance.clearApplicationData();
        //Continue only if clearing the application data succeeded
        if (result) {

            //Release the DB helper instance
            DatabaseHelper.releaseInstance();

            //cancel alarms
            Alarm alarm = new Alarm();
            alarm.cancelAlarm(mCtx);
            BackgroundLocationReceptor backgroundLocationReceptor = new BackgroundLocationReceptor();
            backgroundLocationReceptor.cancelAlarm(mCtx);
            NotifiedLocationCleaner notifiedLocationCleaner = new NotifiedLocationCleaner();
            notifiedLocationCleaner.cancelAlarm(mCtx);
            //Remove all Geofences on Logout
            GeofenceController.getInstance().removeAllGeofences(geofenceControllerListener);
            // commit() writes each cleared file synchronously, so the preferences are empty before
            // the dialog appears.
            SharedPreferences sharedPrefs = getSharedPreferences("SyncDate", MODE_PRIVATE);
            sharedPrefs.edit().clear().commit();
            sharedPrefs = getSharedPreferences("loginComplete", MODE_PRIVATE);
            sharedPrefs.edit().clear().commit();
            sharedPrefs = getSharedPreferences("resetSyncData", MODE_PRIVATE);
            sharedPrefs.edit().clear().commit();
            sharedPrefs = getSharedPreferences("lastLoginTs", MODE_PRIVATE);
            sharedPrefs.edit().clear().commit();
            sharedPrefs = getSharedPreferences("reverifyOtp", MODE_PRIVATE);
            sharedPrefs.edit().clear().commit();
            sharedPrefs = getSharedPreferences("otpLength", MODE_PRIVATE);
            sharedPrefs.edit().clear().commit();

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Get the layout inflater
            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.alert_dialog_ok, null);
            // Not cancelable, so the user can leave only through OK, which always routes to the
            // login screen.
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
                    // Sets result code 3000 for the calling activity, then finishes this screen
                    // before opening the login screen.
                    setResult(Constants.RESULT_SESSION_EXPIRED);
                    finish();
                    Intent loginActivityIntent = new Intent(mCtx, LoginActivity.class);
                    startActivity(loginActivityIntent);
                }
            });

            alertDialog.show();
        }
    }
}
