/*
 * Drives the deals flows under Robolectric against BackendServer: browsing the deals tab with
 * paging and filtering, the location-off and not-yet-released states, buying with the wallet and
 * coupons, and the bought-deals lists with voucher and invoice. Each test signs a user in through
 * Screens and may change that user's wallet or the shared catalogue. It then reaches screens by
 * tapping, or by catching the intent the app started with started or next and building that
 * activity from it. Waits poll with Screens.runUntil and a timeout. next, texts and order are
 * package-static so DealsPaymentTest reuses them.
 */
package com.dalnovan.app;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnovan.app.helper.DatabaseHelper;
import com.dalnovan.app.helper.LocaleHelper;
import com.dalnovan.app.view.CCDCActivity;
import com.dalnovan.app.view.DealSummaryActivity;
import com.dalnovan.app.view.DealsBoughtActivity;
import com.dalnovan.app.view.DealsPaymentOptionsActivity;
import com.dalnovan.app.view.DealsPaymentResultActivity;
import com.dalnovan.app.view.EnterEmailIdActivity;
import com.dalnovan.app.view.MainActivity;
import com.dalnovan.app.view.PurchasedDealSummaryActivity;
import com.dalnovan.app.view.ViewDealActivity;
import com.karumi.dexter.DexterActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import backend.BackendServer;
import backend.UserRecord;

import static com.dalnovan.app.Screens.root;
import static com.dalnovan.app.Screens.tap;
import static com.dalnovan.app.Screens.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Browse deals, buy a deal, deals bought. */
@RunWith(RobolectricTestRunner.class)
public class DealsJobsTest {

    @Before
    public void setUp() throws Exception {
        Screens.fresh();
    }

    @After
    public void tearDown() {
        // Paired with Screens.fresh in setUp: JUnit runs this after every test whatever its
        // outcome, releasing the DatabaseHelper instance.
        DatabaseHelper.releaseInstance();
    }

    /** Location allowed and known, as on a phone with location on. */
    static void locationAllowed(boolean providerOn) {
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted up front, so the app's permission check passes
        // without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS is always off and only the network provider follows providerOn, so that flag alone
        // decides whether the app sees location as on.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, providerOn);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(18.5196);
        here.setLongitude(73.8553);
        // The last known fix is set even when providerOn is false, so the off case differs from
        // the on case only in the provider being disabled.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
    }

    /** Taps the main screen's tab at this index and returns the page that has this view. */
    static View tab(MainActivity main, int index, int viewId) {
        ViewPager pager = main.findViewById(R.id.viewpager);
        // The TabLayout is taken as the second child of the pager's parent, so this depends on the
        // main layout keeping that order.
        TabLayout tabs = (TabLayout) ((ViewGroup) pager.getParent()).getChildAt(1);
        tabs.getTabAt(index).select();
        // One-element array so the polling lambda can hand the found page back, since locals it
        // captures must be effectively final.
        View[] page = new View[1];
        // The pager's children are polled for one that contains viewId, for up to 10 seconds; if
        // several do, the last one scanned is kept.
        Screens.runUntil(() -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                if (pager.getChildAt(i).findViewById(viewId) != null) {
                    page[0] = pager.getChildAt(i);
                }
            }
            return page[0] != null;
        }, 10000);
        return page[0];
    }

    /**
     * Waits until the grid is visible and holds exactly count items, e.g. 3 for the whole
     * catalogue or 1 after a category filter, then returns it for further checks.
     */
    static GridView dealsShown(View page, int count) {
        GridView grid = page.findViewById(R.id.gridview);
        Screens.runUntil(() -> grid.isShown() && grid.getCount() == count, 10000);
        return grid;
    }

    /** Waits for the app to start this screen, passing over others it started meanwhile (the ad), and creates it. */
    static <T extends Activity> ActivityController<T> started(Class<T> expected, long timeoutMs) {
        // Each nextStarted call consumes one started intent, so intents for other activities are
        // skipped and lost; the loop ends only on the expected class or at timeout.
        Intent[] started = new Intent[1];
        Screens.runUntil(() -> (started[0] = Screens.nextStarted()) != null
                && started[0].getComponent().getClassName().equals(expected.getName()), timeoutMs);
        // The activity is built from the app's own intent so its extras arrive, and setup takes it
        // through its lifecycle up to resumed and visible.
        return Robolectric.buildActivity(expected, started[0]).setup();
    }

    /**
     * Shortcut for started when only the activity is needed, not its controller.
     */
    static <T extends Activity> T next(Class<T> expected, long timeoutMs) {
        return started(expected, timeoutMs).get();
    }

    /** A deal order placed as the app places it: by the wallet, or left at the gateway (net banking). */
    static String order(UserRecord user, String eventId, String method) throws Exception {
        // Sends the same cart-and-order request the app sends, with no coupon; paymentBy is 0 for
        // net banking (NB) and 1 for any other method such as wallet, and the new cart id is read
        // from data.cartId.
        JSONObject reply = Screens.post("api/mobile", "op", "createMyDalaCart", "c", user.c, "k", user.k,
                "EventId", eventId, "couponCode", "", "prepareCart", "1", "prepareOrder", "1", "paymentMethod", method,
                "paymentBy", "NB".equals(method) ? "0" : "1", "bankCode", "DCB", "paymentGatewayName", "paytm");
        return reply.getJSONObject("data").getString("cartId");
    }

    /**
     * Collects the visible texts of the activity's whole view tree, starting at its root.
     */
    static List<String> texts(Activity activity) {
        return Screens.visibleTexts(root(activity));
    }

    @Test
    public void browseDeals() {
        Screens.signedIn("9822200001", "Asha", "Kale");
        locationAllowed(true);
        MainActivity main = Screens.synced();
        // Index 4 is the deals tab; its page is found as the one carrying the grid.
        View page = tab(main, 4, R.id.gridview);
        // All three deals show before any filter.
        GridView grid = dealsShown(page, 3);
        ViewPager pager = main.findViewById(R.id.viewpager);
        TabLayout tabs = (TabLayout) ((ViewGroup) pager.getParent()).getChildAt(1);
        assertTrue(tabs.getTabAt(4).getIcon() != null);
        List<String> shown = Screens.visibleTexts(page);
        assertTrue(shown.toString(), shown.contains("Two filter coffees for one") && shown.contains("Rs. 60"));

        // The grid toggle switches to two columns and relabels itself with the list label.
        tap(page, main.getString(R.string.str_grid));
        Screens.runUntil(() -> grid.getNumColumns() == 2, 5000);
        assertTrue(Screens.visibleTexts(page).contains(main.getString(R.string.str_list)));

        // Picking one category and applying narrows the grid to the single deal in it.
        tap(categoriesDialog(page), "Health and Wellness");
        // Apply sits in the dialog, so it is clicked on the latest dialog rather than on the page.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnApplyFilter).performClick();
        dealsShown(page, 1);
        assertTrue(Screens.visibleTexts(page).contains("Yoga class pass"));
    }

    /** Opens the filter dialog once the categories have come back, as a user waits for them. */
    private static ViewGroup categoriesDialog(View page) {
        ViewGroup[] boxes = new ViewGroup[1];
        Screens.runUntil(() -> {
            // Each attempt opens the filter dialog anew; until the categories have come back its
            // container has no children.
            page.findViewById(R.id.layCategoriesContainer).performClick();
            boxes[0] = ShadowDialog.getLatestDialog().findViewById(R.id.layCategoriesContainer);
            if (boxes[0].getChildCount() == 0) {
                // An empty dialog is dismissed before the next try, so attempts do not stack
                // dialogs and getLatestDialog stays the current one.
                ShadowDialog.getLatestDialog().dismiss();
            }
            return boxes[0].getChildCount() > 0;
        }, 5000);
        // Returns the dialog's container, whose children are the category checkboxes.
        return boxes[0];
    }

    /** Before the release date the tab counts the days down and asks for no deals. */
    @Test
    public void dealsNotYetReleased() throws Exception {
        Screens.signedIn("9822200003", "Neha", "Patil");
        locationAllowed(true);
        JSONObject catalogue = BackendServer.get().catalogue.data;
        String released = catalogue.getString("deals_release_date");
        // The release date is moved three days ahead in the catalogue's dd/MM/yyyy form, so the
        // tab should read 3 days to go.
        catalogue.put("deals_release_date", LocalDate.now().plusDays(3).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
        try {
            View page = tab(Screens.synced(), 4, R.id.gridview);
            TextView daysLeft = page.findViewById(R.id.lblDealsDaysLeft);
            Screens.runUntil(daysLeft::isShown, 10000);
            assertEquals("3 days to go", daysLeft.getText().toString());
            // Half a second more gives any deals reply time to arrive, so an empty grid afterwards
            // means none came.
            Screens.runFor(500);
            assertEquals(0, ((GridView) page.findViewById(R.id.gridview)).getCount());
        } finally {
            // The original date is put back in finally, so the catalogue is left as found even
            // when an assertion fails.
            catalogue.put("deals_release_date", released);
        }
    }

    /** Paging appends the next page; the filter dialog still lists each category once. */
    @Test
    public void nextPageLoadsAndCategoriesListOnce() throws Exception {
        Screens.signedIn("9822200004", "Omkar", "Desai");
        locationAllowed(true);
        JSONObject catalogue = BackendServer.get().catalogue.data;
        // With pages of 2, the three deals come as a first page of 2 and a next page of 1.
        catalogue.put("deals_page_size", 2);
        try {
            View page = tab(Screens.synced(), 4, R.id.gridview);
            // Reaching 3 shows the next page was appended to the first rather than replacing it.
            dealsShown(page, 3);
            Screens.runFor(500);
            ViewGroup boxes = categoriesDialog(page);
            // Two boxes for three deals means a category shared by several deals is listed once.
            assertEquals(2, boxes.getChildCount());
            assertEquals("Food and Drinks", ((CheckBox) boxes.getChildAt(0)).getText().toString());
        } finally {
            // Page size goes back to 10 in finally.
            catalogue.put("deals_page_size", 10);
        }
    }

    /** A next page that the server fails to give is asked for again on a later scroll. */
    @Test
    public void failedNextPageAskedForAgain() throws Exception {
        Screens.signedIn("9822200009", "Ketan", "Joshi");
        locationAllowed(true);
        JSONObject catalogue = BackendServer.get().catalogue.data;
        JSONObject third = catalogue.getJSONArray("deals").getJSONObject(2);
        // The third deal loses its categoryKey, so the request for the page holding it (the second
        // at page size 2) ends in the 500 error toast; the key is kept to restore.
        Object key = third.remove("categoryKey");
        catalogue.put("deals_page_size", 2);
        MainActivity main = Screens.synced();
        View page = tab(main, 4, R.id.gridview);
        // Only the first page's two deals show.
        GridView grid = dealsShown(page, 2);
        Screens.runUntil(() -> main.getString(R.string.str_error_500).equals(ShadowToast.getTextOfLatestToast()), 10000);
        // With the key back, the same page succeeds when asked for again.
        third.put("categoryKey", key);
        Screens.runUntil(() -> {
            // Each poll lays the grid out again, as a scroll would, giving the app a chance to ask
            // for the missing page until all 3 show.
            grid.requestLayout();
            return grid.getCount() == 3;
        }, 10000);
    }

    /** With location off the tab says so; Retry once it is on lists the deals. */
    @Test
    public void locationOffThenRetry() {
        Screens.signedIn("9822200005", "Pooja", "Shinde");
        // Permission granted but provider off: the tab shows the enable-location message instead
        // of deals.
        locationAllowed(false);
        MainActivity main = Screens.synced();
        View page = tab(main, 4, R.id.gridview);
        TextView failure = page.findViewById(R.id.lblFailureDescription);
        Screens.runUntil(() -> failure.isShown()
                && failure.getText().toString().equals(main.getString(R.string.str_enable_location_to_get_deals)), 10000);
        // After the provider is turned on, Retry loads the three deals and the failure text hides.
        locationAllowed(true);
        page.findViewById(R.id.btnRetry).performClick();
        dealsShown(page, 3);
        assertFalse(failure.isShown());
    }

    @Test
    public void buyDealWithWallet() {
        UserRecord user = Screens.signedIn("9822200002", "Ravi", "More");
        // A wallet of 500 covers the deal in full, so the summary offers Buy deal and hides
        // Proceed to pay.
        user.wallet = 500;
        locationAllowed(true);
        MainActivity main = Screens.synced();
        GridView grid = dealsShown(tab(main, 4, R.id.gridview), 3);
        // The first grid item is the 60 deal.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        ViewDealActivity deal = next(ViewDealActivity.class, 5000);
        assertTrue(texts(deal).contains("Buy for Rs. 60"));
        tap(deal, R.string.str_deals_buy_now);

        EnterEmailIdActivity email = next(EnterEmailIdActivity.class, 5000);
        EditText txtEmailId = email.findViewById(R.id.txtEmailId);
        txtEmailId.setText("ravi@example");
        tap(email, R.string.str_signin_continue);
        // The first address is refused with the field error and the screen stays; the second goes
        // through.
        assertEquals(email.getString(R.string.str_enter_valid_email_id), txtEmailId.getError().toString());
        txtEmailId.setText("ravi@example.com");
        tap(email, R.string.str_signin_continue);

        DealSummaryActivity summary = next(DealSummaryActivity.class, 10000);
        List<String> shown = texts(summary);
        // 18% tax on 60 is 10.80, so the deal costs 70.80; the wallet shows its 500.00 balance.
        assertTrue(shown.toString(), shown.contains("Rs. 10.80") && shown.contains("Tax (18.00%)") && shown.contains("Rs. 500.00"));
        assertFalse(summary.findViewById(R.id.btnProceedToPay).isShown());
        summary.findViewById(R.id.btnBuyDeal).performClick();

        DealsPaymentResultActivity result = next(DealsPaymentResultActivity.class, 10000);
        TextView orderNo = result.findViewById(R.id.lblOrderNo);
        // The order number fills in after the result loads, beginning with C, and is then looked
        // up among the user's orders.
        Screens.runUntil(() -> orderNo.getText().toString().startsWith("C"), 10000);
        UserRecord.Order order = user.order(orderNo.getText().toString());
        assertEquals(UserRecord.Order.PAID, order.status);
        // Wallet 500 less 70.80 leaves 429.20.
        assertEquals(429.2, user.wallet, 0.001);
        assertTrue(texts(result).containsAll(List.of("Wallet", "Rs. 70.80",
                result.getString(R.string.str_payment_successful, String.valueOf(order.orderId)))));

        // Its answer is forwarded past the summary to the email screen, which then closes, and
        // the deal screen after it: the user is back at the deals.
        tap(result, R.string.str_joispot_deals);
        // The result screen finishes itself after the tap.
        assertTrue(result.isFinishing());
        // Robolectric does not hand a finished activity's result to the one that started it, so
        // each hop is delivered by hand: the result's code and data go to the email screen, which
        // started the summary.
        shadowOf(email).receiveResult(summary.getIntent(), shadowOf(result).getResultCode(), shadowOf(result).getResultIntent());
        assertTrue(email.isFinishing());
        // The email screen's result code then reaches the deal screen; null data still makes it
        // finish.
        shadowOf(deal).receiveResult(email.getIntent(), shadowOf(email).getResultCode(), null);
        assertTrue(deal.isFinishing());
    }

    /** Coupons: one applies and comes off again, an unknown one is refused; a short wallet leads to pay the rest. */
    @Test
    public void couponsAndShortWallet() {
        UserRecord user = Screens.signedIn("9822200006", "Sameer", "Kulkarni");
        user.wallet = 20;
        // Opens the summary for deal 7001 (60 plus tax) directly, without going through the deals
        // tab.
        DealSummaryActivity summary = DealsPaymentTest.summary("7001");
        EditText code = summary.findViewById(R.id.txtCouponCode);
        code.setText("NOSUCH");
        summary.findViewById(R.id.btnApplyCoupon).performClick();
        // An unknown code gets a toast naming it, and the field stays editable for another try.
        Screens.runUntil(() -> "The coupon code NOSUCH is not valid for this deal.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 10000);
        assertTrue(code.isEnabled());

        code.setText("WELCOME10");
        summary.findViewById(R.id.btnApplyCoupon).performClick();
        Screens.runUntil(() -> summary.findViewById(R.id.btnRemoveCoupon).isShown(), 10000);
        // An applied coupon locks the field and swaps Apply for Remove.
        assertFalse(code.isEnabled());
        // 6.00 off leaves 54, 18% of which is 9.72, for 63.72; less the 20 in the wallet, 43.72 is
        // left to pay.
        assertTrue(texts(summary).containsAll(List.of("- Rs. 6.00", "Rs. 9.72",
                summary.getString(R.string.str_proceed_to_pay, 63.72 - 20))));

        summary.findViewById(R.id.btnRemoveCoupon).performClick();
        Screens.runUntil(() -> summary.findViewById(R.id.btnApplyCoupon).isShown(), 10000);
        assertTrue(code.isEnabled());
        // Removing it brings back Apply, a zero discount and 70.80 - 20 = 50.80 to pay.
        assertTrue(texts(summary).containsAll(List.of("- Rs. 0.00", summary.getString(R.string.str_proceed_to_pay, 70.80 - 20))));

        summary.findViewById(R.id.btnProceedToPay).performClick();
        DealsPaymentOptionsActivity options = next(DealsPaymentOptionsActivity.class, 5000);
        // In this case the options screen receives paymentBy "2" and offers only the 50.80 rest.
        assertEquals("2", options.getIntent().getStringExtra("paymentBy"));
        assertTrue(texts(options).contains("Rs. 50.80"));
    }

    /** In Marathi, the rest that a short wallet leaves reaches the card screen as an amount. */
    @Test
    public void shortWalletInMarathiLeavesTheRestToPayByCard() {
        UserRecord user = Screens.signedIn("9822200021", "Sayali", "Deshmukh");
        user.wallet = 20;
        // Marathi is set on the application; the card button is compared against the same resource
        // formatted with 50.80f, i.e. the 70.80 deal less the 20 wallet.
        LocaleHelper.setLocale(RuntimeEnvironment.getApplication(), "mr");
        try {
            DealsPaymentOptionsActivity options = DealsPaymentTest.paymentOptions();
            options.findViewById(R.id.layCCContainer).performClick();
            CCDCActivity card = next(CCDCActivity.class, 5000);
            assertEquals(card.getString(R.string.str_proceed_to_pay, 50.80f),
                    ((TextView) card.findViewById(R.id.btnProceedToPay)).getText().toString());
        } finally {
            // The JVM default locale is reset in finally, even after a failed assertion.
            Locale.setDefault(Locale.US);
        }
    }

    @Test
    public void dealsBoughtByStatus() throws Exception {
        UserRecord user = Screens.signedIn("9822200007", "Tanvi", "Gokhale");
        // Three orders: 7003 paid from the wallet, 7002 left pending at net banking, and 7001,
        // whose gateway form is then posted so it ends in the Failed list.
        order(user, "7003", "wallet");
        String pending = order(user, "7002", "NB");
        String failed = order(user, "7001", "NB");
        Screens.postForm("www/payment/form", "op=renderAndSubmitFormForMobileApp&c=" + user.c + "&k=" + user.k
                + "&cart_id=" + failed + "&payment_mode=NB");
        MainActivity main = Screens.synced();
        // Tab 3 is found by its user id label; its Deals bought entry opens the list.
        tap(tab(main, 3, R.id.lblUserId), main.getString(R.string.str_deals_bought));
        DealsBoughtActivity bought = next(DealsBoughtActivity.class, 5000);
        ListView list = bought.findViewById(R.id.listDealsBought);
        // The default list holds only the paid deal.
        Screens.runUntil(() -> list.isShown() && list.getCount() == 1, 10000);
        assertTrue(texts(bought).contains("Yoga class pass"));

        bought.findViewById(R.id.fabPending).performClick();
        Screens.runUntil(() -> Screens.visibleTexts(list).contains("Thali for two"), 10000);
        assertEquals(1, list.getCount());
        Toolbar toolbar = bought.findViewById(R.id.tool_bar);
        // The pending list offers refresh.
        assertTrue(toolbar.getMenu().findItem(R.id.action_refresh).isVisible());
        // Once the pending order is settled as paid on the server, refresh leaves the pending list
        // empty and its error container shows.
        user.settlePaid(user.order(pending));
        shadowOf(bought).clickMenuItem(R.id.action_refresh);
        Screens.runUntil(() -> bought.findViewById(R.id.layErrorContainer).isShown(), 10000);

        bought.findViewById(R.id.fabFailed).performClick();
        Screens.runUntil(() -> Screens.visibleTexts(list).contains("Two filter coffees for one"), 10000);
        // The failed list hides refresh and marks the deal as failed.
        assertFalse(toolbar.getMenu().findItem(R.id.action_refresh).isVisible());
        assertTrue(texts(bought).contains(bought.getString(R.string.str_failed)));
    }

    @Test
    public void voucherAndInvoice() throws Exception {
        UserRecord user = Screens.signedIn("9822200008", "Vikas", "Jadhav");
        // 100 in the wallet covers the 70.80 deal, so the order is paid without the gateway.
        user.wallet = 100;
        String cartId = order(user, "7001", "wallet");
        UserRecord.Order order = user.order(cartId);
        // The bought list is opened directly, with no main screen.
        DealsBoughtActivity bought = Robolectric.buildActivity(DealsBoughtActivity.class).setup().get();
        ListView list = bought.findViewById(R.id.listDealsBought);
        Screens.runUntil(() -> list.isShown() && list.getCount() == 1, 10000);
        list.performItemClick(list.getChildAt(0), 0, 0);
        PurchasedDealSummaryActivity voucher = next(PurchasedDealSummaryActivity.class, 5000);
        // The voucher code shown is the server's voucher number formatted into the app's string.
        assertTrue(texts(voucher).toString(), texts(voucher).contains(voucher.getString(R.string.str_voucher_code, order.voucherNumber)));

        // Storage permission is granted before the download, so the permission request passes
        // without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        voucher.findViewById(R.id.btnDownloadInvoice).performClick();
        // The download starts DexterActivity for the permission check; catching it consumes that
        // intent.
        next(DexterActivity.class, 5000);
        View snackbarPosition = voucher.findViewById(R.id.snackbarPosition);
        // The invoice is done once the snackbar offers View.
        Screens.runUntil(() -> withText(snackbarPosition, voucher.getString(R.string.str_view)) != null, 10000);
        File pdf = new File(android.os.Environment.getExternalStorageDirectory(),
                "Joispot Vouchers/VoucherInvoice-" + order.orderId + ".pdf");
        // ISO-8859-1 maps each byte to one char, so this checks the raw PDF header bytes of the
        // saved file.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
    }
}
