/*
 * Robolectric tests that drive the signed-in main screen and the screens it opens through error
 * paths, empty data and branches. Each test sets the device state first (scan results, joined
 * network, location), because the app reads it while it starts. It then builds the main screen
 * with MainScreenSteps.mainScreen, sometimes changing the user's record at BackendServer under its
 * state lock. It then moves the app by draining Wi-Fi service starts and pumping the main looper,
 * and asserts on views, toasts, dialogs, started intents and map markers. The BackendServer
 * singleton, the startedByMain list and the shadow application's queues of started activities and
 * services are shared by every step.
 */
package com.dalnovan.app;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import com.dalnovan.app.helper.DatabaseHelper;
import com.dalnovan.app.model.UserDetail;
import com.dalnovan.app.view.ActivateFragment;
import com.dalnovan.app.view.CheckPlansActivity;
import com.dalnovan.app.view.DashboardWithChecklistFragment;
import com.dalnovan.app.view.FullscreenAdActivity;
import com.dalnovan.app.view.GetDirectionActivity;
import com.dalnovan.app.view.LauncherActivity;
import com.dalnovan.app.view.LocationsFragment;
import com.dalnovan.app.view.LoginActivity;
import com.dalnovan.app.view.MainActivity;
import com.dalnovan.app.view.NotificationsActivity;
import com.dalnovan.app.view.SponsorActivity;
import com.dalnovan.app.view.TabInvoices;
import com.dalnovan.app.view.TabLocation;
import com.dalnovan.app.view.TabMap;
import com.dalnovan.app.view.TabServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import static com.dalnovan.app.MainScreenSteps.activeNetwork;
import static com.dalnovan.app.MainScreenSteps.app;
import static com.dalnovan.app.MainScreenSteps.dialog;
import static com.dalnovan.app.MainScreenSteps.fragment;
import static com.dalnovan.app.MainScreenSteps.joined;
import static com.dalnovan.app.MainScreenSteps.locatedAt;
import static com.dalnovan.app.MainScreenSteps.mainScreen;
import static com.dalnovan.app.MainScreenSteps.map;
import static com.dalnovan.app.MainScreenSteps.next;
import static com.dalnovan.app.MainScreenSteps.openMain;
import static com.dalnovan.app.MainScreenSteps.openTab;
import static com.dalnovan.app.MainScreenSteps.picture;
import static com.dalnovan.app.MainScreenSteps.pump;
import static com.dalnovan.app.MainScreenSteps.runWifiService;
import static com.dalnovan.app.MainScreenSteps.runWifiServiceUntil;
import static com.dalnovan.app.MainScreenSteps.settle;
import static com.dalnovan.app.MainScreenSteps.startedByMain;
import static com.dalnovan.app.Screens.tap;
import static com.dalnovan.app.MainScreenSteps.text;
import static com.dalnovan.app.MainScreenSteps.wifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules, branches and error paths the main screen's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenRulesTest {

    /**
     * Runs Screens.fresh before every test, so no test starts from what an earlier one left
     * behind.
     */
    @Before
    public void setUp() {
        Screens.fresh();
    }

    private static View dashboard(MainActivity main) {
        // Looks the fragment up afresh through the whole fragment tree on each call, so a
        // recreated view is seen; fragment() throws AssertionError if the dashboard is absent.
        return fragment(main, DashboardWithChecklistFragment.class).getView();
    }

    /**
     * The dashboard has scanned and joined the Joispot network: the Wi-Fi service runs that follow,
     * until the outcome of the hotspot login shows.
     */
    private static List<String> joinJoispot(BooleanSupplier outcome) throws Exception {
        // Drains the scans the main screen queued before the join, so they are not counted in the
        // returned actions; only the final runWifiServiceUntil's actions are returned.
        runWifiService();
        // Joins the same SSID and BSSID that joispotInRange puts in the scan results, and makes
        // Wi-Fi the active network.
        joined("Joispot-wifi", "02:1a:11:00:10:01", "10.100.0.23");
        // Announces the network change so the app reacts to the join as it would on a device.
        app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        // Peeks rather than takes the next started service, so runWifiServiceUntil still finds and
        // runs it; the wait is 10 seconds of real time.
        pump(() -> shadowOf(app()).peekNextStartedService() != null, 10000);
        return runWifiServiceUntil(outcome, 15000);
    }

    private static void joispotInRange() {
        // A single strong Joispot result (-50 dBm); it must be set before mainScreen so the main
        // screen's first scan finds it.
        shadowOf(wifi()).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("Joispot-wifi", "02:1a:11:00:10:01", "[ESS]", -50, 2437)));
    }

    /** A failed hotspot login is tried once more, then the checklist shows the server's reason. */
    @Test
    public void hotspotLoginFailureRetriedOnceThenShown() throws Exception {
        joispotInRange();
        // The service with id "3" is set to Suspended at the server before the sync, so the
        // hotspot login is refused with the server's reason.
        ActivityController<MainActivity> main = mainScreen("9822200001", user -> {
            synchronized (BackendServer.get().state) {
                user.service("3").status = "Suspended";
            }
        });
        // Two CaptiveLogin runs are the first try plus exactly one retry; the outcome is the
        // checklist title turning to the generic error string.
        assertEquals(Arrays.asList("CaptiveLogin", "CaptiveLogin"), joinJoispot(() -> app().getString(R.string.str_error_message)
                .equals(text(dashboard(main.get()), R.id.lblTitleConnectedCheckError))));
        assertEquals("Your Joispot service is not active. Renew it in the app to go online.",
                text(dashboard(main.get()), R.id.lblConnectedCheckError));
        assertEquals(app().getString(R.string.str_error_message), text(dashboard(main.get()), R.id.lblTitleConnectedCheckError));
        // A failed login opens no further screen.
        assertNull(Screens.nextStarted());
    }

    /**
     * On the Joispot network with mobile data still the active network (no internet on the
     * Wi-Fi yet), the login waits and the checklist asks to turn mobile data off.
     */
    @Test
    public void mobileDataHoldsTheLoginBack() throws Exception {
        // joined makes Wi-Fi active, so activeNetwork must come after it; in the other order Wi-Fi
        // would stay the active network.
        joined("Joispot-wifi", "02:1a:11:00:10:01", "10.100.0.23");
        activeNetwork(ConnectivityManager.TYPE_MOBILE);
        ActivityController<MainActivity> main = mainScreen("9822200002");
        // Only the scan runs and no CaptiveLogin follows, which shows the login is held back while
        // mobile data is active.
        assertEquals(Collections.singletonList("StartWiFiScanning"), runWifiService());
        assertEquals("Turn off mobile data so the login goes over Wi-Fi.", text(dashboard(main.get()), R.id.lblDataOffCheckError));
        assertTrue(dashboard(main.get()).findViewById(R.id.lblDataOffCheckError).isShown());
    }

    /** A session the server no longer knows ends in the session-expired dialog and sign-in. */
    @Test
    public void expiredSessionAtHotspotLoginLogsOut() throws Exception {
        joispotInRange();
        ActivityController<MainActivity> main = mainScreen("9822200003");
        // Changing the server's c for this user after the main screen has opened leaves the app
        // holding a value the server no longer matches.
        synchronized (BackendServer.get().state) {
            BackendServer.get().user("9822200003").c = "signed-in-elsewhere";
        }
        // One CaptiveLogin, unlike the two in the failure test: an expired session is not retried.
        assertEquals(Collections.singletonList("CaptiveLogin"), joinJoispot(() -> dialog(app().getString(R.string.str_session_expired)) != null));
        // Confirming the dialog starts sign-in and finishes the main screen.
        dialog(app().getString(R.string.str_session_expired)).findViewById(R.id.btnPositive).performClick();
        assertEquals(LoginActivity.class.getName(), Screens.nextStarted().getComponent().getClassName());
        assertTrue(main.get().isFinishing());
    }

    /** No Joispot network after five scans: the map of the nearest hotspots and the step's error. */
    @Test
    public void noJoispotInRangeShowsNearestOnMap() {
        // Only a non-Joispot network is in range, so every scan comes up empty of hotspots.
        shadowOf(wifi()).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("CafeNet", "0a:00:00:00:00:01", "[ESS]", -40, 2412)));
        locatedAt(18.5204, 73.8567);
        ActivityController<MainActivity> main = mainScreen("9822200004");
        // Five scans run before the dashboard gives up and switches to the map.
        assertEquals(Collections.nCopies(5, "StartWiFiScanning"), runWifiService());
        View dashboard = dashboard(main.get());
        assertTrue(dashboard.findViewById(R.id.layMapContainer).isShown());
        assertFalse(dashboard.findViewById(R.id.layChecklistContainer).isShown());
        assertEquals("No Joispot hotspot is in range.", text(dashboard, R.id.lblSelectJoispotCheckError));
        GoogleMap map = map(fragment(main.get(), DashboardWithChecklistFragment.class), R.id.mapDashboard);
        // The catalogue's four locations all become markers; the first sits at latitude 18.5196,
        // checked to within 1e-9.
        assertEquals(4, map.getMarkers().size());
        assertEquals(18.5196, map.getMarkers().get(0).getPosition().latitude, 1e-9);
    }

    /** A hotspot whose coordinates the server left empty is left off that map; the others show. */
    @Test
    public void hotspotWithoutCoordinatesLeftOffTheMap() throws Exception {
        shadowOf(wifi()).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("CafeNet", "0a:00:00:00:00:01", "[ESS]", -40, 2412)));
        locatedAt(18.5204, 73.8567);
        // Empties the latitude of the second catalogue location before the sync; that location
        // fetches no marker, so the count drops from 4 to 3.
        BackendServer.get().catalogue.data.getJSONArray("locations").getJSONObject(1).put("latitude", "");
        ActivityController<MainActivity> main = mainScreen("9822200019");
        assertEquals(Collections.nCopies(5, "StartWiFiScanning"), runWifiService());
        assertTrue(dashboard(main.get()).findViewById(R.id.layMapContainer).isShown());
        assertEquals(3, map(fragment(main.get(), DashboardWithChecklistFragment.class), R.id.mapDashboard).getMarkers().size());
    }

    /** A hotspot without a sponsor image falls back to the ads, whose failure shows placeholders and Continue. */
    @Test
    public void sponsorImageMissingFallsBackToAdPlaceholders() {
        mainScreen("9822200005");
        // This BSSID differs from the Joispot hotspot used elsewhere; this hotspot has no sponsor
        // image and no sponsor link.
        SponsorActivity sponsor = openSponsor("02:1a:11:00:20:01", "");
        View btnContinue = sponsor.findViewById(R.id.btnSponsorContinue);
        // Continue appears only after the ads have failed, so the test waits up to 15 seconds for
        // it.
        pump(() -> btnContinue.getVisibility() == View.VISIBLE, 15000);
        assertFalse(sponsor.findViewById(R.id.imgSponsorImage).isShown());
        // picture returns the drawable resource the bitmap came from, so this checks the vendor
        // image fell back to the placeholder.
        assertEquals(R.drawable.placeholder_image, picture(sponsor.findViewById(R.id.imgVendorImage)));
        assertTrue(sponsor.findViewById(R.id.imgErrorAd).isShown());
        assertTrue(sponsor.findViewById(R.id.imgErrorFbAd).isShown());
        btnContinue.performClick();
        assertTrue(sponsor.isFinishing());
    }

    /** A sponsor redirect link opens in the browser instead of the plans. */
    @Test
    public void sponsorLinkOpensTheBrowser() {
        mainScreen("9822200006");
        // This is the Joispot hotspot, given a sponsor link, so tapping the image takes the link
        // branch.
        SponsorActivity sponsor = openSponsor("02:1a:11:00:10:01", "https://sahyadri-tea.example/");
        sponsor.findViewById(R.id.imgSponsorImage).performClick();
        Intent opened = Screens.nextStarted();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://sahyadri-tea.example/", opened.getDataString());
    }

    private static SponsorActivity openSponsor(String bssid, String sponsorLink) {
        // Reads the signed-in user from the local database, so it must run after mainScreen has
        // stored one; c and k go into the extras unchanged.
        UserDetail user = DatabaseHelper.getHelper(app()).getUserDetail();
        Intent login = new Intent(app(), SponsorActivity.class).putExtra("c", user.getC()).putExtra("k", user.getK())
                .putExtra("bssid", bssid).putExtra("vendorRedirectUrl", "").putExtra("sponsorRedirectUrl", sponsorLink);
        // setup runs create through resume, so the activity has already started its loads when it
        // is returned.
        return Robolectric.buildActivity(SponsorActivity.class, login).setup().get();
    }

    /** Without a complete plan choice Add enquiry is refused with its toast. */
    @Test
    public void incompletePlanChoiceRefused() {
        mainScreen("9822200007");
        CheckPlansActivity plans = Robolectric.buildActivity(CheckPlansActivity.class,
                new Intent(app(), CheckPlansActivity.class).putExtra("city", "Pune")).setup().get();
        // No plan is picked before the tap, so the choice is incomplete.
        plans.findViewById(R.id.btnAddEnquiry).performClick();
        assertEquals(app().getString(R.string.str_select_plan_to_continue), ShadowToast.getTextOfLatestToast());
        // A refused enquiry starts no screen.
        assertNull(Screens.nextStarted());
    }

    /** Without services the plan header, details and buttons are hidden. */
    @Test
    public void noServicesHidesThePlan() {
        ActivityController<MainActivity> main = mainScreen("9822200008", user -> {
            synchronized (BackendServer.get().state) {
                // Clears every service of the user before the sync, so the Services tab has
                // nothing to show.
                user.services.clear();
            }
        });
        // Index 2 is the Services tab (0 dashboard, 1 locations, 2 services, 3 menu).
        openTab(main.get(), 2);
        View services = fragment(main.get(), TabServices.class).getView();
        assertFalse(services.findViewById(R.id.layServiceHeaderContainer).isShown());
        assertFalse(services.findViewById(R.id.layServiceDetailsContainer).isShown());
        assertFalse(services.findViewById(R.id.layBottomButtonsContainer).isShown());
    }

    /** An invoice the server won't hand out is reported, and no file is left. */
    @Test
    public void invoiceDownloadFailureReported() {
        ActivityController<MainActivity> main = mainScreen("9822200009");
        synchronized (BackendServer.get().state) {
            // With a changed c the server refuses the invoice download.
            BackendServer.get().user("9822200009").c = "signed-in-elsewhere";
        }
        openTab(main.get(), 2);
        // The Invoices page is reached by tapping its label in the Services tab, then given 300 ms
        // to load its list.
        tap(fragment(main.get(), TabServices.class).getView(), "INVOICES");
        settle(300);
        ListView list = fragment(main.get(), TabInvoices.class).getView().findViewById(R.id.listInvoices);
        // Saves the first invoice of the list.
        list.getChildAt(0).findViewById(R.id.btnSaveInvoice).performClick();
        // Waits up to 10 seconds for any toast, then checks it is the download-failure text.
        pump(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        assertEquals(app().getString(R.string.str_issue_downloading_invoice), ShadowToast.getTextOfLatestToast());
    }

    /** Without a location fix the list keeps the stored order and shows no distances. */
    @Test
    public void locationsWithoutFixShowNoDistance() {
        // No locatedAt call is made here, so the device has no location fix.
        ActivityController<MainActivity> main = mainScreen("9822200010");
        openTab(main.get(), 1);
        ListView list = fragment(main.get(), TabLocation.class).getView().findViewById(R.id.listLocations);
        // Rows 0 and 3 keep the stored catalogue order, unsorted by distance.
        assertEquals("12 Bajirao Road", text(list.getChildAt(0), R.id.lblLocationHeader));
        assertEquals("Lake Road", text(list.getChildAt(3), R.id.lblLocationHeader));
        list.getChildAt(3).performClick();
        // next waits up to 15 seconds for the GetDirectionActivity intent the row tap started, and
        // the activity is built from it.
        GetDirectionActivity direction = Robolectric.buildActivity(GetDirectionActivity.class,
                next(GetDirectionActivity.class)).setup().get();
        assertFalse(direction.findViewById(R.id.lblDistance).isShown());
    }

    /** All locations are purple markers; in Nearby an inactive hotspot is red. */
    @Test
    public void nearbyMarksInactiveHotspotsRed() {
        // A location is needed for the Nearby list; these coordinates are far from the Pune
        // hotspots used in the other tests.
        locatedAt(21.15, 79.08);
        ActivityController<MainActivity> main = mainScreen("9822200011");
        openTab(main.get(), 1);
        tap(fragment(main.get(), LocationsFragment.class).getView(), "View on Map");
        TabMap tabMap = fragment(main.get(), TabMap.class);
        GoogleMap map = map(tabMap, R.id.map_list);
        // Before Nearby is chosen, every marker uses the purple icon.
        assertEquals(Collections.singleton(R.drawable.ic_marker_purple), icons(map));
        tabMap.getView().findViewById(R.id.rdoNearbyLocations).performClick();
        // The Nearby markers come after a reply, so the test waits until a red one appears and
        // then checks purple and red are the only icons.
        pump(() -> icons(map).contains(R.drawable.ic_marker_red), 10000);
        assertEquals(new HashSet<>(Arrays.asList(R.drawable.ic_marker_purple, R.drawable.ic_marker_red)), icons(map));
    }

    private static Set<Integer> icons(GoogleMap map) {
        // A set, so the test checks which icons are used and not how many markers use each.
        java.util.Set<Integer> icons = new HashSet<>();
        for (Marker marker : map.getMarkers()) {
            // Each marker's icon is recorded by its drawable resource id.
            icons.add(marker.getIcon().getResourceId());
        }
        return icons;
    }

    /** Every fifth launch asks for a rating and starts the count again; other launches count. */
    @Test
    public void fifthLaunchAsksForRating() {
        ActivityController<MainActivity> main = mainScreen("9822200012");
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        // The first launch counts 1.
        assertEquals(1, prefs.getInt("keyAppUsedCount", 0));
        // The first main screen is destroyed before the count is changed.
        main.pause().stop().destroy();
        // commit writes synchronously, so the next openMain reads 3.
        prefs.edit().putInt("keyAppUsedCount", 3).commit();
        openMain(new Intent(app(), MainActivity.class));
        // 3 becomes 4 on this launch, and no rating dialog shows yet.
        assertEquals(4, prefs.getInt("keyAppUsedCount", 0));
        assertNull(dialog(app().getString(R.string.str_rate_us_title)));
        openMain(new Intent(app(), MainActivity.class));
        // 4 would become 5: the fifth launch shows the rating dialog and resets the count to 0;
        // the default -1 makes sure a stored 0 is read, not a missing key.
        assertEquals(0, prefs.getInt("keyAppUsedCount", -1));
        assertTrue(dialog(app().getString(R.string.str_rate_us_title)).isShowing());
    }

    /** With no notifications stored the screen shows its empty panel. */
    @Test
    public void noNotificationsShowsEmptyPanel() {
        mainScreen("9822200013");
        // The user has just signed in and no notification is stored, so the list is hidden and the
        // empty panel shows.
        NotificationsActivity notifications = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        assertFalse(notifications.findViewById(R.id.listNotifications).isShown());
        assertTrue(notifications.findViewById(R.id.layNoNotificationsContainer).isShown());
    }

    /** Leaving the notifications before the connectivity check answers loads no advert there. */
    @Test
    public void noAdvertLoadedAfterLeavingNotifications() {
        mainScreen("9822200018");
        // Only created, never started or resumed, and finished at once, so the connectivity check
        // answers after the screen is gone.
        ActivityController<NotificationsActivity> notifications = Robolectric.buildActivity(NotificationsActivity.class).create();
        notifications.get().finish();
        settle(1000);
        // After a second of pumping, no URL was ever loaded into the banner.
        assertNull(shadowOf((WebView) notifications.get().findViewById(R.id.wvBannerAdContainer)).getLastLoadedUrl());
    }

    /** Each screen code of a notification opens its tab or screen; another code opens nothing. */
    @Test
    public void screenCodesOpenTheirScreens() {
        mainScreen("9822200014");
        // Codes that each open a screen from the menu tab, page 3; the other codes below take
        // their own branches.
        String[][] screens = {{"41", "EditProfileActivity"}, {"42", "TicketListActivity"}, {"43", "DealsBoughtActivity"},
                {"45", "AddToWalletActivity"}, {"46", "NotificationsActivity"}, {"48", "SettingsActivity"},
                {"49", "SupportActivity"}};
        for (String[] screen : screens) {
            MainActivity main = withCode(screen[0]);
            assertEquals(3, page(main));
            // The code is the failure message, so a failing row names itself.
            assertEquals(screen[0], "com.dalnovan.app.view." + screen[1], startedByMain.get(0).getComponent().getClassName());
        }
        // Code 44 starts a share intent, not a screen of the app.
        withCode("44");
        assertEquals(Intent.ACTION_SEND, startedByMain.get(0).getAction());
        withCode("47");
        assertTrue(dialog(app().getString(R.string.str_rate_us_title)).isShowing());
        withCode("50");
        assertTrue(dialog(app().getString(R.string.str_confirm_logout)).isShowing());
        // Code 3 opens the Services tab (page 2), and code 4 opens the menu tab (page 3).
        assertEquals(2, page(withCode("3")));
        assertEquals(3, page(withCode("4")));
        // Codes 11 and 12 both open the Locations tab; the inner pager shows the list (0) for 11
        // and the map (1) for 12.
        MainActivity list = withCode("11");
        assertEquals(1, page(list));
        assertEquals(0, subPage(list));
        MainActivity map = withCode("12");
        assertEquals(1, page(map));
        assertEquals(1, subPage(map));
        assertEquals(0, page(withCode("7")));
        // Each openMain clears startedByMain, so this checks only that code 7, the dashboard,
        // started nothing.
        assertEquals(Collections.emptyList(), startedByMain);
    }

    private static MainActivity withCode(String code) {
        // Wraps the code in the JSON {"screenKey":"<code>"} under notificationData and opens a
        // fresh main screen with it.
        return openMain(new Intent(app(), MainActivity.class).putExtra("notificationData", "{\"screenKey\":\"" + code + "\"}")).get();
    }

    private static int page(MainActivity main) {
        // The outer pager's page index matches openTab's tab index.
        return ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem();
    }

    private static int subPage(MainActivity main) {
        // The pager inside the Locations fragment, which holds its list and map pages.
        return ((ViewPager) fragment(main, LocationsFragment.class).getView().findViewById(R.id.pager)).getCurrentItem();
    }


    /** An ad page that fails to load closes the fullscreen ad. */
    @Test
    public void fullscreenAdClosesWhenThePageFails() {
        // The ad screen is opened with no location set and no hotspot joined.
        mainScreen("9822200015");
        FullscreenAdActivity ad = Robolectric.buildActivity(FullscreenAdActivity.class).setup().get();
        WebView page = ad.findViewById(R.id.wvFullscreenAdContainer);
        pump(() -> shadowOf(page).getLastLoadedUrl() != null, 10000);
        // The local server's fullscreen ad page, queried with 0-0 as hotspotname.
        assertEquals("http://127.0.0.1:8090/ads/FullscreenAd.html?hotspotname=0-0", shadowOf(page).getLastLoadedUrl());
        // Calls the page's WebViewClient directly with a host-lookup error for the loaded URL as a
        // main-frame GET request, as a failed load would report it.
        shadowOf(page).getWebViewClient().onReceivedError(page, new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(shadowOf(page).getLastLoadedUrl());
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        }, new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
        // The error alone finishes the ad screen.
        assertTrue(ad.isFinishing());
    }

    /** Off any known hotspot the banner names the device's position. */
    @Test
    public void bannerNamesThePositionOffHotspots() {
        // No network is joined here, so the app knows of no hotspot, only this position.
        locatedAt(18.5204, 73.8567);
        ActivityController<MainActivity> main = mainScreen("9822200016");
        WebView banner = dashboard(main.get()).findViewById(R.id.wvBannerAdContainer);
        pump(() -> shadowOf(banner).getLastLoadedUrl() != null, 10000);
        // With no hotspot, hotspotname is the latitude and the longitude joined by a hyphen.
        assertEquals("http://127.0.0.1:8090/ads/BannerAd.html?hotspotname=18.5204-73.8567", shadowOf(banner).getLastLoadedUrl());
    }

    /** The sign-in screen's banner (a user asked to verify again) loads the server's banner page and hides on no advert. */
    @Test
    public void signInBannerHidesWithoutAdvert() throws Exception {
        // Joins the Joispot BSSID, whose catalogue name later appears in the banner URL.
        joined("Joispot-wifi", "02:1a:11:00:10:01", "10.100.0.23");
        mainScreen("9822200017");
        // A last-login time of 0 sends LauncherActivity to sign-in, as for a user asked to verify
        // again.
        app().getSharedPreferences("lastLoginTs", 0).edit().putLong("keyLastLoginTs", 0).commit();
        Robolectric.buildActivity(LauncherActivity.class).setup();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next(LoginActivity.class)).setup().get();
        // LoginActivity adds its fragment after setup, so the test waits until one is there.
        pump(() -> login.getSupportFragmentManager().getFragments().size() > 0, 10000);
        WebView banner = fragment(login, ActivateFragment.class).getView().findViewById(R.id.wvBannerAdContainer);
        pump(() -> shadowOf(banner).getLastLoadedUrl() != null, 10000);
        // The hotspot's name, URL-encoded (%20 for spaces), is the banner query.
        assertEquals("http://127.0.0.1:8090/ads/BannerAd.html?hotspotname=Shaniwar%20Peth%20Library", shadowOf(banner).getLastLoadedUrl());
        // The page's JavaScript bridge is reached by name and called by reflection, as the page
        // would call onNoAdvert.
        Object bridge = shadowOf(banner).getJavascriptInterface("JoispotAdJSInterface");
        bridge.getClass().getMethod("onNoAdvert", String.class).invoke(bridge, "1");
        settle(200);
        // After 200 ms of pumping, the banner is GONE, so it takes no room in the layout.
        assertEquals(View.GONE, banner.getVisibility());
    }
}
