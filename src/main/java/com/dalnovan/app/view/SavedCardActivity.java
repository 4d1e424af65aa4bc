/*
 * Lets the user pay with one saved card by typing its CVV, or delete that card. onCreate reads the
 * purchase details from the launching intent. Its openedFrom value, 1001 or 1000, decides which
 * fields are read, which amount is shown and which request onProceedToPay builds. A successful
 * cart reply either opens DealsPaymentResultActivity at once or loads a gateway form into the
 * embedded WebView, whose page callbacks later detect the order response page and open the same
 * result screen. deleteCard removes the card on the server and from the payment options cached in
 * the configVars preferences, and a session timeout reply from either request logs the user out.
 */
package com.dalnovan.app.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.dalnovan.app.R;
import com.dalnovan.app.application.Dalnovan;
import com.dalnovan.app.geofencing.GeofenceController;
import com.dalnovan.app.helper.DatabaseHelper;
import com.dalnovan.app.helper.PersistLangHelper;
import com.dalnovan.app.model.BinDetailsModel;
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

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.util.EncodingUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands off to DealsPaymentResultActivity with FLAG_ACTIVITY_FORWARD_RESULT, so that screen
 * answers the original caller in place of this one. This activity itself sets RESULT_OK when it
 * hands off and 3000 when the session has expired.
 */
public class SavedCardActivity extends AppCompatActivity {
    private Context mCtx;
    /**
     * Written into every CodeLog that the geofence listener stores, so those log rows can be
     * traced to this screen.
     */
    private String TAG = SavedCardActivity.class.getName();

    private UserDetail userDetail;

    private PersistLangHelper persistLangHelper;

    /**
     * Read from the intent, with 0 as the default. Only 1001 and 1000 select a branch anywhere in
     * this class; any other value, including the default, skips every branch.
     */
    private int openedFrom;
    // Mydaladeal parameter
    private MyDalaDeals myDalaDeal;
    /**
     * Filled from intent extras in onCreate and sent as they are in the cart request. couponCode
     * starts as an empty string but is overwritten by getStringExtra, which gives null when the
     * extra is absent.
     */
    private String images, email, latitude, longitude, couponCode = "", finalAmount, walletAmount, productAmount, taxRate,
            taxAmount, discountAmount, mobileNumber, ipAddress, cardType, paymentBy, planId, savedCardId, cardNumber;
    /**
     * Parsed from the JSON cached under the key paymentOptionsModel in configVars, and stays null
     * when nothing is cached. The deals path reads its total amount, and deleteCard edits its
     * saved card list and saves it back.
     */
    private PaymentOptionsModel paymentOptionsModel;
    private DatabaseHelper dbHelper;
    /**
     * A single dialog is shared by WebView page loads and by both server requests, so every user
     * sets its own message before calling show.
     */
    private ProgressDialog prgDialog;
    private WebView wvPaymentGateway;
    /**
     * expiryMonth is fixed at "01" and storeCard at "1" for every request and form post. cartId is
     * replaced from each server reply and then passed to the result screen.
     */
    private String cartId, paymentGateway = "", expiryYear, expiryMonth = "01", storeCard = "1";
    private Toolbar toolbar;

    /**
     * Only onError acts. It stamps the log with this class's TAG and stores it through dbHelper.
     * The listener is passed to removeAllGeofences during logout.
     */
    private GeofenceController.GeofenceControllerListener geofenceControllerListener = new GeofenceController.GeofenceControllerListener() {
        @Override
        public void onGeofencesAdded() {

        }

        @Override
        public void onGeofencesRemoved() {

        }

        @Override
        public void onError(CodeLog log) {
            log.setTag(TAG);
            dbHelper.insertCodeLog(log);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saved_card);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        // Shows the back arrow; a tap on it arrives in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_left_white);

        mCtx = SavedCardActivity.this;

        // Initialised here because logoutUserAndShowAlertDialog later calls removeAllGeofences on
        // the same singleton.
        GeofenceController.getInstance().init(mCtx);
        prgDialog = new ProgressDialog(mCtx);

        dbHelper = DatabaseHelper.getHelper(mCtx);
        // Read once. Its getC and getK values go into every request and into the gateway form
        // post.
        userDetail = dbHelper.getUserDetail();

        persistLangHelper = new PersistLangHelper(mCtx);

        TrackEventsUtil.trackEvent(mCtx, "Screen load", "Saved card screen", "P0028", -1);

        wvPaymentGateway = (WebView) findViewById(R.id.wvPaymentGateway);
        // JavaScript must stay enabled: onPageFinished submits a form by loading a javascript:
        // URL, and the chrome client below answers the page's alert and confirm calls.
        wvPaymentGateway.getSettings().setJavaScriptEnabled(true);
        wvPaymentGateway.setWebChromeClient(new WebChromeClient() {

            // Shows the page's alert as a native dialog that cannot be cancelled. Returning true
            // tells the WebView the alert is handled, and the page's script waits until
            // result.confirm() runs from the OK button.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

                new AlertDialog.Builder(mCtx)
                        .setTitle("Alert")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setCancelable(false)
                        .create()
                        .show();

                return true;
            }

            // Prompts are not handled here and fall back to the WebView's default behaviour.
            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final JsPromptResult result) {
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }

            // OK maps to result.confirm(), so the page's confirm() returns true; Cancel maps to
            // result.cancel(), which returns false. The dialog cannot be cancelled, so one of the
            // two always answers.
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(mCtx)
                        .setTitle("Confirm")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.cancel();
                                    }
                                })
                        .setCancelable(false)
                        .create()
                        .show();

                return true;
            }
        });
        wvPaymentGateway.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Shown at every page start, redirects included, and dismissed in onPageFinished.
                prgDialog.setMessage("Loading page. Please wait...");
                prgDialog.setCancelable(false);
                prgDialog.show();

                // The whole URL must match, ignoring case. With server URL S, a load of exactly S
                // + "?redirect=" + S stops and hides the WebView. A longer URL that only contains
                // that text does not match.
                if (url.equalsIgnoreCase(getString(R.string.www_server_url) + "?redirect=" + getString(R.string.www_server_url))) {
                    wvPaymentGateway.stopLoading();
                    wvPaymentGateway.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Dismissed before either URL check, so the dialog closes for every finished page.
                prgDialog.dismiss();
                // Any finished URL containing the server URL followed by order_response counts as
                // the end of payment. The result screen gets the cartId kept from the cart reply,
                // plus paymentBy, cardType and openedFrom.
                if (url.contains(getString(R.string.www_server_url) + "order_response")) {
                    Intent dealsPaymentResultActivityIntent = new Intent(mCtx, DealsPaymentResultActivity.class);
                    dealsPaymentResultActivityIntent.putExtra("cartId", cartId);
                    dealsPaymentResultActivityIntent.putExtra("paymentBy", paymentBy);
                    dealsPaymentResultActivityIntent.putExtra("paymentMethod", cardType);
                    dealsPaymentResultActivityIntent.putExtra("openedFrom", openedFrom);
                    dealsPaymentResultActivityIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    startActivity(dealsPaymentResultActivityIntent);

                    // RESULT_OK is set before finish so the caller learns that the flow left this
                    // screen through the result screen.
                    setResult(RESULT_OK);
                    finish();
                }

                // A page whose URL contains payment_response_page_form has the form with that same
                // id submitted by injected script, so the user never presses its button. This
                // depends on JavaScript being enabled above.
                if (url.contains("payment_response_page_form")) {
                    view.loadUrl("javascript:document.getElementById('payment_response_page_form').submit();");
                }
            }
        });

        Intent intent = getIntent();

        if (intent != null) {
            openedFrom = intent.getIntExtra("openedFrom", 0);
            // The deals path reads the full set of order details, including paymentBy and the deal
            // object whose event id goes into the request.
            if (openedFrom == Constants.OPENED_FROM_DEALS) {
                // deals screen
                myDalaDeal = (MyDalaDeals) intent.getSerializableExtra("dealObj");
                images = intent.getStringExtra("images");

                email = intent.getStringExtra("email");

                latitude = intent.getStringExtra("latitude");
                longitude = intent.getStringExtra("longitude");

                couponCode = intent.getStringExtra("couponCode");

                finalAmount = intent.getStringExtra("finalAmount");
                walletAmount = intent.getStringExtra("walletAmount");
                productAmount = intent.getStringExtra("productAmount");

                taxRate = intent.getStringExtra("taxRate");
                taxAmount = intent.getStringExtra("taxAmount");
                discountAmount = intent.getStringExtra("discountAmount");

                mobileNumber = intent.getStringExtra("mobileNumber");
                ipAddress = intent.getStringExtra("ipAddress");
                cardType = intent.getStringExtra("cardType");
                paymentBy = intent.getStringExtra("paymentBy");
                savedCardId = intent.getStringExtra("savedCardId");

                cardNumber = intent.getStringExtra("cardNumber");
            } else if (openedFrom == Constants.OPENED_FROM_ADD_TO_WALLET) {
                // dalnovan plan screen
                planId = intent.getStringExtra("planId");

                couponCode = intent.getStringExtra("couponCode");

                finalAmount = intent.getStringExtra("finalAmount");

                cardType = intent.getStringExtra("cardType");
                // paymentBy is fixed at "0" here instead of read from the intent. Fields read only
                // by the other branch, such as email or myDalaDeal, stay null.
                paymentBy = "0";
                savedCardId = intent.getStringExtra("savedCardId");

                cardNumber = intent.getStringExtra("cardNumber");
            }

            TextView lblCardNumber = (TextView) findViewById(R.id.lblCardNumber);
            // Shows the card number string exactly as the caller passed it. It is null when
            // neither branch ran.
            lblCardNumber.setText(cardNumber);
        }

        // Mode 0 is Context.MODE_PRIVATE; the same file is rewritten by deleteCard.
        SharedPreferences configVars = getSharedPreferences("configVars", 0);

        String paymentOptionsModelString = configVars.getString("paymentOptionsModel", "");
        // A missing key gives the empty-string default, so only a stored value is parsed with
        // Gson. Otherwise paymentOptionsModel stays null, and the deals path below needs it to be
        // set.
        if (!paymentOptionsModelString.isEmpty()) {
            Gson gson = new Gson();
            paymentOptionsModel = gson.fromJson(paymentOptionsModelString, PaymentOptionsModel.class);
        }

        // Both paths fill the str_rs_amount format: the deals path with the cached total amount,
        // the plan path with the finalAmount extra.
        if (openedFrom == Constants.OPENED_FROM_DEALS) {
            TextView lblAmountPayable = (TextView) findViewById(R.id.lblAmountPayable);
            lblAmountPayable.setText(String.format(getString(R.string.str_rs_amount), paymentOptionsModel.getTotalAmount()));
        } else if (openedFrom == Constants.OPENED_FROM_ADD_TO_WALLET) {
            TextView lblAmountPayable = (TextView) findViewById(R.id.lblAmountPayable);
            lblAmountPayable.setText(String.format(getString(R.string.str_rs_amount), finalAmount));
        }

        Button btnProceedToPay = (Button) findViewById(R.id.btnProceedToPay);
        if (openedFrom == Constants.OPENED_FROM_DEALS) {
            // The total amount is passed through Float.valueOf before it fills str_proceed_to_pay.
            btnProceedToPay.setText(String.format(getString(R.string.str_proceed_to_pay), Float.valueOf(paymentOptionsModel.getTotalAmount())));
        } else if (openedFrom == Constants.OPENED_FROM_ADD_TO_WALLET) {
            // finalAmount is a String, so Float.valueOf parses it; "499" becomes 499.0. A null or
            // non-numeric extra throws here and stops onCreate.
            btnProceedToPay.setText(String.format(getString(R.string.str_proceed_to_pay), Float.valueOf(finalAmount)));
        }
    }

    /*
    * ActionBar Back button Listener
    * */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so all menu selections count as handled, though only home
        // acts.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();

                // Tracking runs after finish(), which only marks the activity as finishing.
                TrackEventsUtil.trackEvent(mCtx, "Button tap", "Back tapped", "B0089", -1);
                break;
        }
        return true;
    }

    /*
    * Hides the payment page if it is shown, otherwise goes back
    * */
    @Override
    public void onBackPressed() {
        // While the gateway page is visible, back brings back the pay button and toolbar instead
        // of leaving the screen. Only visibility changes, and the WebView keeps whatever page it
        // has loaded. This reverses what the cart reply handler does when it shows the form.
        if (wvPaymentGateway.getVisibility() == View.VISIBLE) {
            wvPaymentGateway.setVisibility(View.GONE);
            Button btnProceedToPay = (Button) findViewById(R.id.btnProceedToPay);
            btnProceedToPay.setVisibility(View.VISIBLE);

            toolbar.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    public void onProceedToPay(View view) {
        // Length is the only check, so "12" or "1234" is rejected and the method returns with the
        // field error set and no request sent.
        EditText txtCvv = (EditText) findViewById(R.id.txtCvv);
        String cvvNumber = txtCvv.getText().toString();
        if (cvvNumber.length() != 3) {
            txtCvv.setError(getString(R.string.str_please_enter_valid_cvv));
        } else {
            // Clears an error left by an earlier bad attempt.
            txtCvv.setError(null);

            // The last argument of these API tracking calls marks the stage: 100 before the
            // request, 200 on success, 300 for a reply the server reports as failed, 400 for a
            // transport failure.
            if (openedFrom == Constants.OPENED_FROM_DEALS) {
                TrackEventsUtil.trackEvent(mCtx, "API call", "createMyDalaCart", "A0041", 100);
            } else {
                TrackEventsUtil.trackEvent(mCtx, "API call", "renewCartDetailsForConnect", "A0039", 100);
            }

            TrackEventsUtil.trackEvent(mCtx, "Button tap", "Proceed to pay tapped", "B0085", -1);

            RequestParams params = new RequestParams();
            // The deals request asks the server to prepare both the cart and the order ("1" for
            // each) with a quantity of 1. cardNumber is sent empty; the card is named by
            // savedCardId together with the typed CVV.
            if (openedFrom == Constants.OPENED_FROM_DEALS) {
                params.put("c", userDetail.getC());
                params.put("k", userDetail.getK());

                params.put("Email", email);
                params.put("EventId", myDalaDeal.getEventId());
                params.put("Qty", "1");

                params.put("mobileNumber", mobileNumber);

                params.put("latitude", latitude);
                params.put("longitude", longitude);

                params.put("couponCode", couponCode);

                params.put("transactionType", "0");

                params.put("ipAddress", ipAddress);

                params.put("nodeType", "deals");

                params.put("paymentMethod", cardType);

                params.put("expiryMonth", expiryMonth);
                params.put("expiryYear", expiryYear);
                params.put("cardNumber", "");
                params.put("cvvNumber", cvvNumber);
                params.put("storeCard", storeCard);
                params.put("bankCode", "");
                params.put("ssoToken", "");
                params.put("paytmToken", "");

                params.put("prepareCart", "1");
                params.put("prepareOrder", "1");
                params.put("cycleId", "7");
                params.put("paymentGatewayName", "paytm");
                params.put("paymentBy", paymentBy);
                params.put("source", "1");
                params.put("reseller_call", "0");
                params.put("op", "createMyDalaCart");
                params.put("savedCardId", savedCardId);

                params.put("lang", persistLangHelper.getCurrentPersistLang());
            } else if (openedFrom == Constants.OPENED_FROM_ADD_TO_WALLET) {
                params.put("c", userDetail.getC());
                params.put("k", userDetail.getK());

                params.put("cardNumber", "");
                params.put("cvvNumber", cvvNumber);
                params.put("planId", planId);
                params.put("paytmExpress", "1");

                params.put("couponCode", couponCode);

                params.put("transactionType", "3");

                params.put("paymentMethod", cardType);

                params.put("expiryMonth", expiryMonth);
                params.put("expiryYear", expiryYear);
                params.put("storeCard", "");
                params.put("bankCode", "");
                params.put("ssoToken", "");
                params.put("paytmToken", "");

                params.put("prepareCart", "1");
                params.put("prepareOrder", "1");
                params.put("cycleId", "1");
                params.put("paymentGatewayName", "paytm");
                params.put("paymentBy", paymentBy);

                params.put("op", "renewCartDetailsForConnect");
                params.put("savedCardId", savedCardId);

                params.put("lang", persistLangHelper.getCurrentPersistLang());
            }

            // Every reply arrives on this handler. onStart reuses the shared dialog with a
            // processing message, and every success and failure callback dismisses it.
            AndroidAsyncHttp.post(mCtx, getString(R.string.www_server_url), getString(R.string.mobile_api_url), 300000,
                    params, new JsonHttpResponseHandler() {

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
                                // The case of "success" does not matter. Any other result goes
                                // either to the timeout check or to the message toast.
                                if (result.equalsIgnoreCase("success")) {
                                    if (openedFrom == Constants.OPENED_FROM_DEALS) {
                                        TrackEventsUtil.trackEvent(mCtx, "API call", "createMyDalaCart", "A0041", 200);
                                    } else {
                                        TrackEventsUtil.trackEvent(mCtx, "API call", "renewCartDetailsForConnect", "A0039", 200);
                                    }

                                    JSONObject data = response.getJSONObject("data");
                                    // When orderId is present, a value above zero means the order
                                    // is already placed, so orderId 1234 goes straight to the
                                    // result screen. Zero or below, like a reply with no orderId,
                                    // sends the card through the gateway page.
                                    if (data.has("orderId")) {
                                        long orderId = data.getLong("orderId");
                                        // cartId is taken from data here. The gateway branch below
                                        // overwrites it with providedData.cartId before the form
                                        // post.
                                        cartId = data.getString("cartId");
                                        if (orderId > 0) {
                                            Intent dealsPaymentResultActivityIntent = new Intent(mCtx, DealsPaymentResultActivity.class);
                                            dealsPaymentResultActivityIntent.putExtra("cartId", cartId);
                                            dealsPaymentResultActivityIntent.putExtra("paymentBy", paymentBy);
                                            dealsPaymentResultActivityIntent.putExtra("paymentMethod", cardType);
                                            dealsPaymentResultActivityIntent.putExtra("openedFrom", openedFrom);
                                            dealsPaymentResultActivityIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                            startActivity(dealsPaymentResultActivityIntent);

                                            setResult(RESULT_OK);
                                            finish();
                                        } else {
                                            JSONObject providedData = data.getJSONObject("providedData");
                                            cartId = providedData.getString("cartId");

                                            data.getJSONObject("return_data").getString("form_url");

                                            // Swaps the CVV screen for the WebView by hiding the
                                            // pay button and toolbar; onBackPressed undoes this.
                                            wvPaymentGateway.setVisibility(View.VISIBLE);
                                            findViewById(R.id.btnProceedToPay).setVisibility(View.GONE);
                                            toolbar.setVisibility(View.GONE);

                                            // Posts cart id, card type, CVV, expiry and
                                            // savedCardId to the server's form page. The WebView
                                            // renders it, and later pages are handled by the
                                            // WebViewClient set in onCreate.
                                            String ccavenueURL = getString(R.string.www_server_url) + getString(R.string.paytm_form_url);
                                            String postData = "op=renderAndSubmitFormForMobileApp" +
                                                    "&c=" + userDetail.getC() + "&k=" + userDetail.getK() +
                                                    "&cart_id=" + cartId +
                                                    "&payment_mode=" + cardType +
                                                    "&storeCard=" + storeCard + "&savedCardId=" +
                                                    "&cvvNumber=" + cvvNumber +
                                                    "&expiryMonth=" + expiryMonth +
                                                    "&expiryYear=" + expiryYear +
                                                    "&cardNumber=" +
                                                    "&bankCode=" +
                                                    "&savedCardId=" + savedCardId;

                                            wvPaymentGateway.postUrl(ccavenueURL, EncodingUtils.getBytes(postData, "UTF-8"));
                                        }
                                    } else {
                                        // Same gateway hand-off as above, used when the reply has
                                        // no orderId at all.
                                        JSONObject providedData = data.getJSONObject("providedData");
                                        cartId = providedData.getString("cartId");

                                        data.getJSONObject("return_data").getString("form_url");

                                        wvPaymentGateway.setVisibility(View.VISIBLE);
                                        findViewById(R.id.btnProceedToPay).setVisibility(View.GONE);
                                        toolbar.setVisibility(View.GONE);

                                        String ccavenueURL = getString(R.string.www_server_url) + getString(R.string.paytm_form_url);
                                        String postData = "op=renderAndSubmitFormForMobileApp" +
                                                "&c=" + userDetail.getC() + "&k=" + userDetail.getK() +
                                                "&cart_id=" + cartId +
                                                "&payment_mode=" + cardType +
                                                "&storeCard=" + storeCard + "&savedCardId=" +
                                                "&cvvNumber=" + cvvNumber +
                                                "&expiryMonth=" + expiryMonth +
                                                "&expiryYear=" + expiryYear +
                                                "&cardNumber=" +
                                                "&bankCode=" +
                                                "&savedCardId=" + savedCardId;

                                        wvPaymentGateway.postUrl(ccavenueURL, EncodingUtils.getBytes(postData, "UTF-8"));
                                    }
                                } else if (response.has("error")
                                        && response.getJSONObject("data").getString("result").equalsIgnoreCase("timeout")) {
                                    logoutUserAndShowAlertDialog();
                                } else {
                                    // message must be present; if it is missing, getString throws
                                    // and the catch below only prints the stack trace.
                                    String message = response.getString("message");
                                    Toast.makeText(mCtx, message, Toast.LENGTH_LONG).show();

                                    if (openedFrom == Constants.OPENED_FROM_DEALS) {
                                        TrackEventsUtil.trackEvent(mCtx, "API call", "createMyDalaCart", "A0041", 300);
                                    } else {
                                        TrackEventsUtil.trackEvent(mCtx, "API call", "renewCartDetailsForConnect", "A0039", 300);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                //Do nothing
                            }
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                            try {
                                prgDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                            if (openedFrom == Constants.OPENED_FROM_DEALS) {
                                TrackEventsUtil.trackEvent(mCtx, "API call", "createMyDalaCart", "A0041", 400);
                            } else {
                                TrackEventsUtil.trackEvent(mCtx, "API call", "renewCartDetailsForConnect", "A0039", 400);
                            }

                            // The fallback text is the throwable's message followed by the status,
                            // so a 403 shows that message then ": 403". Only 404, 500 and 0 are
                            // replaced by fixed strings; 0 is the code these handlers use when no
                            // HTTP status arrived.
                            String errorMsg = e.getMessage() + ": " + statusCode;
                            switch (statusCode) {
                                case 404:
                                    errorMsg = getString(R.string.str_error_404);
                                    break;
                                case 500:
                                    errorMsg = getString(R.string.str_error_500);
                                    break;
                                case 0:
                                    errorMsg = getString(R.string.str_error_0);
                                    break;
                            }

                            try {
                                prgDialog.dismiss();
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }

                            Toast.makeText(mCtx, errorMsg, Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
                            if (openedFrom == Constants.OPENED_FROM_DEALS) {
                                TrackEventsUtil.trackEvent(mCtx, "API call", "createMyDalaCart", "A0041", 400);
                            } else {
                                TrackEventsUtil.trackEvent(mCtx, "API call", "renewCartDetailsForConnect", "A0039", 400);
                            }

                            String errorMsg = e.getMessage() + ": " + statusCode;
                            switch (statusCode) {
                                case 404:
                                    errorMsg = getString(R.string.str_error_404);
                                    break;
                                case 500:
                                    errorMsg = getString(R.string.str_error_500);
                                    break;
                                case 0:
                                    errorMsg = getString(R.string.str_error_0);
                                    break;
                            }

                            try {
                                prgDialog.dismiss();
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }

                            Toast.makeText(mCtx, errorMsg, Toast.LENGTH_LONG).show();
                        }
                    });
        }
    }

    public void onDeleteCard(View view) {
        TrackEventsUtil.trackEvent(mCtx, "Button tap", "Delete card tapped", "B0086", -1);

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(SavedCardActivity.this);
        View view1 = getLayoutInflater().inflate(R.layout.alert_dialog_yes_no, null);

        // setCancelable(false) means back or a tap outside cannot close the dialog; only Yes or No
        // does.
        builder.setView(view1).
                setCancelable(false);
        final android.support.v7.app.AlertDialog alertDialog = builder.create();

        TextView lblTitle = (TextView) view1.findViewById(R.id.lblTitle);
        lblTitle.setText(R.string.str_delete_card);

        TextView lblContent = (TextView) view1.findViewById(R.id.lblContent);
        lblContent.setText(R.string.str_sure_delete_saved_card);

        Button btnPositive = (Button) view1.findViewById(R.id.btnPositive);
        btnPositive.setText(R.string.str_yes);

        Button btnNegative = (Button) view1.findViewById(R.id.btnNegative);
        btnNegative.setText(R.string.str_no);

        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirm dialog is closed first, then deletion starts and shows the progress
                // dialog.
                alertDialog.dismiss();

                deleteCard();

                TrackEventsUtil.trackEvent(mCtx, "Button tap", "Delete card yes tapped", "B0087", -1);
            }
        });

        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();

                TrackEventsUtil.trackEvent(mCtx, "Button tap", "Delete card no tapped", "B0088", -1);
            }
        });

        alertDialog.show();
    }

    /**
     * Sends only the two user values, savedCardId and the language. On success it also edits the
     * cached payment options so that later reads of configVars no longer list the card.
     */
    public void deleteCard() {
        TrackEventsUtil.trackEvent(mCtx, "API call", "deleteSavedCard", "A0040", 100);

        RequestParams params = new RequestParams();
        params.put("c", userDetail.getC());
        params.put("k", userDetail.getK());

        params.put("op", "deleteSavedCard");
        params.put("savedCardId", savedCardId);

        params.put("lang", persistLangHelper.getCurrentPersistLang());

        AndroidAsyncHttp.post(mCtx, getString(R.string.www_server_url), getString(R.string.mobile_api_url), 300000,
                params, new JsonHttpResponseHandler() {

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
                            // result and message are both required; if either is missing,
                            // JSONException is thrown and only printed.
                            String message = response.getString("message");
                            if (result.equalsIgnoreCase("success")) {
                                TrackEventsUtil.trackEvent(mCtx, "API call", "deleteSavedCard", "A0040", 200);

                                if (paymentOptionsModel != null) {
                                ArrayList<BinDetailsModel> savedCardsList = paymentOptionsModel.getSavedCardList().getBinDetails();

                                // cardFound guards the removal, because deleteIndex starts at 0.
                                // Without the flag, a card that is not found would remove the
                                // first card in the list.
                                int deleteIndex = 0;
                                boolean cardFound = false;

                                // The first card whose savedCardId matches, ignoring case, wins.
                                // With cards "A", "B", "C" and savedCardId "b", index 1 is
                                // removed. With no match the list is saved unchanged.
                                for (int i = 0; i < savedCardsList.size(); i++) {
                                    BinDetailsModel savedCard = savedCardsList.get(i);
                                    if (savedCardId.equalsIgnoreCase(savedCard.getSavedCardId())) {
                                        deleteIndex = i;
                                        cardFound = true;
                                        break;
                                    }
                                }

                                if (cardFound) {
                                    savedCardsList.remove(deleteIndex);
                                }

                                paymentOptionsModel.getSavedCardList().setBinDetails(savedCardsList);

                                SharedPreferences configVars = getSharedPreferences("configVars", 0);
                                SharedPreferences.Editor editor = configVars.edit();
                                // The whole model is serialised again with Gson and saved with
                                // apply, which writes to disk in the background while finish()
                                // proceeds.
                                editor.putString("paymentOptionsModel", new Gson().toJson(paymentOptionsModel));
                                editor.apply();
                                }

                                Toast.makeText(mCtx, message, Toast.LENGTH_LONG).show();

                                // Closes the screen after deletion without setting a result.
                                finish();
                            } else if (response.has("error")
                                    && response.getJSONObject("data").getString("result").equalsIgnoreCase("timeout")) {
                                logoutUserAndShowAlertDialog();
                            } else {
                                Toast.makeText(mCtx, message, Toast.LENGTH_LONG).show();

                                TrackEventsUtil.trackEvent(mCtx, "API call", "deleteSavedCard", "A0040", 300);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            //Do nothing
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                        try {
                            prgDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                        // Deletion failures share the status mapping of the cart request: fixed
                        // strings for 404, 500 and 0, otherwise the throwable's message and code.
                        TrackEventsUtil.trackEvent(mCtx, "API call", "deleteSavedCard", "A0040", 400);

                        String errorMsg = e.getMessage() + ": " + statusCode;
                        switch (statusCode) {
                            case 404:
                                errorMsg = getString(R.string.str_error_404);
                                break;
                            case 500:
                                errorMsg = getString(R.string.str_error_500);
                                break;
                            case 0:
                                errorMsg = getString(R.string.str_error_0);
                                break;
                        }

                        try {
                            prgDialog.dismiss();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }

                        Toast.makeText(mCtx, errorMsg, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
                        // Plain-text failure reply; handled the same as the JSON one above.
                        TrackEventsUtil.trackEvent(mCtx, "API call", "deleteSavedCard", "A0040", 400);

                        String errorMsg = e.getMessage() + ": " + statusCode;
                        switch (statusCode) {
                            case 404:
                                errorMsg = getString(R.string.str_error_404);
                                break;
                            case 500:
                                errorMsg = getString(R.string.str_error_500);
                                break;
                            case 0:
                                errorMsg = getString(R.string.str_error_0);
                                break;
                        }

                        try {
                            prgDialog.dismiss();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }

                        Toast.makeText(mCtx, errorMsg, Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void logoutUserAndShowAlertDialog() {
        Dalnovan dalnovan = Dalnovan.getInstance();

        // Cleanup and the dialog run only when clearApplicationData returns true. Otherwise the
        // method does nothing and the user stays on this screen.
        boolean response = dalnovan.clearApplicationData();
        if (response) {
            // Cancels the alarms of all three receivers and removes every geofence. Errors from
            // geofence removal reach geofenceControllerListener.
            DatabaseHelper.releaseInstance();

            Alarm alarm = new Alarm();
            alarm.cancelAlarm(mCtx);

            BackgroundLocationReceptor backgroundLocationReceptor = new BackgroundLocationReceptor();
            backgroundLocationReceptor.cancelAlarm(mCtx);

            NotifiedLocationCleaner notifiedLocationCleaner = new NotifiedLocationCleaner();
            notifiedLocationCleaner.cancelAlarm(mCtx);

            GeofenceController.getInstance().removeAllGeofences(geofenceControllerListener);

            SharedPreferences sharedPrefs = getSharedPreferences("SyncDate", 0);
            // Each file is cleared with commit, which writes synchronously, so the clearing is on
            // disk before the dialog appears.
            sharedPrefs.edit().clear().commit();

            SharedPreferences sharedPreferences = getSharedPreferences("loginComplete", 0);
            sharedPreferences.edit().clear().commit();

            sharedPreferences = getSharedPreferences("resetSyncData", 0);
            sharedPreferences.edit().clear().commit();

            sharedPreferences = getSharedPreferences("lastLoginTs", 0);
            sharedPreferences.edit().clear().commit();

            sharedPreferences = getSharedPreferences("reverifyOtp", 0);
            sharedPreferences.edit().clear().commit();

            sharedPreferences = getSharedPreferences("otpLength", 0);
            sharedPreferences.edit().clear().commit();

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(SavedCardActivity.this);
            View view = getLayoutInflater().inflate(R.layout.alert_dialog_ok, null);

            // The dialog cannot be cancelled, so the OK button is the only way out of an expired
            // session.
            builder.setView(view).
                    setCancelable(false);
            final android.support.v7.app.AlertDialog alertDialog = builder.create();

            TextView lblTitle = (TextView) view.findViewById(R.id.lblTitle);
            lblTitle.setText(R.string.str_session_expired);

            TextView lblContent = (TextView) view.findViewById(R.id.lblContent);
            lblContent.setText(R.string.str_your_session_has_expired_please_login_again);

            Button btnPositive = (Button) view.findViewById(R.id.btnPositive);
            btnPositive.setText(R.string.str_ok);

            btnPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDialog.dismiss();

                    // Result code 3000 tells the caller that the session expired. The screen
                    // finishes and then LoginActivity is started, both within this single click.
                    setResult(Constants.RESULT_SESSION_EXPIRED);
                    finish();

                    Intent loginActivityIntent = new Intent(mCtx, LoginActivity.class);
                    startActivity(loginActivityIntent);
                }
            });

            alertDialog.show();
        }
    }
}
