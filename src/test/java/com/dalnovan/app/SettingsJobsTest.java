/*
 * Checks the settings screen's switches under Robolectric: tapping a switch row turns its
 * background work on or off and its state survives a fresh SettingsActivity. tapRow finds the row
 * whose adapter item is the given Preference and clicks it, then runs the looper briefly so the
 * change takes effect. The second test turns device location off first, so turning nearby
 * notifications on is refused.
 */
package com.dalnovan.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.widget.ListView;

import com.dalnovan.app.helper.DatabaseHelper;
import com.dalnovan.app.job.AppUpdateJob;
import com.dalnovan.app.model.CodeLog;
import com.dalnovan.app.receivers.Alarm;
import com.dalnovan.app.receivers.BackgroundLocationReceptor;
import com.dalnovan.app.receivers.NotifiedLocationCleaner;
import com.dalnovan.app.view.AppLanguagePreferenceActivity;
import com.dalnovan.app.view.MainActivity;
import com.dalnovan.app.view.SettingsActivity;
import com.evernote.android.job.JobManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static com.dalnovan.app.BackgroundSteps.alarmFor;
import static com.dalnovan.app.TicketsSteps.open;
import static com.dalnovan.app.TicketsSteps.signedInAt;
import static com.dalnovan.app.TicketsSteps.started;
import static com.dalnovan.app.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SettingsJobsTest {

    @Before
    public void freshApplication() throws Exception {
        Screens.fresh();
    }

    /**
     * The settings screen's preferences live in the fragment held in fragment_container_settings.
     */
    static PreferenceFragment settingsOf(SettingsActivity settings) {
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.fragment_container_settings);
    }

    /** Taps the settings row of this preference, as the user would. */
    static void tapRow(SettingsActivity settings, Preference preference) {
        ListView rows = settingsOf(settings).getView().findViewById(android.R.id.list);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Rows are matched by identity with the Preference object, not by key or title.
            if (rows.getAdapter().getItem(i) == preference) {
                shadowOf(rows).performItemClick(i);
                Screens.runFor(50);
                return;
            }
        }
        throw new AssertionError("no row for " + preference.getKey());
    }

    static SwitchPreference switchOf(SettingsActivity settings, int keyId) {
        return (SwitchPreference) settingsOf(settings).findPreference(settings.getString(keyId));
    }

    @Test
    public void switchesArmAndCancelTheirWorkAndKeepTheirState() {
        MainActivity main = signedInAt("9800000401", 21.1550, 79.0400);
        main.onOpenMenu();
        tap(main, R.string.title_activity_settings);
        SettingsActivity settings = open(SettingsActivity.class, 5000).get();
        SwitchPreference expiry = switchOf(settings, R.string.str_key_pref_service_expiry_reminder);
        SwitchPreference nearby = switchOf(settings, R.string.str_key_pref_notify_nearby_location);
        SwitchPreference update = switchOf(settings, R.string.str_key_app_update_reminder);
        // Expected defaults on first open: expiry reminder and nearby locations on, update
        // reminder off.
        assertTrue(expiry.isChecked());
        assertTrue(nearby.isChecked());
        assertFalse(update.isChecked());

        // The first tap turns the expiry reminder off and removes the Alarm; the second arms it
        // again.
        tapRow(settings, expiry);
        assertNull(alarmFor(Alarm.class));
        tapRow(settings, expiry);
        assertNotNull(alarmFor(Alarm.class));

        // Stores a last location so that turning nearby locations off has something to clear,
        // which is checked below.
        settings.getSharedPreferences("LastLocation", Context.MODE_PRIVATE).edit().putString("lastLocation", "{}").commit();
        tapRow(settings, nearby);
        assertNull(alarmFor(BackgroundLocationReceptor.class));
        assertNull(alarmFor(NotifiedLocationCleaner.class));
        assertTrue(settings.getSharedPreferences("LastLocation", Context.MODE_PRIVATE).getAll().isEmpty());
        boolean geofencesAnswered = false;
        // Turning nearby locations off is expected to leave at least one code log tagged
        // SettingsFragment.
        for (CodeLog log : DatabaseHelper.getHelper(settings).getCodeLogs()) {
            geofencesAnswered |= "SettingsFragment".equals(log.getTag());
        }
        assertTrue(geofencesAnswered);
        tapRow(settings, nearby);
        assertNotNull(alarmFor(BackgroundLocationReceptor.class));
        assertNotNull(alarmFor(NotifiedLocationCleaner.class));

        // Turning the update reminder on schedules exactly one AppUpdateJob; turning it off leaves
        // none, and the third tap turns it back on for the checks below.
        tapRow(settings, update);
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag(AppUpdateJob.TAG).size());
        tapRow(settings, update);
        assertTrue(JobManager.instance().getAllJobRequestsForTag(AppUpdateJob.TAG).isEmpty());
        tapRow(settings, update);

        // The fourth preference on the screen is expected to open AppLanguagePreferenceActivity.
        tapRow(settings, settingsOf(settings).getPreferenceScreen().getPreference(3));
        assertNotNull(started(AppLanguagePreferenceActivity.class, 1000));

        SharedPreferences kept = PreferenceManager.getDefaultSharedPreferences(settings);
        assertTrue(kept.getBoolean(settings.getString(R.string.str_key_app_update_reminder), false));
        // A new SettingsActivity reads the switches back from the default shared preferences.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(switchOf(again, R.string.str_key_app_update_reminder).isChecked());
        assertTrue(switchOf(again, R.string.str_key_pref_notify_nearby_location).isChecked());
    }

    @Test
    public void nearbyLocationsStayOffWhileTheDeviceLocationIsOff() {
        Screens.signedIn("9800000402", "Vikas", "Gaikwad");
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // With both GPS and network providers disabled, the device reports location as off.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SwitchPreference nearby = switchOf(settings, R.string.str_key_pref_notify_nearby_location);
        // Nearby locations starts on here, so the first tap turns it off; the second tap tries to
        // turn it on.
        tapRow(settings, nearby);
        assertFalse(nearby.isChecked());
        tapRow(settings, nearby);
        assertEquals(settings.getString(R.string.str_enable_device_location_settings), ShadowToast.getTextOfLatestToast());
        assertFalse(nearby.isChecked());
        // The default of true in this read makes a missing key fail too, so the off state must
        // really have been stored.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(settings)
                .getBoolean(settings.getString(R.string.str_key_pref_notify_nearby_location), true));
        assertNull(alarmFor(BackgroundLocationReceptor.class));
    }
}
