/*
 * Shows a deal's checkout summary and decides how the rest of the price gets paid. onCreate reads
 * the deal, the payment model and the amounts from the launching intent and fills the labels. It
 * then compares the final amount with the wallet balance to choose between the pay button and the
 * direct buy button. The wallet switch listener and both coupon callbacks repeat that choice
 * whenever isChecked or the amounts change. Coupon apply and remove post to the mobile API and
 * overwrite the amount fields with the server's reply. A session-timeout reply clears app data,
 * stops alarms and geofences, and sends the user to login with result 3000.
 */
package com.dalnovan.app.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.format.Formatter;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.dalnovan.app.R;
import com.dalnovan.app.application.Dalnovan;
import com.dalnovan.app.geofencing.GeofenceController;
import com.dalnovan.app.helper.DatabaseHelper;
import com.dalnovan.app.helper.PersistLangHelper;
import com.dalnovan.app.model.CodeLog;
import com.dalnovan.app.model.MyDalaDeals;
import com.dalnovan.app.model.PaymentOptionsModel;
import com.dalnovan.app.model.UserDetail;
import com.dalnovan.app.network.AndroidAsyncHttp;
import com.dalnovan.app.receivers.Alarm;
import com.dalnovan.app.receivers.BackgroundLocationReceptor;
import com.dalnovan.app.receivers.NotifiedLocationCleaner;
import com.dalnovan.app.util.Constants;
import com.dalnovan.app.util.TrackEventsUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Class which is used to show deal summary screen
 */
public class DealSummaryActivity extends AppCompatActivity {

    // Used for logging
    private String TAG = DealSummaryActivity.class.getName();

    // Our ctx
    private Context mCtx;
    /**
     * Obtained once in onCreate. It is used here to read the user record and, in the geofence
     * listener, to store error logs.
     */
    private DatabaseHelper dbHelper;
    /**
     * Supplies the getK and getC values that are sent as "k" and "c" with every createMyDalaCart
     * request.
     */
    private UserDetail userDetail;
    /**
     * Non-cancelable and shared by all three network calls. Each handler's onStart shows it, and
     * every success or failure callback dismisses it, so a tap cannot interrupt a request in
     * flight.
     */
    private ProgressDialog prgDialog;
    /**
     * The "configVars" preferences. Every place that changes the payable total writes the Gson
     * JSON of paymentOptionsModel here under "paymentOptionsModel", replacing the previous copy.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Supplies the language value sent as "lang" with each request.
     */
    private PersistLangHelper persistLangHelper;
    // Member variables
    private String mobileNumber, email, ipAddress, discountAmount,
            taxAmount, taxRate, productAmount, finalAmount, walletAmount,
            latitude, longitude;
    /**
     * The deal passed in as "dealObj". Its event id keys every cart request, and the object is
     * forwarded as is to the payment options screen.
     */
    private MyDalaDeals myDalaDeal;
    /**
     * Read from the intent. Its total amount is rewritten on every recompute to the part still to
     * be paid, so after the wallet is applied it can differ from finalAmount, which keeps the full
     * price.
     */
    private PaymentOptionsModel paymentOptionsModel;
    /**
     * Raw JSON text from the "images" extra. Only its "image5" entry is read here; the whole text
     * is forwarded to the next screen.
     */
    private String images;
    /**
     * Starts empty, so proceed-to-pay and buy requests carry no coupon until a server reply sets
     * one. Only the apply and remove callbacks assign it; the text box never writes it directly.
     */
    private String couponCode = "";
    /**
     * Starts true, so onCreate builds the summary as if the wallet switch were on. The switch
     * listener updates it, and the coupon callbacks read it to repeat the same button choice.
     */
    private boolean isChecked = true;
    /**
     * Null until a recompute reaches a branch that shows the pay button. It becomes "0" when the
     * switch is off or the balance parses to zero, and "2" when a positive balance covers part of
     * the total. Only onProceedToPay forwards it, and that needs the visible pay button.
     */
    private String paymentBy;

    /**
     * Builds the whole summary from the launching intent before any user input. The intent must
     * carry "dealObj" and "paymentOptionsModel", because both are dereferenced without a null
     * check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deal_summary);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        // getSupportActionBar is non-null here because setSupportActionBar was called with the
        // layout's toolbar on the line before. The up arrow it enables is handled in
        // onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_left_white);

        // Kept as a field so the anonymous listeners and HTTP handlers below can use the activity
        // as their context.
        mCtx = this;
        // Get instance of GeofenceController
        GeofenceController.getInstance().init(mCtx);

        // Created once and reused by every request, so its message is set again in each onStart.
        prgDialog = new ProgressDialog(mCtx);
        prgDialog.setCancelable(false);
        dbHelper = DatabaseHelper.getHelper(mCtx);
        // Read once. Later requests reuse this object, so it must already exist when this screen
        // opens.
        userDetail = dbHelper.getUserDetail();
        persistLangHelper = new PersistLangHelper(mCtx);
        sharedPreferences = getSharedPreferences("configVars", 0);
        // Read mobile number from shared preference
        SharedPreferences mobilePref = getSharedPreferences("mobileNumber",
                0);
        // Empty string when no number was saved. It is sent as "mobileNumber" and forwarded to the
        // next screen as read.
        mobileNumber = mobilePref.getString("keyMobileNumber", "");

        WifiManager wifiManager = (WifiManager) getApplicationContext()
                .getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        ipAddress = Formatter.formatIpAddress(wifiInfo.getIpAddress());

        if (getIntent() != null) {
            myDalaDeal = (MyDalaDeals) getIntent().getSerializableExtra("dealObj");
            paymentOptionsModel = (PaymentOptionsModel) getIntent().getSerializableExtra("paymentOptionsModel");
            images = getIntent().getStringExtra("images");
            email = getIntent().getStringExtra("email");
            latitude = getIntent().getStringExtra("latitude");
            longitude = getIntent().getStringExtra("longitude");

            // Amounts stay as server strings. They are parsed to numbers only where a comparison
            // or subtraction needs them, and a parse failure counts as zero.
            walletAmount = paymentOptionsModel.getWalletBalance().getTotalAmount();
            finalAmount = paymentOptionsModel.getTotalAmount();
            productAmount = String.valueOf(myDalaDeal.getAmount());
            taxRate = paymentOptionsModel.getTotalTaxRate();
            taxAmount = paymentOptionsModel.getTotalTaxAmount();
            // No coupon is applied yet, so the discount label starts at zero. Only a coupon reply
            // replaces it.
            discountAmount = "0";

            ImageView imgDealLogo = (ImageView) findViewById(R.id.imgDealLogo);
            Picasso picassoObj = Picasso.with(mCtx);

            // Load deal image if present
            try {
                // Picasso loads the URL in the background. The placeholder shows while loading and
                // stays if the download fails.
                picassoObj.load(new JSONObject(images).getString("image5"))
                        .placeholder(R.drawable.ic_deals_placeholder)
                        .error(R.drawable.ic_deals_placeholder)
                        .into(imgDealLogo);
            } catch (JSONException e) {
                // Reached when images is not valid JSON or has no "image5" key. The placeholder
                // resource is loaded directly.
                picassoObj.load(R.drawable.ic_deals_placeholder)
                        .into(imgDealLogo);
            }

            TextView lblDealHeader = (TextView) findViewById(R.id.lblDealHeader);
            lblDealHeader.setText(myDalaDeal.getTitle());

            TextView lblDealDescription = (TextView) findViewById(R.id.lblDealDescription);
            lblDealDescription.setText(myDalaDeal.getDescription());

            TextView lblDealPrice = (TextView) findViewById(R.id.lblDealPrice);
            lblDealPrice.setText(String.format(getString(R.string.str_rs_amount), productAmount));

            TextView lblExpiryDate = (TextView) findViewById(R.id.lblExpiryDate);
            lblExpiryDate.setText(String.format(getString(R.string.str_valid_till), myDalaDeal.getExpiryDate()));

            TextView lblDealAddress = (TextView) findViewById(R.id.lblDealAddress);
            // Location and city are joined with a comma; a null part would show as the text
            // "null".
            lblDealAddress.setText(myDalaDeal.getLocation() + ", " + myDalaDeal.getCityName());

            TextView lblPlanPrice = (TextView) findViewById(R.id.lblPlanPrice);
            // Plan price and deal price start with the same value, but only this label is
            // refreshed when a coupon reply changes productAmount.
            lblPlanPrice.setText(String.format(getString(R.string.str_rs_amount), productAmount));

            TextView lblDiscount = (TextView) findViewById(R.id.lblDiscount);
            lblDiscount.setText(String.format(getString(R.string.str_rs_minus_amount), discountAmount));

            TextView lblTaxAmount = (TextView) findViewById(R.id.lblTaxAmount);
            lblTaxAmount.setText(String.format(getString(R.string.str_rs_amount), taxAmount));

            TextView lblTaxPercentage = (TextView) findViewById(R.id.lblTaxPercentage);
            lblTaxPercentage.setText(String.format(getString(R.string.str_tax_deals_summary), taxRate));

            TextView lblDalnovanWalletBalance = (TextView) findViewById(R.id.lblDalnovanWalletBalance);
            lblDalnovanWalletBalance.setText(String.format(getString(R.string.str_rs_amount), walletAmount));

            Button btnProceedToPay = (Button) findViewById(R.id.btnProceedToPay);
            // Initial label, overwritten below whenever the wallet reduces the amount due.
            // finalAmount must parse as a float here, or Float.valueOf throws
            // NumberFormatException and onCreate fails.
            btnProceedToPay.setText(String.format(getString(R.string.str_proceed_to_pay), Float.valueOf(finalAmount)));

            Button btnBuyDeal = (Button) findViewById(R.id.btnBuyDeal);

            // The terms sentence is a span string, so only a part of it becomes a tappable link.
            SpannableString ss = SpannableString.valueOf(getString(R.string.str_terms_checkout));
            // Opens the terms screen when the linked words are tapped and records the tap.
            ClickableSpan clickableSpan = new ClickableSpan() {
                public void onClick(View textView) {
                    Intent termsConditionActInt = new Intent(mCtx, TermsConditionsActivity.class);
                    startActivity(termsConditionActInt);
                    TrackEventsUtil.trackEvent(mCtx, "Button tap", "Terms condition check tapped",
                            "B0036", -1);
                }

                // Keeps the default link drawing, including its colour, but removes the underline.
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                }
            };
            // The clickable range is characters 32 to 50 of the str_terms_checkout text. Every
            // translation of that resource must be at least 50 characters long, or setSpan throws,
            // and the link covers whatever words sit at those positions.
            ss.setSpan(clickableSpan, 32, 50, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            TextView txtTermsAndConditions = (TextView) findViewById(R.id.txtTermsAndConditions);
            txtTermsAndConditions.setText(ss);
            // LinkMovementMethod routes taps to the ClickableSpan; without it the text would not
            // react to touch.
            txtTermsAndConditions.setMovementMethod(LinkMovementMethod.getInstance());
            // A transparent highlight hides the coloured box that would otherwise flash behind the
            // link when it is pressed.
            txtTermsAndConditions.setHighlightColor(Color.TRANSPARENT);

            // A non-numeric balance is treated as zero, which leads to the no-wallet branch below.
            double walletBalance = 0;
            try {
                walletBalance = Double.parseDouble(walletAmount);
            } catch (NumberFormatException ignored) {
            }

            // A non-numeric final amount also becomes zero, which with the switch off shows the
            // buy button.
            double payableAmount = 0;
            try {
                payableAmount = Double.parseDouble(finalAmount);
            } catch (NumberFormatException ignored) {
            }

            // The same decision appears in the switch listener and both coupon callbacks, so a
            // change to the rule must be made in all four places. With final 150 and wallet 200,
            // 150 - 200 = -50 <= 0 and the buy button shows. With wallet 100, the remainder is 50,
            // paymentBy is "2" and the pay button shows 50. With wallet 0, paymentBy is "0" and
            // 150 is due.
            if (isChecked) {
                if (payableAmount - walletBalance <= 0) {
                    // INVISIBLE keeps the pay button's space in the layout, while GONE on the
                    // other button removes its space.
                    btnProceedToPay.setVisibility(View.INVISIBLE);
                    btnBuyDeal.setVisibility(View.VISIBLE);
                } else {
                    // An exact zero balance means the wallet contributes nothing, so the payment
                    // is not marked as split.
                    if (walletBalance == 0) {
                        paymentBy = "0";
                    } else {
                        paymentBy = "2";
                    }

                    double remainingAmount = payableAmount - walletBalance;
                    btnProceedToPay.setText(String.format(getString(R.string.str_proceed_to_pay), remainingAmount));
                    // The model total becomes the remainder, not the full price, and this is the
                    // value the next screen receives. It is formatted with Locale.ENGLISH here, so
                    // the digits and decimal mark stay ASCII and a dot whatever the device language.
                    paymentOptionsModel.setTotalAmount(String.format(Locale.ENGLISH, getString(R.string.str_decimal_2_places), remainingAmount));

                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // Stored right after the total changes so that the saved copy matches the
                    // model object sent later in intents.
                    editor.putString("paymentOptionsModel", new Gson().toJson(paymentOptionsModel));
                    editor.apply();

                    btnProceedToPay.setVisibility(View.VISIBLE);
                    btnBuyDeal.setVisibility(View.GONE);
                }
            } else {
                // With the wallet switch off the full final amount is due, so the model total is
                // reset to finalAmount. This undoes any remainder written before.
                paymentBy = "0";
                paymentOptionsModel.setTotalAmount(finalAmount);

                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("paymentOptionsModel", new Gson().toJson(paymentOptionsModel));
                editor.apply();

                // Only an exact zero counts here. A coupon that makes the final amount "0.00"
                // parses to 0.0 and shows the buy button.
                if (payableAmount == 0) {
                    btnProceedToPay.setVisibility(View.INVISIBLE);
                    btnBuyDeal.setVisibility(View.VISIBLE);
                } else {
                    btnProceedToPay.setText(String.format(getString(R.string.str_proceed_to_pay), Float.valueOf(finalAmount)));
                    btnProceedToPay.setVisibility(View.VISIBLE);
                    btnBuyDeal.setVisibility(View.GONE);
                }
            }
        }

        // The listener is attached after the initial computation and is not called for the current
        // state, so onCreate has to do its own first pass above. This code runs even when the
        // intent branch was skipped.
        SwitchCompat chkUseDalnovanWallet = (SwitchCompat) findViewById(R.id.chkUseDalnovanWallet);
        chkUseDalnovanWallet.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isUseWallet) {
                // Saved so that later coupon replies recompute with the current switch state.
                isChecked = isUseWallet;

                double walletBalance = 0;
                try {
                    walletBalance = Double.parseDouble(walletAmount);
                } catch (NumberFormatException ignored) {
                }

                double payableAmount = 0;
                try {
                    payableAmount = Double.parseDouble(finalAmount);
                } catch (NumberFormatException ignored) {
                }

                // Looked up again because the button variables in onCreate are not visible inside
                // this listener.
                Button btnProceedToPay = (Button) findViewById(R.id.btnProceedToPay);
                Button btnBuyDeal = (Button) findViewById(R.id.btnBuyDeal);

                if (isChecked) {

                    // Same comparison as in onCreate, using the amounts as they stand now, which
                    // may already include a coupon.
                    if (payableAmount - walletBalance <= 0) {
                        btnProceedToPay.setVisibility(View.INVISIBLE);
                        btnBuyDeal.setVisibility(View.VISIBLE);
                    } else {
                        if (walletBalance == 0) {
                            paymentBy = "0";
                        } else {
                            paymentBy = "2";
                        }

                        double remainingAmount = payableAmount - walletBalance;
                        btnProceedToPay.setText(String.format(getString(R.string.str_proceed_to_pay), remainingAmount));
                        // Locale.ENGLISH keeps ASCII digits and a dot decimal mark whatever the
                        // device language is.
                        paymentOptionsModel.setTotalAmount(String.format(Locale.ENGLISH, getString(R.string.str_decimal_2_places), remainingAmount));

                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("paymentOptionsModel", new Gson().toJson(paymentOptionsModel));
                        editor.apply();

                        btnProceedToPay.setVisibility(View.VISIBLE);
                        btnBuyDeal.setVisibility(View.GONE);
                    }

                    TrackEventsUtil.trackEvent(mCtx, "Button tap", "Dalnovan wallet switch on",
                            "B0033", -1);
                } else {
                    // Turning the wallet off always restores the full amount and the "0" payment
                    // mode.
                    paymentBy = "0";
                    paymentOptionsModel.setTotalAmount(finalAmount);

                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("paymentOptionsModel", new Gson().toJson(paymentOptionsModel));
                    editor.apply();

                    if (payableAmount == 0) {
                        btnProceedToPay.setVisibility(View.INVISIBLE);
                        btnBuyDeal.setVisibility(View.VISIBLE);
                    } else {
                        btnProceedToPay.setText(String.format(getString(R.string.str_proceed_to_pay), Float.valueOf(finalAmount)));
                        btnProceedToPay.setVisibility(View.VISIBLE);
                        btnBuyDeal.setVisibility(View.GONE);
                    }

                    TrackEventsUtil.trackEvent(mCtx, "Button tap", "Dalnovan wallet switch off",
                            "B0034", -1);
                }
            }
        });

        // Screen load event
        TrackEventsUtil.trackEvent(mCtx, "Screen load", "Deals Summary Screen",
                "P0012", -1);
    }

    /**
     * Returns true for every item, which consumes all menu events; only the up arrow does
     * anything.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Closes without setting a result, so the caller gets the default canceled result.
                finish();
                TrackEventsUtil.trackEvent(mCtx, "Button tap", "Back tapped",
                        "B0030", -1);
                break;
            default:
                break;
        }

        return true;
    }

    /**
     * Replies only to the payment options screen started with request code 1002. RESULT_OK or 3000
     * is passed unchanged to this activity's caller and this screen closes. Any other result
     * leaves the summary open so the user can try again. 3000 is also the code the session-expiry
     * dialog below sets.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data1) {
        if ((requestCode == Constants.REQUEST_EXIT)
                && ((resultCode == RESULT_OK) || (resultCode == Constants.RESULT_SESSION_EXPIRED))) {
            setResult(resultCode);
            finish();
        }
    }

    /**
     * Click handler from the layout. It hands the next screen the current amounts, which may
     * include coupon changes, plus the model carrying the remaining total and the payment mode
     * chosen by the last recompute.
     */
    public void onProceedToPay(View view) {
        Intent dealsPaymentOptionsActInt = new Intent(mCtx,
                DealsPaymentOptionsActivity.class);
        dealsPaymentOptionsActInt.putExtra("dealObj", myDalaDeal);
        dealsPaymentOptionsActInt.putExtra("images", images);
        dealsPaymentOptionsActInt.putExtra("email", email);
        dealsPaymentOptionsActInt.putExtra("latitude", latitude);
        dealsPaymentOptionsActInt.putExtra("longitude", longitude);
        dealsPaymentOptionsActInt.putExtra("mobileNumber", mobileNumber);
        dealsPaymentOptionsActInt.putExtra("ipAddress", ipAddress);
        // The model carries the remainder after the wallet, while finalAmount below is still the
        // full price.
        dealsPaymentOptionsActInt.putExtra("paymentOptionsModel", paymentOptionsModel);
        dealsPaymentOptionsActInt.putExtra("couponCode", couponCode);
        dealsPaymentOptionsActInt.putExtra("finalAmount", finalAmount);
        dealsPaymentOptionsActInt.putExtra("walletAmount", walletAmount);
        dealsPaymentOptionsActInt.putExtra("productAmount", productAmount);
        dealsPaymentOptionsActInt.putExtra("taxRate", taxRate);
        dealsPaymentOptionsActInt.putExtra("taxAmount", taxAmount);
        dealsPaymentOptionsActInt.putExtra("discountAmount", discountAmount);
        dealsPaymentOptionsActInt.putExtra("paymentBy", paymentBy);
        dealsPaymentOptionsActInt.putExtra("openedFrom", Constants.OPENED_FROM_DEALS);
        // Request code 1002 must match the check in onActivityResult, or results from the payment
        // screen are ignored.
        startActivityForResult(dealsPaymentOptionsActInt, Constants.REQUEST_EXIT);
        TrackEventsUtil.trackEvent(mCtx, "Button tap", "Proceed to pay tapped",
                "B0037", -1);
    }

    /**
     * Click handler for the coupon button. An empty box only shows a toast and sends no request.
     */
    public void onApplyCoupon(View view) {
        EditText txtCouponCode = (EditText) findViewById(R.id.txtCouponCode);
        // This local variable shadows the field. The field changes only when the server confirms
        // the coupon.
        String couponCode = txtCouponCode.getText().toString();

        // Only length is checked, so a code made of spaces is still sent to the server.
        if (couponCode.length() == 0) {
            Toast.makeText(mCtx, "Please enter coupon code",
                    Toast.LENGTH_LONG).show();
        } else {
            applyCoupon(couponCode);
            TrackEventsUtil.trackEvent(mCtx, "Button tap", "Coupon apply tapped ",
                    "B0031", -1);
        }
    }

    /**
     * Click handler for the remove button, which is visible only after a coupon has been applied.
     */
    public void onRemoveCoupon(View view) {
        removeCoupon();
        TrackEventsUtil.trackEvent(mCtx, "Button tap", "Remove coupon tapped ",
                "B0032", -1);
    }

    /**
     * Asks the server to recompute the cart with the given coupon, with both prepare flags at "0".
     * On success it replaces the amount fields, locks the coupon box and reruns the wallet
     * decision.
     */
    public void applyCoupon(String couponText) {
        RequestParams createMyDalaCartParams = new RequestParams();
        createMyDalaCartParams.put("k", userDetail.getK());
        createMyDalaCartParams.put("c", userDetail.getC());
        createMyDalaCartParams.put("couponCode", couponText);
        createMyDalaCartParams.put("prepareCart", "0");
        createMyDalaCartParams.put("prepareOrder", "0");
        createMyDalaCartParams.put("cycleId", "7");
        createMyDalaCartParams.put("Email", email);
        createMyDalaCartParams.put("Qty", "1");
        createMyDalaCartParams.put("mobileNumber", mobileNumber);
        createMyDalaCartParams.put("transactionType", "0");
        createMyDalaCartParams.put("ipAddress", ipAddress);
        createMyDalaCartParams.put("nodeType", "offer_zone");
        createMyDalaCartParams.put("EventId", myDalaDeal.getEventId());
        createMyDalaCartParams.put("latitude", latitude);
        createMyDalaCartParams.put("longitude", longitude);
        createMyDalaCartParams.put("paymentGatewayName", "wallet");
        createMyDalaCartParams.put("op", "createMyDalaCart");
        // Same language source as every other request, so server messages shown in toasts follow
        // the saved language.
        createMyDalaCartParams.put("lang", persistLangHelper.getCurrentPersistLang());

        //send post request to create my dala cart on server
        AndroidAsyncHttp.post(mCtx, getString(R.string.mobile_api_url), 5 * 60 * 1000,
                createMyDalaCartParams, new JsonHttpResponseHandler() {
                    // Runs before the request is sent, so the dialog is up for the whole round
                    // trip.
                    @Override
                    public void onStart() {
                        super.onStart();
                        prgDialog.setMessage(getString(R.string.str_processing_please_wait));
                        prgDialog.show();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            // Dismissed first so that every path leaves the dialog closed,
                            // including one that ends in a JSONException.
                            prgDialog.dismiss();
                            String result = response.getString("result");
                            if (result.equalsIgnoreCase("success")) {
                                // Track API call
                                TrackEventsUtil.trackEvent(mCtx, "API call",
                                        "createMyDalaCart - Apply coupon", "A0013", 100);

                                // Data
                                JSONObject dataObj = response.getJSONObject("data");
                                // All six values are read before any label changes, so a reply
                                // missing one of them leaves the screen untouched. The wallet
                                // amount is not in the reply and keeps its intent value.
                                couponCode = dataObj.getString("couponCode");
                                finalAmount = dataObj.getString("finalAmount");
                                productAmount = dataObj.getString("productAmount");
                                taxRate = dataObj.getString("taxRate");
                                taxAmount = dataObj.getString("taxAmount");
                                discountAmount = dataObj.getString("discountAmount");

                                TextView lblPlanPrice = (TextView) findViewById(R.id.lblPlanPrice);
                                lblPlanPrice.setText(String.format(getString(R.string.str_rs_amount), productAmount));

                                TextView lblDiscount = (TextView) findViewById(R.id.lblDiscount);
                                lblDiscount.setText(String.format(getString(R.string.str_rs_minus_amount), discountAmount));

                                TextView lblTaxAmount = (TextView) findViewById(R.id.lblTaxAmount);
                                lblTaxAmount.setText(String.format(getString(R.string.str_rs_amount), taxAmount));

                                TextView lblTaxPercentage = (TextView) findViewById(R.id.lblTaxPercentage);
                                lblTaxPercentage.setText(String.format(getString(R.string.str_tax_deals_summary), taxRate));

                                Button btnProceedToPay = (Button) findViewById(R.id.btnProceedToPay);
                                // Shows the full new final amount for now. The recompute below
                                // replaces this text when the wallet covers part of it.
                                btnProceedToPay.setText(String.format(getString(R.string.str_proceed_to_pay), Float.valueOf(finalAmount)));

                                ImageButton btnApplyCoupon = (ImageButton) findViewById(R.id.btnApplyCoupon);
                                // Swapping the buttons and disabling the box allow only one coupon
                                // at a time; removing it is the only way back.
                                btnApplyCoupon.setVisibility(View.GONE);

                                ImageButton btnRemoveCoupon = (ImageButton) findViewById(R.id.btnRemoveCoupon);
                                btnRemoveCoupon.setVisibility(View.VISIBLE);

                                EditText txtCouponCode = (EditText) findViewById(R.id.txtCouponCode);
                                txtCouponCode.setEnabled(false);

                                // Read after the labels change. If "message" is missing, the
                                // handler stops here with the labels updated but the buttons not
                                // recomputed.
                                String message = response.getString("message");
                                Toast.makeText(mCtx, message,
                                        Toast.LENGTH_LONG).show();

                                // The wallet balance is reparsed from the unchanged intent value.
                                double walletBalance = 0;
                                try {
                                    walletBalance = Double.parseDouble(walletAmount);
                                } catch (NumberFormatException ignored) {

                                }

                                double payableAmount = 0;
                                try {
                                    payableAmount = Double.parseDouble(finalAmount);
                                } catch (NumberFormatException ignored) {
                                }

                                Button btnBuyDeal = (Button) findViewById(R.id.btnBuyDeal);
                                // Same decision as in onCreate with the coupon-adjusted total. For
                                // example, a coupon lowering the final amount from 150 to 90 with
                                // a wallet of 100 gives -10, so the buy button replaces the pay
                                // button.
                                if (isChecked) {
                                    if (payableAmount - walletBalance <= 0) {
                                        btnProceedToPay.setVisibility(View.INVISIBLE);
                                        btnBuyDeal.setVisibility(View.VISIBLE);
                                    } else {
                                        if (walletBalance == 0) {
                                            paymentBy = "0";
                                        } else {
                                            paymentBy = "2";
                                        }

                                        double remainingAmount = payableAmount - walletBalance;
                                        btnProceedToPay.setText(String.format(getString(R.string.str_proceed_to_pay), remainingAmount));
                                        paymentOptionsModel.setTotalAmount(String.format(Locale.ENGLISH, getString(R.string.str_decimal_2_places), remainingAmount));

                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                        editor.putString("paymentOptionsModel", new Gson().toJson(paymentOptionsModel));
                                        editor.apply();

                                        btnProceedToPay.setVisibility(View.VISIBLE);
                                        btnBuyDeal.setVisibility(View.GONE);
                                    }
                                } else {
                                    paymentBy = "0";
                                    paymentOptionsModel.setTotalAmount(finalAmount);

                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putString("paymentOptionsModel", new Gson().toJson(paymentOptionsModel));
                                    editor.apply();

                                    if (payableAmount == 0) {
                                        btnProceedToPay.setVisibility(View.INVISIBLE);
                                        btnBuyDeal.setVisibility(View.VISIBLE);
                                    } else {
                                        btnProceedToPay.setText(String.format(getString(R.string.str_proceed_to_pay), Float.valueOf(finalAmount)));
                                        btnProceedToPay.setVisibility(View.VISIBLE);
                                        btnBuyDeal.setVisibility(View.GONE);
                                    }
                                }
                            } else {
                                // check if the reason of failure is session timeout
                                if (!response.has("error")) {
                                    // A failure without an "error" key is an ordinary rejection,
                                    // and the server's message is shown as is.
                                    String message = response.getString("message");
                                    // Show server response in Toast
                                    Toast.makeText(mCtx, message,
                                            Toast.LENGTH_LONG).show();
                                    // Track API call
                                    TrackEventsUtil.trackEvent(mCtx, "API call",
                                            "createMyDalaCart - Apply coupon", "A0013", 300);
                                } else {
                                    // Timeout detection: when "error" is present, "data.result" is
                                    // compared case-insensitively with "timeout". A missing "data"
                                    // throws JSONException, and only the stack trace follows.
                                    JSONObject errorObj = response.getJSONObject("data");
                                    String errorMessage = errorObj.getString("result");
                                    if (errorMessage.equalsIgnoreCase("timeout")) {
                                        // session timed out
                                        logoutUserAndShowAlertDialog();
                                    } else {
                                        String message = response.getString("message");
                                        // Show server response in Toast
                                        Toast.makeText(mCtx, message,
                                                Toast.LENGTH_LONG).show();
                                        // Track API call
                                        TrackEventsUtil.trackEvent(mCtx, "API call",
                                                "createMyDalaCart - Apply coupon", "A0013", 300);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            // Any missing key ends the handler here; the dialog was already
                            // dismissed, so the user sees no message.
                            e.printStackTrace();
                        } catch (Exception ignore) {
                        }
                    }

                    // A JSON array body is not used; the dialog is closed and nothing else
                    // changes.
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

                        try {
                            prgDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        // Track API call
                        TrackEventsUtil.trackEvent(mCtx, "API call",
                                "createMyDalaCart - Apply coupon", "A0013", 400);
                        // The default text joins the throwable's message and the status, for
                        // example "<message>: 503". Codes 0, 404 and 500 are replaced by the
                        // matching localized strings.
                        String errorMessage = throwable.getMessage() + ": "
                                + statusCode;
                        switch (statusCode) {
                            case 0:
                                errorMessage = getString(R.string.str_error_0);
                                break;
                            case 404:
                                errorMessage = getString(R.string.str_error_404);
                                break;
                            case 500:
                                errorMessage = getString(R.string.str_error_500);
                                break;
                        }
                        // Hide Progress Dialog
                        try {
                            // Wrapped in a try so that an error while closing the dialog still
                            // lets the toast below appear.
                            prgDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Toast.makeText(mCtx, errorMessage, Toast.LENGTH_LONG).show();
                    }

                    // Same handling as above for a failure whose body is plain text rather than
                    // JSON.
                    @Override
                    public void onFailure(int statusCode,
                                          Header[] headers, String responseBody,
                                          Throwable error) {
                        // Track API call
                        TrackEventsUtil.trackEvent(mCtx, "API call",
                                "createMyDalaCart - Apply coupon", "A0013", 400);
                        String errorMessage = error.getMessage() + ": " + statusCode;
                        switch (statusCode) {
                            case 0:
                                errorMessage = getString(R.string.str_error_0);
                                break;
                            case 404:
                                errorMessage = getString(R.string.str_error_404);
                                break;
                            case 500:
                                errorMessage = getString(R.string.str_error_500);
                                break;
                        }
                        // Hide Progress Dialog
                        try {
                            prgDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Toast.makeText(mCtx, errorMessage, Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Sends the same request as applyCoupon but with an empty coupon, so the server recomputes the
     * cart without a discount. The start event is logged before sending, unlike in applyCoupon,
     * which logs it only on success.
     */
    public void removeCoupon() {
        // Track API call
        TrackEventsUtil.trackEvent(mCtx, "API call",
                "createMyDalaCart - Remove coupon", "A0014", 100);
        // Request parameters
        RequestParams createMyDalaCartParams = new RequestParams();
        createMyDalaCartParams.put("k", userDetail.getK());
        createMyDalaCartParams.put("c", userDetail.getC());
        createMyDalaCartParams.put("couponCode", "");
        createMyDalaCartParams.put("prepareCart", "0");
        createMyDalaCartParams.put("prepareOrder", "0");
        createMyDalaCartParams.put("cycleId", "7");
        createMyDalaCartParams.put("Email", email);
        createMyDalaCartParams.put("Qty", "1");
        createMyDalaCartParams.put("mobileNumber", mobileNumber);
        createMyDalaCartParams.put("transactionType", "0");
        createMyDalaCartParams.put("ipAddress", ipAddress);
        createMyDalaCartParams.put("nodeType", "offer_zone");
        createMyDalaCartParams.put("EventId", myDalaDeal.getEventId());
        createMyDalaCartParams.put("latitude", latitude);
        createMyDalaCartParams.put("longitude", longitude);
        createMyDalaCartParams.put("paymentGatewayName", "wallet");
        createMyDalaCartParams.put("op", "createMyDalaCart");
        createMyDalaCartParams.put("lang", persistLangHelper.getCurrentPersistLang());

        //send post request to create my dala cart on server
        AndroidAsyncHttp.post(mCtx, getString(R.string.mobile_api_url), 5 * 60 * 1000,
                createMyDalaCartParams, new JsonHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        prgDialog.setMessage(getString(R.string.str_processing_please_wait));
                        prgDialog.show();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            prgDialog.dismiss();
                            String result = response.getString("result");
                            if (result.equalsIgnoreCase("success")) {
                                // Track API call
                                TrackEventsUtil.trackEvent(mCtx, "API call",
                                        "createMyDalaCart - Remove coupon", "A0014", 200);

                                // Data
                                JSONObject dataObj = response.getJSONObject("data");
                                // Whatever coupon value the server returns replaces the field, and
                                // later buy or pay requests carry it.
                                couponCode = dataObj.getString("couponCode");
                                finalAmount = dataObj.getString("finalAmount");
                                productAmount = dataObj.getString("productAmount");
                                taxRate = dataObj.getString("taxRate");
                                taxAmount = dataObj.getString("taxAmount");
                                discountAmount = dataObj.getString("discountAmount");

                                TextView lblPlanPrice = (TextView) findViewById(R.id.lblPlanPrice);
                                lblPlanPrice.setText(String.format(getString(R.string.str_rs_amount), productAmount));

                                TextView lblDiscount = (TextView) findViewById(R.id.lblDiscount);
                                lblDiscount.setText(String.format(getString(R.string.str_rs_minus_amount), discountAmount));

                                TextView lblTaxAmount = (TextView) findViewById(R.id.lblTaxAmount);
                                lblTaxAmount.setText(String.format(getString(R.string.str_rs_amount), taxAmount));

                                TextView lblTaxPercentage = (TextView) findViewById(R.id.lblTaxPercentage);
                                lblTaxPercentage.setText(String.format(getString(R.string.str_tax_deals_summary), taxRate));

                                Button btnProceedToPay = (Button) findViewById(R.id.btnProceedToPay);
                                btnProceedToPay.setText(String.format(getString(R.string.str_proceed_to_pay), Float.valueOf(finalAmount)));

                                EditText txtCouponCode = (EditText) findViewById(R.id.txtCouponCode);
                                // The box is cleared and re-enabled so a new code can be typed and
                                // applied.
                                txtCouponCode.setText("");
                                txtCouponCode.setEnabled(true);

                                ImageButton btnApplyCoupon = (ImageButton) findViewById(R.id.btnApplyCoupon);
                                btnApplyCoupon.setVisibility(View.VISIBLE);

                                ImageButton btnRemoveCoupon = (ImageButton) findViewById(R.id.btnRemoveCoupon);
                                btnRemoveCoupon.setVisibility(View.GONE);

                                // A fixed English message is shown here instead of the server's
                                // message.
                                Toast.makeText(mCtx, "Coupon code removed successfully",
                                        Toast.LENGTH_LONG).show();

                                // The wallet balance is again parsed from the intent value, which
                                // the coupon calls never change.
                                double walletBalance = 0;
                                try {
                                    walletBalance = Double.parseDouble(walletAmount);
                                } catch (NumberFormatException ignored) {

                                }

                                double payableAmount = 0;
                                try {
                                    payableAmount = Double.parseDouble(finalAmount);
                                } catch (NumberFormatException ignored) {
                                }

                                Button btnBuyDeal = (Button) findViewById(R.id.btnBuyDeal);
                                // Reruns the wallet decision with the restored total. For example,
                                // a final amount back to 150 with a wallet of 100 shows the pay
                                // button for 50 again.
                                if (isChecked) {
                                    if (payableAmount - walletBalance <= 0) {
                                        btnProceedToPay.setVisibility(View.INVISIBLE);
                                        btnBuyDeal.setVisibility(View.VISIBLE);
                                    } else {
                                        if (walletBalance == 0) {
                                            paymentBy = "0";
                                        } else {
                                            paymentBy = "2";
                                        }

                                        double remainingAmount = payableAmount - walletBalance;
                                        btnProceedToPay.setText(String.format(getString(R.string.str_proceed_to_pay), remainingAmount));
                                        paymentOptionsModel.setTotalAmount(String.format(Locale.ENGLISH, getString(R.string.str_decimal_2_places), remainingAmount));

                                        SharedPreferences.Editor editor = sharedPreferences.edit();
                                        editor.putString("paymentOptionsModel", new Gson().toJson(paymentOptionsModel));
                                        editor.apply();

                                        btnProceedToPay.setVisibility(View.VISIBLE);
                                        btnBuyDeal.setVisibility(View.GONE);
                                    }
                                } else {
                                    paymentBy = "0";
                                    paymentOptionsModel.setTotalAmount(finalAmount);

                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                    editor.putString("paymentOptionsModel", new Gson().toJson(paymentOptionsModel));
                                    editor.apply();

                                    if (payableAmount == 0) {
                                        btnProceedToPay.setVisibility(View.INVISIBLE);
                                        btnBuyDeal.setVisibility(View.VISIBLE);
                                    } else {
                                        btnProceedToPay.setText(String.format(getString(R.string.str_proceed_to_pay), Float.valueOf(finalAmount)));
                                        btnProceedToPay.setVisibility(View.VISIBLE);
                                        btnBuyDeal.setVisibility(View.GONE);
                                    }
                                }
                            } else {
                                // check if the reason of failure is session timeout
                                if (!response.has("error")) {
                                    // Rejection without an "error" key: the server message is
                                    // shown and the coupon stays applied.
                                    String message = response.getString("message");
                                    // Show server response in Toast
                                    Toast.makeText(mCtx, message,
                                            Toast.LENGTH_LONG).show();
                                    // Track API call
                                    TrackEventsUtil.trackEvent(mCtx, "API call",
                                            "createMyDalaCart - Remove coupon", "A0014", 300);
                                } else {
                                    // Same timeout check as in applyCoupon: "data.result" equal to
                                    // "timeout", ignoring case, logs the user out.
                                    JSONObject errorObj = response.getJSONObject("data");
                                    String errorMessage = errorObj.getString("result");
                                    if (errorMessage.equalsIgnoreCase("timeout")) {
                                        // session timed out
                                        logoutUserAndShowAlertDialog();
                                    } else {
                                        String message = response.getString("message");
                                        // Show server response in Toast
                                        Toast.makeText(mCtx, message,
                                                Toast.LENGTH_LONG).show();
                                        // Track API call
                                        TrackEventsUtil.trackEvent(mCtx, "API call",
                                                "createMyDalaCart - Remove coupon", "A0014", 300);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            // A missing key ends processing silently after the dialog is closed,
                            // and the coupon UI stays as it was.
                            e.printStackTrace();
                        } catch (Exception ignored) {
                        }
                    }

                    // An array body only closes the dialog.
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

                        try {
                            prgDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        // Track API call
                        TrackEventsUtil.trackEvent(mCtx, "API call",
                                "createMyDalaCart - Remove coupon", "A0014", 400);
                        // Built the same way as in applyCoupon: the throwable message plus the
                        // status, unless the status has its own string.
                        String errorMessage = throwable.getMessage() + ": "
                                + statusCode;
                        switch (statusCode) {
                            case 0:
                                errorMessage = getString(R.string.str_error_0);
                                break;
                            case 404:
                                errorMessage = getString(R.string.str_error_404);
                                break;
                            case 500:
                                errorMessage = getString(R.string.str_error_500);
                                break;
                        }
                        // Hide Progress Dialog
                        try {
                            prgDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Toast.makeText(mCtx, errorMessage, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFailure(int statusCode,
                                          Header[] headers, String responseBody,
                                          Throwable error) {
                        // Track API call
                        TrackEventsUtil.trackEvent(mCtx, "API call",
                                "createMyDalaCart - Remove coupon", "A0014", 400);
                        // Text-body failure path, built the same way as the JSON failure above.
                        String errorMessage = error.getMessage() + ": " + statusCode;
                        switch (statusCode) {
                            case 0:
                                errorMessage = getString(R.string.str_error_0);
                                break;
                            case 404:
                                errorMessage = getString(R.string.str_error_404);
                                break;
                            case 500:
                                errorMessage = getString(R.string.str_error_500);
                                break;
                        }
                        // Hide Progress Dialog
                        try {
                            prgDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Toast.makeText(mCtx, errorMessage, Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Direct purchase, reached from the buy button. That button shows only when the wallet covers
     * the whole amount or the amount due is zero. Both prepare flags are "1", the confirmed coupon
     * is sent, and the card fields are empty strings.
     */
    public void onBuyDeal(View view) {
        // Track API call
        TrackEventsUtil.trackEvent(mCtx, "API call", "createMyDalaCart - Zero amount payment",
                "A0012", 100);
        RequestParams createMyDalaCartParams = new RequestParams();
        createMyDalaCartParams.put("c", userDetail.getC());
        createMyDalaCartParams.put("k", userDetail.getK());
        createMyDalaCartParams.put("Email", email);
        createMyDalaCartParams.put("EventId", myDalaDeal.getEventId());
        createMyDalaCartParams.put("Qty", "1");
        createMyDalaCartParams.put("mobileNumber", mobileNumber);
        createMyDalaCartParams.put("latitude", latitude);
        createMyDalaCartParams.put("longitude", longitude);
        createMyDalaCartParams.put("couponCode", couponCode);
        createMyDalaCartParams.put("transactionType", "0");
        createMyDalaCartParams.put("ipAddress", ipAddress);
        // This call sends nodeType "deals", while the two coupon calls send "offer_zone".
        createMyDalaCartParams.put("nodeType", "deals");
        createMyDalaCartParams.put("paymentMethod", "wallet");
        createMyDalaCartParams.put("expiryMonth", "");
        createMyDalaCartParams.put("expiryYear", "");
        createMyDalaCartParams.put("cardNumber", "");
        createMyDalaCartParams.put("cvvNumber", "");
        createMyDalaCartParams.put("storeCard", "");
        createMyDalaCartParams.put("bankCode", "");
        createMyDalaCartParams.put("ssoToken", "");
        createMyDalaCartParams.put("paytmToken", "");
        createMyDalaCartParams.put("prepareCart", "1");
        createMyDalaCartParams.put("prepareOrder", "1");
        createMyDalaCartParams.put("cycleId", "7");
        createMyDalaCartParams.put("paymentGatewayName", "paytm");
        // These values are fixed here and do not use the paymentBy field computed by the recompute
        // logic.
        createMyDalaCartParams.put("paymentBy", "1");
        createMyDalaCartParams.put("source", "1");
        createMyDalaCartParams.put("reseller_call", "0");
        createMyDalaCartParams.put("op", "createMyDalaCart");
        createMyDalaCartParams.put("savedCardId", "");
        createMyDalaCartParams.put("lang", persistLangHelper.getCurrentPersistLang());

        //send post request to create my dala cart on server
        AndroidAsyncHttp.post(mCtx, getString(R.string.mobile_api_url), 5 * 60 * 1000,
                createMyDalaCartParams, new JsonHttpResponseHandler() {
                    @Override
                    public void onStart() {
                        super.onStart();
                        prgDialog.setMessage(getString(R.string.str_processing_please_wait));
                        prgDialog.show();
                    }

                    // Success with a positive order id opens the result screen. Every other
                    // outcome only logs an event and leaves this screen as it is.
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            prgDialog.dismiss();
                            String result = response.getString("result");
                            if (result.equalsIgnoreCase("success")) {
                                // Track API call
                                TrackEventsUtil.trackEvent(mCtx, "API call", "createMyDalaCart - Zero amount payment",
                                        "A0012", 200);
                                JSONObject dataObj = response.getJSONObject("data");
                                // Without an "orderId" key, or with an id of 0 or less, the reply
                                // ends with the dialog closed, no message and no navigation.
                                if (dataObj.has("orderId")) {
                                    long orderId = dataObj.getLong("orderId");
                                    // Reading "cartId" throws JSONException if it is missing,
                                    // which skips navigation even when an order id exists.
                                    String cartId = dataObj.getString("cartId");
                                    if (orderId > 0) {
                                        Intent dealsPaymentResultActivityIntent =
                                                new Intent(mCtx, DealsPaymentResultActivity.class);
                                        dealsPaymentResultActivityIntent.putExtra("cartId", cartId);
                                        dealsPaymentResultActivityIntent.putExtra("paymentBy", "1");
                                        dealsPaymentResultActivityIntent.putExtra("paymentMethod", "Wallet");
                                        dealsPaymentResultActivityIntent.putExtra("openedFrom", Constants.OPENED_FROM_DEALS);
                                        // FLAG_ACTIVITY_FORWARD_RESULT makes the result screen
                                        // answer this activity's caller rather than this activity,
                                        // which finishes right after starting it.
                                        dealsPaymentResultActivityIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                        startActivity(dealsPaymentResultActivityIntent);
                                        // The flag hands the caller the result screen's answer,
                                        // not this one.
                                        setResult(RESULT_OK);
                                        finish();
                                    }
                                }
                            } else {
                                // check if the reason of failure is session timeout
                                if (!response.has("error")) {
                                    // Track API call
                                    TrackEventsUtil.trackEvent(mCtx, "API call", "createMyDalaCart - Zero amount payment",
                                            "A0012", 300);
                                } else {
                                    // A reply with "error" is checked for session timeout; other
                                    // rejections are only logged, with no toast for the user.
                                    JSONObject errorObj = response.getJSONObject("data");
                                    String errorMessage = errorObj.getString("result");
                                    if (errorMessage.equalsIgnoreCase("timeout")) {
                                        // session timed out
                                        logoutUserAndShowAlertDialog();
                                    } else {
                                        // Track API call
                                        TrackEventsUtil.trackEvent(mCtx, "API call", "createMyDalaCart - Zero amount payment",
                                                "A0012", 300);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            // A malformed reply ends here after the dialog is closed, with nothing
                            // shown to the user.
                            e.printStackTrace();
                        } catch (Exception ignored) {
                        }
                    }

                    // An array body only closes the dialog.
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {

                        try {
                            prgDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        // Track API call
                        TrackEventsUtil.trackEvent(mCtx, "API call", "createMyDalaCart - Zero amount payment",
                                "A0012", 400);
                        // Same message rule as the coupon calls: the throwable message plus the
                        // status, replaced for 0, 404 and 500.
                        String errorMessage = throwable.getMessage() + ": "
                                + statusCode;
                        switch (statusCode) {
                            case 0:
                                errorMessage = getString(R.string.str_error_0);
                                break;
                            case 404:
                                errorMessage = getString(R.string.str_error_404);
                                break;
                            case 500:
                                errorMessage = getString(R.string.str_error_500);
                                break;
                        }
                        // Hide Progress Dialog
                        try {
                            prgDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Toast.makeText(mCtx, errorMessage, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFailure(int statusCode,
                                          Header[] headers, String responseBody,
                                          Throwable error) {
                        // Track API call
                        TrackEventsUtil.trackEvent(mCtx, "API call", "createMyDalaCart - Zero amount payment",
                                "A0012", 400);
                        // Text-body failure path, built the same way as the JSON failure above.
                        String errorMessage = error.getMessage() + ": " + statusCode;
                        switch (statusCode) {
                            case 0:
                                errorMessage = getString(R.string.str_error_0);
                                break;
                            case 404:
                                errorMessage = getString(R.string.str_error_404);
                                break;
                            case 500:
                                errorMessage = getString(R.string.str_error_500);
                                break;
                        }
                        // Hide Progress Dialog
                        try {
                            prgDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Toast.makeText(mCtx, errorMessage, Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Logs the user out when the session times out and shows an alert
     */
    private void logoutUserAndShowAlertDialog() {
        // The application object owns the data-clearing step, and all the cleanup below depends on
        // its result.
        Dalnovan appInstance = Dalnovan.getInstance();

        // Clear application data
        boolean result = appInstance.clearApplicationData();

        // Everything is conditional on clearApplicationData returning true. When it returns false,
        // no cleanup runs, no dialog appears and the user stays on this screen.
        if (result) {
            // Release database helper instance
            DatabaseHelper.releaseInstance();

            // Each receiver is instantiated only to cancel its scheduled alarm with this context.
            Alarm alarm = new Alarm();
            // Disable alarms
            alarm.cancelAlarm(mCtx);

            BackgroundLocationReceptor backgroundReceptor = new BackgroundLocationReceptor();
            // Disable background location alarm
            backgroundReceptor.cancelAlarm(mCtx);

            NotifiedLocationCleaner expireLocationNotificationReceptor = new NotifiedLocationCleaner();
            // Disable notified location cleaner alarm
            expireLocationNotificationReceptor.cancelAlarm(mCtx);

            // Get instance of GeofenceController
            GeofenceController gc = GeofenceController.getInstance();

            // Remove all geo-fences from Location Services
            gc.removeAllGeofences(geofenceControllerListener);

            //Clear sync date
            SharedPreferences settings = getSharedPreferences("SyncDate", 0);
            // commit writes synchronously, so each preference file is empty on disk before the
            // login screen starts.
            settings.edit().clear().commit();

            //Reset login complete shared pref
            SharedPreferences loginCompletePreferences = getSharedPreferences("loginComplete", 0);
            loginCompletePreferences.edit().clear().commit();

            //Reset reset sync data shared pref
            SharedPreferences resetSyncDataPreferences = getSharedPreferences("resetSyncData", 0);
            resetSyncDataPreferences.edit().clear().commit();

            // The last-login and OTP preference files are cleared the same way, so the next login
            // starts from fresh values.
            SharedPreferences lastLoginTsSharedPreferences = getSharedPreferences("lastLoginTs", 0);
            lastLoginTsSharedPreferences.edit().clear().commit();

            SharedPreferences reverifyOtpSharedPreferences = getSharedPreferences("reverifyOtp", 0);
            reverifyOtpSharedPreferences.edit().clear().commit();

            SharedPreferences otpLengthPreferences = getSharedPreferences("otpLength", 0);
            otpLengthPreferences.edit().clear().commit();

            // A custom layout gives the dialog its own title, text and OK button instead of the
            // builder's defaults.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            // Get the layout inflater
            LayoutInflater inflater = getLayoutInflater();

            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            View layout = inflater.inflate(R.layout.alert_dialog_ok, null);
            // Not cancelable, so back or an outside tap cannot close it; the OK button is the only
            // way out.
            builder.setView(layout).setCancelable(false);

            // Declared final so the OK listener below can dismiss it.
            final AlertDialog alertDialog = builder.create();

            TextView lblTitle = (TextView) layout.findViewById(R.id.lblTitle);
            // The title, text and button label come from string resources, so they follow the app
            // language.
            lblTitle.setText(R.string.str_session_expired);

            TextView lblContent = (TextView) layout.findViewById(R.id.lblContent);
            lblContent.setText(R.string.str_your_session_has_expired_please_login_again);

            Button btnPositive = (Button) layout.findViewById(R.id.btnPositive);
            btnPositive.setText(R.string.str_ok);
            btnPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();

                    // 3000 reaches the caller's onActivityResult, the same code this activity
                    // passes on from its own child in onActivityResult.
                    setResult(Constants.RESULT_SESSION_EXPIRED);
                    finish();

                    // Open the login activity
                    Intent loginActivityIntent = new Intent(mCtx,
                            LoginActivity.class);
                    // Started after finish; the finishing activity can still launch the login
                    // screen.
                    startActivity(loginActivityIntent);
                }
            });
            alertDialog.show();
        }
    }

    /**
     * Callbacks for adding or removing geo-fences
     */
    private GeofenceController.GeofenceControllerListener geofenceControllerListener = new GeofenceController.GeofenceControllerListener() {
        // Adding and removing geofences need no follow-up here; only errors are recorded.
        @Override
        public void onGeofencesAdded() {

        }

        @Override
        public void onGeofencesRemoved() {

        }

        /**
         * Call when Geo-fence operation (Add/Remove) is failed
         * @param codeLog Code Log object which contains details of the error
         */
        @Override
        public void onError(CodeLog codeLog) {
            // Tagged with this class's name before saving, so stored logs show which screen hit
            // the geofence error.
            codeLog.setTag(TAG);
            dbHelper.insertCodeLog(codeLog);
        }
    };
}
