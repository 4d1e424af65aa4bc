package com.dalnovan.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;

import com.dalnovan.app.view.MainActivity;
import com.karumi.dexter.DexterActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.Predicate;

import static org.robolectric.Shadows.shadowOf;

/** Steps the support, profile and settings tests share: taps, opened screens, a signed-in user. */
final class TicketsSteps {
    private TicketsSteps() {
    }

    /**
     * Runs the main looper until the app starts an activity the test waits for, and returns its
     * intent. Dexter's permission screen is created on the way, as Android would show it; other
     * screens (ads) are left unopened.
     */
    static Intent started(Predicate<Intent> wanted, long timeoutMs) {
        Intent[] found = new Intent[1];
        Screens.runUntil(() -> {
            for (Intent next; (next = Screens.nextStarted()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(DexterActivity.class.getName())) {
                    Robolectric.buildActivity(DexterActivity.class, next).setup();
                }
                if (wanted.test(next)) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        }, timeoutMs);
        return found[0];
    }

    static Intent started(Class<? extends Activity> screen, long timeoutMs) {
        return started(intent -> intent.getComponent() != null
                && intent.getComponent().getClassName().equals(screen.getName()), timeoutMs);
    }

    /** An intent the app sends by action, to another app. */
    static Intent startedAction(String action, long timeoutMs) {
        return started(intent -> action.equals(intent.getAction()), timeoutMs);
    }

    static <T extends Activity> ActivityController<T> open(Class<T> type, long timeoutMs) {
        return Robolectric.buildActivity(type, started(type, timeoutMs)).setup();
    }

    /** A signed-in user on the main screen after the first sync, with location on at this place. */
    static MainActivity signedInAt(String mobile, double latitude, double longitude) {
        Screens.signedIn(mobile, "Asha", "Rao");
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        MainActivity main = Screens.synced();
        // The dashboard's own permission check.
        started(DexterActivity.class, 5000);
        return main;
    }

    /** Lays a list out on a phone-sized screen, so that its rows exist as views. */
    static ListView laidOut(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }
}
