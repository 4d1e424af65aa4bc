package com.dalnovan.app.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalnovan.app.helper.DatabaseHelper;
import com.dalnovan.app.model.CodeLog;

/**
 * Fires once a day and forgets which locations were already announced, so that a nearby hotspot
 * can be notified again.
 */
public class NotifiedLocationCleaner extends BroadcastReceiver {

    private static final String TAG = "NotifiedLocationCleaner";

    @Override
    public void onReceive(Context context, Intent intent) {
        DatabaseHelper dbHelper = DatabaseHelper.getHelper(context);
        int notifiedCount = dbHelper.clearNotifiedLocations();
        int nonSponsoredCount = dbHelper.clearNonSponsoredNotifiedLocations();
        dbHelper.insertCodeLog(new CodeLog(TAG, "Cleared notified locations: " + notifiedCount + ", non-sponsored: " + nonSponsoredCount));
    }

    // Sets repeating alarm
    public void setAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, NotifiedLocationCleaner.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);

        // The first clean-up is a day from now, then once a day.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, AlarmManager.INTERVAL_DAY, pi);
    }

    // Cancels/stops alarm
    public void cancelAlarm(Context context) {
        // Same intent and request code as setAlarm, so the same PendingIntent is cancelled.
        Intent intent = new Intent(context, NotifiedLocationCleaner.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }
}
