/*
 * Tests the add-money wallet screen, its coupons and the check on a pending top-up, against the
 * same in-process backend. AddToWalletActivity.callSync is a static flag that tapping the wallet
 * on the payment result screen sets so the wallet syncs again on resume; setUp clears it and
 * tearDown releases the DatabaseHelper instance so no test inherits either. wallet() builds the
 * screen and waits until its sync has filled exactly three amounts; the tests then work the
 * coupon, payment-option and status views and check the orders the backend recorded.
 */
package com.dalnovan.app;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.dalnovan.app.helper.DatabaseHelper;
import com.dalnovan.app.view.AddToWalletActivity;
import com.dalnovan.app.view.DealsPaymentOptionsActivity;
import com.dalnovan.app.view.DealsPaymentResultActivity;
import com.dalnovan.app.view.MainActivity;
import com.dalnovan.app.view.NetBankingActivity;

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

import java.util.List;

import backend.BackendServer;
import backend.UserRecord;

import static com.dalnovan.app.DealsJobsTest.next;
import static com.dalnovan.app.Screens.tap;
import static com.dalnovan.app.DealsJobsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Add money to the wallet. */
@RunWith(RobolectricTestRunner.class)
public class WalletJobsTest {

    @Before
    public void setUp() {
        Screens.fresh();
        // The flag is static, so without this reset a value set by one test would carry into the
        // next.
        AddToWalletActivity.callSync = false;
    }

    @After
    public void tearDown() {
        // Releasing the helper makes the next test open the database afresh.
        DatabaseHelper.releaseInstance();
    }

    /** The wallet screen once its sync has filled the amounts. */
    static ActivityController<AddToWalletActivity> wallet() {
        ActivityController<AddToWalletActivity> controller = Robolectric.buildActivity(AddToWalletActivity.class).setup();
        Spinner amounts = controller.get().findViewById(R.id.cmbWalletAmounts);
        // Waiting for exactly three amounts with an item selected means the sync has filled the
        // spinner; any other count keeps the wait going.
        Screens.runUntil(() -> amounts.getCount() == 3 && amounts.getSelectedItem() != null, 10000);
        return controller;
    }

    @Test
    public void addMoneyThroughPaymentOptions() {
        UserRecord user = Screens.signedIn("9844400001", "Kiran", "Rao");
        // The balance is set on the backend before the sync, so the screen shows "25.00".
        user.wallet = 25;
        MainActivity main = Screens.synced();
        tap(DealsJobsTest.tab(main, 3, R.id.lblUserId), main.getString(R.string.str_main_wallet));
        ActivityController<AddToWalletActivity> controller = DealsJobsTest.started(AddToWalletActivity.class, 5000);
        AddToWalletActivity wallet = controller.get();
        Spinner amounts = wallet.findViewById(R.id.cmbWalletAmounts);
        Screens.runUntil(() -> amounts.getCount() == 3 && texts(wallet).contains("25.00"), 10000);
        // In these tests, spinner position 1 is the 200 rupee amount sent as planId "2", and the
        // default position 0 goes out as planId "1".
        amounts.setSelection(1);
        Screens.runUntil(() -> texts(wallet).contains("Rs. 200.0"), 5000);
        wallet.findViewById(R.id.btnProceedToPay).performClick();

        DealsPaymentOptionsActivity options = next(DealsPaymentOptionsActivity.class, 10000);
        assertEquals("2", options.getIntent().getStringExtra("planId"));
        assertTrue(texts(options).contains("Rs. 200.0"));
        options.findViewById(R.id.layNetBankingContainer).performClick();
        NetBankingActivity bank = next(NetBankingActivity.class, 5000);
        ((RadioButton) ((RadioGroup) bank.findViewById(R.id.rdoGrpNetBankingList)).getChildAt(0)).performClick();
        bank.findViewById(R.id.btnProceedToPay).performClick();
        // The gateway helper completes the bank step; the backend records a WALLET order for 200,
        // and the result screen reports the payment as failed.
        DealsPaymentResultActivity result = DealsPaymentTest.gateway(bank, user, "NB");
        UserRecord.Order order = user.orders.get(user.orders.size() - 1);
        assertEquals(UserRecord.Order.WALLET, order.kind);
        assertEquals(200, order.productAmount, 0.001);
        assertTrue(texts(result).containsAll(List.of(result.getString(R.string.str_payment_failed), "Rs. 200.00")));

        // Back at the wallet, it syncs again: the gateway took nothing, so the balance stands.
        tap(result, R.string.str_dalnovan_wallet);
        // With callSync set, resuming the kept wallet screen syncs again, so the backend balance
        // changed to 30 must show as "30.00".
        assertTrue(AddToWalletActivity.callSync);
        user.wallet = 30;
        controller.pause().resume();
        Screens.runUntil(() -> texts(wallet).contains("30.00"), 10000);
    }

    /** An install upgraded from database version 19 offers each amount once, sync after sync. */
    @Test
    public void amountsOfferedOnceAfterAnUpgradeFromVersion19() {
        Screens.signedIn("9844400005", "Omkar", "Jadhav");
        SQLiteDatabase db = DatabaseHelper.getHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // Dropping the two plan tables and setting version 19 makes the helper treat the file as
        // an older install and run its upgrade on the next open.
        db.execSQL("DROP TABLE table_wallet_plans");
        db.execSQL("DROP TABLE broadband_plans");
        db.setVersion(19);
        db.close();
        // Closing and releasing forces the next getHelper to reopen the file and see version 19.
        DatabaseHelper.releaseInstance();
        wallet();
        // The second sync is the real check: each wallet() waits for exactly three amounts, so
        // duplicate plan rows from a repeated sync would keep the count off three.
        wallet();
    }

    /** A wallet coupon applies, comes off again (the field unlocks), and one for deals only is refused. */
    @Test
    public void couponAppliesAndRemoves() {
        Screens.signedIn("9844400002", "Lata", "Sawant");
        AddToWalletActivity wallet = wallet().get();
        ((Spinner) wallet.findViewById(R.id.cmbWalletAmounts)).setSelection(1);
        // The pause lets the new amount settle before the coupon is applied against it.
        Screens.runFor(200);
        EditText coupon = wallet.findViewById(R.id.txtCoupon);
        coupon.setText("FLAT50");
        wallet.findViewById(R.id.btnApplyCoupon).performClick();
        // A deals-only code is refused by toast and the field stays editable.
        Screens.runUntil(() -> "The coupon code FLAT50 is not valid for the wallet.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 10000);
        assertTrue(coupon.isEnabled());

        coupon.setText("WELCOME10");
        wallet.findViewById(R.id.btnApplyCoupon).performClick();
        Screens.runUntil(() -> wallet.findViewById(R.id.btnRemoveCoupon).isShown(), 10000);
        assertFalse(coupon.isEnabled());
        // On the 200 amount the coupon takes 20 off, so the pay button reads 200 - 20 = 180.
        assertTrue(texts(wallet).containsAll(List.of("- Rs. 20.0", wallet.getString(R.string.str_proceed_to_pay, 180.0))));

        wallet.findViewById(R.id.btnRemoveCoupon).performClick();
        // Removing the coupon unlocks and empties the field, swaps the buttons back and restores
        // the full 200.
        Screens.runUntil(() -> wallet.findViewById(R.id.btnApplyCoupon).isShown(), 10000);
        assertTrue(coupon.isEnabled());
        assertEquals("", coupon.getText().toString());
        assertFalse(wallet.findViewById(R.id.btnRemoveCoupon).isShown());
        assertEquals("Coupon code removed successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(texts(wallet).contains(wallet.getString(R.string.str_proceed_to_pay, 200.0)));
    }

    /** A typed coupon that was never applied is offered before paying; Cancel pays without it. */
    @Test
    public void unappliedCouponAsksFirst() {
        Screens.signedIn("9844400003", "Manoj", "Gawde");
        AddToWalletActivity wallet = wallet().get();
        ((EditText) wallet.findViewById(R.id.txtCoupon)).setText("WELCOME10");
        wallet.findViewById(R.id.btnProceedToPay).performClick();
        // The negative button's root view is the dialog's whole view tree, which holds both Apply
        // and Cancel.
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.btnNegative).getRootView();
        assertTrue(Screens.visibleTexts(dialog).toString(), Screens.visibleTexts(dialog).contains(wallet.getString(R.string.str_apply)));
        tap(dialog, wallet.getString(R.string.str_cancel));
        DealsPaymentOptionsActivity options = next(DealsPaymentOptionsActivity.class, 10000);
        // Cancel pays without the typed coupon, so couponCode goes out empty with the default
        // planId "1".
        assertEquals("", options.getIntent().getStringExtra("couponCode"));
        assertEquals("1", options.getIntent().getStringExtra("planId"));
    }

    /** A top-up left at the gateway shows as processing; it can be checked again only after ten minutes. */
    @Test
    public void pendingTopUpCheckedAfterTenMinutes() throws Exception {
        UserRecord user = Screens.signedIn("9844400004", "Nisha", "Kadam");
        // Preparing a cart and order through the API leaves a pending top-up at the gateway, so
        // the wallet opens with the status panel and overlay shown.
        Screens.post("api/auth", "op", "renewCartDetailsForConnect", "c", user.c, "k", user.k, "planId", "1",
                "couponCode", "", "prepareCart", "1", "prepareOrder", "1", "paymentMethod", "NB", "bankCode", "DCB");
        AddToWalletActivity wallet = wallet().get();
        View panel = wallet.findViewById(R.id.layCheckStatusContainer);
        Screens.runUntil(panel::isShown, 5000);
        assertTrue(wallet.findViewById(R.id.layOverlayContainer).isShown());
        tap(wallet, R.string.str_plus);
        // Expanding the panel shows the pending amount, 100 rupees, as in progress.
        assertTrue(texts(wallet).containsAll(List.of("Rs. 100.00", wallet.getString(R.string.str_in_progress))));

        tap(wallet, R.string.str_deals_check_status);
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.lblContent);
        // Checking too soon after the order only shows the wait-ten-minutes message.
        assertEquals(wallet.getString(R.string.str_please_wait_while_your_transaction_is_being_processed_wait_for_10_mins),
                ((android.widget.TextView) dialog).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        JSONObject catalogue = BackendServer.get().catalogue.data;
        int minutes = catalogue.getInt("pending_order_minutes");
        // The catalogue's wait is set to zero and restored in finally, so later tests see the
        // original value even if an assertion fails.
        catalogue.put("pending_order_minutes", 0);
        try {
            // lastSyncDate is set 601 seconds back, just past 600 seconds, which is ten minutes,
            // so the next check is no longer refused.
            RuntimeEnvironment.getApplication().getSharedPreferences("SyncDate", Context.MODE_PRIVATE).edit()
                    .putString("lastSyncDate", String.valueOf(System.currentTimeMillis() / 1000 - 601)).commit();
            tap(wallet, R.string.str_deals_check_status);
            View checking = wallet.findViewById(R.id.prgCheckStatus);
            assertTrue(checking.isShown());
            Screens.runUntil(() -> !checking.isShown(), 10000);
            // The check runs with a visible progress view and ends with the backend order marked
            // FAILED.
            assertEquals(UserRecord.Order.FAILED, user.orders.get(user.orders.size() - 1).status);
            AddToWalletActivity reopened = wallet().get();
            // The pause gives any late status view time to appear before asserting that both panel
            // and overlay stay hidden.
            Screens.runFor(300);
            assertFalse(reopened.findViewById(R.id.layCheckStatusContainer).isShown());
            assertFalse(reopened.findViewById(R.id.layOverlayContainer).isShown());
        } finally {
            catalogue.put("pending_order_minutes", minutes);
        }
    }
}
