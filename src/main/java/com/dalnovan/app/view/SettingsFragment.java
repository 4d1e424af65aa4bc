/*
 * Shows a preference screen loaded from XML and turns three switches into background work: a
 * service-expiry alarm, nearby-location alarms with geofences, and a recurring app-update job.
 * Toggling a switch fires onSharedPreferenceChanged, which starts or cancels that feature's work
 * and records an analytics event. The fragment listens only between onResume and onPause, so
 * changes made while it is paused are not handled here. Geofence removal reports back through an
 * inner listener that writes the result to the database log.
 */
package com.dalnovan.app.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.widget.Toast;

import com.evernote.android.job.JobManager;
import com.google.android.gms.analytics.Tracker;
import com.dalnovan.app.R;
import com.dalnovan.app.application.Dalnovan;
import com.dalnovan.app.geofencing.GeofenceController;
import com.dalnovan.app.helper.DatabaseHelper;
import com.dalnovan.app.helper.LocationHelper;
import com.dalnovan.app.job.AppUpdateJob;
import com.dalnovan.app.model.CodeLog;
import com.dalnovan.app.model.UserDetail;
import com.dalnovan.app.receivers.Alarm;
import com.dalnovan.app.receivers.BackgroundLocationReceptor;
import com.dalnovan.app.receivers.NotifiedLocationCleaner;
import com.dalnovan.app.util.TrackEventsUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private DatabaseHelper dbHelper;
    private UserDetail userDetail;
    private Map<String, String> cityList = new HashMap<String, String>();
    private Context mCtx;
    private Tracker mTracker;


    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        //Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preferences);
        // Holds the hosting activity as the context for analytics calls; onResume assigns it
        // again.
        mCtx = getActivity();
        // The same helper is used later by the geofence listener callbacks to store log entries.
        dbHelper = DatabaseHelper.getHelper(mCtx);
        userDetail = dbHelper.getUserDetail();

        Dalnovan application = Dalnovan.getInstance();
        mTracker = application.getDefaultTracker();

        String[] cityKeyArray = getResources().getStringArray(R.array.types_values);
        String[] cityNameArray = getResources().getStringArray(R.array.types);
        // The two resource arrays are read as parallel lists, so types must have at least as many
        // entries as types_values or this loop throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < cityKeyArray.length; i++) {
            cityList.put(cityKeyArray[i], cityNameArray[i]);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // getString and getActivity need an attached fragment, so a change that arrives after
        // detaching is ignored entirely.
        if (isAdded()) {

            if (key.equals(getString(R.string.str_key_pref_service_expiry_reminder))) {
                Alarm alarm = new Alarm();
                // A missing key reads as false, so it is treated as the switch being turned off.
                if (sharedPreferences.getBoolean(key, false)) {
                    alarm.setAlarm(getActivity());

                    TrackEventsUtil.trackEvent(mCtx, "Button tap", "Service expiry reminder ON", "B0094", -1L);
                } else {
                    alarm.cancelAlarm(getActivity());

                    TrackEventsUtil.trackEvent(mCtx, "Button tap", "Service expiry reminder OFF", "B0095", -1L);
                }
            }

            if (key.equals(getString(R.string.str_key_pref_notify_nearby_location))) {
                BackgroundLocationReceptor backgroundLocationReceptor = new BackgroundLocationReceptor();
                NotifiedLocationCleaner notifiedLocationCleaner = new NotifiedLocationCleaner();

                if (sharedPreferences.getBoolean(key, false)) {

                    TrackEventsUtil.trackEvent(mCtx, "Button tap", "Use location service ON", "B0096", -1L);

                    LocationHelper locationHelper = new LocationHelper(getActivity());
                    // Alarms are scheduled only when device location is on; otherwise the user
                    // gets a toast and the switch is set back to off.
                    if (locationHelper.isLocationEnabled()) {
                        backgroundLocationReceptor.setAlarm(getActivity());
                        notifiedLocationCleaner.setAlarm(getActivity());
                    } else {
                        Toast.makeText(getActivity(),
                                getString(R.string.str_enable_device_location_settings), Toast.LENGTH_SHORT).show();
                        ((SwitchPreference) findPreference(getString(R.string.str_key_pref_notify_nearby_location))).setChecked(false);
                    }

                } else {

                    TrackEventsUtil.trackEvent(mCtx, "Button tap", "Use location service OFF", "B0097", -1L);

                    // Removal finishes asynchronously, and its success or error is reported to
                    // geofenceControllerListener rather than handled here.
                    GeofenceController.getInstance().removeAllGeofences(geofenceControllerListener);
                    backgroundLocationReceptor.cancelAlarm(getActivity());
                    notifiedLocationCleaner.cancelAlarm(getActivity());

                    // clear lastLocation from SharedPreferences
                    SharedPreferences sharedPrefs = getActivity()
                            .getSharedPreferences("LastLocation", Context.MODE_PRIVATE);
                    // commit writes synchronously and clear removes every key in the file, so the
                    // stored last location is gone before the method continues.
                    sharedPrefs.edit().clear().commit();
                    getActivity()
                            .getSharedPreferences("sharedPrefCurrentNotifiedCounter", Context.MODE_PRIVATE)
                            .edit().clear().commit();
                }
            }

            // app update reminder
            if (key.equals(getString(R.string.str_key_app_update_reminder))) {
                if (sharedPreferences.getBoolean(key, false)) {
                    // The first update check is scheduled 60,000 ms after the switch is turned on.
                    long timeGap = TimeUnit.MINUTES.toMillis(1);
                    AppUpdateJob.scheduleJob(timeGap);

                    TrackEventsUtil.trackEvent(mCtx, "Button tap", "App notification reminder ON", "B0134", -1L);
                } else {
                    // Cancels every job registered under the tag appUpdateJob, whether it is
                    // pending or recurring.
                    JobManager.instance().cancelAllForTag("appUpdateJob");

                    TrackEventsUtil.trackEvent(mCtx, "Button tap", "App notification reminder OFF", "B0135", -1L);
                }
            }
        }
    }


    /**
     * This fragment only ever removes geofences, so onGeofencesAdded has nothing to do.
     */
    private GeofenceController.GeofenceControllerListener geofenceControllerListener = new GeofenceController.GeofenceControllerListener() {
        @Override
        public void onGeofencesAdded() {
        }

        @Override
        public void onGeofencesRemoved() {
            dbHelper.insertCodeLog(new CodeLog("SettingsFragment", "Geofences removed successfully"));
        }

        @Override
        public void onError(CodeLog codeLog) {
            // The tag is overwritten so that every stored error names this fragment as its source.
            codeLog.setTag("SettingsFragment");
            dbHelper.insertCodeLog(codeLog);
        }

    };

    @Override
    public void onResume() {
        super.onResume();
        mCtx = getActivity();
        // Registering here and unregistering in onPause keeps the listener pairs balanced across
        // resume and pause cycles.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }


}
