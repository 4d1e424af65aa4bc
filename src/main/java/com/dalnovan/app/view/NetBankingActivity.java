/*
 * Lets the user pick a bank for a net-banking payment, narrow the bank list by typed text, and
 * then asks the server to prepare a cart and order. Depending on the reply, it either opens
 * DealsPaymentResultActivity at once or posts a form into an embedded WebView and follows the
 * gateway pages until an order_response page appears. The openedFrom extra (1001 or 1000) decides
 * which intent extras are read, which amount is shown, and which request fields and op are sent.
 * bankCode is shared state: the radio-group listeners write it, onProceedToPay refuses to send
 * while it is empty, and the WebView form post reuses it. A reply reporting a timeout clears local
 * data and sends the user to LoginActivity.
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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnovan.app.R;
import com.dalnovan.app.application.Dalnovan;
import com.dalnovan.app.geofencing.GeofenceController;
import com.dalnovan.app.helper.DatabaseHelper;
import com.dalnovan.app.helper.PersistLangHelper;
import com.dalnovan.app.model.BankListModel;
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
 * All request inputs live in fields that onCreate fills from the launching intent; onProceedToPay
 * and the WebView callbacks read them later.
 */
public class NetBankingActivity extends AppCompatActivity {

    private Context mCtx;
    /**
     * Copied into each CodeLog that the geofence listener stores, so those rows can be traced to
     * this screen.
     */
    private String TAG = NetBankingActivity.class.getName();
    private DatabaseHelper dbHelper;
    private Toolbar toolbar;
    private ProgressDialog prgDialog;
    private PersistLangHelper persistLangHelper;
    private WebView wvPaymentGateway;
    private UserDetail userDetail;
    /**
     * Null until a successful server reply sets it, from data.cartId or providedData.cartId. It is
     * then forwarded to DealsPaymentResultActivity from either the direct path or the WebView
     * order_response path.
     */
    private String cartId;

    // Intent extras
    private int openedFrom;
    private MyDalaDeals myDalaDeal;
    private String planId;
    private PaymentOptionsModel paymentOptionsModel;
    /**
     * The empty default is overwritten in both handled branches by getStringExtra, which yields
     * null when the extra is missing.
     */
    private String couponCode = "";

    private String images;
    private String email;
    private String latitude;
    private String longitude;
    private String finalAmount;
    private String walletAmount;
    private String productAmount;
    private String taxRate;
    private String taxAmount;
    private String discountAmount;
    private String mobileNumber;
    private String ipAddress;
    /**
     * Taken from the intent on the 1001 path and fixed to "0" on the 1000 path. It is sent in the
     * request and passed on to the result screen.
     */
    private String paymentBy;

    // Local
    private String bankCode = "";

    // Bank list fields
    private RadioGroup rdoGrpNetBankingList;
    /**
     * The full list from paymentOptionsModel; it is the source for every rebuild and is only read,
     * never changed, here.
     */
    private ArrayList<BankListModel> bankListModelArrayList;
    /**
     * Holds the filtered subset; it is reused across keystrokes and cleared at the start of every
     * text change.
     */
    private ArrayList<BankListModel> filteredBankList = new ArrayList<>();

    private String paymentGateway = "";

    private RelativeLayout laySearchLocationContainer;
    private RelativeLayout layNoLocationContainer;

    /**
     * Setup runs in order: toolbar, helpers, WebView callbacks, intent parsing with the amount
     * labels and bank radio list, then the filter box. Both WebView clients are attached before
     * any page is loaded, so the first load is already covered.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_net_banking);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_left_white);

        laySearchLocationContainer = (RelativeLayout) findViewById(R.id.laySearchLocationContainer);

        mCtx = NetBankingActivity.this;
        // Init GeofenceController...
        GeofenceController.getInstance().init(mCtx);

        // One dialog serves both page loads and the API call: it is shown when a page or request
        // starts and dismissed when a page finishes or a response arrives.
        prgDialog = new ProgressDialog(mCtx);
        dbHelper = DatabaseHelper.getHelper(mCtx);
        // Read once; its getC and getK values go into both request variants and into the form body
        // posted to the WebView.
        userDetail = dbHelper.getUserDetail();
        persistLangHelper = new PersistLangHelper(mCtx);

        // Track event
        TrackEventsUtil.trackEvent(mCtx, "Screen load", "Net banking screen", "P0027", -1);

        wvPaymentGateway = (WebView) findViewById(R.id.wvPaymentGateway);
        WebSettings webviewSettings = wvPaymentGateway.getSettings();
        // Needed both for the javascript: URL that onPageFinished loads to submit a form and for
        // the alert and confirm calls that gateway pages make.
        webviewSettings.setJavaScriptEnabled(true);

        // Page dialogs are shown as native dialogs. Returning true tells the WebView that the app
        // will settle the JsResult, so the page script waits until confirm or cancel is called.
        wvPaymentGateway.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result) {
                new AlertDialog.Builder(mCtx)
                        .setTitle(getString(R.string.str_alert))
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new AlertDialog.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                }).setCancelable(false).create().show();

                return true;
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                // Keeps the platform's default prompt handling.
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final android.webkit.JsResult result) {
                // OK makes the page's confirm() return true and Cancel makes it return false. As
                // with alerts, the dialog cannot be dismissed without settling the result.
                new AlertDialog.Builder(mCtx)
                        .setTitle(getString(R.string.str_confirm_title))
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new AlertDialog.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel,
                                new AlertDialog.OnClickListener() {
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

                // Shown again for every navigation, including gateway redirects; the matching
                // onPageFinished dismisses it.
                prgDialog.setMessage(getString(R.string.str_loading_page_please_wait));
                prgDialog.setCancelable(false);
                prgDialog.show();

                // Matches only the server root URL carrying a redirect parameter that points back
                // to the same root. That load is stopped and the WebView is hidden.
                if (url.equalsIgnoreCase(getString(R.string.www_server_url) + "?redirect=" + getString(R.string.www_server_url))) {
                    wvPaymentGateway.stopLoading();
                    wvPaymentGateway.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                prgDialog.dismiss();

                // Any URL containing the server URL followed by order_response ends the flow. It
                // sends the same extras as the direct-success path in onSuccess.
                // FLAG_ACTIVITY_FORWARD_RESULT hands the result of the next screen to this
                // activity's caller, and RESULT_OK is set before finishing.
                if (url.contains(getString(R.string.www_server_url) + "order_response")) {
                    // Order success/failure page
                    Intent dealsPaymentResultActivityIntent = new Intent(mCtx, DealsPaymentResultActivity.class);
                    dealsPaymentResultActivityIntent.putExtra("cartId", cartId);
                    dealsPaymentResultActivityIntent.putExtra("paymentBy", paymentBy);
                    dealsPaymentResultActivityIntent.putExtra("paymentMethod", "NB");
                    dealsPaymentResultActivityIntent.putExtra("openedFrom", openedFrom);
                    dealsPaymentResultActivityIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    startActivity(dealsPaymentResultActivityIntent);

                    NetBankingActivity.this.setResult(RESULT_OK);
                    NetBankingActivity.this.finish();
                }

                // Submits the page's form with that id from script as soon as it loads, so the
                // flow continues without user input. This check runs independently of the
                // order_response check above.
                if (url.contains("payment_response_page_form")) {
                    view.loadUrl("javascript:document.getElementById('payment_response_page_form').submit();");
                }
            }
        });

        Intent intent = getIntent();
        if (intent != null) {
            openedFrom = intent.getIntExtra("openedFrom", 0);

            // The 1001 path carries a deal object plus contact, location, amount and network
            // fields. The 1000 path reads only planId, couponCode and finalAmount.
            if (openedFrom == Constants.OPENED_FROM_DEALS) {
                myDalaDeal = (MyDalaDeals) intent.getSerializableExtra("dealObj");
                paymentOptionsModel = (PaymentOptionsModel) intent.getSerializableExtra("paymentOptionsModel");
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
                paymentBy = intent.getStringExtra("paymentBy");
            } else if (openedFrom == Constants.OPENED_FROM_ADD_TO_WALLET) {
                planId = intent.getStringExtra("planId");
                couponCode = intent.getStringExtra("couponCode");
                finalAmount = intent.getStringExtra("finalAmount");
                paymentBy = "0";
                paymentOptionsModel = (PaymentOptionsModel) intent.getSerializableExtra("paymentOptionsModel");
            }

            // The 1001 path shows the total from paymentOptionsModel; the 1000 path shows the
            // finalAmount extra as passed.
            TextView lblAmountPayable = (TextView) findViewById(R.id.lblAmountPayable);
            if (openedFrom == Constants.OPENED_FROM_DEALS) {
                lblAmountPayable.setText(String.format(getString(R.string.str_rs_amount), paymentOptionsModel.getTotalAmount()));
            } else if (openedFrom == Constants.OPENED_FROM_ADD_TO_WALLET) {
                lblAmountPayable.setText(String.format(getString(R.string.str_rs_amount), finalAmount));
            }

            Button btnProceedToPay = (Button) findViewById(R.id.btnProceedToPay);
            if (openedFrom == Constants.OPENED_FROM_DEALS) {
                // The amount is parsed with Float.parseFloat, so it must be numeric text: for
                // example "499" becomes 499.0f, and text that is not a number throws
                // NumberFormatException here.
                btnProceedToPay.setText(String.format(getString(R.string.str_proceed_to_pay), Float.parseFloat(paymentOptionsModel.getTotalAmount())));
            } else if (openedFrom == Constants.OPENED_FROM_ADD_TO_WALLET) {
                btnProceedToPay.setText(String.format(getString(R.string.str_proceed_to_pay), Float.parseFloat(finalAmount)));
            }

            rdoGrpNetBankingList = (RadioGroup) findViewById(R.id.rdoGrpNetBankingList);

            // Both handled branches rely on the paymentOptionsModel extra being present, since the
            // bank list comes from it.
            bankListModelArrayList = paymentOptionsModel.getBankList();
            Log.e("bankListModelArrayList", "" + bankListModelArrayList.toString());

            if (bankListModelArrayList.size() > 0) {
                // The listener is removed first because clearCheck reports id -1, and
                // getChildAt(-1) returns null, so the tag lookup in the listener would fail on it.
                rdoGrpNetBankingList.setOnCheckedChangeListener(null);
                rdoGrpNetBankingList.clearCheck();
                rdoGrpNetBankingList.removeAllViews();

                for (int i = 0; i < bankListModelArrayList.size(); i++) {
                    BankListModel bankListModel = bankListModelArrayList.get(i);
                    String bankName = bankListModel.getBankName();

                    RadioButton radioButton = (RadioButton) LayoutInflater.from(mCtx).inflate(R.layout.radio_button_bank_list, null);
                    radioButton.setTag(bankListModel);
                    // The id equals the child index, which is what lets the listener call
                    // getChildAt(checkedId). For example, the third bank gets id 2 and sits at
                    // child index 2.
                    radioButton.setId(i);
                    radioButton.setText(bankName);
                    rdoGrpNetBankingList.addView(radioButton, i);
                }

                // Maps the checked id back to its button, reads the BankListModel tag and stores
                // its bank code; only this first listener also records a tracking event.
                rdoGrpNetBankingList.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int i) {
                        RadioButton selectedRadioButton = (RadioButton) radioGroup.getChildAt(i);
                        BankListModel bankListModel = (BankListModel) selectedRadioButton.getTag();

                        bankCode = bankListModel.getBankCode();

                        // Track event
                        TrackEventsUtil.trackEvent(mCtx, "Button tap", "Bank selected", "B0083", -1);
                    }
                });

                // Shown only when at least one bank exists; with an empty list the group keeps its
                // layout visibility.
                rdoGrpNetBankingList.setVisibility(View.VISIBLE);
            }
        }

        final EditText txtLocationFilter = (EditText) findViewById(R.id.txtLocationFilter);
        final ImageView btnClearText = (ImageView) findViewById(R.id.btnClearText);
        btnClearText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting empty text fires onTextChanged below with length 0, which restores the
                // full list.
                txtLocationFilter.setText("");
                InputMethodManager imm = (InputMethodManager) mCtx.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(txtLocationFilter.getWindowToken(), 0);
            }
        });

        txtLocationFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence textEntered, int i, int i1, int i2) {
                // filter the bank list by the entered text
                Log.e("TEST", "Count: " + i2 + "\nSize before: " + filteredBankList.size());
                // Every change starts from an empty subset and refilters the full list, so
                // deleting characters widens the result again.
                filteredBankList.clear();
                Log.e("TEST", "\nSize after: " + filteredBankList.size());

                if (textEntered.length() > 0) {
                    btnClearText.setImageResource(R.drawable.ic_close_grey);

                    String enteredText = "";
                    // Letters are lowercased and compared with lowercased bank names, so matching
                    // is a case-insensitive substring test. For example, "NAT" becomes "nat" and
                    // matches a name containing "National".
                    if (TextUtils.isDigitsOnly(textEntered)) {
                        enteredText = String.valueOf(textEntered);
                    } else {
                        enteredText = String.valueOf(textEntered).toLowerCase();
                    }

                    for (BankListModel bankListModel : bankListModelArrayList) {
                        // Banks with a null name are skipped and can never appear in a filtered
                        // list.
                        if (bankListModel.getBankName() != null) {
                            if (bankListModel.getBankName().toLowerCase().contains(enteredText)) {
                                filteredBankList.add(bankListModel);
                            }
                        }
                    }

                    // Same rebuild as in onCreate, but applied to the subset. When nothing
                    // matches, the group is left empty and still visible.
                    rdoGrpNetBankingList.setOnCheckedChangeListener(null);
                    rdoGrpNetBankingList.clearCheck();
                    bankCode = "";
                    rdoGrpNetBankingList.removeAllViews();

                    for (int j = 0; j < filteredBankList.size(); j++) {
                        BankListModel bankListModel = filteredBankList.get(j);
                        String bankName = bankListModel.getBankName();

                        RadioButton radioButton = (RadioButton) LayoutInflater.from(mCtx).inflate(R.layout.radio_button_bank_list, null);
                        radioButton.setTag(bankListModel);
                        // Ids restart at 0 for the subset, so an id is an index into the current
                        // children, not into the full list.
                        radioButton.setId(j);
                        radioButton.setText(bankName);
                        rdoGrpNetBankingList.addView(radioButton, j);
                    }

                    // Same lookup as the first listener, without the tracking event.
                    rdoGrpNetBankingList.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup radioGroup, int i) {
                            RadioButton selectedRadioButton = (RadioButton) radioGroup.getChildAt(i);
                            BankListModel bankListModel = (BankListModel) selectedRadioButton.getTag();

                            bankCode = bankListModel.getBankCode();
                        }
                    });

                    rdoGrpNetBankingList.setVisibility(View.VISIBLE);
                } else {
                    // Empty text puts the search icon back and rebuilds the full list; when the
                    // full list is empty, the current buttons are left as they are.
                    btnClearText.setImageResource(R.drawable.ic_search_grey);

                    if (bankListModelArrayList.size() > 0) {
                        rdoGrpNetBankingList.setOnCheckedChangeListener(null);
                        rdoGrpNetBankingList.clearCheck();
                        bankCode = "";
                        rdoGrpNetBankingList.removeAllViews();

                        for (int j = 0; j < bankListModelArrayList.size(); j++) {
                            BankListModel bankListModel = bankListModelArrayList.get(j);
                            String bankName = bankListModel.getBankName();

                            RadioButton radioButton = (RadioButton) LayoutInflater.from(mCtx).inflate(R.layout.radio_button_bank_list, null);
                            radioButton.setTag(bankListModel);
                            radioButton.setId(j);
                            radioButton.setText(bankName);
                            rdoGrpNetBankingList.addView(radioButton, j);
                        }

                        rdoGrpNetBankingList.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                                RadioButton selectedRadioButton = (RadioButton) radioGroup.getChildAt(i);
                                BankListModel bankListModel = (BankListModel) selectedRadioButton.getTag();

                                bankCode = bankListModel.getBankCode();
                            }
                        });

                        rdoGrpNetBankingList.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    /**
     * Used only by the logout path's removeAllGeofences call. Success callbacks do nothing, and
     * errors are tagged with TAG and stored through dbHelper.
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

    /**
     * The toolbar arrow closes the screen. Returning true for every item marks all menu selections
     * as handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();

                // Track event
                TrackEventsUtil.trackEvent(mCtx, "Button tap", "Back tapped", "B0084", -1);
                break;

            default:
                break;
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // While the gateway page is showing, back returns to bank selection by hiding the WebView
        // and restoring the button and toolbar that onSuccess hid. Only a back press with the
        // WebView hidden leaves the activity.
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
        // Nothing is sent until a radio listener has stored a bank code.
        if (bankCode.isEmpty()) {
            Toast.makeText(mCtx, getString(R.string.str_please_select_your_bank), Toast.LENGTH_LONG).show();
        } else {
            // Track event
            TrackEventsUtil.trackEvent(mCtx, "Button tap", "Proceed to pay tapped", "B0082", -1);

            // The final number marks the stage of the same event: 100 before the call, 200 on a
            // success result, 300 on a failure result and 400 on a transport failure.
            if (openedFrom == Constants.OPENED_FROM_DEALS) {
                // Track event
                TrackEventsUtil.trackEvent(mCtx, "API call", "createMyDalaCart", "A0038", 100L);
            } else {
                // Track event
                TrackEventsUtil.trackEvent(mCtx, "API call", "renewCartDetailsForConnect", "A0037", 100L);
            }

            // Both variants send NB as the payment method with the card fields empty. They differ
            // in op, transactionType and cycleId, and only 1001 adds deal, contact, location and
            // network fields, while 1000 adds planId and paytmExpress. For any other openedFrom
            // the params stay empty.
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
                params.put("paymentMethod", "NB");
                params.put("expiryMonth", "");
                params.put("expiryYear", "");
                params.put("cardNumber", "");
                params.put("cvvNumber", "");
                params.put("storeCard", "");
                params.put("bankCode", bankCode);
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
                params.put("savedCardId", "");
                params.put("lang", persistLangHelper.getCurrentPersistLang());
            } else if (openedFrom == Constants.OPENED_FROM_ADD_TO_WALLET) {
                params.put("c", userDetail.getC());
                params.put("k", userDetail.getK());
                params.put("planId", planId);
                params.put("paytmExpress", "1");
                params.put("couponCode", couponCode);
                params.put("transactionType", "3");
                params.put("paymentMethod", "NB");
                params.put("expiryMonth", "");
                params.put("expiryYear", "");
                params.put("cardNumber", "");
                params.put("cvvNumber", "");
                params.put("storeCard", "");
                params.put("bankCode", bankCode);
                params.put("ssoToken", "");
                params.put("paytmToken", "");
                params.put("prepareCart", "1");
                params.put("prepareOrder", "1");
                params.put("cycleId", "1");
                params.put("paymentGatewayName", "paytm");
                params.put("paymentBy", paymentBy);
                params.put("op", "renewCartDetailsForConnect");
                params.put("savedCardId", "");
                params.put("lang", persistLangHelper.getCurrentPersistLang());
            }

            // The handler's callbacks update views and the shared dialog directly; with this
            // library they are delivered on the thread that made the call, here the UI thread.
            AndroidAsyncHttp.post(mCtx, getString(R.string.www_server_url), getString(R.string.mobile_api_url), 300000, params, new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();

                    // show progress dialog
                    prgDialog.setMessage(getString(R.string.str_processing_please_wait));
                    prgDialog.show();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // Dismissed first, so every branch below, including a parse exception,
                        // leaves the dialog closed.
                        prgDialog.dismiss();

                        String result = response.getString("result");
                        // A case-insensitive "success" result is required before data is read; any
                        // other result goes to the timeout check or to the failure toast.
                        if (result.equalsIgnoreCase("success")) {

                            if (openedFrom == Constants.OPENED_FROM_DEALS) {
                                // Track event
                                TrackEventsUtil.trackEvent(mCtx, "API call", "createMyDalaCart", "A0038", 200L);
                            } else {
                                // Track event
                                TrackEventsUtil.trackEvent(mCtx, "API call", "renewCartDetailsForConnect", "A0037", 200L);
                            }

                            JSONObject data = response.getJSONObject("data");

                            // An orderId above zero means the server already finished the order,
                            // so the result screen opens directly. Zero or below, or no orderId at
                            // all, leads to the gateway form in the WebView; for example, orderId
                            // 0 takes the else branch.
                            if (data.has("orderId")) {
                                long orderId = data.getLong("orderId");
                                // Set from data here; the gateway branch then replaces it with
                                // providedData.cartId.
                                cartId = data.getString("cartId");

                                if (orderId > 0) {
                                    // Order success/failure page
                                    Intent dealsPaymentResultActivityIntent = new Intent(mCtx, DealsPaymentResultActivity.class);
                                    dealsPaymentResultActivityIntent.putExtra("cartId", cartId);
                                    dealsPaymentResultActivityIntent.putExtra("paymentBy", paymentBy);
                                    dealsPaymentResultActivityIntent.putExtra("paymentMethod", "NB");
                                    dealsPaymentResultActivityIntent.putExtra("openedFrom", openedFrom);
                                    dealsPaymentResultActivityIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                    startActivity(dealsPaymentResultActivityIntent);

                                    NetBankingActivity.this.setResult(RESULT_OK);
                                    NetBankingActivity.this.finish();
                                } else {
                                    JSONObject providedData = data.getJSONObject("providedData");
                                    cartId = providedData.getString("cartId");

                                    JSONObject return_data = data.getJSONObject("return_data");
                                    String form_url = return_data.getString("form_url");

                                    // Hiding the button and toolbar gives the page the whole
                                    // screen; onBackPressed reverses exactly these three changes.
                                    wvPaymentGateway.setVisibility(View.VISIBLE);

                                    Button btnProceedToPay = (Button) findViewById(R.id.btnProceedToPay);
                                    btnProceedToPay.setVisibility(View.GONE);

                                    toolbar.setVisibility(View.GONE);

                                    // Post data...
                                    String formUrl = getString(R.string.www_server_url) + getString(R.string.paytm_form_url);

                                    // The body is a form-style key=value list that carries the
                                    // cart id, the NB mode, empty card fields and the selected
                                    // bankCode.
                                    String postData = "op=renderAndSubmitFormForMobileApp" +
                                            "&c=" + userDetail.getC() +
                                            "&k=" + userDetail.getK() +
                                            "&cart_id=" + cartId +
                                            "&payment_mode=NB&storeCard=&savedCardId=&cvvNumber=&expiryMonth=&expiryYear=&cardNumber=&bankCode=" + bankCode;

                                    // Loads the page with a POST; every page that follows passes
                                    // through onPageStarted and onPageFinished above.
                                    wvPaymentGateway.postUrl(formUrl, EncodingUtils.getBytes(postData, "UTF-8"));
                                }
                            } else {
                                // Without orderId the reply is handled exactly like the orderId 0
                                // case above.
                                JSONObject providedData = data.getJSONObject("providedData");
                                cartId = providedData.getString("cartId");

                                JSONObject return_data = data.getJSONObject("return_data");
                                String form_url = return_data.getString("form_url");

                                wvPaymentGateway.setVisibility(View.VISIBLE);

                                Button btnProceedToPay = (Button) findViewById(R.id.btnProceedToPay);
                                btnProceedToPay.setVisibility(View.GONE);

                                toolbar.setVisibility(View.GONE);

                                // Post data...
                                String formUrl = getString(R.string.www_server_url) + getString(R.string.paytm_form_url);

                                String postData = "op=renderAndSubmitFormForMobileApp" +
                                        "&c=" + userDetail.getC() +
                                        "&k=" + userDetail.getK() +
                                        "&cart_id=" + cartId +
                                        "&payment_mode=NB&storeCard=&savedCardId=&cvvNumber=&expiryMonth=&expiryYear=&cardNumber=&bankCode=" + bankCode;

                                wvPaymentGateway.postUrl(formUrl, EncodingUtils.getBytes(postData, "UTF-8"));
                            }
                        } else if (response.has("error")
                                && response.getJSONObject("data").getString("result").equalsIgnoreCase("timeout")) {
                            // Session timed out
                            logoutUserAndShowAlertDialog();
                        } else {
                            // Result is fail...
                            String message = response.getString("message");
                            // A missing message key throws JSONException here, so no toast and no
                            // 300 tracking event happen in that case.
                            Toast.makeText(mCtx, message, Toast.LENGTH_LONG).show();

                            if (openedFrom == Constants.OPENED_FROM_DEALS) {
                                // Track event
                                TrackEventsUtil.trackEvent(mCtx, "API call", "createMyDalaCart", "A0038", 300L);
                            } else {
                                // Track event
                                TrackEventsUtil.trackEvent(mCtx, "API call", "renewCartDetailsForConnect", "A0037", 300L);
                            }
                        }
                    } catch (JSONException e) {
                        // Errors are printed, reported to the user and tracked as a failure; in
                        // both cases the dialog has already been dismissed.
                        e.printStackTrace();
                        Toast.makeText(mCtx, getString(R.string.str_error_500), Toast.LENGTH_LONG).show();
                        TrackEventsUtil.trackEvent(mCtx, "API call", openedFrom == Constants.OPENED_FROM_DEALS ? "createMyDalaCart" : "renewCartDetailsForConnect", openedFrom == Constants.OPENED_FROM_DEALS ? "A0038" : "A0037", 300L);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(mCtx, getString(R.string.str_error_500), Toast.LENGTH_LONG).show();
                        TrackEventsUtil.trackEvent(mCtx, "API call", openedFrom == Constants.OPENED_FROM_DEALS ? "createMyDalaCart" : "renewCartDetailsForConnect", openedFrom == Constants.OPENED_FROM_DEALS ? "A0038" : "A0037", 300L);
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
                    if (openedFrom == Constants.OPENED_FROM_DEALS) {
                        // Track event
                        TrackEventsUtil.trackEvent(mCtx, "API call", "createMyDalaCart", "A0038", 400L);
                    } else {
                        // Track event
                        TrackEventsUtil.trackEvent(mCtx, "API call", "renewCartDetailsForConnect", "A0037", 400L);
                    }

                    // Status 0, 404 and 500 get localized text. Any other status shows the
                    // throwable message followed by the status, for example "<message>: 503".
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
                    Toast.makeText(mCtx, message, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    if (openedFrom == Constants.OPENED_FROM_DEALS) {
                        // Track event
                        TrackEventsUtil.trackEvent(mCtx, "API call", "createMyDalaCart", "A0038", 400L);
                    } else {
                        // Track event
                        TrackEventsUtil.trackEvent(mCtx, "API call", "renewCartDetailsForConnect", "A0037", 400L);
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
                    Toast.makeText(mCtx, message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Everything below runs only when clearApplicationData returns true; otherwise this method
     * does nothing and the screen stays as it is.
     */
    private void logoutUserAndShowAlertDialog() {
        Dalnovan application = Dalnovan.getInstance();
        boolean result = application.clearApplicationData();
        if (result) {
            // close global database resources
            DatabaseHelper.releaseInstance();

            // clear all alarms
            Alarm serviceExpiryAlarm = new Alarm();
            // Each cancelAlarm call is made on a new receiver instance with this context, stopping
            // the scheduled alarms.
            serviceExpiryAlarm.cancelAlarm(mCtx);

            // clear background location receptor
            BackgroundLocationReceptor backgroundLocationReceptor = new BackgroundLocationReceptor();
            backgroundLocationReceptor.cancelAlarm(mCtx);

            // cancel the notified location cleaner
            NotifiedLocationCleaner notifiedLocationCleaner = new NotifiedLocationCleaner();
            notifiedLocationCleaner.cancelAlarm(mCtx);

            // Remove geofences
            GeofenceController.getInstance().removeAllGeofences(geofenceControllerListener);

            // clear last sync time stamp data
            SharedPreferences sharedPrefs = getSharedPreferences("SyncDate", Context.MODE_PRIVATE);
            // commit writes synchronously, so these stores are already empty by the time the
            // dialog appears and LoginActivity starts.
            sharedPrefs.edit().clear().commit();

            // clear loginComplete flag...
            sharedPrefs = getSharedPreferences("loginComplete", Context.MODE_PRIVATE);
            sharedPrefs.edit().clear().commit();

            // clear reset sync data flag...
            sharedPrefs = getSharedPreferences("resetSyncData", Context.MODE_PRIVATE);
            sharedPrefs.edit().clear().commit();

            // clear last login time stamp...
            sharedPrefs = getSharedPreferences("lastLoginTs", Context.MODE_PRIVATE);
            sharedPrefs.edit().clear().commit();

            sharedPrefs = getSharedPreferences("reverifyOtp", Context.MODE_PRIVATE);
            sharedPrefs.edit().clear().commit();

            sharedPrefs = getSharedPreferences("otpLength", Context.MODE_PRIVATE);
            sharedPrefs.edit().clear().commit();

            // Show dialog and move to LoginActivity
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.alert_dialog_ok, null);
            // Non-cancelable, so the OK button is the only way on and the logout always ends at
            // LoginActivity.
            builder.setView(view).setCancelable(false);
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

                    // The custom result code is set before finish so the caller receives it, and
                    // then LoginActivity is started from this context.
                    NetBankingActivity.this.setResult(Constants.RESULT_SESSION_EXPIRED);
                    NetBankingActivity.this.finish();

                    Intent loginActivityIntent = new Intent(mCtx, LoginActivity.class);
                    startActivity(loginActivityIntent);
                }
            });
            alertDialog.show();
        }
    }
}
