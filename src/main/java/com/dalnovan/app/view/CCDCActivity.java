/*
 * Takes a credit or debit card number, CVV and expiry for one of two checkout flows, chosen by the
 * openedFrom extra, and sends them with the order details to the mobile API. The reply either
 * opens DealsPaymentResultActivity at once or continues the payment in an embedded WebView that
 * posts a form to the gateway page. onCreate loads the intent extras and stored payment options
 * into fields and wires up the spinners, checkbox and WebView callbacks; onProceedToPay checks the
 * input and sends the request. The response handler and the WebViewClient share cartId, paymentBy
 * and cardType, which must be set before either one opens the result screen.
 */
package com.dalnovan.app.view;

import android.app.Activity;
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
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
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

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.util.EncodingUtils;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CCDCActivity extends AppCompatActivity {

    private String TAG = CCDCActivity.class.getName();

    private Toolbar toolbar;

    /**
     * Selects the flow: 1001 reads the deal extras and sends the cart-creation request, and 1000
     * reads planId and sends the renewal request. Any other value leaves both request branches
     * empty. It is forwarded to the result screen unchanged.
     */
    private int openedFrom;

    /**
     * Empty until a successful API response fills it in. Both the response handler and
     * onPageFinished pass it to the result screen, so the WebView path depends on the value stored
     * here before the gateway page loads.
     */
    private String cartId;

    private Context mCtx;

    private ProgressDialog prgDialog;

    private WebView wvPaymentGateway;

    private String ipAddress;

    private MyDalaDeals myDalaDeal;

    private String images;

    private String email;

    private DatabaseHelper dbHelper;

    private UserDetail userDetail;

    private PersistLangHelper persistLangHelper;

    private String couponCode = "";

    private String finalAmount;

    private String productAmount;

    private String taxRate;

    private String taxAmount;

    private String discountAmount;

    private String walletAmount;

    /**
     * Read from the "configVars" preferences in onCreate. It stays null when that stored string is
     * empty. The 1001 flow takes its displayed total from it, not from finalAmount.
     */
    private PaymentOptionsModel paymentOptionsModel;

    private String latitude;

    private String longitude;

    private String mobileNumber;

    /**
     * Comes from the intent in the 1001 flow and is fixed to "0" in the 1000 flow. It goes into
     * the API request and into the result-screen intent.
     */
    private String paymentBy;

    /**
     * Compared case-insensitively with "CC" and "DC" to pick the title and the tracking labels. It
     * is also sent as paymentMethod and payment_mode.
     */
    private String cardType;

    private String paymentGateway = "";

    /**
     * Used until the month spinner reports a selection. After that it holds the chosen entry's
     * text exactly as the month array resource gives it.
     */
    private String expiryMonth = "01";

    /**
     * Set to the current year in onCreate before the year spinner is filled, so a value exists
     * even before any selection callback runs.
     */
    private String expiryYear;

    /**
     * Starts as "1" and is switched between "1" and "0" by the save-card checkbox. It goes into
     * the 1001 API request and into the gateway form body of both flows; the 1000 API request
     * sends an empty storeCard instead.
     */
    private String storeCard = "1";

    private String planId;

    /**
     * Builds the form in a fixed order. It sets up the toolbar and helpers, the expiry spinners,
     * the save-card checkbox and the WebView callbacks, then reads the intent. Field values loaded
     * from the intent are used only later, by onProceedToPay and the callbacks, so this order is
     * safe as long as no listener fires before the intent is read.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ccdc);

        // set the toolbar as our action bar
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        // enable the back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_left_white);

        mCtx = this;

        // Initialises the shared geofence singleton with this context. The logout path later calls
        // removeAllGeofences on the same instance.
        GeofenceController.getInstance().init(mCtx);

        prgDialog = new ProgressDialog(mCtx);

        dbHelper = DatabaseHelper.getHelper(mCtx);
        // The user record is read once here. Its c and k values are sent with every API request
        // and in the gateway form body.
        userDetail = dbHelper.getUserDetail();

        persistLangHelper = new PersistLangHelper(mCtx);

        ////Expiry month spinner////////
        CustomSpinner cmbExpiryMonth = (CustomSpinner) findViewById(R.id.cmbExpiryMonth);
        ArrayAdapter<CharSequence> expiryMonthAdapter = ArrayAdapter.createFromResource(this,
                R.array.str_arr_month, android.R.layout.simple_spinner_item);
        expiryMonthAdapter
                .setDropDownViewResource(R.layout.custom_spinner_expiry_month_year);
        cmbExpiryMonth.setAdapter(expiryMonthAdapter);
        cmbExpiryMonth.setPrompt(getString(R.string.str_expiry_month));
        cmbExpiryMonth.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Keeps the month as the displayed text, so the request sends the string from the
                // array resource, not a position index.
                expiryMonth = parent.getItemAtPosition(position).toString();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        ////Expiry year spinner/////////////
        ArrayList<String> expiryYears = new ArrayList<String>();
        // Builds the year choices as the current year and the 35 years after it. The loop runs i =
        // 0 to 35 inclusive, giving 36 entries with the first one first, so position 0 matches the
        // default set on the next line.
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        expiryYear = String.valueOf(thisYear);
        for (int i = 0; i <= 35; i++) {
            expiryYears.add(String.valueOf(thisYear));
            thisYear += 1;
        }
        CustomSpinner cmbExpiryYear = (CustomSpinner) findViewById(R.id.cmbExpiryYear);
        ArrayAdapter<String> expiryYearAdapter = new ArrayAdapter<String>(mCtx, android.R.layout.simple_spinner_item, expiryYears);
        expiryYearAdapter
                .setDropDownViewResource(R.layout.custom_spinner_expiry_month_year);
        cmbExpiryYear.setAdapter(expiryYearAdapter);
        cmbExpiryYear.setPrompt(getString(R.string.str_expiry_year));
        cmbExpiryYear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                expiryYear = parent.getItemAtPosition(position).toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        CheckBox chkSaveCard = (CheckBox) findViewById(R.id.chkSaveCard);
        // Only updates storeCard and logs a tracking event. The value is read when the request and
        // the gateway form are built.
        chkSaveCard.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    storeCard = "1";
                    TrackEventsUtil.trackEvent(mCtx, "Button tap", "Checked save card", "B0079", -1L);
                } else {
                    storeCard = "0";
                    TrackEventsUtil.trackEvent(mCtx, "Button tap", "Unchecked save card", "B0080", -1L);
                }
            }
        });

        wvPaymentGateway = (WebView) findViewById(R.id.wvPaymentGateway);
        WebSettings webviewSettings = wvPaymentGateway.getSettings();
        // JavaScript is needed both by the gateway pages and by the javascript: URL that
        // onPageFinished loads to submit the response form.
        webviewSettings.setJavaScriptEnabled(true);
        // Replaces the page's JavaScript dialogs with native ones. Each dialog is not cancelable,
        // so the page's script waits until the user taps a button, which then confirms or cancels
        // the pending JsResult exactly once.
        wvPaymentGateway.setWebChromeClient(new WebChromeClient() {
            // Returning true tells the WebView the alert was handled here. The script continues
            // only when OK calls result.confirm().
            public boolean onJsAlert(WebView view, String url, String message,
                                     final android.webkit.JsResult result) {
                new AlertDialog.Builder(mCtx)
                        .setTitle(getString(R.string.str_alert))
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new AlertDialog.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        result.confirm();
                                    }
                                }).setCancelable(false).create().show();

                return true;
            }

            ;

            // Prompts are left to the default WebChromeClient handling.
            public boolean onJsPrompt(WebView view, String url, String message,
                                      String defaultValue, JsPromptResult result) {

                return super.onJsPrompt(view, url, message, defaultValue, result);
            }

            ;

            // OK calls confirm(), so the page's confirm() returns true, and Cancel calls cancel(),
            // so it returns false. Returning true means the WebView shows no dialog of its own.
            public boolean onJsConfirm(WebView view, String url, String message,
                                       final JsResult result) {

                new AlertDialog.Builder(mCtx)
                        .setTitle(getString(R.string.str_confirm_title))
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new AlertDialog.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        result.confirm();
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel,
                                new AlertDialog.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        result.cancel();
                                    }
                                }).setCancelable(false).create().show();
                return true;
            }

            ;
        });
        // Watches page loads inside the gateway WebView to show progress, to hide the view on one
        // redirect URL, and to spot the order-response page that ends the flow.
        wvPaymentGateway.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Shown for every page that starts loading and dismissed in onPageFinished.
                // setCancelable(false) keeps the user from closing it while a gateway page is
                // loading.
                prgDialog.setMessage(getString(R.string.str_loading_please_wait));
                prgDialog.setCancelable(false);
                prgDialog.show();
                // Matches only the exact URL made of the server URL, "?redirect=", and the server
                // URL again, ignoring case. For that URL loading is stopped and the WebView
                // hidden, but the pay button and toolbar stay hidden, unlike in onBackPressed.
                if (url.equalsIgnoreCase(getString(R.string.www_server_url) + "?redirect=" + getString(R.string.www_server_url))) {
                    wvPaymentGateway.stopLoading();
                    wvPaymentGateway.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                prgDialog.dismiss();
                // A substring check, so any URL that contains the server URL followed by
                // "order_response" ends the flow. It uses the cartId, paymentBy and cardType
                // stored earlier by the response handler.
                if (url.contains(getString(R.string.www_server_url) + "order_response")) {
                    Intent dealsPaymentResultActivityIntent = new Intent(mCtx, DealsPaymentResultActivity.class);
                    dealsPaymentResultActivityIntent.putExtra("cartId", cartId);
                    dealsPaymentResultActivityIntent.putExtra("paymentBy", paymentBy);
                    dealsPaymentResultActivityIntent.putExtra("paymentMethod", cardType);
                    dealsPaymentResultActivityIntent.putExtra("openedFrom", openedFrom);
                    // FLAG_ACTIVITY_FORWARD_RESULT makes the result screen answer this activity's
                    // caller. This activity then sets RESULT_OK and finishes so it is not left on
                    // the back stack.
                    dealsPaymentResultActivityIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    startActivity(dealsPaymentResultActivityIntent);
                    setResult(Activity.RESULT_OK);
                    finish();
                }
                // When the loaded page URL contains that name, the form with the same element id
                // is submitted through injected JavaScript, so the user does not have to press a
                // button.
                if (url.contains("payment_response_page_form")) {
                    view.loadUrl("javascript:document.getElementById('payment_response_page_form').submit();");
                }
            }
        });

        // Each flow reads a different set of extras. Fields that belong to the other flow stay
        // null, and couponCode can be replaced by null when the extra is missing.
        Intent intent = getIntent();
        if (intent != null) {
            openedFrom = intent.getIntExtra("openedFrom", 0);
            if (openedFrom == Constants.OPENED_FROM_DEALS) {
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
            } else if (openedFrom == Constants.OPENED_FROM_ADD_TO_WALLET) {
                planId = intent.getStringExtra("planId");
                couponCode = intent.getStringExtra("couponCode");
                finalAmount = intent.getStringExtra("finalAmount");
                cardType = intent.getStringExtra("cardType");
                // The 1000 flow always sends paymentBy "0" and never reads it from the intent.
                paymentBy = "0";
            }

            // Gson turns the stored JSON string back into a PaymentOptionsModel. An empty string
            // skips parsing and leaves the field null.
            SharedPreferences sharedPreferences = getSharedPreferences("configVars", 0);
            String paymentOptionsModelString = sharedPreferences.getString("paymentOptionsModel", "");
            if (!paymentOptionsModelString.isEmpty()) {
                paymentOptionsModel = new Gson().fromJson(paymentOptionsModelString, PaymentOptionsModel.class);
            }

            TextView lblAmountPayable = (TextView) findViewById(R.id.lblAmountPayable);
            // The 1001 flow shows the total from the stored payment options; the 1000 flow shows
            // finalAmount from the intent.
            if (openedFrom == Constants.OPENED_FROM_DEALS) {
                lblAmountPayable.setText(String.format(getString(R.string.str_rs_amount), paymentOptionsModel != null ? paymentOptionsModel.getTotalAmount() : finalAmount));
            } else if (openedFrom == Constants.OPENED_FROM_ADD_TO_WALLET) {
                lblAmountPayable.setText(String.format(getString(R.string.str_rs_amount), finalAmount));
            }

            Button btnProceedToPay = (Button) findViewById(R.id.btnProceedToPay);
            if (openedFrom == Constants.OPENED_FROM_DEALS) {
                // The button text parses the amount with Float.valueOf, so the amount string must
                // be numeric. For example, "499" becomes 499.0 before it is passed to the format
                // string.
                btnProceedToPay.setText(String.format(getString(R.string.str_proceed_to_pay), Float.valueOf(paymentOptionsModel != null ? paymentOptionsModel.getTotalAmount() : finalAmount)));
            } else if (openedFrom == Constants.OPENED_FROM_ADD_TO_WALLET) {
                btnProceedToPay.setText(String.format(getString(R.string.str_proceed_to_pay), Float.valueOf(finalAmount)));
            }

            // Both branches call equalsIgnoreCase on cardType, so the intent is expected to carry
            // a cardType extra. A value other than CC or DC leaves the default title and logs no
            // screen event.
            if (cardType.equalsIgnoreCase("CC")) {
                setTitle(getString(R.string.str_credit_card));
                TrackEventsUtil.trackEvent(mCtx, "Screen load", "Credit card screen", "P0025", -1l);
            } else if (cardType.equalsIgnoreCase("DC")) {
                setTitle(getString(R.string.str_debit_card));
                TrackEventsUtil.trackEvent(mCtx, "Screen load", "Debit card screen", "P0026", -1l);
            }
        }
    }

    /**
     * Every item is reported as handled. Only the home arrow does anything: it finishes the
     * activity and logs a tap.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                TrackEventsUtil.trackEvent(mCtx, "Button tap", "Back tapped", "B0081", -1l);
                break;

            default:
                break;
        }
        return true;
    }

    /**
     * While the gateway WebView is shown, Back hides it and brings back the pay button and toolbar
     * instead of leaving, which undoes what the response handler changed. Only when the WebView is
     * hidden does Back leave the screen.
     */
    @Override
    public void onBackPressed() {
        if (wvPaymentGateway.getVisibility() == View.VISIBLE) {
            wvPaymentGateway.setVisibility(View.GONE);
            Button btnProceedToPay = (Button) findViewById(R.id.btnProceedToPay);
            btnProceedToPay.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Checks only the lengths. The card number must be exactly 16 characters and the CVV exactly
     * 3; for example, a 15-digit number sets an error on the field and returns before any event is
     * logged or any request is sent.
     */
    public void onProceedToPay(View view) {
        EditText txtCardNumber = (EditText) findViewById(R.id.txtCardNumber);
        final String cardNumber = txtCardNumber.getText().toString();
        if (cardNumber.length() != 16) {
            txtCardNumber.setError(getString(R.string.str_please_enter_valid_card_number));
            return;
        } else {
            txtCardNumber.setError(null);
        }

        EditText txtCvv = (EditText) findViewById(R.id.txtCvv);
        final String cvvNumber = txtCvv.getText().toString();
        if (cvvNumber.length() != 3) {
            txtCvv.setError(getString(R.string.str_please_enter_valid_cvv));
            return;
        } else {
            txtCvv.setError(null);
        }

        TrackEventsUtil.trackEvent(mCtx, "Button tap", "Proceed to pay tapped", "B0078", -1l);

        // Logs a start event for the request. The same label and code are logged again with 200
        // when a response or failure arrives, in every branch of the handler below.
        if (openedFrom == Constants.OPENED_FROM_ADD_TO_WALLET && cardType.equalsIgnoreCase("CC")) {
            TrackEventsUtil.trackEvent(mCtx, "API call", "renewCartDetailsForConnect - Credit", "A0035", 100l);
        } else if (openedFrom == Constants.OPENED_FROM_ADD_TO_WALLET && cardType.equalsIgnoreCase("DC")) {
            TrackEventsUtil.trackEvent(mCtx, "API call", "renewCartDetailsForConnect - Debit", "A0051", 100l);
        }

        if (openedFrom == Constants.OPENED_FROM_DEALS && cardType.equalsIgnoreCase("CC")) {
            TrackEventsUtil.trackEvent(mCtx, "API call", "createMyDalaCart", "A0034", 300l);
        } else if (openedFrom == Constants.OPENED_FROM_DEALS && cardType.equalsIgnoreCase("DC")) {
            TrackEventsUtil.trackEvent(mCtx, "API call", "renewCartDetailsForConnect", "A0033", 300l);
        }

        // The two flows send different parameter sets. 1001 adds contact, location, deal and IP
        // details with transactionType "0" and cycleId "7". 1000 sends planId, paytmExpress "1",
        // transactionType "3", cycleId "1" and an empty storeCard. When openedFrom is neither
        // value the params stay empty.
        RequestParams params = new RequestParams();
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
            params.put("cardNumber", cardNumber);
            params.put("cvvNumber", cvvNumber);
            params.put("storeCard", storeCard);
            params.put("bankCode", "");
            params.put("ssoToken", "");
            params.put("paytmToken", "");
            // prepareCart and prepareOrder are both "1" in both flows. The response is then read
            // for an orderId, or for providedData and return_data.
            params.put("prepareCart", "1");
            params.put("prepareOrder", "1");
            params.put("cycleId", "7");
            params.put("paymentGatewayName", "paytm");
            params.put("paymentBy", paymentBy);
            params.put("source", "1");
            params.put("reseller_call", "0");
            params.put("op", "createMyDalaCart");
            params.put("lang", persistLangHelper.getCurrentPersistLang());
        } else if (openedFrom == Constants.OPENED_FROM_ADD_TO_WALLET) {
            params.put("c", userDetail.getC());
            params.put("k", userDetail.getK());
            params.put("cardNumber", cardNumber);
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
            params.put("savedCardId","");
            params.put("lang", persistLangHelper.getCurrentPersistLang());
        }

        // Posts to the mobile API path under the server URL. The timeout argument 5 * 60 * 1000
        // works out to 300000. All the callbacks below run through the same handler object.
        AndroidAsyncHttp.post(mCtx, getString(R.string.www_server_url), getString(R.string.mobile_api_url), 5 * 60 * 1000, params, new JsonHttpResponseHandler() {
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
                        if (openedFrom == Constants.OPENED_FROM_ADD_TO_WALLET && cardType.equalsIgnoreCase("CC")) {
                            TrackEventsUtil.trackEvent(mCtx, "API call", "renewCartDetailsForConnect - Credit", "A0035", 200l);
                        } else if (openedFrom == Constants.OPENED_FROM_ADD_TO_WALLET && cardType.equalsIgnoreCase("DC")) {
                            TrackEventsUtil.trackEvent(mCtx, "API call", "renewCartDetailsForConnect - Debit", "A0051", 200l);
                        }

                        if (openedFrom == Constants.OPENED_FROM_DEALS && cardType.equalsIgnoreCase("CC")) {
                            TrackEventsUtil.trackEvent(mCtx, "API call", "createMyDalaCart", "A0034", 200l);
                        } else if (openedFrom == Constants.OPENED_FROM_DEALS && cardType.equalsIgnoreCase("DC")) {
                            TrackEventsUtil.trackEvent(mCtx, "API call", "renewCartDetailsForConnect", "A0033", 200l);
                        }

                        JSONObject data = response.getJSONObject("data");

                        // When data carries an orderId, a positive value means the order is
                        // already complete. Zero or a negative value, or no orderId at all, sends
                        // the user to the gateway form.
                        if (data.has("orderId")) {
                            long orderId = data.getLong("orderId");
                            // cartId is stored before the branch so the result screen opened here,
                            // or later from onPageFinished, has it.
                            cartId = data.getString("cartId");

                            if (orderId > 0) {
                                Intent dealsPaymentResultActivityIntent = new Intent(mCtx, DealsPaymentResultActivity.class);
                                dealsPaymentResultActivityIntent.putExtra("cartId", cartId);
                                dealsPaymentResultActivityIntent.putExtra("paymentBy", paymentBy);
                                dealsPaymentResultActivityIntent.putExtra("paymentMethod", cardType);
                                dealsPaymentResultActivityIntent.putExtra("openedFrom", openedFrom);
                                // Same hand-off as in onPageFinished: forward the result to this
                                // activity's caller, report RESULT_OK and finish.
                                dealsPaymentResultActivityIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                startActivity(dealsPaymentResultActivityIntent);

                                setResult(Activity.RESULT_OK);
                                finish();
                            } else {
                                // On the gateway path cartId is replaced by the one inside
                                // providedData, and that value goes into both the form body and
                                // the later result screen.
                                JSONObject providedData = data.getJSONObject("providedData");
                                cartId = providedData.getString("cartId");

                                // fails early when the response carries no gateway form url
                                JSONObject returnData = data.getJSONObject("return_data");
                                returnData.getString("form_url");

                                // Showing the WebView while hiding the pay button and toolbar
                                // gives the gateway page the whole screen. onBackPressed reverses
                                // these three changes.
                                wvPaymentGateway.setVisibility(View.VISIBLE);

                                Button btnProceedToPay = (Button) findViewById(R.id.btnProceedToPay);
                                btnProceedToPay.setVisibility(View.GONE);

                                toolbar.setVisibility(View.GONE);

                                String ccavenueURL = getString(R.string.www_server_url) + getString(R.string.paytm_form_url);
                                // The form body is built by joining name=value pairs with "&". It
                                // carries the session c and k, cart_id, payment_mode, storeCard,
                                // the card fields and empty savedCardId and bankCode. postUrl
                                // sends it to the form URL resource appended to the server URL.
                                String postData = "op=renderAndSubmitFormForMobileApp&c=" + userDetail.getC() + "&k=" + userDetail.getK() + "&cart_id=" + cartId + "&payment_mode=" + cardType + "&storeCard=" + storeCard + "&savedCardId=&cvvNumber=" + cvvNumber + "&expiryMonth=" + expiryMonth + "&expiryYear=" + expiryYear + "&cardNumber=" + cardNumber + "&bankCode=";
                                wvPaymentGateway.postUrl(ccavenueURL, EncodingUtils.getBytes(postData, "UTF-8"));
                            }
                        } else {
                            // Same gateway hand-off as above, for a success response whose data
                            // has no orderId.
                            JSONObject providedData = data.getJSONObject("providedData");
                            cartId = providedData.getString("cartId");

                            // fails early when the response carries no gateway form url
                            JSONObject returnData = data.getJSONObject("return_data");
                            returnData.getString("form_url");

                            wvPaymentGateway.setVisibility(View.VISIBLE);

                            Button btnProceedToPay = (Button) findViewById(R.id.btnProceedToPay);
                            btnProceedToPay.setVisibility(View.GONE);

                            toolbar.setVisibility(View.GONE);

                            String ccavenueURL = getString(R.string.www_server_url) + getString(R.string.paytm_form_url);

                            String postData = "op=renderAndSubmitFormForMobileApp&c=" + userDetail.getC() + "&k=" + userDetail.getK() + "&cart_id=" + cartId + "&payment_mode=" + cardType + "&storeCard=" + storeCard + "&savedCardId=&cvvNumber=" + cvvNumber + "&expiryMonth=" + expiryMonth + "&expiryYear=" + expiryYear + "&cardNumber=" + cardNumber + "&bankCode=";
                            wvPaymentGateway.postUrl(ccavenueURL, EncodingUtils.getBytes(postData, "UTF-8"));
                        }
                    } else if (response.has("error")
                            && response.optJSONObject("data") != null
                            && response.getJSONObject("data").optString("result").equalsIgnoreCase("timeout")) {
                        // A session timeout clears local state and asks the user to log in again.
                        // The progress dialog was already dismissed at the top of the try.
                        logoutUserAndShowAlertDialog();
                    } else {
                        // Any other non-success result is shown as a long toast and logged with
                        // the 200 tracking code, the same as a success, so the events do not tell
                        // these outcomes apart.
                        String message = response.getString("message");
                        Toast.makeText(mCtx, message, Toast.LENGTH_LONG).show();

                        if (openedFrom == Constants.OPENED_FROM_ADD_TO_WALLET && cardType.equalsIgnoreCase("CC")) {
                            TrackEventsUtil.trackEvent(mCtx, "API call", "renewCartDetailsForConnect - Credit", "A0035", 200l);
                        } else if (openedFrom == Constants.OPENED_FROM_ADD_TO_WALLET && cardType.equalsIgnoreCase("DC")) {
                            TrackEventsUtil.trackEvent(mCtx, "API call", "renewCartDetailsForConnect - Debit", "A0051", 200l);
                        }

                        if (openedFrom == Constants.OPENED_FROM_DEALS && cardType.equalsIgnoreCase("CC")) {
                            TrackEventsUtil.trackEvent(mCtx, "API call", "createMyDalaCart", "A0034", 200l);
                        } else if (openedFrom == Constants.OPENED_FROM_DEALS && cardType.equalsIgnoreCase("DC")) {
                            TrackEventsUtil.trackEvent(mCtx, "API call", "renewCartDetailsForConnect", "A0033", 200l);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(mCtx, getString(R.string.str_error_500), Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Toast.makeText(mCtx, getString(R.string.str_error_500), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray responseArray) {
                try {
                    prgDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (openedFrom == Constants.OPENED_FROM_ADD_TO_WALLET && cardType.equalsIgnoreCase("CC")) {
                    TrackEventsUtil.trackEvent(mCtx, "API call", "renewCartDetailsForConnect - Credit", "A0035", 200l);
                } else if (openedFrom == Constants.OPENED_FROM_ADD_TO_WALLET && cardType.equalsIgnoreCase("DC")) {
                    TrackEventsUtil.trackEvent(mCtx, "API call", "renewCartDetailsForConnect - Debit", "A0051", 200l);
                }

                if (openedFrom == Constants.OPENED_FROM_DEALS && cardType.equalsIgnoreCase("CC")) {
                    TrackEventsUtil.trackEvent(mCtx, "API call", "createMyDalaCart", "A0034", 200l);
                } else if (openedFrom == Constants.OPENED_FROM_DEALS && cardType.equalsIgnoreCase("DC")) {
                    TrackEventsUtil.trackEvent(mCtx, "API call", "renewCartDetailsForConnect", "A0033", 200l);
                }

                String message = throwable.getMessage() + ": " + statusCode;
                switch (statusCode) {
                    case 0:
                        message = getString(R.string.str_error_0);
                        break;
                    case 404:
                        message = getString(R.string.str_error_404);
                        break;
                    case 500:
                        message = getString(R.string.str_error_500);
                        break;
                    default:
                        break;
                }

                try {
                    // Dismissal is wrapped in try so a failure while closing the dialog cannot
                    // stop the toast below from showing.
                    prgDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Toast.makeText(mCtx, message, Toast.LENGTH_LONG)
                        .show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                if (openedFrom == Constants.OPENED_FROM_ADD_TO_WALLET && cardType.equalsIgnoreCase("CC")) {
                    TrackEventsUtil.trackEvent(mCtx, "API call", "renewCartDetailsForConnect - Credit", "A0035", 200l);
                } else if (openedFrom == Constants.OPENED_FROM_ADD_TO_WALLET && cardType.equalsIgnoreCase("DC")) {
                    TrackEventsUtil.trackEvent(mCtx, "API call", "renewCartDetailsForConnect - Debit", "A0051", 200l);
                }

                if (openedFrom == Constants.OPENED_FROM_DEALS && cardType.equalsIgnoreCase("CC")) {
                    TrackEventsUtil.trackEvent(mCtx, "API call", "createMyDalaCart", "A0034", 200l);
                } else if (openedFrom == Constants.OPENED_FROM_DEALS && cardType.equalsIgnoreCase("DC")) {
                    TrackEventsUtil.trackEvent(mCtx, "API call", "renewCartDetailsForConnect", "A0033", 200l);
                }

                String message = throwable.getMessage() + ": " + statusCode;
                switch (statusCode) {
                    case 0:
                        message = getString(R.string.str_error_0);
                        break;
                    case 404:
                        message = getString(R.string.str_error_404);
                        break;
                    case 500:
                        message = getString(R.string.str_error_500);
                        break;
                    default:
                        break;
                }

                try {
                    prgDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Toast.makeText(mCtx, message, Toast.LENGTH_LONG)
                        .show();
            }
        });
    }

    /**
     * Does nothing unless clearApplicationData reports success. It then releases the database
     * helper, cancels the three alarms, removes all geofences, clears six preference files, and
     * shows a dialog that cannot be dismissed without tapping OK.
     */
    private void logoutUserAndShowAlertDialog() {
        Dalnovan application = Dalnovan.getInstance();
        boolean isLoggedOut = application.clearApplicationData();
        if (isLoggedOut) {
            // The database singleton is released here, but this activity keeps its dbHelper
            // reference, which the geofence error callback later uses.
            DatabaseHelper.releaseInstance();
            // Cancel the alarm
            Alarm alarm = new Alarm();
            alarm.cancelAlarm(mCtx);

            // Cancel the background location alarm
            BackgroundLocationReceptor backgroundLocationReceptor = new BackgroundLocationReceptor();
            backgroundLocationReceptor.cancelAlarm(mCtx);

            // Cancel the notified location alarm
            NotifiedLocationCleaner notifiedLocationCleaner = new NotifiedLocationCleaner();
            notifiedLocationCleaner.cancelAlarm(mCtx);

            //Remove all geofences
            GeofenceController.getInstance().removeAllGeofences(geofenceControllerListener);

            // clear the stored sync date
            SharedPreferences sharedPrefs = getSharedPreferences("SyncDate", 0);
            // commit() writes each cleared file synchronously, so the data is gone before the
            // login screen starts.
            sharedPrefs.edit().clear().commit();

            sharedPrefs = getSharedPreferences("loginComplete", 0);
            sharedPrefs.edit().clear().commit();

            sharedPrefs = getSharedPreferences("resetSyncData", 0);
            sharedPrefs.edit().clear().commit();

            sharedPrefs = getSharedPreferences("lastLoginTs", 0);
            sharedPrefs.edit().clear().commit();

            sharedPrefs = getSharedPreferences("reverifyOtp", 0);
            sharedPrefs.edit().clear().commit();

            sharedPrefs = getSharedPreferences("otpLength", 0);
            sharedPrefs.edit().clear().commit();

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();
            View dialogLayout = inflater.inflate(R.layout.alert_dialog_ok, null);
            // The layout is a custom view, so the title, content and button are found inside it,
            // and the dialog must be closed from the button's own listener.
            builder.setView(dialogLayout)
                    .setCancelable(false);
            final android.support.v7.app.AlertDialog alertDialog = builder.create();

            TextView lblTitle = (TextView) dialogLayout.findViewById(R.id.lblTitle);
            lblTitle.setText(R.string.str_session_expired);

            TextView lblContent = (TextView) dialogLayout.findViewById(R.id.lblContent);
            lblContent.setText(R.string.str_your_session_has_expired_please_login_again);

            Button btnPositive = (Button) dialogLayout.findViewById(R.id.btnPositive);
            btnPositive.setText(R.string.str_ok);
            btnPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                    // Result code 3000 lets the caller tell this exit apart from the RESULT_OK set
                    // on the success paths. The login screen starts after finish, so it replaces
                    // this activity.
                    setResult(Constants.RESULT_SESSION_EXPIRED);
                    finish();

                    // launch the login activity again
                    Intent loginActivityIntent = new Intent(mCtx, LoginActivity.class);
                    startActivity(loginActivityIntent);
                }
            });
            alertDialog.show();
        }
    }

    /**
     * Used only when geofences are removed during logout. The added and removed callbacks do
     * nothing; errors are tagged with this class's TAG and stored as a CodeLog.
     */
    private GeofenceController.GeofenceControllerListener geofenceControllerListener = new GeofenceController.GeofenceControllerListener() {
        @Override
        public void onGeofencesAdded() {

        }

        @Override
        public void onGeofencesRemoved() {

        }

        @Override
        public void onError(CodeLog codeLog) {
            codeLog.setTag(TAG);
            dbHelper.insertCodeLog(codeLog);
        }
    };
}
