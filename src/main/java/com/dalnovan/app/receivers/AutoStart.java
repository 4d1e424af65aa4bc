package com.dalnovan.app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dalnovan.app.R;

/**
 * Alarms do not survive a reboot, so this receiver sets them again after boot, using only the
 * features turned on in settings.
 */
public class AutoStart extends BroadcastReceiver {

    Alarm alarm = new Alarm();
    BackgroundLocationReceptor backgroundLocationReceptor = new BackgroundLocationReceptor();
    NotifiedLocationCleaner notifiedLocationCleaner = new NotifiedLocationCleaner();

    public AutoStart() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // This code will execute when the Phones is restarted
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {

            SharedPreferences settingsPref = PreferenceManager.getDefaultSharedPreferences(context);

            // The application writes both switches' defaults (on) from preferences.xml when it starts.
            if (settingsPref.getBoolean(context.getString(R.string.str_key_pref_service_expiry_reminder), false)) {
                alarm.setAlarm(context);
            }

            if (settingsPref.getBoolean(context.getString(R.string.str_key_pref_notify_nearby_location), false)) {
                // Starting background location receptor
                backgroundLocationReceptor.setAlarm(context);
                // Start cleaning alarm for notified location
                notifiedLocationCleaner.setAlarm(context);
            }
        }
    }
}
