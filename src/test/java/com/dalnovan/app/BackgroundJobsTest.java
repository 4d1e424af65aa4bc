/*
 * Drives each background entry point end to end, the way Android or Play services would deliver
 * it: an armed alarm is fired, the broadcast it sends is let through, and any IntentService the
 * receiver queues is run by hand through BackgroundSteps. Most tests first sign a user in on the
 * local backend through Screens and run firstSync, so the jobs work on data the app fetched
 * itself. Results are read from what the app leaves behind: shadow notifications, stored
 * geofences, shared preferences, the database and the backend's UserRecord and state. The shadows
 * in @Config make Play services look present and connect every GoogleApiClient the app builds.
 */
package com.dalnovan.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.dalnovan.app.geofencing.NamedGeofence;
import com.dalnovan.app.helper.DatabaseHelper;
import com.dalnovan.app.job.AppUpdateJob;
import com.dalnovan.app.receivers.Alarm;
import com.dalnovan.app.receivers.BackgroundLocationReceptor;
import com.dalnovan.app.receivers.NotifiedLocationCleaner;
import com.dalnovan.app.receivers.WifiScannerBR;
import com.dalnovan.app.service.BackgroundLocationReceptorIntentService;
import com.dalnovan.app.service.MyFirebaseInstanceIDService;
import com.dalnovan.app.service.WifiScannerBRIntentService;
import com.dalnovan.app.util.UniqueKeyUtil;
import com.dalnovan.app.view.LauncherActivity;
import com.dalnovan.app.view.NotificationsActivity;
import com.dalnovan.app.view.SettingsActivity;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.google.android.gms.location.Geofence;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import backend.BackendServer;
import backend.UserRecord;

import static com.dalnovan.app.BackgroundSteps.*;
import static com.dalnovan.app.MainScreenSteps.app;
import static com.dalnovan.app.MainScreenSteps.joined;
import static com.dalnovan.app.MainScreenSteps.wifi;
import static com.dalnovan.app.SettingsJobsTest.settingsOf;
import static com.dalnovan.app.SettingsJobsTest.switchOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each background job from the alarm, broadcast, job or service that Android delivers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BackgroundSteps.PlayServicesAvailable.class, BackgroundSteps.PlayServicesClientBuilder.class})
public class BackgroundJobsTest {

    @Before
    public void setUp() {
        Screens.fresh();
    }

    @After
    public void tearDown() {
        DatabaseHelper.releaseInstance();
    }

    /** The daily Alarm armed by the first sync reminds of a service due in 3 days. */
    @Test
    public void expiryReminderFromTheDailyAlarm() {
        UserRecord user = Screens.signedIn("7000110026", "Meera", "Joshi");
        // The due date uses the same two-digit day, full English month name and four-digit year
        // pattern as the service records, three days from today, so it falls in the 3-day reminder
        // window.
        user.services.get(0).current.validTo = LocalDate.now().plusDays(3)
                .format(DateTimeFormatter.ofPattern("dd MMMM yyyy", Locale.ENGLISH));
        // firstSync stores this service and arms the daily Alarm, which fire then needs; without
        // an armed alarm fire fails its assertNotNull.
        firstSync();

        fire(Alarm.class);

        // The reminder is posted under the product id parsed as an int, one notification per
        // service, so a non-numeric product id would throw here.
        Notification reminder = shadowOf(notificationManager()).getNotification(Integer.parseInt(user.services.get(0).productId));
        String text = app().getString(R.string.str_subscription_expires_in_3_days);
        assertEquals(text, text(reminder));
        // Opens the screen the reminder's PendingIntent would start, built from the Intent saved
        // in it, to check the reminder text is also listed there.
        NotificationsActivity screen = Robolectric.buildActivity(NotificationsActivity.class,
                shadowOf(reminder.contentIntent).getSavedIntent()).setup().get();
        assertTrue(Screens.visibleTexts(Screens.root(screen)).contains(text));
    }

    /** The location alarm's fix registers the cached hotspots; entering one announces it. */
    @Test
    public void nearbyHotspotAlertFromTheLocationAlarm() {
        Screens.signedIn("7000110027", "Kiran", "Patil");
        firstSync();
        // With no enabled provider the location receiver switches the nearby setting off instead
        // of starting its service (see BackgroundRulesTest), so the network provider is turned on
        // first.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        fire(BackgroundLocationReceptor.class);
        // The receiver's broadcast queues the location service; it is run, then handed a fix in
        // Pune that the cached hotspots lie around.
        deliverFix(runStarted(BackgroundLocationReceptorIntentService.class), 18.5200, 73.8550);

        Map<String, NamedGeofence> fences = storedGeofences();
        // storedGeofences returns a TreeMap, so the ids come out in string order and this
        // comparison does not depend on storage order.
        assertEquals("[1001, 1002, 1003, 1004]", fences.keySet().toString());
        geofence(Geofence.GEOFENCE_TRANSITION_ENTER, fences.get("1001"));

        // The alert is posted under the hotspot's availability id, 1001, and its title joins the
        // two title strings with a space, the second formatted with the hotspot name.
        Notification alert = shadowOf(notificationManager()).getNotification(1001);
        assertEquals(app().getString(R.string.str_notification_title_part1) + " "
                + app().getString(R.string.str_notification_title_part2, "Sahyadri Tea House"), title(alert));
        assertEquals(LauncherActivity.class.getName(),
                shadowOf(alert.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("1001", DatabaseHelper.getHelper(app()).getLocationNotifications().get(0).getAvailabilityId());
        // Entering a fence also queues the Wi-Fi scanner service with the start-scanning action,
        // taken here from the started-service queue.
        assertEquals("StartWiFiScanning", nextService(WifiScannerBRIntentService.class).getAction());
    }

    /** Asked to scan, the service turns Wi-Fi on, joins the open Joispot network and logs in. */
    @Test
    public void wifiAutoLoginFromTheScanRequest() throws Exception {
        UserRecord user = Screens.signedIn("7000110028", "Anil", "Kale");
        WifiManager wifi = wifi();
        // Wi-Fi starts off so the test can see the service switch it on.
        wifi.setWifiEnabled(false);
        ScanResult hotspot = new ScanResult();
        hotspot.SSID = "Joispot-wifi";
        hotspot.BSSID = "02:1a:11:00:10:01";
        // Capabilities of "[ESS]" alone carry no security flag, so the scan result is an open
        // network the service can join without a password.
        hotspot.capabilities = "[ESS]";
        shadowOf(wifi).setScanResults(Collections.singletonList(hotspot));

        app().sendBroadcast(new Intent(app(), WifiScannerBR.class).setAction("StartWiFiScanning"));
        // The first run only turns Wi-Fi on; the second, run after the service queued itself
        // again, finds the scan result and adds a configuration for it.
        runStarted(WifiScannerBRIntentService.class);
        assertTrue(wifi.isWifiEnabled());
        runStarted(WifiScannerBRIntentService.class);
        // WifiConfiguration keeps the SSID wrapped in double quotes, hence the escaped quotes.
        assertEquals("\"Joispot-wifi\"", wifi.getConfiguredNetworks().get(0).SSID);

        // The device joins the network and is given an address.
        joined("Joispot-wifi", hotspot.BSSID, "10.100.4.7");
        // The network state change reaches WifiScannerBR, which queues the service once more to
        // log in now that an address exists.
        app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        runStarted(WifiScannerBRIntentService.class);

        // The login completes asynchronously, so this polls for up to 10000 ms until notification
        // id 0 appears.
        Screens.runUntil(() -> shadowOf(notificationManager()).getNotification(0) != null, 10000);
        assertEquals("Logged in to Joispot-wifi", title(shadowOf(notificationManager()).getNotification(0)));
        // The backend's session record carries the address joined gave the device, proving the
        // login reached the server.
        assertEquals("10.100.4.7", user.sessions.get(0).ipAddress);

        // A counter of 0 says the device is in no fence any more, so the stop turns Wi-Fi off;
        // with 1 it stays on (see BackgroundRulesTest).
        app().sendBroadcast(new Intent(app(), WifiScannerBR.class).setAction("StopWiFiScanning")
                .putExtra("keyCurrentNotifiedCounter", 0));
        runStarted(WifiScannerBRIntentService.class);
        assertFalse(wifi.isWifiEnabled());
    }

    /** After a reboot the alarms of the switched-on settings are armed again, Settings never opened. */
    @Test
    public void rebootReArmsTheSwitchedOnAlarms() {
        Screens.signedIn("7000110029", "Kiran", "Pawar");
        Screens.synced();
        // Every alarm the sync armed is cancelled, so any alarm found afterwards was armed by the
        // boot receiver.
        for (ScheduledAlarm armed : shadowOf(alarmManager()).getScheduledAlarms()) {
            alarmManager().cancel(armed.operation);
        }

        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();

        Calendar expiryCheck = Calendar.getInstance();
        expiryCheck.setTimeInMillis(alarmFor(Alarm.class).getTriggerAtMs());
        // The expiry check triggers at hour 8 and repeats daily; 7200000 ms is a 2-hour location
        // interval; the cleaner repeats daily.
        assertEquals(8, expiryCheck.get(Calendar.HOUR_OF_DAY));
        assertEquals(AlarmManager.INTERVAL_DAY, alarmFor(Alarm.class).getIntervalMs());
        assertEquals(7200000, alarmFor(BackgroundLocationReceptor.class).getIntervalMs());
        assertEquals(AlarmManager.INTERVAL_DAY, alarmFor(NotifiedLocationCleaner.class).getIntervalMs());
    }

    /** Switched on in Settings, the update job finds a newer version and plans its next week. */
    @Test
    public void updateCheckScheduledFromSettings() throws Exception {
        // The served catalogue is changed in place; the finally block restores the old version so
        // later tests see the usual answer.
        JSONObject served = Screens.backend().catalogue.data.getJSONObject("app_version");
        String current = served.getString("appVersion");
        served.put("appVersion", "11.4.0");
        try {
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            // Clicking the switch preference turns the update reminder on, which schedules the
            // android-job request that runAppUpdateJob then fires.
            switchOf(settings, R.string.str_key_app_update_reminder).performClick(settingsOf(settings).getPreferenceScreen());
            runAppUpdateJob();
        } finally {
            served.put("appVersion", current);
        }

        Notification update = notifications().get(0);
        assertEquals(app().getString(R.string.str_new_version_update_available), text(update));
        assertEquals("https://play.google.com/store/apps/details?id=com.dalnovan.app",
                shadowOf(update.contentIntent).getSavedIntent().getDataString());
        // After running, the job holds one pending request for its tag; scheduledAt plus startMs
        // is the earliest start, expected seven days on at hour 8.
        JobRequest next = new ArrayList<>(JobManager.instance().getAllJobRequestsForTag(AppUpdateJob.TAG)).get(0);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(next.getScheduledAt() + next.getStartMs());
        assertEquals(LocalDate.now().plusDays(7).getDayOfYear(), at.get(Calendar.DAY_OF_YEAR));
        assertEquals(8, at.get(Calendar.HOUR_OF_DAY));
    }

    /** Firebase starts the service on a token refresh; the token is kept, uploaded and sent with syncs. */
    @Test
    public void pushTokenUploadedOnRefresh() {
        Screens.signedIn("7000110031", "Ravi", "Shinde");
        BackendServer backend = Screens.backend();
        // The backend keys push tokens by this device key.
        String device = UniqueKeyUtil.getUniqueKey(app());

        // Starts the service as Firebase does on a token refresh, with flags 0 and start id 1.
        Robolectric.buildService(MyFirebaseInstanceIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1);

        String token = app().getSharedPreferences("configVars", Context.MODE_PRIVATE).getString("keyFirebaseToken", "");
        assertFalse(token.isEmpty());
        // The upload runs asynchronously, so this waits up to 10000 ms for the backend to hold the
        // token.
        Screens.runUntil(() -> token.equals(backend.state.pushTokens.get(device)), 10000);
        // Removing the stored token shows the next firstSync sends it again on its own.
        backend.state.pushTokens.remove(device);
        firstSync();
        assertEquals(token, backend.state.pushTokens.get(device));
    }
}
