package com.dalnovan.app.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.dalnovan.app.R;
import com.dalnovan.app.service.BackgroundLocationReceptorIntentService;

/**
 * Fires every 2 hours and hands the location work to an IntentService, holding a wake lock until
 * that service releases it.
 */
public class BackgroundLocationReceptor extends WakefulBroadcastReceiver {

    private static final String TAG = "BgLocationReceptor";

    @Override
    public void onReceive(Context context, Intent intent) {

        // Checking if location is turned on. If not return.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // When both GPS and network providers are off, it turns the nearby-location preference off
        // instead of starting the service, and cancels the repeating alarm.
        if ( !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ) {
            // Disabling the pref if location is not enabled.
            SharedPreferences settingsPref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = settingsPref.edit();
            editor.putBoolean(context.getString(R.string.str_key_pref_notify_nearby_location), false);
            // commit writes the change synchronously, so the preference is already stored when
            // onReceive returns.
            editor.commit();

            Log.e(TAG, "Location is not enabled");
            cancelAlarm(context);
        }else{
            Intent service = new Intent(context, BackgroundLocationReceptorIntentService.class);
            // The service must call completeWakefulIntent with this intent, or the wake lock is
            // kept.
            startWakefulService(context, service);
        }

    }

    // Sets repeating alarm
    public void setAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, BackgroundLocationReceptor.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);

        // The first trigger is now, then every 7200000 ms, which is 2 h.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), (1000 * 7200), pi); // Alarm repeating every 2 hrs
    }

    // Cancels/stops alarm
    public void cancelAlarm(Context context) {
        // Matches the intent and request code 0 from setAlarm, so the same PendingIntent is
        // cancelled.
        Intent intent = new Intent(context, BackgroundLocationReceptor.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }
}
