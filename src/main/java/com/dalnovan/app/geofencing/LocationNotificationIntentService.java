/*
 * Turns geofence transition intents into stored state, local notifications and Wi-Fi scan
 * broadcasts. On enter or dwell, onHandleIntent adds the number of triggering geofences to a
 * counter in SharedPreferences and saves their request IDs. It then has onEnteredGeofences look up
 * each geofence's stored JSON, post at most one notification per availability ID and record it.
 * Last, it broadcasts a start-scanning action to WifiScannerBR. On exit it subtracts the count and
 * broadcasts a stop action that carries the new counter. onHandleIntent sets dbHelper, prefs, gson
 * and controlParams, which onEnteredGeofences and isJoispotSSID read, so it must run before them.
 */
package com.dalnovan.app.geofencing;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.gson.Gson;
import com.dalnovan.app.R;
import com.dalnovan.app.helper.DatabaseHelper;
import com.dalnovan.app.model.CodeLog;
import com.dalnovan.app.receivers.WifiScannerBR;
import com.dalnovan.app.util.Constants;
import com.dalnovan.app.view.LauncherActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationNotificationIntentService extends IntentService {

    /**
     * The full class name, used as the source label of every CodeLog row this class writes.
     */
    private final String TAG = LocationNotificationIntentService.class.getName();

    private DatabaseHelper dbHelper;

    /**
     * Parsed control parameters. isJoispotSSID reads the SSID array from them and reloads them
     * when this is still null.
     */
    private JSONObject controlParams;

    public LocationNotificationIntentService() {
        super("LocationNotificationIntentService");

    }

    @Override
    protected void onHandleIntent(Intent intent) {

        dbHelper = DatabaseHelper.getHelper(this);

        String controlParamJson = dbHelper.getControlParams();

        // A parse failure is swallowed and leaves controlParams at its earlier value, which is
        // null on the first intent.
        try {
            controlParams = new JSONObject(controlParamJson);
        } catch (JSONException e) {

        }

        // geofences are stored in shared preferences.
        prefs = getSharedPreferences(Constants.SharedPrefs.Geofences, Context.MODE_PRIVATE);
        gson = new Gson();

        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        dbHelper.insertCodeLog(new CodeLog(TAG, "Received geofencing event"));

        if (event != null) {

            if (event.hasError()) {

                onError(event.getErrorCode());

            } else {

                int transition = event.getGeofenceTransition();

                // Any other transition value falls through with no log and no state change.
                if (transition == Geofence.GEOFENCE_TRANSITION_ENTER ||
                        transition == Geofence.GEOFENCE_TRANSITION_DWELL ||
                        transition == Geofence.GEOFENCE_TRANSITION_EXIT) {

                    final List<Geofence> triggeringGeofences = event.getTriggeringGeofences();
                    ArrayList<String> triggeringGeofenceIds = new ArrayList<>();

                    for (Geofence geofence : triggeringGeofences) {
                        triggeringGeofenceIds.add(geofence.getRequestId());
                    }

                    // Only the enter/dwell work is wrapped, so a failure there is printed and
                    // skips the remaining steps, including the start broadcast.
                    try {
                        if (transition == Geofence.GEOFENCE_TRANSITION_ENTER || transition == Geofence.GEOFENCE_TRANSITION_DWELL) {

                            SharedPreferences sp = this.getSharedPreferences(
                                    "sharedPrefCurrentNotifiedCounter", Context.MODE_PRIVATE);
                            int keyCurrentNotifiedCounter = sp.getInt("keyCurrentNotifiedCounter", 0);
                            // Example: a stored value of 1 plus 2 triggering geofences gives 3.
                            keyCurrentNotifiedCounter = keyCurrentNotifiedCounter + triggeringGeofenceIds.size();
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putInt("keyCurrentNotifiedCounter", keyCurrentNotifiedCounter);
                            // commit writes synchronously, so the new count is stored before the
                            // notifications and broadcast below.
                            editor.commit();

                            // The full ID list is stored before any lookup, so IDs with no
                            // matching stored geofence are saved too.
                            dbHelper.insertGeofenceIdToBeNotified(triggeringGeofenceIds);

                            // finding the name and address of the entered geofences
                            onEnteredGeofences(triggeringGeofenceIds);

                            // call the brdct here so that it start wifi scanning.
                            Intent intentStartWiFiScanning = new Intent(this, WifiScannerBR.class)
                                    .setAction("StartWiFiScanning");
                            sendBroadcast(intentStartWiFiScanning);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                        dbHelper.insertCodeLog(new CodeLog(TAG, "Geofence exit"));

                        SharedPreferences sp = this.getSharedPreferences(
                                "sharedPrefCurrentNotifiedCounter", Context.MODE_PRIVATE);
                        int keyCurrentNotifiedCounter = sp.getInt("keyCurrentNotifiedCounter", 0);
                        // Example: a stored 3 minus 2 exited geofences gives 1, which is written
                        // back and sent with the stop broadcast.
                        keyCurrentNotifiedCounter = keyCurrentNotifiedCounter - triggeringGeofenceIds.size();
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putInt("keyCurrentNotifiedCounter", keyCurrentNotifiedCounter);
                        editor.commit();

                        // stop scanning wifi.
                        Intent intentStopWiFiScanning = new Intent(this, WifiScannerBR.class);
                        intentStopWiFiScanning.putExtra("keyCurrentNotifiedCounter", keyCurrentNotifiedCounter);
                        intentStopWiFiScanning.setAction("StopWiFiScanning");
                        sendBroadcast(intentStopWiFiScanning);
                    }
                }


            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private SharedPreferences prefs;
    private Gson gson;

    /**
     * For each request ID, scans every entry of the geofence preferences for a NamedGeofence with
     * the same id and copies its fields. An ID with no match keeps the blank defaults and "0"
     * coordinates. Notifies only when checkLocationNotified rejects the availability ID, then
     * persists the notification and marks the ID as notified, so a repeated entry into the same
     * location is not announced again.
     */
    private void onEnteredGeofences(List<String> geofenceIds) {

        for (String requestId : geofenceIds) {

            String geofenceName = "";
            String geofenceAddress = "";
            String locationLatitude = "0";
            String locationLongitude = "0";
            String availabilityId = "";
            String geofenceSponsor = "";
            String sponsorMessage = "", sponsorLogo = "";

            // getAll is re-read for each request ID, so the work grows as IDs times stored
            // geofences.
            Map<String, ?> keys = prefs.getAll();
            for (Map.Entry<String, ?> entry : keys.entrySet()) {
                // Each stored value is read as a JSON string. Gson returns null for a null string,
                // and the null check below skips that entry.
                String json = prefs.getString(entry.getKey(), null);
                NamedGeofence namedGeofence = gson.fromJson(json, NamedGeofence.class);
                if (namedGeofence != null && namedGeofence.id.equals(requestId)) {
                    geofenceName = namedGeofence.name;
                    geofenceAddress = namedGeofence.address;
                    availabilityId = namedGeofence.availabilityId;
                    geofenceSponsor = namedGeofence.sponsoredBy;
                    sponsorMessage = namedGeofence.sponsorMessage;
                    sponsorLogo = namedGeofence.sponsorLogo;
                    locationLatitude = String.valueOf(namedGeofence.latitude);
                    locationLongitude = String.valueOf(namedGeofence.longitude);
                    dbHelper.insertCodeLog(new CodeLog(TAG, "Geofence entered: " + geofenceName));
                    break;
                }
            }

            // An unmatched request ID still reaches this check with the default availabilityId.
            if (!dbHelper.checkLocationNotified(availabilityId)) {

                NotificationManager notificationManager = (NotificationManager)
                        getSystemService(Context.NOTIFICATION_SERVICE);

                String notificationTitle = "", notificationContent = "";
                boolean setLaunchIntent = true;

                // A sponsor counts as present only when it is non-null, non-empty and not the text
                // "null" in any letter case.
                if (geofenceSponsor != null && geofenceSponsor.length() != 0 && !geofenceSponsor.equalsIgnoreCase("null")) {
                    notificationTitle = getString(R.string.str_notification_title_part1) + " " +
                            String.format(getString(R.string.str_notification_title_part2), geofenceSponsor);
                    // The body repeats the formatted sponsor line and puts the address on the next
                    // line.
                    notificationContent = String.format(getString(R.string.str_notification_title_part2), geofenceSponsor) +
                            "\n" + geofenceAddress;
                } else {
                    notificationTitle = getString(R.string.str_notification_title_part1);
                    notificationContent = geofenceAddress;

                    // record the first non-sponsored notification in the database.
                    if (dbHelper.checkNonSponsoredLocationNotified()) {// already notified
                        setLaunchIntent = true;
                    } else {// needs to be notified.
                        dbHelper.insertNonSponsoredNotifiedLocation();// adding it in database
                    }
                }

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

                // The collapsed view shows the geofence name, and the expanded BigTextStyle shows
                // the fuller content.
                builder.setSmallIcon(R.drawable.ic_notification_small)
                        .setColor(ContextCompat.getColor(this, R.color.black))
                        .setContentTitle(notificationTitle)
                        .setContentText(geofenceName)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationContent))
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setAutoCancel(true);

                // open the app when the notification is tapped.
                if (setLaunchIntent) {
                    Intent launchIntent = new Intent(this, LauncherActivity.class);
                    // The request code comes from the availability ID, so distinct numeric IDs get
                    // separate PendingIntents. Non-numeric IDs all share code 0, and
                    // FLAG_UPDATE_CURRENT makes them reuse one PendingIntent.
                    PendingIntent pendingNotificationIntent = PendingIntent
                            .getActivity(this, parseIdOrZero(availabilityId),
                                    launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setContentIntent(pendingNotificationIntent);
                }

                Notification notification = builder.build();

                // notify only when not connected to a Joispot network.
                WifiManager wifiManager = (WifiManager) getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);

                try {

                    // The notification is suppressed only when Wi-Fi is on and the current SSID is
                    // in the list; with Wi-Fi off it is always shown.
                    if (wifiManager.isWifiEnabled()) {
                        String currentWifiSSID = wifiManager.getConnectionInfo().getSSID();
                        if (!isJoispotSSID(currentWifiSSID)) {
                            notificationManager.notify(Integer.parseInt(availabilityId), notification);
                        }
                    } else {
                        notificationManager.notify(Integer.parseInt(availabilityId), notification);
                    }

                } catch (NumberFormatException nf) {

                    if (wifiManager.isWifiEnabled()) {
                        String currentWifiSSID = wifiManager.getConnectionInfo().getSSID();
                        if (!isJoispotSSID(currentWifiSSID))
                            notificationManager.notify(0, notification);
                    } else {
                        notificationManager.notify(0, notification);
                    }

                }

                // The log entry and the steps below run even when the SSID check suppressed the
                // notification.
                dbHelper.insertCodeLog(new CodeLog(TAG, "Location notified"));

                // add the notification in user_notifications table.
                com.dalnovan.app.model.Notification notificationToBeSaved = new com.dalnovan.app.model.Notification();
                notificationToBeSaved.setGeneratedTimestamp(String.valueOf(System.currentTimeMillis()));
                notificationToBeSaved.setTitle(notificationTitle);
                notificationToBeSaved.setContentText(geofenceAddress);
                notificationToBeSaved.setAvailabilityId(availabilityId);
                notificationToBeSaved.setLatitude(locationLatitude);
                notificationToBeSaved.setLongitude(locationLongitude);
                // Flags are stored as the strings "false", not booleans.
                notificationToBeSaved.setIsViewed("false");
                notificationToBeSaved.setIsSynced("false");
                notificationToBeSaved.setNotificationType("LOCATION");
                notificationToBeSaved.setColorCode(Constants.COLOR_CODE_CYAN);
                dbHelper.insertNotification(notificationToBeSaved);

                // Recording the ID here is what makes checkLocationNotified skip it on later
                // entries.
                dbHelper.insertNotifiedLocation(availabilityId);
            }

        }
    }

    private void onError(int i) {
        dbHelper.insertCodeLog(new CodeLog(TAG, "Geofencing event has error: " + i));
    }

    /**
     * Example: "42" gives 42, and "x" or an empty string gives 0.
     */
    private int parseIdOrZero(String id) {
        try {
            return Integer.parseInt(id);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Builds the SSID list and matches the given SSID against it case-insensitively. If reloading
     * controlParams fails, the two built-in names are used and the field stays null. If the ssid
     * key is missing or not an array, the list falls back to the built-in names. If the array is
     * present but empty, the list stays empty and nothing matches.
     */
    public boolean isJoispotSSID(String SSID) {
        List<String> ssidList = new ArrayList<>();

        // When controlParams is null it is reloaded first; if the reload succeeds, the loaded
        // value is read below in the same call.
        if (controlParams == null) {

            String controlParamJson = dbHelper.getControlParams();

            try {
                controlParams = new JSONObject(controlParamJson);
            } catch (Exception e) {
                ssidList.add("Joispot-wifi");
                ssidList.add("Joispot-Free-Wifi");
            }

        }

        if (controlParams != null) {

            try {

                // getJSONArray throws JSONException when the key is absent or not an array, which
                // selects the fallback below.
                JSONArray jsonArray = controlParams.getJSONArray(Constants.ControlParamKeys.ssid);
                if (jsonArray.length() > 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        ssidList.add(jsonArray.getString(i));
                    }

                    if (ssidList.size() == 0) {
                        ssidList.add("Joispot-wifi");
                        ssidList.add("Joispot-Free-Wifi");
                    }
                }

            } catch (JSONException e) {
                // Clearing first drops any names added before a getString failure.
                ssidList.clear();
                ssidList.add("Joispot-wifi");
                ssidList.add("Joispot-Free-Wifi");
            }

        }

        boolean isJoispotSSID = false;

        for (String ssid : ssidList) {
            // Android reports a UTF-8 SSID wrapped in double quotes, so both the quoted and the
            // bare form are compared. For example, "\"Cafe\"" matches the entry Cafe.
            if (SSID.equalsIgnoreCase("\"" + ssid + "\"") || SSID.equalsIgnoreCase(ssid)) {
                isJoispotSSID = true;
                break;
            }
        }

        return isJoispotSSID;

    }

}
