/*
 * Builds service-expiry reminders once a day. setAlarm schedules a daily broadcast to this
 * receiver. onReceive then loads services from DatabaseHelper.getServicesExpiry, parses each due
 * date and measures the time left until 23:59:59 of that day. When the gap falls in one of four
 * one-day windows (about a week left, about three days left, the last day, or the first day after
 * expiry), it saves a Notification row with insertNotification and posts a matching system
 * notification keyed by the product id. cancelAlarm removes the schedule by rebuilding the same
 * broadcast PendingIntent.
 */
package com.dalnovan.app.receivers;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.support.v4.app.NotificationCompat;

import com.dalnovan.app.R;
import com.dalnovan.app.helper.DatabaseHelper;
import com.dalnovan.app.model.Notification;
import com.dalnovan.app.model.Services;
import com.dalnovan.app.util.Constants;
import com.dalnovan.app.view.NotificationsActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Alarm extends WakefulBroadcastReceiver {

    private DatabaseHelper dbHelper;
    /**
     * Replaced by the database result on every broadcast, so this initial empty list is never
     * iterated.
     */
    private ArrayList<Services> servicesArrayList = new ArrayList<>();

    // Methods triggered when this BR is called
    @SuppressWarnings("WeakerAccess")
    @Override
    public void onReceive(Context context, Intent intent) {

        dbHelper = DatabaseHelper.getHelper(context);
        // The database helper decides which services are returned; every one of them is checked
        // against the windows below.
        servicesArrayList = dbHelper.getServicesExpiry();

        // An empty result builds and posts nothing.
        if (servicesArrayList.size() > 0) {

            String dueDate, productId;
            SimpleDateFormat formatter;
            long expiryTime, currentTime;
            Notification notification;

            String notificationText;

            // To ensure date will be formatted in English locale
            formatter = new SimpleDateFormat("dd MMMMM yyyy", Locale.ENGLISH);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Intent i = new Intent(context, NotificationsActivity.class);
            // Tapping any of these notifications opens NotificationsActivity; request code 0 with
            // FLAG_UPDATE_CURRENT reuses one PendingIntent for all of them.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

            // One builder serves every service in the loop: icon, color, title, tap action and
            // defaults are set once, and only the text and style are replaced before each build().
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);

            notificationBuilder.setSmallIcon(R.drawable.ic_notification_small);
            notificationBuilder.setColor(ContextCompat.getColor(context, R.color.black));
            notificationBuilder.setContentTitle(context.getString(R.string.str_service_expiry));

            notificationBuilder.setContentIntent(pendingIntent);
            // DEFAULT_ALL gives each built notification the default sound, vibration and lights.
            notificationBuilder.setDefaults(android.app.Notification.DEFAULT_ALL);
            notificationBuilder.setAutoCancel(true);

            // Every window test is strict, so gaps of 4 to 7 days, 1 to 3 days, over 8 days, more
            // than a day past expiry, or exactly on a boundary post nothing.
            for (Services serviceObj : servicesArrayList) {
                dueDate = serviceObj.getServiceDueDate();
                productId = serviceObj.getProdId();

                Calendar calendar = Calendar.getInstance();
                Date expiryDate;

                try {
                    // dueDate must match "dd MMMMM yyyy" with English month names; a value that
                    // fails throws ParseException, which skips only this service.
                    expiryDate = formatter.parse(dueDate);
                    calendar.setTime(expiryDate);

                    expiryTime = calendar.getTimeInMillis() + 82800000 + 3540000 + 59000; // Adding 23hrs, 59mins, 59secs, to move the expiry to the end of the due day (23:59:59)
                    // Example: if 23:59:59 of the due day is 7.5 days away, the gap is 648000000
                    // ms, between 604800000 (7 days) and 691200000 (8 days), so the one-week
                    // branch runs. Each window is one day wide, matching the daily repeat.
                    currentTime = System.currentTimeMillis();

                    //-----------------------------//
                    // Service expiry in 1 week
                    if (((expiryTime - currentTime) < 691200000) && ((expiryTime - currentTime) > 604800000)) {

                        // One-week window: the gap is more than 7 and less than 8 days; the stored
                        // row is marked purple.
                        notificationText = context.getString(R.string.str_subscription_expires_in_7_days);

                        // Setting up the notification for local
                        notification = new Notification();
                        // The stored row uses strings throughout: the timestamp, "false" flags,
                        // "0" coordinates, an empty availability id and type "SERVICE". Only the
                        // text and color code differ between the four branches.
                        notification.setGeneratedTimestamp(String.valueOf(currentTime));
                        notification.setTitle(context.getString(R.string.str_service_expiry));
                        notification.setContentText(notificationText);
                        notification.setAvailabilityId("");
                        notification.setIsViewed("false");
                        notification.setIsSynced("false");
                        notification.setLatitude("0");
                        notification.setLongitude("0");
                        notification.setNotificationType("SERVICE");
                        notification.setColorCode(Constants.COLOR_CODE_PURPLE);

                        dbHelper.insertNotification(notification);

                        // Setting up the notification for system
                        notificationBuilder.setContentText(notificationText);
                        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText));
                        // productId must parse as an int because it is the notification id, so a
                        // later post for the same product replaces the shown notification instead
                        // of adding one.
                        notificationManager.notify(Integer.parseInt(productId), notificationBuilder.build());
                    }
                    //-----------------------------//
                    // Service expiry in 3 days
                    else if (((expiryTime - currentTime) < 345600000) && ((expiryTime - currentTime) > 259200000)) {

                        // Three-day window: the gap is between 259200000 and 345600000 ms, that is
                        // 3 to 4 days; the row is marked yellow.
                        notificationText = context.getString(R.string.str_subscription_expires_in_3_days);

                        // Setting up the notification for local
                        notification = new Notification();
                        notification.setGeneratedTimestamp(String.valueOf(currentTime));
                        notification.setTitle(context.getString(R.string.str_service_expiry));
                        notification.setContentText(notificationText);
                        notification.setAvailabilityId("");
                        notification.setIsViewed("false");
                        notification.setIsSynced("false");
                        notification.setLatitude("0");
                        notification.setLongitude("0");
                        notification.setNotificationType("SERVICE");
                        notification.setColorCode(Constants.COLOR_CODE_YELLOW);

                        dbHelper.insertNotification(notification);

                        // Setting up the notification for system
                        notificationBuilder.setContentText(notificationText);
                        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText));
                        notificationManager.notify(Integer.parseInt(productId), notificationBuilder.build());
                    }
                    //-----------------------------//
                    // Service expiry today
                    else if (((expiryTime - currentTime) < 86400000) && ((expiryTime - currentTime) > 0)) {

                        // Last-day window: the gap is positive and under 86400000 ms, that is less
                        // than 24 hours before the end of the due day.
                        notificationText = context.getString(R.string.str_subscription_expires_today);

                        // Setting up the notification for local
                        notification = new Notification();
                        notification.setGeneratedTimestamp(String.valueOf(currentTime));
                        notification.setTitle(context.getString(R.string.str_service_expiry));
                        notification.setContentText(notificationText);
                        notification.setAvailabilityId("");
                        notification.setIsViewed("false");
                        notification.setIsSynced("false");
                        notification.setLatitude("0");
                        notification.setLongitude("0");
                        notification.setNotificationType("SERVICE");
                        notification.setColorCode(Constants.COLOR_CODE_RED);

                        dbHelper.insertNotification(notification);

                        // Setting up the notification for system
                        notificationBuilder.setContentText(notificationText);
                        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText));
                        notificationManager.notify(Integer.parseInt(productId), notificationBuilder.build());
                    }
                    //-----------------------------//
                    // Service expired
                    else if (((expiryTime - currentTime) < 0) && ((expiryTime - currentTime) > -86400000)) {

                        // First day after expiry: the gap is between -86400000 and 0 ms; it uses
                        // the same red code as the last-day branch but the expired text.
                        notificationText = context.getString(R.string.str_subscription_expired);

                        // Setting up the notification for local
                        notification = new Notification();
                        notification.setGeneratedTimestamp(String.valueOf(currentTime));
                        notification.setTitle(context.getString(R.string.str_service_expiry));
                        notification.setContentText(notificationText);
                        notification.setAvailabilityId("");
                        notification.setIsViewed("false");
                        notification.setIsSynced("false");
                        notification.setLatitude("0");
                        notification.setLongitude("0");
                        notification.setNotificationType("SERVICE");
                        notification.setColorCode(Constants.COLOR_CODE_RED);

                        dbHelper.insertNotification(notification);

                        // Setting up the notification for system
                        notificationBuilder.setContentText(notificationText);
                        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText));
                        notificationManager.notify(Integer.parseInt(productId), notificationBuilder.build());
                    }

                } catch (ParseException e) {
                    // Only parse failures are caught here; the loop continues with the next
                    // service.
                    e.printStackTrace();
                }
            }
        }
    }



    // Sets repeating alarm
    public void setAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, Alarm.class);
        // Request code 0 and flags 0 yield the same PendingIntent that cancelAlarm rebuilds, so
        // AlarmManager matches them. Calling setAlarm again replaces the earlier schedule rather
        // than adding a second one.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);

        // The first trigger is 08:00:00 today, keeping the current milliseconds. If that time has
        // already passed, AlarmManager fires at once and then repeats every INTERVAL_DAY, waking
        // the device through RTC_WAKEUP.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 8);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
    }

    // Cancels/stops alarm
    public void cancelAlarm(Context context) {
        Intent intent = new Intent(context, Alarm.class);
        // Must match setAlarm's target class and request code, or cancel finds no alarm to remove.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }
}
