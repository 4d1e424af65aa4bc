package com.dalnovan.app;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnovan.app.model.Notification;
import com.dalnovan.app.service.WifiScannerService;
import com.dalnovan.app.view.MainActivity;
import com.dalnovan.app.view.SplashActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.DexterActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import backend.BackendServer;
import backend.UserRecord;

import static org.robolectric.Shadows.shadowOf;

/** Steps the main screen's tests share: the signed-in main screen, the device's Wi-Fi and location, the clock. */
final class MainScreenSteps {
    private MainScreenSteps() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A signed-in user with location allowed, after the first sync, on the main screen: Dexter's
     * permission screen has come and gone (the main screen paused and resumed under it) and the
     * screens the main screen started on its way (the fullscreen ad) are left unopened.
     */
    static ActivityController<MainActivity> mainScreen(String mobile) {
        return mainScreen(mobile, user -> { });
    }

    /**
     * As mainScreen, with the user's record at the server set as the test needs before the sync
     * (under the server's lock: synchronized on BackendServer.get().state).
     */
    static ActivityController<MainActivity> mainScreen(String mobile, Consumer<UserRecord> atServer) {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        UserRecord user = Screens.signedIn(mobile, "Asha", "Rao");
        atServer.accept(user);
        Robolectric.buildActivity(SplashActivity.class, new Intent().putExtra("showMessage", false)
                .putExtra("message", "")).setup();
        Intent[] started = new Intent[1];
        Screens.runUntil(() -> (started[0] = Screens.nextStarted()) != null, 30000);
        return openMain(started[0]);
    }

    /** The screens the last openMain saw the main screen start, Dexter's aside, in order. */
    static final List<Intent> startedByMain = new ArrayList<>();

    /** Creates the main screen from the intent that started it, as mainScreen does. */
    static ActivityController<MainActivity> openMain(Intent intent) {
        startedByMain.clear();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle(300);
        Intent next;
        while ((next = Screens.nextStarted()) != null) {
            if (next.getComponent() == null || !next.getComponent().getClassName().equals(DexterActivity.class.getName())) {
                startedByMain.add(next);
            } else {
                main.pause();
                Robolectric.buildActivity(DexterActivity.class, next).setup();
                settle(300);
                main.resume();
                settle(300);
            }
        }
        return main;
    }

    /** Runs the main looper with its clock moving (timers, frames), until the condition holds. */
    static void pump(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMs + " ms");
            }
            step();
        }
    }

    /** Runs the main looper with its clock moving for this long (real time; the clock runs faster). */
    static void settle(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Android runs the app's Wi-Fi service for each start the app asks for; returns the actions run. */
    static List<String> runWifiService() {
        List<String> actions = new ArrayList<>();
        Intent started;
        while ((started = shadowOf(app()).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(WifiScannerService.class.getName())) {
                actions.add(started.getAction());
                Robolectric.buildService(WifiScannerService.class, started).create().startCommand(0, 1);
                settle(300);
            }
        }
        return actions;
    }

    /**
     * As runWifiService, run again for the starts that the service's replies bring (they come on
     * other threads), until the outcome shows; returns all the actions run.
     */
    static List<String> runWifiServiceUntil(BooleanSupplier outcome, long timeoutMs) {
        List<String> actions = new ArrayList<>();
        pump(() -> {
            actions.addAll(runWifiService());
            return outcome.getAsBoolean();
        }, timeoutMs);
        return actions;
    }

    static WifiManager wifi() {
        return (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
    }

    /** The device has joined this network and got an address; Wi-Fi is the active network. */
    static void joined(String ssid, String bssid, String ip) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf(wifi()).setConnectionInfo(info);
        activeNetwork(ConnectivityManager.TYPE_WIFI);
    }

    static void activeNetwork(int type) {
        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Location is on and the device knows where it is. */
    static void locatedAt(double latitude, double longitude) {
        LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
    }

    /** Taps the main screen's tab at this index (0 dashboard, 1 locations, 2 services, 3 menu). */
    static void openTab(MainActivity main, int index) {
        ViewGroup screen = (ViewGroup) main.findViewById(R.id.viewpager).getParent();
        for (int i = 0; i < screen.getChildCount(); i++) {
            if (screen.getChildAt(i) instanceof TabLayout) {
                ((TabLayout) screen.getChildAt(i)).getTabAt(index).select();
            }
        }
        settle(300);
    }

    /** The fragment of this class the activity holds, however deep. */
    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            T found = find(fragment, type);
            if (found != null) {
                return found;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static <T extends Fragment> T find(Fragment fragment, Class<T> type) {
        if (type.isInstance(fragment)) {
            return type.cast(fragment);
        }
        if (fragment.getHost() != null) {
            for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
                T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The last shown dialog of the app's alert layouts with this title, or null. */
    static Dialog dialog(String title) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            View label = shown.get(i).findViewById(R.id.lblTitle);
            if (label instanceof TextView && title.equals(((TextView) label).getText().toString())) {
                return shown.get(i);
            }
        }
        return null;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static int statusDot(View services) {
        return colour((GradientDrawable) ((TextView) services.findViewById(R.id.lblServiceStatus)).getCompoundDrawables()[0]);
    }

    static int dot(View view) {
        return colour((GradientDrawable) view.getBackground());
    }

    /** The app's colour resource this shape is filled with. */
    static int colour(GradientDrawable shape) {
        int color = shape.getColor().getDefaultColor();
        for (int id : new int[] {R.color.app_yellow, R.color.app_red, R.color.app_green, R.color.app_cyan,
                R.color.app_purple, R.color.app_blue}) {
            if (ContextCompat.getColor(app(), id) == color) {
                return id;
            }
        }
        return 0;
    }

    static Intent next(Class<? extends Activity> expected) {
        Intent[] started = new Intent[1];
        pump(() -> (started[0] = Screens.nextStarted()) != null
                && started[0].getComponent() != null && started[0].getComponent().getClassName().equals(expected.getName()), 15000);
        return started[0];
    }

    /** A notification row as the expiry alarm (SERVICE) or the geofence service (LOCATION) stores it. */
    static Notification notification(String type, int colorCode, int daysAgo, String text) {
        Notification notification = new Notification();
        notification.setGeneratedTimestamp(String.valueOf(System.currentTimeMillis() - daysAgo * 86400000L - 60000));
        notification.setTitle(app().getString("SERVICE".equals(type) ? R.string.str_service_expiry : R.string.str_notification_title_part1));
        notification.setContentText(text);
        notification.setAvailabilityId("SERVICE".equals(type) ? "" : "1001");
        notification.setIsViewed("false");
        notification.setIsSynced("false");
        notification.setLatitude("0");
        notification.setLongitude("0");
        notification.setNotificationType(type);
        notification.setColorCode(colorCode);
        return notification;
    }

    /** The map (the maps stand-in) that this fragment's child map fragment in this container shows, once it has markers. */
    static GoogleMap map(Fragment host, int containerId) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) host.getChildFragmentManager().findFragmentById(containerId))
                .getMapAsync(googleMap -> map[0] = googleMap);
        pump(() -> map[0] != null && !map[0].getMarkers().isEmpty(), 10000);
        return map[0];
    }

    /** The drawable resource whose picture this image view shows, or -1 for a picture from the network. */
    static int picture(View image) {
        Bitmap picture = ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap();
        return shadowOf(picture).getCreatedFromResId();
    }
}
