/*
 * Runs the main screen's user journeys under Robolectric against an in-process backend, one test
 * per job. Each test opens the main screen for a user keyed by its own mobile number, drives
 * activities and fragments by taps and controllers, and waits with pump or settle until
 * asynchronous work lands. It then checks both the views and what the backend recorded for that
 * number. Activities that Robolectric does not launch by itself are built from the intents that
 * next and nextStarted take off the started-intent queue, so they are read in launch order.
 * Results between activities are handed back by hand.
 */
package com.dalnovan.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalnovan.app.geofencing.GeofenceController;
import com.dalnovan.app.geofencing.NamedGeofence;
import com.dalnovan.app.helper.DatabaseHelper;
import com.dalnovan.app.helper.LocationHelper;
import com.dalnovan.app.model.CodeLog;
import com.dalnovan.app.model.UserDetail;
import com.dalnovan.app.receivers.BackgroundLocationReceptor;
import com.dalnovan.app.receivers.NotifiedLocationCleaner;
import com.dalnovan.app.view.CheckPlansActivity;
import com.dalnovan.app.view.DashboardWithChecklistFragment;
import com.dalnovan.app.view.FullscreenAdActivity;
import com.dalnovan.app.view.GetDirectionActivity;
import com.dalnovan.app.view.LauncherActivity;
import com.dalnovan.app.view.LocationsFragment;
import com.dalnovan.app.view.LoginActivity;
import com.dalnovan.app.view.MainActivity;
import com.dalnovan.app.view.MenuFragment;
import com.dalnovan.app.view.NotificationsActivity;
import com.dalnovan.app.view.SendEnquiryActivity;
import com.dalnovan.app.view.SponsorActivity;
import com.dalnovan.app.view.TabInvoices;
import com.dalnovan.app.view.TabLocation;
import com.dalnovan.app.view.TabMap;
import com.dalnovan.app.view.TabServices;
import com.google.android.gms.maps.GoogleMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import backend.BackendServer;
import backend.UserRecord;

import static com.dalnovan.app.BackgroundSteps.alarmFor;
import static com.dalnovan.app.MainScreenSteps.app;
import static com.dalnovan.app.MainScreenSteps.dialog;
import static com.dalnovan.app.MainScreenSteps.dot;
import static com.dalnovan.app.MainScreenSteps.fragment;
import static com.dalnovan.app.MainScreenSteps.joined;
import static com.dalnovan.app.MainScreenSteps.locatedAt;
import static com.dalnovan.app.MainScreenSteps.mainScreen;
import static com.dalnovan.app.MainScreenSteps.map;
import static com.dalnovan.app.MainScreenSteps.next;
import static com.dalnovan.app.MainScreenSteps.notification;
import static com.dalnovan.app.MainScreenSteps.openMain;
import static com.dalnovan.app.MainScreenSteps.openTab;
import static com.dalnovan.app.MainScreenSteps.picture;
import static com.dalnovan.app.MainScreenSteps.pump;
import static com.dalnovan.app.Screens.root;
import static com.dalnovan.app.MainScreenSteps.runWifiService;
import static com.dalnovan.app.MainScreenSteps.runWifiServiceUntil;
import static com.dalnovan.app.MainScreenSteps.settle;
import static com.dalnovan.app.MainScreenSteps.startedByMain;
import static com.dalnovan.app.MainScreenSteps.statusDot;
import static com.dalnovan.app.Screens.tap;
import static com.dalnovan.app.MainScreenSteps.text;
import static com.dalnovan.app.MainScreenSteps.wifi;
import static com.dalnovan.app.Screens.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's jobs, each from its start as its user runs it, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {

    @Before
    public void setUp() {
        // Runs before every test, because the tests share static state such as the BackendServer
        // singleton, the database helper and the queue of started intents.
        Screens.fresh();
    }

    /** The dashboard finds a Joispot network, joins it, logs in at the hotspot and opens the sponsor screen. */
    @Test
    public void wifiAutoConnectLogsInAtTheHotspot() throws Exception {
        // The unrelated network has the stronger signal (-40 against -50 dBm), yet the assertions
        // below expect the hotspot network to be configured first, so the pick does not go by
        // strength alone.
        shadowOf(wifi()).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("CafeNet", "0a:00:00:00:00:01", "[ESS]", -40, 2412),
                ShadowScanResult.newInstance("Joispot-wifi", "02:1a:11:00:10:01", "[ESS]", -50, 2437)));
        // The returned controller is kept for reading the dashboard later. The wifi service is
        // driven by hand below rather than left to run.
        ActivityController<MainActivity> main = mainScreen("9811100001");

        // runWifiService gives the names of what the service ran. One scan step is expected here,
        // and by its end the network has been added and enabled.
        assertEquals(Collections.singletonList("StartWiFiScanning"), runWifiService());
        // WifiConfiguration keeps SSIDs wrapped in double quotes, hence the escaped quotes.
        assertEquals("\"Joispot-wifi\"", wifi().getConfiguredNetworks().get(0).SSID);
        // The cast unboxes the Pair's Integer, so assertEquals compares two numbers rather than an
        // int against an object.
        assertEquals(wifi().getConfiguredNetworks().get(0).networkId, (int) shadowOf(wifi()).getLastEnabledNetwork().first);

        // Puts the device on the hotspot with this BSSID and IP. The broadcast that follows is
        // what tells the app the network changed.
        joined("Joispot-wifi", "02:1a:11:00:10:01", "10.100.0.23");
        app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        // Waits up to 10000 ms for the broadcast's receiver to queue a service start. Without it
        // the service run below would find nothing to run.
        pump(() -> shadowOf(app()).peekNextStartedService() != null, 10000);
        // Runs the queued service until it starts an activity, for up to 15000 ms. The only step
        // expected is the captive login.
        assertEquals(Collections.singletonList("CaptiveLogin"),
                runWifiServiceUntil(() -> shadowOf(app()).peekNextStartedActivity() != null, 15000));

        // The login ends on the sponsor screen, and its extras carry the user's key, the joined
        // BSSID and two redirect links.
        Intent sponsor = Screens.nextStarted();
        assertEquals(SponsorActivity.class.getName(), sponsor.getComponent().getClassName());
        UserDetail user = DatabaseHelper.getHelper(app()).getUserDetail();
        // The key must match the one stored for the signed-in user, so the sponsor screen acts for
        // the same account.
        assertEquals(user.getK(), sponsor.getStringExtra("k"));
        assertEquals("02:1a:11:00:10:01", sponsor.getStringExtra("bssid"));
        // The sponsor link and the vendor link differ, which shows that each extra gets its own
        // value from the login.
        assertEquals("https://sahyadri-tea.example/", sponsor.getStringExtra("sponsorRedirectUrl"));
        assertEquals("https://sahyadri-tea.example/menu", sponsor.getStringExtra("vendorRedirectUrl"));
        View dashboard = fragment(main.get(), DashboardWithChecklistFragment.class).getView();
        // The count of four matches the four hotspots that the locations tab lists in the
        // locations test.
        assertEquals("Stay connected to Joispot at 4 locations near you.", text(dashboard, R.id.lblConnectedCheckError));
        // The backend logged one usage session, holding exactly the BSSID and IP passed to joined,
        // so the captive login sent both.
        UserRecord.UsageSession session = BackendServer.get().user("9811100001").sessions.get(0);
        assertEquals("02:1a:11:00:10:01", session.bssid);
        assertEquals("10.100.0.23", session.ipAddress);
    }

    /**
     * The sponsor screen of a hotspot whose login gave no redirect links: the sponsor's image,
     * Continue after the wait; a tap asks the city's plans; the user picks one, sees its price and
     * sends an enquiry, and the result goes back up the chain.
     */
    @Test
    public void sponsorPlansAndEnquiry() {
        // Called only so that a signed-in user exists. The sponsor screen is then built directly
        // from a hand-made login intent.
        mainScreen("9811100002");
        UserDetail user = DatabaseHelper.getHelper(app()).getUserDetail();
        // c and k come from the stored user. The empty redirect extras make the screen fall back
        // to the sponsor image path described above.
        Intent login = new Intent(app(), SponsorActivity.class).putExtra("c", user.getC()).putExtra("k", user.getK())
                .putExtra("bssid", "02:1a:11:00:10:01").putExtra("vendorRedirectUrl", "").putExtra("sponsorRedirectUrl", "");
        // setup() takes the activity through create, start and resume, so its loading begins at
        // once.
        ActivityController<SponsorActivity> sponsor = Robolectric.buildActivity(SponsorActivity.class, login).setup();
        View btnContinue = sponsor.get().findViewById(R.id.btnSponsorContinue);
        // Continue stays hidden until the wait ends, so the test allows up to 20000 ms.
        pump(() -> btnContinue.getVisibility() == View.VISIBLE, 20000);
        assertTrue(sponsor.get().findViewById(R.id.imgSponsorImage).isShown());
        assertEquals(-1, picture(sponsor.get().findViewById(R.id.imgSponsorImage)));
        assertEquals(-1, picture(sponsor.get().findViewById(R.id.imgVendorImage)));

        // A tap on the sponsor image, not on Continue, asks for the plans. The intent carries the
        // city used later by the enquiry.
        sponsor.get().findViewById(R.id.imgSponsorImage).performClick();
        Intent plans = next(CheckPlansActivity.class);
        assertEquals("Pune", plans.getStringExtra("city"));
        ActivityController<CheckPlansActivity> checkPlans = Robolectric.buildActivity(CheckPlansActivity.class, plans).setup();
        // The first settle lets the plan list load before the spinner changes. The second lets the
        // chosen speed's plans redraw.
        settle(300);
        ((Spinner) checkPlans.get().findViewById(R.id.cmbCheckPlanSpeed)).setSelection(1);
        settle(300);
        // The Quarterly line priced at Rs. 2397 belongs to the plan picked at spinner index 1.
        assertTrue(Screens.visibleTexts(root(checkPlans.get())).containsAll(Arrays.asList("Home", "unlimited", "GB", "Home 100",
                "Quarterly", "Price: Rs. 2397")));

        checkPlans.get().findViewById(R.id.btnAddEnquiry).performClick();
        Intent enquiry = next(SendEnquiryActivity.class);
        // Plan 502 is the picked plan, and billing cycle 3 goes with the Quarterly line shown
        // above.
        assertEquals("502", enquiry.getStringExtra("plan_id"));
        assertEquals("3", enquiry.getStringExtra("billing_cycle"));
        ActivityController<SendEnquiryActivity> send = Robolectric.buildActivity(SendEnquiryActivity.class, enquiry).setup();
        TextView firstName = send.get().findViewById(R.id.txtFirstName);
        // Waits for the form to prefill the first name from the profile, so the address is typed
        // into a loaded form before sending.
        pump(() -> "Asha".equals(firstName.getText().toString()), 10000);
        ((TextView) send.get().findViewById(R.id.txtAddress)).setText("5 Jangli Maharaj Road");
        send.get().findViewById(R.id.btnCheckBroadbandSendEnquiry).performClick();
        // The result's Done button exists only after the backend has answered the enquiry.
        pump(() -> send.get().findViewById(R.id.btnEnquiryResultDone) != null, 10000);

        // The backend holds the enquiry with the picked plan, the city from the plans intent and
        // the user's mobile.
        UserRecord.Enquiry sent = BackendServer.get().user("9811100002").enquiries.get(0);
        assertEquals("502", sent.planId);
        assertEquals("Pune", sent.city);
        assertEquals("9811100002", sent.mobile);
        // Robolectric does not pass results between separately built activities. Each result is
        // therefore fed to its caller in turn: enquiry to plans, then plans to sponsor. Each
        // caller is expected to finish on an OK result.
        send.get().findViewById(R.id.btnEnquiryResultDone).performClick();
        assertTrue(send.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(send.get()).getResultCode());
        shadowOf(checkPlans.get()).receiveResult(enquiry, shadowOf(send.get()).getResultCode(), null);
        assertTrue(checkPlans.get().isFinishing());
        shadowOf(sponsor.get()).receiveResult(plans, shadowOf(checkPlans.get()).getResultCode(), null);
        assertTrue(sponsor.get().isFinishing());
    }

    /**
     * The services tab shows the synced plan, status, due date and usage; Refresh status
     * re-syncs from the last sync date and redraws; Renew free books the renewal and re-syncs.
     */
    @Test
    public void servicesTabRefreshesAndRenews() throws Exception {
        // The callback edits the backend's user record so that the first sync shows these values.
        // It first posts a captive login so that a session exists to edit.
        ActivityController<MainActivity> main = mainScreen("9811100003", user -> {
            Screens.post("api/mobile", "op", "captivelogin", "c", user.c, "k", user.k, "user_name", user.userName,
                    "bssid", "02:1a:11:00:10:01", "ip_addr", "10.100.0.9");
            // Edits happen under the backend state's lock, the one the server holds while
            // answering requests on other threads.
            synchronized (BackendServer.get().state) {
                // Worked numbers: 1536 MiB down is 1536/1024 = 1.50 GB, 512 MiB up is 0.50 GB, the
                // total is 2.00 GB, and 3723 s is 1 h 2 min 3 s, shown as 01:02:03.
                user.sessions.get(0).downloadBytes = 1536L * 1048576;
                user.sessions.get(0).uploadBytes = 512L * 1048576;
                user.sessions.get(0).usedSeconds = 3723;
                // A service that is In Progress shows a yellow dot and the overlay.
                user.service("3").status = "In Progress";
            }
        });
        UserRecord user = BackendServer.get().user("9811100003");
        // Index 2 of the main pager is the services tab, whose fragment is read next.
        openTab(main.get(), 2);
        View services = fragment(main.get(), TabServices.class).getView();
        assertEquals(user.service("3").current.planName, text(services, R.id.lblPlanType));
        assertEquals("In Progress", text(services, R.id.lblServiceStatus));
        assertEquals(R.color.app_yellow, statusDot(services));
        assertEquals("Due on " + user.service("3").current.validTo, text(services, R.id.lblDueDate));
        assertEquals(Arrays.asList("1.50", "0.50", "2.00"), Arrays.asList(text(services, R.id.lblDownload),
                text(services, R.id.lblUpload), text(services, R.id.lblSummaryVolume)));
        assertTrue(Screens.visibleTexts(services).containsAll(Arrays.asList("01:02:03", "1536.00 MB", "512.00 MB")));
        // The overlay shows while the service is In Progress and is gone once the service is
        // Active, as checked after the refresh.
        assertTrue(services.findViewById(R.id.layOverlayContainer).isShown());

        synchronized (BackendServer.get().state) {
            user.service("3").status = "Active";
        }
        // lastSyncDate is kept in whole seconds. Sleeping past a second makes refreshedAt exceed
        // the first sync's stamp, so the check below passes only if the refresh stored a new date.
        Thread.sleep(1100);
        long refreshedAt = System.currentTimeMillis() / 1000;
        tap(services, "Refresh status");
        // A refresh replaces the tab's view, so waiting for a new view object is how the test
        // knows the re-sync finished.
        pump(() -> fragment(main.get(), TabServices.class).getView() != services, 15000);
        View redrawn = fragment(main.get(), TabServices.class).getView();
        assertEquals("Active", text(redrawn, R.id.lblServiceStatus));
        assertEquals(R.color.app_green, statusDot(redrawn));
        assertFalse(redrawn.findViewById(R.id.layOverlayContainer).isShown());
        String syncDate = app().getSharedPreferences("SyncDate", 0).getString("lastSyncDate", "");
        // The stored date is epoch seconds as a string, hence parseLong against a seconds value.
        assertTrue(Long.parseLong(syncDate) >= refreshedAt);

        // Renew free triggers a booking and then a sync that again replaces the tab's view.
        redrawn.findViewById(R.id.btnRenewFree).performClick();
        pump(() -> fragment(main.get(), TabServices.class).getView() != redrawn, 15000);
        // The renewal's sync asked from the date that the refresh stored, not from the start.
        assertEquals(syncDate, BackendServer.get().lastParams("api/sync_data").get("from_date"));
        assertEquals("Your free Joispot service has been renewed till " + user.service("3").next.validTo + ".",
                ShadowToast.getTextOfLatestToast());
        View renewed = fragment(main.get(), TabServices.class).getView();
        // After the renewal the button is dimmed to half alpha and no longer clickable.
        assertEquals(0.5f, renewed.findViewById(R.id.btnRenewFree).getAlpha(), 0.01);
        assertFalse(renewed.findViewById(R.id.btnRenewFree).isClickable());
    }

    /**
     * The invoices tab of the services tab lists the synced invoices; a row expands; Save
     * downloads its PDF to external storage and offers View.
     */
    @Test
    public void invoicesListExpandAndSavePdf() throws Exception {
        ActivityController<MainActivity> main = mainScreen("9811100004");
        // The backend's first order for this user is what the single invoice row must show.
        UserRecord.Order order = BackendServer.get().user("9811100004").orders.get(0);
        openTab(main.get(), 2);
        View services = fragment(main.get(), TabServices.class).getView();
        // INVOICES is a sub-tab inside the services tab, and its fragment is read after the
        // settle.
        tap(services, "INVOICES");
        settle(300);
        ListView list = fragment(main.get(), TabInvoices.class).getView().findViewById(R.id.listInvoices);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getChildAt(0);
        assertEquals(String.valueOf(order.orderId), text(row, R.id.lblOrderNo));
        assertEquals(order.planName, text(row, R.id.lblPlanName));
        // Rows start collapsed, so the details container is hidden until the row is clicked.
        assertFalse(row.findViewById(R.id.layInvoiceDetailsContainer).isShown());

        // The row is read again after the click, since the list redraws it expanded.
        shadowOf(list).performItemClick(0);
        settle(300);
        View expanded = list.getChildAt(0);
        assertTrue(expanded.findViewById(R.id.layInvoiceDetailsContainer).isShown());
        assertEquals(order.validFrom + " - " + order.validTo, text(expanded, R.id.lblValidity));

        expanded.findViewById(R.id.btnSaveInvoice).performClick();
        // The PDF lands under external storage in a folder for downloads, named by the order id.
        File pdf = new File(Environment.getExternalStorageDirectory(), "Dalnovan Downloads/Invoice-" + order.orderId + ".pdf");
        // Two waits: first for the file to be written, then for the View action that the main
        // screen offers once the save is done.
        pump(pdf::exists, 10000);
        pump(() -> withText(root(main.get()), "View") != null, 10000);
        // ISO-8859-1 maps each byte to one char, so the binary file's header can be checked as
        // text.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(pdf), "application/pdf");
        // Robolectric resolves no activity for a view intent unless one is registered. This entry,
        // added for exactly this data and type, lets the View action start a viewer.
        ResolveInfo pdfViewer = new ResolveInfo();
        pdfViewer.activityInfo = new ActivityInfo();
        pdfViewer.activityInfo.packageName = "com.example.pdfviewer";
        pdfViewer.activityInfo.name = "com.example.pdfviewer.ViewerActivity";
        pdfViewer.activityInfo.applicationInfo = new ApplicationInfo();
        pdfViewer.activityInfo.applicationInfo.packageName = "com.example.pdfviewer";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(view, pdfViewer);
        tap(root(main.get()), "View");
        Intent opened = Screens.nextStarted();
        // The started intent carries the saved file's URI and the PDF type.
        assertEquals(Uri.fromFile(pdf), opened.getData());
        assertEquals("application/pdf", opened.getType());
    }

    /**
     * The locations tab lists the synced hotspots nearest first; a row opens its directions;
     * the map shows them all, Nearby the ten nearest; Find nearby locations opens the map.
     */
    @Test
    public void locationsListDirectionsAndMap() throws Exception {
        // The location is set before the screen opens because the distances and their order are
        // measured from it.
        locatedAt(18.5204, 73.8567);
        ActivityController<MainActivity> main = mainScreen("9811100005");
        openTab(main.get(), 1);
        ListView list = fragment(main.get(), TabLocation.class).getView().findViewById(R.id.listLocations);
        // All four synced hotspots are listed, nearest first, so row 0 is the closest and row 3
        // the farthest.
        assertEquals(4, list.getAdapter().getCount());
        View nearest = list.getChildAt(0);
        assertEquals("12 Bajirao Road", text(nearest, R.id.lblLocationHeader));
        // Worked number: the hotspot at 18.5196, 73.8553 lies 0.0008° south (about 89 m) and
        // 0.0014° west (about 148 m at this latitude) of the device. That is roughly 0.17 km,
        // shown with two decimals.
        assertEquals("0.17", text(nearest, R.id.txtDistance));
        assertEquals("Main Road", text(list.getChildAt(3), R.id.lblLocationHeader));
        // The dot colour follows distance: cyan for the nearest row and red for the farthest.
        assertEquals(R.color.app_cyan, dot(nearest.findViewById(R.id.locationDistanceIndicator)));
        assertEquals(R.color.app_red, dot(list.getChildAt(3).findViewById(R.id.locationDistanceIndicator)));

        nearest.performClick();
        Intent directions = next(GetDirectionActivity.class);
        GetDirectionActivity direction = Robolectric.buildActivity(GetDirectionActivity.class, directions).setup().get();
        assertTrue(Screens.visibleTexts(root(direction)).containsAll(Arrays.asList("12 Bajirao Road",
                "Shaniwar Peth Near the clock tower 411030", "0.17 km")));
        direction.findViewById(R.id.btnGetDirection).performClick();
        // The directions button starts a maps URL whose daddr is the hotspot's coordinates.
        assertEquals("http://maps.google.com/maps?daddr=18.5196,73.8553", Screens.nextStarted().getDataString());

        // View on Map switches the locations screen to its map tab, whose map should hold one
        // marker per hotspot.
        tap(fragment(main.get(), LocationsFragment.class).getView(), "View on Map");
        GoogleMap map = map(fragment(main.get(), TabMap.class), R.id.map_list);
        assertEquals(4, map.getMarkers().size());
        RadioButton nearby = fragment(main.get(), TabMap.class).getView().findViewById(R.id.rdoNearbyLocations);
        // Nearby keeps at most the ten nearest. With only four hotspots, all four markers remain.
        nearby.performClick();
        settle(500);
        assertEquals(4, map.getMarkers().size());

        openTab(main.get(), 0);
        // From the dashboard, this button moves the main pager to locations and the inner pager to
        // the map, with Nearby checked.
        fragment(main.get(), DashboardWithChecklistFragment.class).getView().findViewById(R.id.btnFindNearbyLocations).performClick();
        settle(500);
        assertEquals(1, ((ViewPager) main.get().findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals(1, ((ViewPager) fragment(main.get(), LocationsFragment.class).getView().findViewById(R.id.pager)).getCurrentItem());
        assertTrue(nearby.isChecked());

        // The next fix ends the updates that the screens' location lookups asked for.
        ShadowLocationManager locationManager = shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
        // The screens' location lookups left a LocationHelper registered for updates.
        assertTrue(locationManager.getLocationUpdateListeners().stream().anyMatch(l -> l instanceof LocationHelper));
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(18.5205);
        fix.setLongitude(73.8568);
        locationManager.simulateLocation(fix);
        settle(200);
        assertTrue(locationManager.getLocationUpdateListeners().stream().noneMatch(l -> l instanceof LocationHelper));
    }

    /**
     * The menu shows the user, wallet and unread count; its rows share the app, rate it, open
     * their screens, and Log out, once confirmed, wipes the app's data, cancels the alarms and
     * geofences and returns to sign-in.
     */
    @Test
    public void menuOpensItsScreensAndLogsOut() {
        ActivityController<MainActivity> main = mainScreen("9811100006");
        // A notification inserted straight into the database shows up in the menu's unread count
        // as 1.
        DatabaseHelper.getHelper(app()).insertNotification(notification("SERVICE", 2, 0, "Your Joispot subscription expires today."));
        openTab(main.get(), 3);
        View menu = fragment(main.get(), MenuFragment.class).getView();
        // The menu shows the user's name, the backend's user name, an empty wallet and the unread
        // count.
        assertTrue(Screens.visibleTexts(menu).containsAll(Arrays.asList("Asha Rao",
                BackendServer.get().user("9811100006").userName, "Rs. 0.00", "1")));

        tap(menu, "Share app");
        Intent share = Screens.nextStarted();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text ends with the app's link.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://link.example/app"));
        tap(menu, "Rate App");
        // The rate dialog is found by its title, and its positive button opens the store page for
        // the app's package.
        dialog(app().getString(R.string.str_rate_us_title)).findViewById(R.id.btnPositive).performClick();
        assertEquals("market://details?id=com.dalnovan.app", Screens.nextStarted().getDataString());
        // Each pair is a row label and the simple name of the activity it opens, under the view
        // package.
        String[][] rows = {{"Profile", "EditProfileActivity"}, {"Tickets", "TicketListActivity"},
                {"Deals Bought", "DealsBoughtActivity"}, {"Wallet", "AddToWalletActivity"},
                {"Notifications", "NotificationsActivity"}, {"Settings", "SettingsActivity"},
                {"Help & Support", "SupportActivity"}};
        // Each tap starts one activity, and nextStarted consumes it, so every pass reads its own
        // start. The label given to assertEquals names any row that fails.
        for (String[] row : rows) {
            tap(menu, row[0]);
            assertEquals(row[0], "com.dalnovan.app.view." + row[1], Screens.nextStarted().getComponent().getClassName());
        }

        // Registers one geofence so that the logout's removal can be seen in the geofence
        // preferences.
        NamedGeofence fence = new NamedGeofence();
        fence.id = "1001";
        fence.availabilityId = "1001";
        fence.latitude = 18.5196;
        fence.longitude = 73.8553;
        fence.radius = 100;
        // The listener does nothing. The test checks the stored preferences instead of callbacks.
        GeofenceController.getInstance().addGeofences(new ArrayList<>(Collections.singletonList(fence)),
                new GeofenceController.GeofenceControllerListener() {
                    public void onGeofencesAdded() {
                    }

                    public void onGeofencesRemoved() {
                    }

                    public void onError(CodeLog codeLog) {
                    }
                });
        SharedPreferences geofences = app().getSharedPreferences("SHARED_PREFS_GEOFENCES", 0);
        // The preferences are non-empty before the logout, so their emptiness afterwards shows the
        // logout cleared them.
        assertFalse(geofences.getAll().isEmpty());
        tap(menu, "Logout");
        // Logout acts only after this confirmation dialog's positive button.
        dialog(app().getString(R.string.str_confirm_logout)).findViewById(R.id.btnPositive).performClick();
        settle(300);
        assertEquals(LoginActivity.class.getName(), Screens.nextStarted().getComponent().getClassName());
        assertTrue(main.get().isFinishing());
        // Once logged out, no user detail is stored, the geofences are gone, and neither receiver
        // has an alarm left.
        assertNull(DatabaseHelper.getHelper(app()).getUserDetail());
        assertTrue(geofences.getAll().isEmpty());
        assertNull(alarmFor(BackgroundLocationReceptor.class));
        assertNull(alarmFor(NotifiedLocationCleaner.class));
    }

    /**
     * The stored service-expiry and nearby-location notifications under their headers, with
     * colour, text and age; reading them clears the menu's unread count.
     */
    @Test
    public void notificationsListedAndMarkedRead() {
        ActivityController<MainActivity> main = mainScreen("9811100007");
        // One notification of each type, both unread, so the menu's count reads 2.
        DatabaseHelper.getHelper(app()).insertNotification(notification("SERVICE", 2, 2, "Your Joispot subscription expires in 3 days."));
        DatabaseHelper.getHelper(app()).insertNotification(notification("LOCATION", 1, 0, "Shaniwar Peth Library is nearby."));
        openTab(main.get(), 3);
        View menu = fragment(main.get(), MenuFragment.class).getView();
        assertEquals("2", text(menu, R.id.lblNotificationMenuCount));

        tap(menu, "Notifications");
        ActivityController<NotificationsActivity> notifications = Robolectric.buildActivity(NotificationsActivity.class,
                next(NotificationsActivity.class)).setup();
        // Each type appears under its own header with its title, text and age: 2 Days ago for the
        // service entry and Today for the location one.
        assertTrue(Screens.visibleTexts(root(notifications.get())).containsAll(Arrays.asList("Service", "Service Expiry",
                "Your Joispot subscription expires in 3 days.", "2 Days ago", "Nearby Locations", "Joispot nearby!",
                "Shaniwar Peth Library is nearby.", "Today")));
        ListView list = notifications.get().findViewById(R.id.listNotifications);
        // Rows 0 and 2 are headers, so rows 1 and 3 are the entries: purple for the service entry
        // and cyan for the location one.
        assertEquals(R.color.app_purple, dot(list.getChildAt(1).findViewById(R.id.imgNotificationIcon)));
        assertEquals(R.color.app_cyan, dot(list.getChildAt(3).findViewById(R.id.imgNotificationIcon)));

        // Closing the list and then pausing and resuming the main screen makes the menu re-read
        // its count. With all entries read, the label is empty rather than 0.
        notifications.pause().stop().destroy();
        main.pause().resume();
        assertEquals("", text(menu, R.id.lblNotificationMenuCount));
    }

    /**
     * A push notification's tap hands its data to the launcher; it is carried through
     * sign-in to the main screen, which opens the screen its code names.
     */
    @Test
    public void notificationDataCarriedThroughSignInOpensItsScreen() {
        mainScreen("9811100008");
        // The launcher gets the notification's data as JSON holding a screen key.
        Intent tap = new Intent(app(), LauncherActivity.class).putExtra("notificationData", "{\"screenKey\":\"46\"}");
        Robolectric.buildActivity(LauncherActivity.class, tap).setup();
        // The launcher's intent leads to sign-in, and sign-in passes the data on to the main
        // screen with callSync set.
        Robolectric.buildActivity(LoginActivity.class, next(LoginActivity.class)).setup();
        Intent main = next(MainActivity.class);
        assertTrue(main.getBooleanExtra("callSync", false));
        // openMain opens the main screen from that intent. startedByMain lists what it started,
        // the first being the screen that the key maps to.
        openMain(main);
        assertEquals(NotificationsActivity.class.getName(), startedByMain.get(0).getComponent().getClassName());
    }

    /**
     * Past the interval the main screen opens the fullscreen ad, which loads the server's ad
     * page and closes when the page says it has no advert; the banners load the server's banner
     * page for the hotspot and hide on no advert.
     */
    @Test
    public void fullscreenAdAfterItsIntervalAndBannersHideWithoutAdvert() throws Exception {
        // Joining before the screen opens gives the ad requests a hotspot name for this BSSID.
        joined("Joispot-wifi", "02:1a:11:00:20:01", "10.100.0.31");
        ActivityController<MainActivity> main = mainScreen("9811100009");
        SharedPreferences config = app().getSharedPreferences("configVars", 0);
        // The interval from the server's config is 300000 ms.
        assertEquals(300000, config.getInt("keyFullscreenAdIntervalInMs", 0));
        // Shown 290000 ms ago is under the 300000 ms interval, so resuming starts nothing.
        config.edit().putLong("keyFullscreenAdShownTs", System.currentTimeMillis() - 290000).commit();
        main.pause().resume();
        assertNull(Screens.nextStarted());
        // 301000 ms ago is past the interval, so this resume starts the fullscreen ad.
        config.edit().putLong("keyFullscreenAdShownTs", System.currentTimeMillis() - 301000).commit();
        main.pause().resume();
        ActivityController<FullscreenAdActivity> ad = Robolectric.buildActivity(FullscreenAdActivity.class,
                next(FullscreenAdActivity.class)).setup();
        WebView page = ad.get().findViewById(R.id.wvFullscreenAdContainer);
        pump(() -> shadowOf(page).getLastLoadedUrl() != null, 10000);
        // The page URL carries the hotspot name percent-encoded, with a space as %20.
        assertEquals("http://127.0.0.1:8090/ads/FullscreenAd.html?hotspotname=Deccan%20Bus%20Stop", shadowOf(page).getLastLoadedUrl());
        ((FullscreenAdActivity.JoispotAdJSInterface) shadowOf(page).getJavascriptInterface("JoispotAdJSInterface")).onNoAdvert("2");
        assertTrue(ad.get().isFinishing());

        // Opening tab 2 creates the services fragment, so all three banner screens have views.
        openTab(main.get(), 2);
        Fragment[] banners = {fragment(main.get(), DashboardWithChecklistFragment.class),
                fragment(main.get(), LocationsFragment.class), fragment(main.get(), TabServices.class)};
        for (Fragment screen : banners) {
            WebView banner = screen.getView().findViewById(R.id.wvBannerAdContainer);
            pump(() -> shadowOf(banner).getLastLoadedUrl() != null, 10000);
            assertEquals("http://127.0.0.1:8090/ads/BannerAd.html?hotspotname=Deccan%20Bus%20Stop", shadowOf(banner).getLastLoadedUrl());
            Object bridge = shadowOf(banner).getJavascriptInterface("JoispotAdJSInterface");
            // Reflection reaches the banner bridge's method, since its class is not referenced
            // here as the fullscreen one is.
            bridge.getClass().getMethod("onNoAdvert", String.class).invoke(bridge, "1");
            settle(200);
            // The fragment's name labels the failure if its banner did not hide.
            assertEquals(screen.getClass().getSimpleName(), View.GONE, banner.getVisibility());
        }
    }
}
