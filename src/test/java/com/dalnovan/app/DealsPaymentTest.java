/*
 * Pays for deals through each gateway route the app offers (card, mobile wallet with OTP, net
 * banking, saved card) and checks the result screen, reusing DealsJobsTest's next, texts and
 * order. summary and paymentOptions bring a signed-in user to the summary or options screen
 * without the deals tab. gateway plays the WebView's part: it calls the client callbacks the app
 * listens to, posts the gateway form itself, and returns the result screen. Cases with invalid
 * input also check that no order was created. Each test starts from Screens.fresh and releases the
 * DatabaseHelper afterwards.
 */
package com.dalnovan.app;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dalnovan.app.helper.DatabaseHelper;
import com.dalnovan.app.model.MyDalaDeals;
import com.dalnovan.app.view.CCDCActivity;
import com.dalnovan.app.view.DealSummaryActivity;
import com.dalnovan.app.view.DealsPaymentOptionsActivity;
import com.dalnovan.app.view.DealsPaymentResultActivity;
import com.dalnovan.app.view.EnterEmailIdActivity;
import com.dalnovan.app.view.NetBankingActivity;
import com.dalnovan.app.view.PaytmActivity;
import com.dalnovan.app.view.SavedCardActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import backend.BackendServer;
import backend.UserRecord;

import static com.dalnovan.app.DealsJobsTest.next;
import static com.dalnovan.app.DealsJobsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pay through the gateway: the payment options, Paytm, cards, net banking, saved cards, the result. */
@RunWith(RobolectricTestRunner.class)
public class DealsPaymentTest {

    @Before
    public void setUp() {
        Screens.fresh();
    }

    @After
    public void tearDown() {
        DatabaseHelper.releaseInstance();
    }

    /** The catalogue's deal as the deals list hands it to the deal screen, which passes it to the email screen. */
    static DealSummaryActivity summary(String eventId) {
        try {
            JSONArray deals = BackendServer.get().catalogue.data.getJSONArray("deals");
            JSONObject item = null;
            // Scans every deal and keeps the last one whose eventId matches; if none matches, item
            // stays null and the next getString throws, which surfaces as an AssertionError.
            for (int i = 0; i < deals.length(); i++) {
                item = eventId.equals(deals.getJSONObject(i).getString("eventId")) ? deals.getJSONObject(i) : item;
            }
            // The deal is built from the catalogue entry's fields, as the deals list would hand
            // them on.
            MyDalaDeals deal = new MyDalaDeals();
            deal.setEventId(eventId);
            deal.setTitle(item.getString("title"));
            deal.setDescription(item.getString("description"));
            deal.setAmount(item.getInt("amount"));
            deal.setLocation(item.getString("location"));
            deal.setCityName(item.getString("cityName"));
            deal.setExpiryDate(item.getString("expiryDate"));
            // The email screen gets the deal, empty images and the same coordinates
            // DealsJobsTest.locationAllowed sets.
            EnterEmailIdActivity email = Robolectric.buildActivity(EnterEmailIdActivity.class, new Intent()
                    .putExtra("dealObj", deal).putExtra("images", "{}")
                    .putExtra("latitude", "18.5196").putExtra("longitude", "73.8553")).setup().get();
            ((EditText) email.findViewById(R.id.txtEmailId)).setText("buyer@example.com");
            Screens.tap(email, R.string.str_signin_continue);
            return next(DealSummaryActivity.class, 10000);
        } catch (Exception e) {
            // Checked JSON exceptions become an AssertionError, so callers need not declare them.
            throw new AssertionError(e);
        }
    }

    /** The summary of the 70.80 coffee deal, with nothing in the wallet, and its Proceed to pay. */
    static DealsPaymentOptionsActivity paymentOptions() {
        // Whatever the wallet lacks of the 70.80 total is left for the options screen, e.g. 50.80
        // with 20 in the wallet.
        DealSummaryActivity summary = summary("7001");
        summary.findViewById(R.id.btnProceedToPay).performClick();
        return next(DealsPaymentOptionsActivity.class, 5000);
    }

    /**
     * What the WebView does once the app posts the gateway form: the form page loads (here posted
     * by the test, as the page would be), submits itself and lands on order_response. Returns the
     * result screen the app opens.
     */
    static DealsPaymentResultActivity gateway(Activity screen, UserRecord user, String mode) {
        WebView web = screen.findViewById(R.id.wvPaymentGateway);
        // Waits for the screen to reveal its WebView.
        Screens.runUntil(() -> web.getVisibility() == View.VISIBLE, 10000);
        // The order just created is the user's last; its method must match mode, e.g. CC, PW, NB
        // or SC.
        UserRecord.Order order = user.orders.get(user.orders.size() - 1);
        assertEquals(mode, order.paymentMethod);
        // The app's WebViewClient is called by hand in the order a real load would call it: form
        // started, form finished, order_response started, order_response finished.
        WebViewClient client = shadowOf(web).getWebViewClient();
        String form = BackendServer.WWW_URL + "payment/form";
        client.onPageStarted(web, form, null);
        // The form is posted as the WebView would have posted it, and the page that comes back
        // must lead on to order_response.
        String page = Screens.postForm("www/payment/form", "op=renderAndSubmitFormForMobileApp&c=" + user.c + "&k=" + user.k
                + "&cart_id=" + order.cartId + "&payment_mode=" + mode);
        assertTrue(page, page.contains("order_response"));
        client.onPageFinished(web, form);
        String back = BackendServer.WWW_URL + "order_response";
        client.onPageStarted(web, back, null);
        client.onPageFinished(web, back);
        // Reaching order_response makes the screen finish and open the result, which is then
        // caught from the started intents.
        assertTrue(screen.isFinishing());
        DealsPaymentResultActivity result = next(DealsPaymentResultActivity.class, 5000);
        // The result is ready once it shows the cart id.
        Screens.runUntil(() -> texts(result).contains(order.cartId), 10000);
        return result;
    }

    @Test
    public void payByCardThroughGateway() {
        UserRecord user = Screens.signedIn("9833300001", "Meera", "Joshi");
        DealsPaymentOptionsActivity options = paymentOptions();
        assertTrue(texts(options).containsAll(List.of("Rs. 70.80", "Paytm Wallet", "Credit Card", "Debit Card", "Net Banking")));
        assertFalse(options.findViewById(R.id.listSavedCards).isShown());
        options.findViewById(R.id.layCCContainer).performClick();
        CCDCActivity card = next(CCDCActivity.class, 5000);
        // The order count is taken before the invalid try; an unchanged count 300 ms later shows a
        // bad number creates no order.
        int orders = user.orders.size();
        EditText number = card.findViewById(R.id.txtCardNumber);
        // 15 digits are refused with the field error.
        number.setText("411111111111111");
        ((EditText) card.findViewById(R.id.txtCvv)).setText("123");
        card.findViewById(R.id.btnProceedToPay).performClick();
        assertEquals(card.getString(R.string.str_please_enter_valid_card_number), number.getError().toString());
        Screens.runFor(300);
        assertEquals(orders, user.orders.size());

        // With 16 digits the card is accepted and goes to the gateway as CC.
        number.setText("4111111111111111");
        card.findViewById(R.id.btnProceedToPay).performClick();
        DealsPaymentResultActivity result = gateway(card, user, "CC");
        // The gateway answers this card as failed, and the order is marked FAILED.
        assertTrue(texts(result).containsAll(List.of(result.getString(R.string.str_payment_failed), "Credit Card", "Rs. 70.80")));
        assertEquals(UserRecord.Order.FAILED, user.orders.get(user.orders.size() - 1).status);
        // The card is kept by its first six digits.
        assertEquals("411111", user.savedCards.get(0).bin);
    }

    @Test
    public void paytmOtpBalanceAndPay() {
        UserRecord user = Screens.signedIn("9833300002", "Nitin", "Pawar");
        DealsPaymentOptionsActivity options = paymentOptions();
        options.findViewById(R.id.layPaytmContainer).performClick();
        PaytmActivity paytm = next(PaytmActivity.class, 5000);
        EditText mobile = paytm.findViewById(R.id.txtMobileNumber);
        // A 9-digit number gets a field error; the 10-digit one gets an OTP.
        mobile.setText("977700001");
        paytm.findViewById(R.id.btnRequestOtp).performClick();
        assertNotNull(mobile.getError());
        mobile.setText("9777000011");
        paytm.findViewById(R.id.btnRequestOtp).performClick();
        Screens.runUntil(() -> paytm.findViewById(R.id.txtOtp).isShown(), 10000);
        ((EditText) paytm.findViewById(R.id.txtOtp)).setText(BackendServer.get().lastOtp("9777000011"));
        Screens.tap(paytm, R.string.str_deals_verify_otp);
        Screens.runUntil(() -> paytm.findViewById(R.id.lblPaytmBalance).isShown(), 10000);
        // A zero balance shows the not-enough-funds notice and hides Pay now.
        assertTrue(texts(paytm).contains("Rs. 0.00"));
        assertTrue(paytm.findViewById(R.id.lblNotSufficientFunds).isShown());
        assertFalse(paytm.findViewById(R.id.btnPayNow).isShown());

        // Balance raised to 100 on the server, above 70.80; the flow is redone from the options
        // screen with a new OTP.
        BackendServer.get().state.paytmBalances.put("9777000011", 100.0);
        options.findViewById(R.id.layPaytmContainer).performClick();
        PaytmActivity again = next(PaytmActivity.class, 5000);
        ((EditText) again.findViewById(R.id.txtMobileNumber)).setText("9777000011");
        again.findViewById(R.id.btnRequestOtp).performClick();
        Screens.runUntil(() -> again.findViewById(R.id.txtOtp).isShown(), 10000);
        ((EditText) again.findViewById(R.id.txtOtp)).setText(BackendServer.get().lastOtp("9777000011"));
        Screens.tap(again, R.string.str_deals_verify_otp);
        Screens.runUntil(() -> again.findViewById(R.id.btnPayNow).isShown(), 10000);
        again.findViewById(R.id.btnPayNow).performClick();
        Screens.runUntil(() -> again.findViewById(R.id.wvPaymentGateway).getVisibility() == View.VISIBLE, 10000);
        // Pay now hides once the WebView shows.
        assertEquals(View.GONE, again.findViewById(R.id.btnPayNow).getVisibility());
        DealsPaymentResultActivity result = gateway(again, user, "PW");
        assertTrue(texts(result).contains("PayTM"));
    }

    @Test
    public void netBankingNeedsBank() {
        UserRecord user = Screens.signedIn("9833300003", "Gauri", "Bhat");
        DealsPaymentOptionsActivity options = paymentOptions();
        options.findViewById(R.id.layNetBankingContainer).performClick();
        NetBankingActivity bank = next(NetBankingActivity.class, 5000);
        // With no bank chosen, a toast asks for one and no order is made.
        int orders = user.orders.size();
        bank.findViewById(R.id.btnProceedToPay).performClick();
        assertEquals(bank.getString(R.string.str_please_select_your_bank), ShadowToast.getTextOfLatestToast());
        Screens.runFor(300);
        assertEquals(orders, user.orders.size());

        RadioGroup banks = bank.findViewById(R.id.rdoGrpNetBankingList);
        assertEquals(2, banks.getChildCount());
        ((EditText) bank.findViewById(R.id.txtLocationFilter)).setText("VID");
        assertEquals(1, banks.getChildCount());
        RadioButton vidarbha = (RadioButton) banks.getChildAt(0);
        assertEquals("Vidarbha State Bank", vidarbha.getText().toString());
        vidarbha.performClick();
        bank.findViewById(R.id.btnProceedToPay).performClick();
        DealsPaymentResultActivity result = gateway(bank, user, "NB");
        assertTrue(texts(result).contains("Net Banking"));
    }

    @Test
    public void savedCardPaysOrIsDeleted() throws Exception {
        UserRecord user = Screens.signedIn("9833300004", "Harsh", "Naik");
        // A card payment with storeCard 1, posted straight to the API, saves the card for this
        // user before the options screen opens.
        Screens.post("www/api/mobile", "op", "createMyDalaCart", "c", user.c, "k", user.k, "EventId", "7002",
                "couponCode", "", "prepareCart", "1", "paymentMethod", "DC", "cardNumber", "5212345678901234",
                "cvvNumber", "321", "expiryMonth", "04", "expiryYear", "2031", "storeCard", "1", "paymentBy", "0");
        DealsPaymentOptionsActivity options = paymentOptions();
        ListView cards = options.findViewById(R.id.listSavedCards);
        assertTrue(cards.isShown());
        // The saved card is listed masked, with its first six digits kept.
        assertTrue(Screens.visibleTexts(cards).toString(), Screens.visibleTexts(cards).contains("5212-34XX-XXXX-XXXX"));

        cards.performItemClick(cards.getChildAt(0), 0, 0);
        SavedCardActivity saved = next(SavedCardActivity.class, 5000);
        ((EditText) saved.findViewById(R.id.txtCvv)).setText("321");
        saved.findViewById(R.id.btnProceedToPay).performClick();
        // Paying with the saved card needs only its CVV and goes to the gateway as SC.
        assertTrue(texts(gateway(saved, user, "SC")).contains("Saved Card"));

        cards.performItemClick(cards.getChildAt(0), 0, 0);
        SavedCardActivity delete = next(SavedCardActivity.class, 5000);
        // Delete asks for confirmation, and the positive button removes the card.
        Screens.tap(delete, R.string.str_delete_card);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        Screens.runUntil(delete::isFinishing, 10000);
        assertEquals("Your card has been removed.", ShadowToast.getTextOfLatestToast());
        assertTrue(user.savedCards.isEmpty());
        // A fresh options screen built with the same intent no longer lists saved cards.
        DealsPaymentOptionsActivity again = Robolectric.buildActivity(DealsPaymentOptionsActivity.class, options.getIntent()).setup().get();
        assertFalse(again.findViewById(R.id.listSavedCards).isShown());
    }

    /** An order the gateway has not answered yet shows as received, to be processed shortly. */
    @Test
    public void resultOfPendingOrder() throws Exception {
        UserRecord user = Screens.signedIn("9833300005", "Isha", "Karve");
        String cartId = DealsJobsTest.order(user, "7002", "NB");
        // The result screen is built directly with the extras the app passes, for an NB order the
        // gateway has not answered.
        DealsPaymentResultActivity result = Robolectric.buildActivity(DealsPaymentResultActivity.class, new Intent()
                .putExtra("cartId", cartId).putExtra("paymentBy", "0").putExtra("paymentMethod", "NB")
                .putExtra("openedFrom", 1001)).setup().get();
        Screens.runUntil(() -> texts(result).contains(cartId), 10000);
        // It reads as received and to be processed shortly, with the order's amount.
        assertTrue(texts(result).containsAll(List.of(result.getString(R.string.str_order_received),
                result.getString(R.string.str_txn_will_be_processed_shortly), "Rs. 470.82")));
    }
}
