/*
 * Checks the edge rules of the background jobs one at a time, mostly by seeding the database,
 * preferences or Wi-Fi state directly instead of syncing from the backend. Services and geofences
 * are built in memory by small helpers and handed to the receivers and IntentServices through the
 * BackgroundSteps calls, which run them synchronously on the test thread. Each test reads back
 * notifications, the notified-counter preference, stored geofences, the last kept location or the
 * cached version answer. Screens.fresh runs before and DatabaseHelper.releaseInstance after each
 * test, and every test relies on that pairing.
 */
package com.dalnovan.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.dalnovan.app.geofencing.GeofenceController;
import com.dalnovan.app.geofencing.NamedGeofence;
import com.dalnovan.app.helper.DatabaseHelper;
import com.dalnovan.app.job.AppUpdateJob;
import com.dalnovan.app.model.AppVersionDataModel;
import com.dalnovan.app.model.Locations;
import com.dalnovan.app.model.Services;
import com.dalnovan.app.receivers.Alarm;
import com.dalnovan.app.receivers.BackgroundLocationReceptor;
import com.dalnovan.app.receivers.NotifiedLocationCleaner;
import com.dalnovan.app.receivers.WifiScannerBR;
import com.dalnovan.app.service.BackgroundLocationReceptorIntentService;
import com.dalnovan.app.service.WifiScannerBRIntentService;
import com.google.android.gms.location.Geofence;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import backend.UserRecord;

import static com.dalnovan.app.BackgroundSteps.*;
import static com.dalnovan.app.MainScreenSteps.app;
import static com.dalnovan.app.MainScreenSteps.wifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules, branches and error paths the background jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BackgroundSteps.PlayServicesAvailable.class, BackgroundSteps.PlayServicesClientBuilder.class})
public class BackgroundRulesTest {

    @Before
    public void setUp() {
        Screens.fresh();
    }

    @After
    public void tearDown() {
        DatabaseHelper.releaseInstance();
    }

    // Builds a service due daysToDue days from today; a negative value gives a date already past,
    // e.g. -1 is yesterday.
    private static Services service(String productId, String status, int daysToDue) {
        Services service = new Services();
        service.setServicesId("S" + productId);
        service.setProdId(productId);
        service.setServiceStatus(status);
        // Same English day, month-name and year pattern the app parses due dates with.
        service.setServiceDueDate(LocalDate.now().plusDays(daysToDue)
                .format(DateTimeFormatter.ofPattern("dd MMMM yyyy", Locale.ENGLISH)));
        return service;
    }

    // The reminder for a product id is its notification text, or null when none was posted under
    // that id.
    private static String reminder(int productId) {
        android.app.Notification notification = shadowOf(notificationManager()).getNotification(productId);
        return notification == null ? null : text(notification);
    }

    /** Only active services due in 7 or 3 days, today or since yesterday get a reminder, each its own. */
    @Test
    public void expiryRemindersOnlyInTheirWindows() {
        DatabaseHelper db = DatabaseHelper.getHelper(app());
        // Four active services sit in the 7, 3, 0 and -1 day windows; the active one due in 5 days
        // falls outside them all, and the suspended one due in 3 days is excluded only by its
        // status.
        db.insertServices(new ArrayList<>(Arrays.asList(service("11", "Active", 7), service("12", "Active", 3),
                service("13", "Active", 0), service("14", "Active", -1), service("15", "Active", 5),
                service("16", "Suspended", 3))));

        // The broadcast goes straight to the Alarm receiver, so no armed alarm is needed, and idle
        // lets it be delivered.
        app().sendBroadcast(new Intent(app(), Alarm.class));
        idle();

        assertEquals(app().getString(R.string.str_subscription_expires_in_7_days), reminder(11));
        assertEquals(app().getString(R.string.str_subscription_expires_in_3_days), reminder(12));
        assertEquals(app().getString(R.string.str_subscription_expires_today), reminder(13));
        assertEquals(app().getString(R.string.str_subscription_expired), reminder(14));
        assertNull(reminder(15));
        assertNull(reminder(16));
        List<Integer> colours = new ArrayList<>();
        // Four services were reminded, so four stored service notifications are expected, each
        // carrying a colour code.
        for (com.dalnovan.app.model.Notification stored : db.getServiceNotifications()) {
            colours.add(stored.getColorCode());
        }
        // Sorting in natural order makes the check independent of the order the database returns
        // rows in; two of the four share code 4.
        colours.sort(null);
        assertEquals(Arrays.asList(2, 3, 4, 4), colours);
    }

    /** An unsponsored 100 m fence around a hotspot, registered as the location service does. */
    private static NamedGeofence registered(String availabilityId, String name, String address,
                                            double latitude, double longitude) {
        NamedGeofence fence = new NamedGeofence();
        // The geofence id and the availability id are the same string, which the notification id
        // is later parsed from.
        fence.id = fence.availabilityId = availabilityId;
        fence.name = name;
        fence.address = address;
        fence.sponsoredBy = "null";
        fence.latitude = latitude;
        fence.longitude = longitude;
        fence.radius = 100;
        // The controller is given the app context before fences are added to it.
        GeofenceController.getInstance().init(app());
        GeofenceController.getInstance().addGeofences(new ArrayList<>(Arrays.asList(fence)), null);
        return fence;
    }

    /**
     * A hotspot is announced once until the daily cleaner forgets it, and never while on Joispot
     * Wi-Fi; each exit lowers the count of fences the device is in.
     */
    @Test
    public void hotspotAnnouncedOnceUntilTheCleanerRuns() {
        NamedGeofence fcRoad = registered("1002", "FC Road College gate", "FC Road Pune 411004", 18.5167, 73.8410);
        ShadowNotificationManager notifications = shadowOf(notificationManager());
        // This preference holds how many fences the device is currently inside.
        SharedPreferences counter = app().getSharedPreferences("sharedPrefCurrentNotifiedCounter", Context.MODE_PRIVATE);

        // First entry: the hotspot is announced under id 1002 and the counter goes to 1.
        geofence(Geofence.GEOFENCE_TRANSITION_ENTER, fcRoad);
        assertEquals(app().getString(R.string.str_notification_title_part1), title(notifications.getNotification(1002)));
        notificationManager().cancelAll();
        // A second entry is not announced again, yet still raises the counter, 1 to 2.
        geofence(Geofence.GEOFENCE_TRANSITION_ENTER, fcRoad);
        assertNull(notifications.getNotification(1002));
        assertEquals(2, counter.getInt("keyCurrentNotifiedCounter", 0));

        // The exit lowers the counter from 2 to 1 and broadcasts a stop-scanning request carrying
        // that count.
        geofence(Geofence.GEOFENCE_TRANSITION_EXIT, fcRoad);
        assertEquals(1, counter.getInt("keyCurrentNotifiedCounter", 0));
        Intent stop = shadowOf(app()).getBroadcastIntents().get(shadowOf(app()).getBroadcastIntents().size() - 1);
        assertEquals("StopWiFiScanning", stop.getAction());
        assertEquals(1, stop.getIntExtra("keyCurrentNotifiedCounter", -1));

        // fire asserts that an alarm is armed, so the cleaner's alarm is set first.
        new NotifiedLocationCleaner().setAlarm(app());
        // After the cleaner runs, the same hotspot counts as not yet announced, so the next entry
        // posts again.
        fire(NotifiedLocationCleaner.class);
        geofence(Geofence.GEOFENCE_TRANSITION_ENTER, fcRoad);
        assertTrue(notifications.getNotification(1002) != null);

        notificationManager().cancelAll();
        fire(NotifiedLocationCleaner.class);
        wifi().setWifiEnabled(true);
        // The device now reports a connection to a hotspot network SSID, which suppresses the
        // announcement even after another cleaner run.
        WifiInfo onJoispot = ShadowWifiInfo.newInstance();
        shadowOf(onJoispot).setSSID("Joispot-Free-Wifi");
        shadowOf(wifi()).setConnectionInfo(onJoispot);
        geofence(Geofence.GEOFENCE_TRANSITION_ENTER, fcRoad);
        assertNull(notifications.getNotification(1002));
        // The test expects three stored location notifications by this point.
        assertEquals(3, DatabaseHelper.getHelper(app()).getLocationNotifications().size());
    }

    /** A hotspot whose availability id is not a number is announced under id 0. */
    @Test
    public void hotspotWithATextIdAnnouncedUnderIdZero() {
        // The id "JM-ROAD" cannot be parsed as a number, so the notification falls back to id 0
        // and its text is the hotspot name.
        NamedGeofence kiosk = registered("JM-ROAD", "JM Road kiosk", "JM Road Pune 411005", 18.5196, 73.8478);

        geofence(Geofence.GEOFENCE_TRANSITION_ENTER, kiosk);
        assertEquals("JM Road kiosk", text(shadowOf(notificationManager()).getNotification(0)));
    }

    // One round of the location alarm: fire the receiver, run the service it queued, hand it the
    // fix.
    private static void fixFromTheAlarm(double latitude, double longitude) {
        fire(BackgroundLocationReceptor.class);
        deliverFix(runStarted(BackgroundLocationReceptorIntentService.class), latitude, longitude);
    }

    // Reads the kept location, stored as Gson JSON under "lastLocation", and returns its latitude
    // as the stored string.
    private static String lastLatitude() {
        return new Gson().fromJson(app().getSharedPreferences("LastLocation", Context.MODE_PRIVATE)
                .getString("lastLocation", null), Locations.class).getLatitude();
    }

    /**
     * No location provider: the nearby setting and its alarm are switched off instead. Switched
     * on again, the first fix registers the 100 nearest hotspots and is kept; a fix within 10 km
     * of it leaves them, one 10 km or more away registers the 100 nearest to it instead and is
     * kept.
     */
    @Test
    public void fencesReRegisteredAfterMovingTenKilometres() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app());
        String nearby = app().getString(R.string.str_key_pref_notify_nearby_location);
        settings.edit().putBoolean(nearby, true).commit();
        LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // Both providers are off, so the receiver has nowhere to get a fix from.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        new BackgroundLocationReceptor().setAlarm(app());
        fire(BackgroundLocationReceptor.class);
        assertFalse(settings.getBoolean(nearby, true));
        // Besides switching the setting off, the receiver starts no service and leaves no alarm
        // armed.
        assertNull(shadowOf(app()).getNextStartedService());
        assertNull(alarmFor(BackgroundLocationReceptor.class));
        settings.edit().putBoolean(nearby, true).commit();
        // Setting and alarm are restored so the rest of the test can fire the alarm again.
        new BackgroundLocationReceptor().setAlarm(app());

        // 101 hotspots 1.1 km apart, northwards from 18.50.
        ArrayList<Locations> hotspots = new ArrayList<>();
        // Latitudes run from 18.50 for 2000 to 19.50 for 2100 in 0.01 degree steps of about 1.1 km
        // each, all on longitude 73.85.
        for (int i = 0; i <= 100; i++) {
            Locations hotspot = new Locations();
            hotspot.setAvailability_id(String.valueOf(2000 + i));
            hotspot.setLatitude(String.valueOf(18.50 + i * 0.01));
            hotspot.setLongitude("73.85");
            hotspots.add(hotspot);
        }
        DatabaseHelper.getHelper(app()).insertLocations(hotspots);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        // At 18.50 the 100 nearest are 2000 to 2099, so 2100, the 101st, is left out.
        fixFromTheAlarm(18.50, 73.85);
        assertTrue(storedGeofences().containsKey("2000"));
        assertFalse(storedGeofences().containsKey("2100"));
        assertEquals("18.5", lastLatitude());
        // 18.58 is 0.08 degrees, about 8.9 km, from the kept 18.50, under 10 km, so neither the
        // fences nor the kept latitude change.
        fixFromTheAlarm(18.58, 73.85);
        assertEquals("18.5", lastLatitude());
        assertTrue(storedGeofences().containsKey("2000"));
        // 19.50 is a whole degree, about 111 km, away, so the 100 nearest become 2001 to 2100:
        // 2100 sits at the fix and 2000 is now the 101st.
        fixFromTheAlarm(19.50, 73.85);
        assertFalse(storedGeofences().containsKey("2000"));
        assertTrue(storedGeofences().containsKey("2100"));
        assertEquals(100, storedGeofences().size());
        assertEquals("19.5", lastLatitude());
    }

    /**
     * On Joispot Wi-Fi with no address yet the service asks to scan again, and logs in once the
     * address is there; a stop while other hotspots are still near leaves Wi-Fi on.
     */
    @Test
    public void loginWaitsForAnAddressAndWifiStaysOnWhileHotspotsAreNear() throws Exception {
        UserRecord user = Screens.signedIn("7000111028", "Sunil", "More");
        WifiManager wifi = wifi();
        // Wi-Fi starts off; the first start-scanning run is expected to switch it on.
        wifi.setWifiEnabled(false);
        app().sendBroadcast(new Intent(app(), WifiScannerBR.class).setAction("StartWiFiScanning"));
        runStarted(WifiScannerBRIntentService.class);
        assertTrue(wifi.isWifiEnabled());

        WifiInfo joining = ShadowWifiInfo.newInstance();
        shadowOf(joining).setSSID("Joispot-wifi");
        shadowOf(joining).setBSSID("02:1a:11:00:20:01");
        shadowOf(wifi).setConnectionInfo(joining);
        // The device now reports the hotspot network but no address, so the service makes no login
        // and no session is recorded.
        app().sendBroadcast(new Intent(app(), WifiScannerBR.class).setAction("StartWiFiScanning"));
        runStarted(WifiScannerBRIntentService.class);
        assertTrue(user.sessions.isEmpty());

        // With an address set, the start the service queued for itself is run again and this time
        // logs in.
        shadowOf(joining).setInetAddress(InetAddress.getByName("10.100.9.12"));
        shadowOf(wifi).setConnectionInfo(joining);
        runStarted(WifiScannerBRIntentService.class);
        // Login finishes asynchronously; this polls up to 10000 ms for notification id 0.
        Screens.runUntil(() -> shadowOf(notificationManager()).getNotification(0) != null, 10000);
        assertEquals("Logged in to Joispot-wifi", title(shadowOf(notificationManager()).getNotification(0)));
        assertEquals("02:1a:11:00:20:01", user.sessions.get(0).bssid);

        // A counter of 1 means another fence still holds the device, so the stop leaves Wi-Fi on.
        app().sendBroadcast(new Intent(app(), WifiScannerBR.class).setAction("StopWiFiScanning")
                .putExtra("keyCurrentNotifiedCounter", 1));
        runStarted(WifiScannerBRIntentService.class);
        assertTrue(wifi.isWifiEnabled());
    }

    // A cached update answer for appVersion, flagged as an update and not forced, saved daysOld
    // days ago.
    private static AppVersionDataModel cached(String appVersion, int daysOld) {
        AppVersionDataModel answer = new AppVersionDataModel();
        answer.setIsUpdate("1");
        answer.setForceUpdate("0");
        answer.setForceUpdateEffectiveDate("0");
        answer.setAppVersion(appVersion);
        // The timestamp is in seconds, 60 s further back than whole days: for daysOld 1 it is
        // 86460 s old, younger than 2 days; for 3 it is 259260 s, older.
        answer.setTimestamp(String.valueOf(System.currentTimeMillis() / 1000 - daysOld * 86400L - 60));
        return answer;
    }

    /**
     * No notice when the server's version is not newer; a cached answer younger than
     * updateCheckDays (2) is reused, an older one is asked for again.
     */
    @Test
    public void updateCheckReusesAFreshAnswerAndRefreshesAStaleOne() {
        DatabaseHelper db = DatabaseHelper.getHelper(app());
        // Schedules the update job 60000 ms ahead so runAppUpdateJob finds an alarm to fire.
        AppUpdateJob.scheduleJob(60000);
        AppUpdateJob job = runAppUpdateJob();
        assertTrue(notifications().isEmpty());
        // The server answers 11.3.5, which is not newer, so no notice is posted, yet the answer is
        // still cached.
        assertEquals("11.3.5", db.getAppVersionData().getAppVersion());

        db.insertAppVersionData(cached("11.9.0", 1));
        // The one-day-old cached 11.9.0 is reused without asking the server and yields one notice.
        job.checkAppVersion();
        assertEquals(1, notifications().size());

        db.insertAppVersionData(cached("11.9.0", 3));
        job.checkAppVersion();
        // The three-day-old cache is refreshed from the server, which answers 11.3.5
        // asynchronously, so no second notice follows.
        Screens.runUntil(() -> "11.3.5".equals(db.getAppVersionData().getAppVersion()), 10000);
        assertEquals(1, notifications().size());
    }

    /** After a reboot with the expiry switch turned off: the location alarms, not the expiry one. */
    @Test
    public void rebootArmsOnlyTheSwitchedOnAlarms() {
        // Only the expiry reminder switch is turned off; the other settings keep their values.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean(app().getString(R.string.str_key_pref_service_expiry_reminder), false).commit();

        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();

        assertNull(alarmFor(Alarm.class));
        assertTrue(alarmFor(BackgroundLocationReceptor.class) != null);
        assertTrue(alarmFor(NotifiedLocationCleaner.class) != null);
    }
}
