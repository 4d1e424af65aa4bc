/*
 * Runs the wallet top-up screen: the user picks a predefined amount from a spinner, may apply or
 * remove a coupon, and then moves on to payment options. A sync request is posted on create, and
 * again on resume when callSync is set. MasterDataSaver parses the sync response off the UI thread
 * and stores its lists, control params and any open wallet transaction in DatabaseHelper,
 * SharedPreferences and instance fields; its onPostExecute then refreshes the balance, the spinner
 * and the transaction panel. The coupon and pay requests read and write the same amount and coupon
 * fields. Any response that reports a timeout error clears local session data and sends the user
 * to login.
 */
package com.dalnovan.app.view;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.dalnovan.app.R;
import com.dalnovan.app.application.Dalnovan;
import com.dalnovan.app.geofencing.GeofenceController;
import com.dalnovan.app.helper.DatabaseHelper;
import com.dalnovan.app.helper.PersistLangHelper;
import com.dalnovan.app.model.CodeLog;
import com.dalnovan.app.model.Invoices;
import com.dalnovan.app.model.Locations;
import com.dalnovan.app.model.PaymentOptionsModel;
import com.dalnovan.app.model.Plans;
import com.dalnovan.app.model.Product;
import com.dalnovan.app.model.Services;
import com.dalnovan.app.model.Ticket;
import com.dalnovan.app.model.TicketSubject;
import com.dalnovan.app.model.UsageDetails;
import com.dalnovan.app.model.UsageSummary;
import com.dalnovan.app.model.UserDetail;
import com.dalnovan.app.model.WalletPlans;
import com.dalnovan.app.network.AndroidAsyncHttp;
import com.dalnovan.app.receivers.Alarm;
import com.dalnovan.app.receivers.BackgroundLocationReceptor;
import com.dalnovan.app.receivers.NotifiedLocationCleaner;
import com.dalnovan.app.util.Constants;
import com.dalnovan.app.util.TrackEventsUtil;
import com.dalnovan.app.util.UniqueKeyUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Add to Wallet Class
 */
public class AddToWalletActivity extends AppCompatActivity {


    /**
     * Tag written onto CodeLog entries that the geofence listener saves when removing geofences
     * fails.
     */
    private String TAG = AddToWalletActivity.class.getName();

    /**
     * Shared by several methods and repointed at different preference files as they run. The
     * background saver writes lastSyncDate through whichever file this points to at that moment,
     * and invokeWS sets it to "SyncDate" just before posting.
     */
    private SharedPreferences sharedPrefs;
    private Tracker mTracker;

    /**
     * Static, so other screens can set it without holding this activity. onResume resets it to
     * false before calling invokeWS, so each set triggers exactly one sync.
     */
    public static boolean callSync = false;

    /**
     * Open-transaction fields filled by MasterDataSaver from "wallet_open_transaction". They are
     * only filled when that object is non-empty; walletStatus is cleared otherwise. walletStatus selects the branch in
     * setTransactionDetails, and its empty default falls into the hidden branch.
     */
    public String walletStatus = "";
    public String walletCartId = "";
    public String walletTotalAmount = "";
    public String walletPgAmount = "";
    /**
     * Last wallet_amount from a sync, which is also written to the database for the same user.
     */
    public String walletAmount = "";
    /**
     * Id of the plan currently selected in the spinner. It is sent as planId in both coupon
     * requests and passed to the payment screen.
     */
    public String walletPlansID = "";
    /**
     * Plan label of the current selection; it is parsed as a number, so plan names must be numeric
     * text.
     */
    private String walletPlansName;
    /**
     * Discount text from the last coupon response. It starts as a single space and is replaced
     * whenever the apply or remove call succeeds.
     */
    public String discountAmount = " ";
    public String amountBeforeTaxAndCoupon = "";
    public String amountWithDiscount = "";
    /**
     * Coupon code confirmed by the server. It stays empty until a coupon call returns one, and
     * onCheckCouponCode uses it to tell whether typed text was ever applied.
     */
    public String couponCode = "";
    public String bankRefNo = "";

    /**
     * Numeric copies of the amount strings, used for labels and the pay button.
     * walletPlansNameValue is 0.0 until the spinner reports a selection, so the button first shows
     * a zero amount.
     */
    double walletPlansNameValue;
    double amountBeforeTaxAndCouponValue ;
    double amountWithDiscountValue ;
    double discountAmountValue ;

    /**
     * Parsed open transaction from the last sync, set to null when the server sends an empty
     * object.
     */
    public JSONObject walletOpenTransactionObj;
    /**
     * Payment gateway response object, or null when the server sends it as an array. Null makes
     * the transaction panel show "in progress" instead of bankRefNo.
     */
    public JSONObject paymentGatewayResponseObj = null;

    /**
     * Plans loaded from the database in setWalletPlans. Their order matches the spinner adapter
     * entries, so the selection listener can index this list by spinner position.
     */
    private ArrayList<WalletPlans> walletPlansArrayList;

    // DB Class objects
    private DatabaseHelper dbHelper;

    // Progress Dialog
    private ProgressDialog prgDialog;

    /**
     * Balance text read from the database at creation and again after every sync. The label shows
     * it only after a sync finishes.
     */
    private String totalBalanceAmount;

    // UI References
    private AddToWalletActivity mCtx;

    private RelativeLayout layCheckStatusContainer;
    private LinearLayout layTransactionDetailsContainer;
    private EditText txtCoupon;
    private TextView lblTransactionId;
    private TextView lblTransactionAmount;
    private TextView lblWalletStatus;
    private TextView lblDiscountAmount;
    private TextView lblAddAmount;
    private TextView lblTransactionStatusText;
    private TextView lblTotalWalletAmount;
    private TextView btnExpandCollapse;
    private Button btnProceedToPay;
    private Spinner cmbWalletAmounts;

    /**
     * Inline spinner shown when a status check starts a sync, and hidden when the sync finishes or
     * fails.
     */
    private ProgressBar prgCheckStatus;

    private LinearLayout layInnerTransactionDetailsContainer;
    private RelativeLayout layOverlayContainer;

    // User detail object
    private UserDetail userDetail;
    /**
     * Supplies the "lang" value added to every request this screen sends.
     */
    private PersistLangHelper persistLangHelper;

    /**
     * Ten minutes expressed in seconds, because it is compared against differences of timestamps
     * that are in seconds.
     */
    private static final long TEN_MINUTES = 10 * 60L;

    /**
     * Order matters here. Views, the progress dialog, dbHelper, userDetail and persistLangHelper
     * must all exist before invokeWS, because that request reads userDetail and language, and its
     * callbacks write into these views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_to_wallet);
        mCtx = AddToWalletActivity.this;

        // Initialize geofence controller
        GeofenceController.getInstance().init(mCtx);

        TrackEventsUtil.trackEvent(mCtx,
                "Screen load",
                "Add to wallet screen",
                "P0022",
                -1);

        // Initialize tool bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);

        // Must run before any getSupportActionBar call, which returns the toolbar only once it is
        // installed as the action bar.
        setSupportActionBar(toolbar);

        // Show back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Set tool bar title
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_left_white);
        getSupportActionBar().setTitle(getString(R.string.str_add_to_wallet));

        // Initialize UI references
        layCheckStatusContainer = (RelativeLayout) findViewById(R.id.layCheckStatusContainer);
        layTransactionDetailsContainer = (LinearLayout) findViewById(R.id.layTransactionDetailsContainer);
        layInnerTransactionDetailsContainer = (LinearLayout) findViewById(R.id.layInnerTransactionDetailsContainer);
        layOverlayContainer = (RelativeLayout) findViewById(R.id.layOverlayContainer);
        btnExpandCollapse = (TextView) findViewById(R.id.btnExpandCollapse);
        btnProceedToPay = (Button) findViewById(R.id.btnProceedToPay);
        cmbWalletAmounts = (Spinner) findViewById(R.id.cmbWalletAmounts);
        lblTotalWalletAmount = (TextView) findViewById(R.id.lblTotalWalletAmount);
        lblAddAmount = (TextView) findViewById(R.id.lblAddAmount);
        lblDiscountAmount = (TextView) findViewById(R.id.lblDiscountAmount);
        // Placeholder amounts shown until a plan is selected or a coupon response arrives.
        // str_proceed_to_pay receives a double, here the 0.0 default.
        lblDiscountAmount.setText(String.format(getString(R.string.str_rs_minus_amount), "0.0"));
        lblAddAmount.setText(String.format(getString(R.string.str_rs_amount), "0.0"));
        lblDiscountAmount.setText(String.format(getString(R.string.str_rs_minus_amount), "0.0"));
        btnProceedToPay.setText(String.format(getString(R.string.str_proceed_to_pay), walletPlansNameValue));

        lblTransactionId = (TextView) findViewById(R.id.lblTransactionId);
        lblTransactionAmount = (TextView) findViewById(R.id.lblTransactionAmount);
        lblTransactionStatusText = (TextView) findViewById(R.id.lblTransactionStatusText);
        lblWalletStatus = (TextView) findViewById(R.id.lblWalletStatus);
        txtCoupon = (EditText)findViewById(R.id.txtCoupon);

        prgCheckStatus = (ProgressBar) findViewById(R.id.prgCheckStatus);

        // Initialize Progress Dialog properties
        prgDialog = new ProgressDialog(mCtx);
        // Non-cancelable so the user cannot dismiss it mid-request. Every request callback path
        // dismisses it explicitly instead.
        prgDialog.setCancelable(false);

        //Terms and condition Text view
        SpannableString ss = SpannableString.valueOf(getString(R.string.str_terms_checkout));
        // Tapping the linked part of the terms text opens TermsConditionsActivity. updateDrawState
        // keeps the span's link styling but drops the underline.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Intent termsConditionActInt = new Intent(mCtx, TermsConditionsActivity.class);
                startActivity(termsConditionActInt);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };

        // Offsets 32 to 50 index into whatever text the localized string resolves to. setSpan
        // throws if the string is shorter than 50 characters, so every translation must be at
        // least that long.
        ss.setSpan(clickableSpan, 32, 50, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView txtTermsAndConditions = (TextView) findViewById(R.id.lblAddToWalletTermsAndConditions);
        txtTermsAndConditions.setText(ss);
        // LinkMovementMethod is what routes taps to the ClickableSpan. The transparent highlight
        // stops the tapped range from being tinted.
        txtTermsAndConditions.setMovementMethod(LinkMovementMethod.getInstance());
        txtTermsAndConditions.setHighlightColor(Color.TRANSPARENT);

        // Both panels start hidden; setTransactionDetails reveals them only when a sync reports an
        // open transaction with a matching status.
        layCheckStatusContainer.setVisibility(View.GONE);
        layTransactionDetailsContainer.setVisibility(View.GONE);

        Dalnovan application = (Dalnovan)getApplication();
        mTracker = application.getDefaultTracker();

        // Get DB Helper instance
        dbHelper = DatabaseHelper.getHelper(mCtx);

        // Reads the stored balance before any network call, though the label is only set after the
        // sync completes.
        totalBalanceAmount = dbHelper.getWalletAmount();

        // Get user credentials from database
        userDetail = dbHelper.getUserDetail();

        persistLangHelper = new PersistLangHelper(mCtx);
        // Fetch data from server
        invokeWS();

    }

    /**
     * Home finishes the screen without setting a result. The method returns true for every item,
     * so no menu event reaches the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                TrackEventsUtil.trackEvent(mCtx,
                        "Button tap",
                        "Back tapped",
                        "B0065",
                        -1);
                break;
        }
        return true;
    }

    @Override
    protected void onResume() {
        // Lets other screens request a fresh sync the next time this activity comes to the
        // foreground.
        super.onResume();

        // Sync data again if requested
        if (callSync) {
            callSync = false;
            invokeWS();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 1002 is the request code used when starting DealsPaymentOptionsActivity, and 3000 is the
        // code the logout path sets. Passing 3000 up and finishing lets a logout deeper in the
        // flow close this screen as well. Any other result is ignored.
        if (requestCode == Constants.REQUEST_EXIT && resultCode == Constants.RESULT_SESSION_EXPIRED) {
            setResult(resultCode);
            finish();
        }
    }

    /**
     * Rebuilds the spinner from the database after every sync. When the adapter has entries the
     * spinner selects position 0 and reports it through the listener, which fills walletPlansName,
     * walletPlansNameValue and walletPlansID. If there are no plans, these fields keep their
     * defaults.
     */
    private void setWalletPlans() {
        ArrayList<String> planNames = new ArrayList<String>();
        walletPlansArrayList = dbHelper.getWalletPlans();
        for (WalletPlans walletPlan : walletPlansArrayList) {
            planNames.add(walletPlan.getPlanName());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mCtx, android.R.layout.simple_spinner_item,   planNames);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cmbWalletAmounts = (Spinner) findViewById(R.id.cmbWalletAmounts);
        cmbWalletAmounts.setAdapter(adapter);
        cmbWalletAmounts
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                        // For example, a plan named "500" gives walletPlansNameValue 500.0, and
                        // both the add-amount label and the pay button show 500.0.
                        walletPlansName = walletPlansArrayList.get(position).getPlanName();
                        walletPlansNameValue = Double.parseDouble(walletPlansName);
                        walletPlansID = walletPlansArrayList.get(position).getPlanId();
                        lblAddAmount.setText(String.format(getString(R.string.str_rs_amount), String.valueOf(walletPlansNameValue)));
                        btnProceedToPay.setText(String.format(getString(R.string.str_proceed_to_pay), walletPlansNameValue));
                    }

                    // Leaves the previously selected plan values in place.
                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
    }

    /**
     * Chooses the panel state from walletStatus. "4" or "5" shows the processing message, "0", "2"
     * or "3" shows the failed message, and any other value, including the empty default, hides
     * everything. For example, status "5" with an array gateway response shows the pg amount and
     * "in progress" as the id.
     */
    private void setTransactionDetails() {


        if (walletStatus.equalsIgnoreCase("4") || walletStatus.equalsIgnoreCase("5")) {
            layCheckStatusContainer.setVisibility(View.VISIBLE);
            layTransactionDetailsContainer.setVisibility(View.VISIBLE);
            // The overlay is shown over the form together with the panel; its click handler does
            // nothing, so it absorbs taps on the controls beneath it.
            layOverlayContainer.setVisibility(View.VISIBLE);
            lblTransactionAmount.setText(String.format(Locale.ENGLISH, getString(R.string.str_rs_amount), walletPgAmount));
            lblTransactionStatusText.setText(getString(R.string.str_please_wait_while_your_transaction_is_being_processed));
            lblWalletStatus.setText(getString(R.string.str_please_wait_while_your_transaction_is_being_processed));
            // The bank reference number is only available when the gateway response arrived as an
            // object.
            if (paymentGatewayResponseObj == null) {
                lblTransactionId.setText(getString(R.string.str_in_progress));
            } else {
                lblTransactionId.setText(bankRefNo);
            }
        } else if (walletStatus.equalsIgnoreCase("0") || walletStatus.equalsIgnoreCase("2") || walletStatus.equalsIgnoreCase("3")) {
            layCheckStatusContainer.setVisibility(View.VISIBLE);
            layTransactionDetailsContainer.setVisibility(View.VISIBLE);
            layOverlayContainer.setVisibility(View.VISIBLE);
            lblTransactionAmount.setText(String.format(Locale.ENGLISH, getString(R.string.str_rs_amount), walletPgAmount));
            lblTransactionStatusText.setText(getString(R.string.str_please_wait_while_your_transaction_is_being_failed));
            lblWalletStatus.setText(getString(R.string.str_please_wait_while_your_transaction_is_being_failed));
            if (paymentGatewayResponseObj == null) {
                lblTransactionId.setText(getString(R.string.str_in_progress));
            } else {
                lblTransactionId.setText(bankRefNo);
            }
        }
        else {
            layOverlayContainer.setVisibility(View.GONE);
            layCheckStatusContainer.setVisibility(View.GONE);
            layTransactionDetailsContainer.setVisibility(View.GONE);
        }

    }

    /**
     * Copies the latest coupon response into the labels. For example, amountBeforeTaxAndCoupon 500
     * and discountAmount "50" show 500.0 and minus 50.0. The exact string "0" skips parsing and
     * shows 0.0; any other value must parse as a double.
     */
    private void setCouponDetails() {
        lblAddAmount.setText(String.format(getString(R.string.str_rs_amount), String.valueOf(amountBeforeTaxAndCouponValue)));
        if(discountAmount.equalsIgnoreCase("0")) {
            discountAmountValue = 0.0;
            lblDiscountAmount.setText(String.format(getString(R.string.str_rs_minus_amount), String.valueOf(discountAmountValue)));
        }
        else {
            discountAmountValue = Double.parseDouble(discountAmount);
            lblDiscountAmount.setText(String.format(getString(R.string.str_rs_minus_amount), String.valueOf(discountAmountValue)));
        }

    }


    // Async Task class to save data
    private class MasterDataSaver extends AsyncTask<String, Integer, Boolean> {

        /**
         * Runs off the UI thread. params[0] is the whole sync response serialized by invokeWS.
         * Each section is written to storage as soon as it is parsed, so a missing key, which
         * makes getString or getJSONArray throw JSONException, stops the run with the earlier
         * sections already saved and returns false. The instance fields set here are read in
         * onPostExecute, which runs after this returns.
         */
        @Override
        protected Boolean doInBackground(String... params) {

            boolean success;

            try {
                JSONObject obj = new JSONObject(params[0]);

                // Get last sync date from response
                String lastSyncDate = obj.getString("sync_date");

                // Update last sync date in shared preference
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString("lastSyncDate", lastSyncDate);
                editor.apply();

                //Update wallet amount
                walletAmount = obj.getString("wallet_amount");
                // Stores the balance against the user's getK() value; onPostExecute reads it back
                // to refresh the label.
                dbHelper.insertWalletAmount(userDetail.getK(), walletAmount);

                //Update locations list in DB
                JSONArray arr = obj.getJSONArray("locations");
                // An empty array skips the database call entirely, leaving the rows stored from
                // earlier syncs untouched.
                if (arr.length() > 0) {
                    ArrayList<Locations> locationsList = new ArrayList<Locations>();
                    ArrayList<String> inactiveLocationsList = new ArrayList<String>();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject jsonObject = arr.getJSONObject(i);

                        Locations locationInfo = new Locations();
                        locationInfo.setAddress_one(jsonObject.getString("address_one"));
                        locationInfo.setAddress_two(jsonObject.getString("address_two"));
                        locationInfo.setAvailability_id(jsonObject.getString("availability_id"));
                        locationInfo.setAvailability_type(jsonObject.getString("availability_type"));
                        locationInfo.setCity(jsonObject.getString("city"));
                        locationInfo.setCountry(jsonObject.getString("country"));
                        locationInfo.setLandmark(jsonObject.getString("landmark"));
                        locationInfo.setLatitude(jsonObject.getString("latitude"));
                        locationInfo.setLongitude(jsonObject.getString("longitude"));
                        locationInfo.setNode_id(jsonObject.getString("node_id"));
                        locationInfo.setPincode(jsonObject.getString("pincode"));
                        locationInfo.setProduct_id(jsonObject.getString("product_id"));
                        locationInfo.setStates(jsonObject.getString("states"));
                        locationInfo.setUpdatedOn(jsonObject.getString("updated"));

                        locationInfo.setSponsoredBy(jsonObject.getString("sponsored_by"));
                        locationInfo.setSponsorMessage(jsonObject.getString("sponsored_message"));
                        locationInfo.setSponsorLogo(jsonObject.getString("sponsored_logo"));

                        locationInfo.setLocationStatus(jsonObject.getString("location_host_status"));
                        locationInfo.setLocationHostName(jsonObject.getString("location_host_name"));

                        locationInfo.setBssid(jsonObject.getString("bss_id"));

                        // Get admin area id & name
                        locationInfo.setAdminAreaId(jsonObject.getString("admin_area_id"));
                        locationInfo.setAdminAreaName(jsonObject.getString("admin_area_name"));

                        // Get sponsor & vendor link
                        locationInfo.setSponsorLink(jsonObject.getString("sponsor_link"));
                        locationInfo.setVendorLink(jsonObject.getString("vendor_link"));

                        locationsList.add(locationInfo);

                        // Every location, active or not, is inserted first. The ids with is_active
                        // "0" are then passed to removeInactiveLocations, so those rows end up
                        // removed.
                        String isActive = jsonObject.getString("is_active");
                        if (isActive.equalsIgnoreCase("0")) {
                            inactiveLocationsList.add(locationInfo.getAvailability_id());
                        }
                    }
                    Log.e("LocationsList", "" + locationsList.size());
                    dbHelper.insertLocations(locationsList);

                    Log.e("InactiveLocationsList", "" + inactiveLocationsList.size());
                    dbHelper.removeInactiveLocations(inactiveLocationsList);
                }

                //Update product list in DB
                arr = obj.getJSONArray("product");
                if (arr.length() > 0) {
                    ArrayList<Product> productList = new ArrayList<Product>();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject jsonObject = arr.getJSONObject(i);

                        Product productInfo = new Product();
                        productInfo.setProduct_code(jsonObject.getString("product_code"));
                        productInfo.setProduct_id(jsonObject.getString("product_id"));
                        productInfo.setProduct_name(jsonObject.getString("product_name"));
                        productInfo.setProduct_type(jsonObject.getString("product_type"));

                        productList.add(productInfo);
                    }
                    Log.e("ProductList", "" + productList.size());
                    dbHelper.insertProduct(productList);
                }

                //Update invoices list in DB
                arr = obj.getJSONArray("invoices");
                if (arr.length() > 0) {
                    ArrayList<Invoices> invoicesList = new ArrayList<Invoices>();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject jsonObject = arr.getJSONObject(i);
                        Invoices invoice = new Invoices();

                        invoice.setOrderId(jsonObject.getString("order_id"));
                        invoice.setPlanName(jsonObject.getString("plan_name"));
                        invoice.setBillingCycle(jsonObject.getString("billing_cycle"));
                        invoice.setProdAmt(jsonObject.getString("product_amount"));
                        invoice.setInstallationAmt(jsonObject.getString("installation_amount"));
                        invoice.setProdDiscountAmt(jsonObject.getString("product_discount_amount"));
                        invoice.setInstallationDiscountAmt(jsonObject.getString("installation_discount_amount"));
                        invoice.setTotalAmtBeforeTax(jsonObject.getString("total_amount_before_tax"));
                        invoice.setTaxAmt(jsonObject.getString("tax_amount"));
                        invoice.setTaxPercentage(jsonObject.getString("tax_percentange"));
                        invoice.setTotalAmt(jsonObject.getString("total_amount"));
                        invoice.setValidity(jsonObject.getString("validity"));
                        invoice.setProdId(jsonObject.getString("product_id"));

                        invoicesList.add(invoice);
                    }
                    Log.e("InvoiceList", "" + invoicesList.size());
                    dbHelper.insertInvoices(invoicesList);
                }

                //Update ticket list in DB
                arr = obj.getJSONArray("tickets");
                if (arr.length() > 0) {
                    ArrayList<Ticket> ticketsList = new ArrayList<Ticket>();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject jsonObject = arr.getJSONObject(i);
                        Ticket ticket = new Ticket();

                        ticket.setTicketId(jsonObject.getString("ticket_id"));
                        ticket.setUserId(jsonObject.getString("user_id"));
                        ticket.setDepartmentId(jsonObject.getString("department_id"));
                        ticket.setTicketSubject(jsonObject.getString("ticket_subject"));
                        ticket.setTicketStatus(jsonObject.getString("ticket_status"));
                        ticket.setTicketStatusLabel(jsonObject.getString("ticket_status_label"));
                        ticket.setServiceId(jsonObject.getString("service_id"));
                        ticket.setStartTime(jsonObject.getString("start_time"));
                        ticket.setEndTime(jsonObject.getString("end_time"));
                        ticket.setProdId(jsonObject.getString("product_id"));
                        ticket.setTicketMessages(jsonObject.getString("billing_ticket_comment"));
                        ticket.setAvailabilityId(jsonObject.getString("availability_id"));

                        ticketsList.add(ticket);
                    }
                    Log.e("TicketList", "" + ticketsList.size());
                    dbHelper.insertTickets(ticketsList);
                }

                //Update services list in DB
                arr = obj.getJSONArray("services");
                if (arr.length() > 0) {
                    ArrayList<Services> servicesList = new ArrayList<Services>();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject jsonObject = arr.getJSONObject(i);
                        Services serviceObject = new Services();

                        serviceObject.setServicesId(jsonObject.getString("services_id"));
                        serviceObject.setCurrentOrderInfo(jsonObject.getString("current_order_info"));
                        serviceObject.setNextOrderInfo(jsonObject.getString("next_order_info"));
                        serviceObject.setServiceStatus(jsonObject.getString("service_status"));
                        serviceObject.setServiceDueDate((jsonObject.getString("service_due_date")));
                        serviceObject.setProdId(jsonObject.getString("product_id"));

                        servicesList.add(serviceObject);
                    }
                    Log.e("ServicesList", "" + servicesList.size());
                    dbHelper.insertServices(servicesList);
                }

                //Store if any network in activation for current user
                int activationInProgressFlag = obj.getInt("activation_in_progress"); //Control param flag value
                // The activation flag goes to its own preference file. Because sharedPrefs is
                // reassigned here, editors opened afterwards write to this file and the ones
                // below, not to "SyncDate".
                sharedPrefs = getSharedPreferences("activationInProgressFlag", 0);
                editor = sharedPrefs.edit();
                editor.putInt("keyActivationInProgressFlag", activationInProgressFlag);
                editor.apply();

                arr = obj.getJSONArray("usage");
                if (arr.length() > 0) {

                    String productId;
                    JSONObject usageObj;
                    UsageSummary usageSummary;
                    JSONObject summaryObj;

                    for (int i = 0; i < arr.length(); i++) {
                        usageObj = arr.getJSONObject(i);
                        productId = usageObj.getString("product_id");

                        //Summary object
                        summaryObj = usageObj.getJSONObject("summary");
                        // An empty summary object means no summary row is stored for that product.
                        if (summaryObj.length() > 0) {
                            usageSummary = new UsageSummary();

                            usageSummary.setAccountId(summaryObj.getString("accountId"));
                            usageSummary.setDownloadData(summaryObj.getString("downloadData"));
                            usageSummary.setUploadData(summaryObj.getString("uploadData"));
                            usageSummary.setTotalData(summaryObj.getString("totalData"));
                            usageSummary.setProductId(productId);
                            usageSummary.setAllottedTotalDataTransfer(summaryObj.getString("allottedTotalDatatransfer"));
                            usageSummary.setPackageName(summaryObj.getString("packageName"));

                            //Store summary data in DB
                            dbHelper.insertUsageSummary(usageSummary);
                        }

                        //Usage details
                        JSONArray usageDetailArray = usageObj.getJSONArray("usage");
                        if (usageDetailArray.length() > 0) {

                            JSONObject usageDetailObj;
                            ArrayList<UsageDetails> usageDetailsArrayList = new ArrayList<UsageDetails>();
                            UsageDetails usageDetails;

                            for (int j = 0; j < usageDetailArray.length(); j++) {
                                usageDetailObj = usageDetailArray.getJSONObject(j);
                                usageDetails = new UsageDetails();

                                usageDetails.setProductId(productId);
                                usageDetails.setStartTime(usageDetailObj.getString("startTime"));
                                usageDetails.setDownloadData(usageDetailObj.getString("downloadData"));
                                usageDetails.setUploadData(usageDetailObj.getString("uploadData"));

                                // The total is computed on the device as download plus upload. For
                                // example, "1200" and "300" give "1500". Values with a fractional
                                // part are summed exactly as decimals.
                                usageDetails.setTotalData(new BigDecimal(usageDetails.getDownloadData()).add(new BigDecimal(usageDetails.getUploadData())).toPlainString());

                                usageDetails.setUsedTime(usageDetailObj.getString("usedTime"));
                                usageDetails.setMacAddress(usageDetailObj.getString("macAddress"));

                                usageDetailsArrayList.add(usageDetails);
                            }
                            Log.e("UsageDetailsList", "" + usageDetailsArrayList.size());
                            dbHelper.insertUsageDetails(usageDetailsArrayList);
                        }
                    }
                }

                //Update plans in db
                arr = obj.getJSONArray("plans");
                if (arr.length() > 0) {
                    ArrayList<Plans> plansArrayList = new ArrayList<Plans>();

                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject jsonObject = arr.getJSONObject(i);
                        Plans planObj = new Plans();

                        planObj.setBillingCycle(jsonObject.getString("billing_cycle"));
                        planObj.setGroupName(jsonObject.getString("group_name"));
                        planObj.setPlanId(jsonObject.getString("plan_id"));
                        planObj.setCycleId(jsonObject.getString("cycle_id"));
                        planObj.setPlanName(jsonObject.getString("plan_name"));
                        planObj.setPlanType(jsonObject.getString("plan_type"));
                        planObj.setProductAmount(jsonObject.getString("product_amount"));
                        planObj.setProductId(jsonObject.getString("product_id"));
                        planObj.setSpeedName(jsonObject.getString("speed_name"));
                        planObj.setPlanStatus(jsonObject.getString("status"));
                        planObj.setTaxAmount(jsonObject.getString("tax_amount"));
                        planObj.setTaxPercentage(jsonObject.getString("tax_percentage"));

                        plansArrayList.add(planObj);
                    }
                    Log.e("PlansList", "" + plansArrayList.size());
                    dbHelper.insertPlans(plansArrayList);
                }

                //Update ticket subjects in DB
                arr = obj.getJSONArray("ticket_subjects");
                if (arr.length() > 0) {
                    ArrayList<TicketSubject> ticketSubjectsList = new ArrayList<TicketSubject>();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject jsonObject = arr.getJSONObject(i);
                        TicketSubject ticketSubjectObject = new TicketSubject();

                        ticketSubjectObject.setTagId(jsonObject.getString("id"));
                        ticketSubjectObject.setTicketSubject(jsonObject.getString("ticket_subject"));


                        ticketSubjectsList.add(ticketSubjectObject);
                    }
                    Log.e("TicketSubjectsList", "" + ticketSubjectsList.size());
                    dbHelper.insertTicketSubjects(ticketSubjectsList);
                }

                //Update predefined wallet plans
                JSONObject walletPlansObject = obj.getJSONObject("wallet_plans");
                // Wallet plans sit in an array under "plan_id" inside "wallet_plans", with each
                // entry giving "id" and "plan_name". The local list here shadows the field of the
                // same name; the field is refilled from the database in setWalletPlans.
                arr = walletPlansObject.getJSONArray("plan_id");
                if (arr.length() > 0) {
                    ArrayList<WalletPlans> walletPlansArrayList = new ArrayList<WalletPlans>();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject jsonObject = arr.getJSONObject(i);
                        String planName = null;
                        WalletPlans walletPlansobj = new WalletPlans(planName);

                        walletPlansobj.setPlanId(jsonObject.getString("id"));
                        walletPlansobj.setPlanName(jsonObject.getString("plan_name"));

                        walletPlansArrayList.add(walletPlansobj);
                    }
                    walletPlansArrayList.toString();
                    Log.e("WalletPlansList", ""+ walletPlansArrayList.size());
                    dbHelper.insertWalletPlans(walletPlansArrayList);
                }

                //Update control params
                JSONObject controlParams = obj.getJSONObject("control_params");
                // Control params are stored whole as a JSON string. Selected keys are also copied
                // into preference files below.
                dbHelper.insertControlParams(controlParams.toString());

                // Fields are only assigned when the object is non-empty; otherwise the object
                // reference becomes null and walletStatus is cleared.
                walletOpenTransactionObj = obj.getJSONObject("wallet_open_transaction");
                if (walletOpenTransactionObj.length() != 0) {
                    walletStatus = walletOpenTransactionObj.getString("status");
                    walletCartId = walletOpenTransactionObj.getString("cartId");
                    walletTotalAmount = walletOpenTransactionObj.getString("total_amount");
                    walletPgAmount = walletOpenTransactionObj.getString("pg_amount");

                    // The gateway response may arrive as an array, which is treated as no response
                    // yet, or as an object whose nested paymentGatewayResponse holds bank_ref_no.
                    Object json = walletOpenTransactionObj.get("payment_gateway_response");
                    if (json instanceof JSONArray) {
                        paymentGatewayResponseObj = null;
                    } else {
                        paymentGatewayResponseObj = walletOpenTransactionObj.getJSONObject("payment_gateway_response");
                        JSONObject paymentGatewayResponse = paymentGatewayResponseObj.getJSONObject("paymentGatewayResponse");
                        bankRefNo = paymentGatewayResponse.getString("bank_ref_no");
                    }
                } else {
                    walletOpenTransactionObj = null;
                    walletStatus = "";
                }

                // resetSyncData and reverifyOtp are read outside the inner try, so a missing key
                // there fails the whole run. The keys in the inner block fail silently, skipping
                // the rest of that block.
                String resetSyncDataFlag = controlParams.getString(Constants.ControlParamKeys.resetSyncData);
                sharedPrefs = getSharedPreferences("resetSyncData", 0);
                editor = sharedPrefs.edit();
                editor.putString("keyResetSyncData", resetSyncDataFlag);
                editor.apply();

                String reverifyOtpDays = controlParams.getString(Constants.ControlParamKeys.reverifyOtpDays);
                sharedPrefs = getSharedPreferences("reverifyOtp", 0);
                editor = sharedPrefs.edit();
                editor.putString("keyReverifyOtp", reverifyOtpDays);
                editor.apply();

                try {
                    String checkMobileData = controlParams.getString(Constants.ControlParamKeys.checkMobileData);
                    sharedPrefs = getSharedPreferences("checkMobileData", 0);
                    editor = sharedPrefs.edit();
                    editor.putString("keyCheckMobileData", checkMobileData);
                    editor.apply();

                    int updateCheckDays = controlParams.getInt(Constants.ControlParamKeys.updateCheckDays);
                    sharedPrefs = getSharedPreferences("updateCheckDays", 0);
                    editor = sharedPrefs.edit();
                    editor.putInt("keyUpdateCheckDays", updateCheckDays);
                    editor.apply();

                    // "configVars" also holds the messaging token read by invokeWS and the
                    // paymentOptionsModel string written by the coupon and pay flows.
                    sharedPrefs = getSharedPreferences("configVars", 0);
                    editor = sharedPrefs.edit();
                    int showFullscreenAd = controlParams.getInt(Constants.ControlParamKeys.showFullscreenAd); //control param value
                    editor.putInt("keyShowFullscreenAd", showFullscreenAd);
                    int showBannerAd = controlParams.getInt(Constants.ControlParamKeys.showBannerAd); //control param value
                    editor.putInt("keyShowBannerAd", showBannerAd);
                    int fullscreenAdIntervalInMs = controlParams.getInt(Constants.ControlParamKeys.fullscreenAdIntervalInMs); //control param value
                    editor.putInt("keyFullscreenAdIntervalInMs", fullscreenAdIntervalInMs);
                    editor.apply();
                } catch (Exception e) {
                }

                success = true;
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
                success = false;
            }

            return success;
        }

        /**
         * Runs on the UI thread for both true and false results. It dismisses the dialog, hides
         * the inline spinner, reloads the balance from the database, rebuilds the plan spinner and
         * redraws the transaction panel from the fields set in doInBackground.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            prgDialog.dismiss();
            prgCheckStatus.setVisibility(View.GONE);

            totalBalanceAmount =  dbHelper.getWalletAmount();
            lblTotalWalletAmount.setText(totalBalanceAmount);

            setWalletPlans();
            setTransactionDetails();

            TrackEventsUtil.trackEvent(mCtx,
                    "API call", "mobile_api/sync_data",
                    "A0030",
                    200);
        }

    }

    //Function to call sync_data API
    public void invokeWS() {

        // Reloads the user from the database when this runs before onCreate has set userDetail;
        // the request below needs getK() and getC().
        if (userDetail == null) {
            if (dbHelper == null) {
                dbHelper = DatabaseHelper.getHelper(mCtx);
            }

            userDetail = dbHelper.getUserDetail();
        }

        TrackEventsUtil.trackEvent(mCtx,
                "API call", "mobile_api/sync_data",
                "A0030",
                100);
        // Sets sharedPrefs to "SyncDate", which MasterDataSaver later writes through. "0" is sent
        // as from_date when no sync has completed yet.
        sharedPrefs = getSharedPreferences("SyncDate", 0);
        String lastSyncDate = sharedPrefs.getString("lastSyncDate", "0");
        String deviceId = UniqueKeyUtil.getUniqueKey(mCtx);
        SharedPreferences sharedPrefsMessaging = getSharedPreferences("configVars", 0);
        // An empty token is sent when no messaging token has been saved.
        String deviceToken = sharedPrefsMessaging.getString("keyFirebaseToken", "");

        // Set post data
        RequestParams params = new RequestParams();
        params.put("k", userDetail.getK());
        params.put("c", userDetail.getC());
        params.put("from_date", lastSyncDate);
        params.put("node_type", "Joispot".toLowerCase());
        params.put("app_name", "Android");
        params.put("app_os", "android");
        params.put("device_key", deviceId);
        params.put("token", deviceToken);
        params.put("app_version", "11.3.5");
        params.put("lang", persistLangHelper.getCurrentPersistLang());

        // The extra numeric argument is 5 * 60 * 1000 = 300000. The onStart, success and failure
        // callbacks of the handler below run on the UI thread that posted the request.
        AndroidAsyncHttp.post(
                mCtx,
                getString(R.string.sync_data_url),
                5 * 60 * 1000,
                params,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onStart() {
                        super.onStart();

                        prgDialog.setMessage(getString(R.string.str_loading_please_wait));
                        prgDialog.show();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {

                        try {

                            // A timeout is recognized only when "error" is present and data.result
                            // equals "timeout". If "error" is present without a "data" object, a
                            // JSONException shows the toast. Every other object goes to the
                            // background saver, which dismisses the dialog when it finishes.
                            if (response.has("error")
                                    && response.getJSONObject("data").getString("result").equalsIgnoreCase("timeout")) {
                                prgDialog.dismiss();
                                logoutUserAndShowAlertDialog();
                            } else {
                                // Perform the save operation on a different thread
                                MasterDataSaver masterDataSaver = new MasterDataSaver();
                                masterDataSaver.execute(response.toString());
                            }
                        } catch (JSONException e) {
                            prgDialog.dismiss();
                            Toast.makeText(mCtx, "Error occurred. Invalid response from Server", Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    }

                    // A top-level array is not processed; only the dialog is closed.
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONArray responseArray) {
                        try {
                            prgDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject error) {
                        // Failure with a JSON body: known status codes map to localized messages,
                        // and any other code shows the exception message with the code. For
                        // example, status 503 with message "x" becomes "x: 503".
                        TrackEventsUtil.trackEvent(mCtx,
                                "API call",
                                "mobile_api/sync_data",
                                "A0030",
                                400);
                        String errorMsg = throwable.getMessage() + ": "
                                + statusCode;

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
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        prgCheckStatus.setVisibility(View.GONE);
                        Toast.makeText(mCtx, errorMsg, Toast.LENGTH_LONG)
                                .show();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        // Failure with a text body also hides the inline status spinner. It then
                        // offers a retry dialog: Yes posts the sync again, and No closes the
                        // screen.
                        TrackEventsUtil.trackEvent(mCtx,
                                "API call",
                                "mobile_api/sync_data",
                                "A0030",
                                400);
                        String errorMsg = throwable.getMessage() + ": "
                                + statusCode;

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
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        prgCheckStatus.setVisibility(View.GONE);
                        Toast.makeText(mCtx, errorMsg, Toast.LENGTH_LONG)
                                .show();

                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mCtx);
                        View alertDialogView = getLayoutInflater().inflate(R.layout.alert_dialog_yes_no, null);
                        alertDialogBuilder.setView(alertDialogView).setCancelable(false);
                        final AlertDialog alertDialog = alertDialogBuilder.create();

                        TextView lblTitle = (TextView) alertDialogView.findViewById(R.id.lblTitle);
                        lblTitle.setText(R.string.app_name);
                        TextView lblContent = (TextView) alertDialogView.findViewById(R.id.lblContent);
                        lblContent.setText(getString(R.string.str_unable_to_fetch_payment_options) + "\n" + getString(R.string.str_txt_do_you_want_to_retry));
                        Button btnPositive = (Button) alertDialogView.findViewById(R.id.btnPositive);
                        btnPositive.setText(R.string.str_yes);
                        Button btnNegative = (Button) alertDialogView.findViewById(R.id.btnNegative);
                        btnNegative.setText(R.string.str_no);

                        btnPositive.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    invokeWS();
                                } catch (Exception e) {
                                }

                                alertDialog.dismiss();
                            }
                        });

                        btnNegative.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    finish();
                                } catch (Exception e) {
                                }

                                alertDialog.dismiss();
                            }
                        });

                        alertDialog.show();
                    }
                });
    }

    //Function to display available payment options
    public void onProceedToPayWallet(View v) {
        // Takes a View so it can be a layout click handler; the view is not used, and the coupon
        // check and retry dialogs call it with null. It fetches account details, stores them, then
        // opens the payment options screen.
        TrackEventsUtil.trackEvent(mCtx,
                "API call",
                "getAccountDetails",
                "A0028",
                100);
        // Set post data
        RequestParams params = new RequestParams();
        params.put("k", userDetail.getK());
        params.put("c",userDetail.getC());
        params.put("nodeType", "deals");
        params.put("eventId", "");
        params.put("op", "getAccountDetails");
        params.put("request_from", "2");
        params.put("lang", persistLangHelper.getCurrentPersistLang());

        AndroidAsyncHttp.post(
                mCtx,
                getString(R.string.api_auth_url),
                params,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onStart() {
                        super.onStart();

                        prgDialog.setMessage(getString(R.string.str_fetching_payment_details));
                        prgDialog.show();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {

                        try {
                            prgDialog.dismiss();

                            String result = response.getString("result");
                            if (result.equalsIgnoreCase("success")) {
                                TrackEventsUtil.trackEvent(mCtx,
                                        "API call",
                                        "getAccountDetails",
                                        "A0028",
                                        200);
                                // Only reached when result is "success"; data.resultData must
                                // exist or the JSONException branch shows the invalid-response
                                // toast.
                                JSONObject resultData = response.getJSONObject("data").getJSONObject("resultData");

                                SharedPreferences sharedPrefs = getSharedPreferences("configVars", 0);
                                SharedPreferences.Editor editor = sharedPrefs.edit();
                                // Stores the account details under paymentOptionsModel before the
                                // payment screen starts; the coupon calls write the same key, so
                                // whichever call ran last wins.
                                editor.putString("paymentOptionsModel", resultData.toString());
                                editor.apply();

                                //Display payment option screen
                                Intent intent = new Intent(mCtx, DealsPaymentOptionsActivity.class);
                                // finalAmount carries walletPlansNameValue as text, for example
                                // "500.0". couponCode and planId are sent as separate extras, and
                                // openedFrom is fixed at 1000.
                                intent.putExtra("openedFrom", Constants.OPENED_FROM_ADD_TO_WALLET);
                                intent.putExtra("planId", walletPlansID);
                                intent.putExtra("couponCode", couponCode);
                                intent.putExtra("finalAmount", String.valueOf(walletPlansNameValue));
                                // Request code 1002 is what onActivityResult checks to pass a
                                // logout result back up.
                                startActivityForResult(intent, Constants.REQUEST_EXIT);

                            } else if (response.has("error")
                                    && response.getJSONObject("data").getString("result").equalsIgnoreCase("timeout")) {
                                logoutUserAndShowAlertDialog();
                            } else {
                                // Any other non-success response shows a retry dialog: Yes repeats
                                // this request with a null view, and No closes the screen.
                                TrackEventsUtil.trackEvent(mCtx,
                                        "API call",
                                        "getAccountDetails",
                                        "A0028",
                                        300);
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mCtx);
                                View alertDialogView = getLayoutInflater().inflate(R.layout.alert_dialog_yes_no, null);
                                alertDialogBuilder.setView(alertDialogView).setCancelable(false);
                                final AlertDialog alertDialog = alertDialogBuilder.create();

                                TextView lblTitle = (TextView) alertDialogView.findViewById(R.id.lblTitle);
                                lblTitle.setText(R.string.str_error);
                                TextView lblContent = (TextView) alertDialogView.findViewById(R.id.lblContent);
                                lblContent.setText(getString(R.string.str_unable_to_fetch_payment_options) + "\n" + getString(R.string.str_txt_do_you_want_to_retry));
                                Button btnPositive = (Button) alertDialogView.findViewById(R.id.btnPositive);
                                btnPositive.setText(R.string.str_yes);
                                Button btnNegative = (Button) alertDialogView.findViewById(R.id.btnNegative);
                                btnNegative.setText(R.string.str_no);

                                btnPositive.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        onProceedToPayWallet(null);
                                        alertDialog.dismiss();
                                    }
                                });

                                btnNegative.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        finish();
                                        alertDialog.dismiss();
                                    }
                                });

                                alertDialog.show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(mCtx, getString(R.string.str_txt_invalid_response_from_server), Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONArray responseArray) {
                        try {
                            prgDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        TrackEventsUtil.trackEvent(mCtx,
                                "API call",
                                "getAccountDetails",
                                "A0028",
                                400);
                        // Prepare error message based on status code
                        String errorMsg = throwable.getMessage() + ": "
                                + statusCode;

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
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Toast.makeText(mCtx, errorMsg, Toast.LENGTH_LONG)
                                .show();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        TrackEventsUtil.trackEvent(mCtx,
                                "API call",
                                "getAccountDetails",
                                "A0028",
                                400);
                        // Prepare error message based on status code
                        String errorMsg = throwable.getMessage() + ": "
                                + statusCode;

                        switch (statusCode) {
                            case 404:
                                errorMsg = getString(R.string.str_error_404);
                                break;
                            case 500:
                                errorMsg = getString(R.string.str_error_500);
                                break;
                            case 0:
                                // The last case has no break, which changes nothing because no
                                // case follows it.
                                errorMsg = getString(R.string.str_error_0);
                        }

                        try {
                            prgDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Toast.makeText(mCtx, errorMsg, Toast.LENGTH_LONG)
                                .show();
                    }

                });
    }


    //Function to apply wallet coupon codes
    public void onApplyWalletCouponCode(View v) {
        // Empty text only shows an error on the field and sends nothing. Otherwise the typed code
        // is posted with the selected plan id.
        String enteredCouponCode = txtCoupon.getText().toString();

        if (enteredCouponCode.isEmpty()) {
            txtCoupon.setError(getString(R.string.str_enter_coupon_code));
        } else {
            txtCoupon.setError(null);

            // Set post data
            RequestParams params = new RequestParams();
            params.put("k", userDetail.getK());
            params.put("c", userDetail.getC());
            params.put("eventId", "");
            params.put("op", "renewCartDetailsForConnect");
            params.put("request_from", "2");
            params.put("planId", walletPlansID);
            params.put("couponCode", enteredCouponCode);
            // Apart from couponCode, these fixed parameters match the ones sent when removing a
            // coupon.
            params.put("cycleId", "1");
            params.put("paymentBy", "0");
            params.put("prepareCart", "0");
            params.put("paymentGatewayName", "");
            params.put("prepareOrder", "0");
            params.put("transactionType","3");
            params.put("lang", persistLangHelper.getCurrentPersistLang());

            AndroidAsyncHttp.post(
                    mCtx,
                    getString(R.string.api_auth_url),
                    params,
                    new JsonHttpResponseHandler() {

                        @Override
                        public void onStart() {
                            super.onStart();

                            prgDialog.setMessage(getString(R.string.str_apply_coupon_please_wait));
                            prgDialog.show();
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                              JSONObject response) {

                            try {
                                prgDialog.dismiss();

                                String result = response.getString("result");
                                if (result.equalsIgnoreCase("success")) {
                                    JSONObject resultData = response.getJSONObject("data");

                                    // The response gives three amounts, and the button shows the
                                    // discounted one. For example, amountBeforeTaxAndCoupon "500",
                                    // discountAmount "50" and amountWithDiscount "450" give a
                                    // button of 450.0 and labels of 500.0 and minus 50.0. All
                                    // three must parse as doubles.
                                    discountAmount = resultData.getString("discountAmount");
                                    amountBeforeTaxAndCoupon = resultData.getString("amountBeforeTaxAndCoupon");
                                    amountBeforeTaxAndCouponValue = Double.parseDouble(amountBeforeTaxAndCoupon);
                                    amountWithDiscount = resultData.getString("amountWithDiscount");
                                    amountWithDiscountValue = Double.parseDouble(amountWithDiscount);
                                    discountAmountValue = Double.parseDouble(discountAmount);

                                    btnProceedToPay.setText(String.format(getString(R.string.str_proceed_to_pay), amountWithDiscountValue));

                                    couponCode = resultData.getString("couponCode");
                                    String enteredCouponCode = txtCoupon.getText().toString();

                                    // On a returned code, the field is locked and the apply button
                                    // is swapped for the remove button, so the same code cannot be
                                    // applied twice. setCouponDetails refreshes the labels, and
                                    // the server's message is shown.
                                    if (!enteredCouponCode.isEmpty() && !couponCode.isEmpty()) {
                                        ((ImageButton) findViewById(R.id.btnApplyCoupon)).setVisibility(View.GONE);
                                        ((ImageButton) findViewById(R.id.btnRemoveCoupon)).setVisibility(View.VISIBLE);
                                        ((EditText) findViewById(R.id.txtCoupon)).setEnabled(false);
                                        btnProceedToPay.setText(String.format(getString(R.string.str_proceed_to_pay), amountWithDiscountValue));
                                        setCouponDetails();
                                        String message = response.getString("message");
                                        Toast.makeText(mCtx, message, Toast.LENGTH_LONG).show();
                                        setCouponDetails();

                                    } else {
                                        // This message is read from data rather than from the top
                                        // level, unlike the failure branch below.
                                        String message = resultData.getString("message");
                                        Toast.makeText(mCtx, message, Toast.LENGTH_LONG).show();
                                    }

                                    // Overwrites paymentOptionsModel with the coupon response
                                    // data.
                                    SharedPreferences sharedPrefs = getSharedPreferences("configVars", 0);
                                    SharedPreferences.Editor editor = sharedPrefs.edit();
                                    editor.putString("paymentOptionsModel", resultData.toString());
                                    editor.apply();

                                } else if (response.has("error")
                                        && response.getJSONObject("data").getString("result").equalsIgnoreCase("timeout")) {
                                    // A timeout response logs the user out.
                                    logoutUserAndShowAlertDialog();
                                } else {
                                    // Any other non-success result shows the server's message.
                                    String message = response.getString("message");
                                    Toast.makeText(mCtx, message, Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                Toast.makeText(mCtx, getString(R.string.str_txt_invalid_response_from_server),Toast.LENGTH_LONG).show();
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                              JSONArray responseArray) {
                            try {
                                prgDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Coupon failures only toast a message. No analytics event is sent and no
                        // retry is offered.
                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              Throwable throwable, JSONObject errorResponse) {
                            // Prepare error message based on status code
                            String errorMsg = throwable.getMessage() + ": "
                                    + statusCode;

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
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Toast.makeText(mCtx, errorMsg, Toast.LENGTH_LONG)
                                    .show();
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,
                                              String responseString, Throwable throwable) {
                            // Prepare error message based on status code
                            String errorMsg = throwable.getMessage() + ": "
                                    + statusCode;

                            switch (statusCode) {
                                case 404:
                                    errorMsg = getString(R.string.str_error_404);
                                    break;
                                case 500:
                                    errorMsg = getString(R.string.str_error_500);
                                    break;
                                case 0:
                                    errorMsg = getString(R.string.str_error_0);
                            }

                            try {
                                prgDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Toast.makeText(mCtx, errorMsg, Toast.LENGTH_LONG)
                                    .show();
                        }

                    });
        }
    }

    //Function to remove coupon codes
    public void onRemoveWalletCouponCode(View v) {
        // Set post data
        RequestParams params = new RequestParams();
        params.put("k", userDetail.getK());
        params.put("c", userDetail.getC());
        params.put("eventId", "");
        params.put("op", "renewCartDetailsForConnect");
        params.put("request_from", "2");
        params.put("planId", walletPlansID);
        params.put("couponCode", "");
        params.put("cycleId", "1");
        params.put("paymentBy", "0");
        params.put("prepareCart", "0");
        params.put("paymentGatewayName", "");
        params.put("prepareOrder", "0");
        params.put("transactionType","3");
        params.put("lang", persistLangHelper.getCurrentPersistLang());

        AndroidAsyncHttp.post(
                mCtx,
                getString(R.string.api_auth_url),
                params,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onStart() {
                        super.onStart();

                        prgDialog.setMessage(getString(R.string.str_removing_coupon_please_wait));
                        prgDialog.show();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {

                        try {
                            prgDialog.dismiss();

                            String result = response.getString("result");
                            if (result.equalsIgnoreCase("success")) {
                                try {
                                    JSONObject resultData = response.getJSONObject("data");

                                    // The fields are replaced with the server's amounts after
                                    // removal, and setCouponDetails refreshes the add-amount
                                    // and discount labels.
                                    discountAmount = resultData.getString("discountAmount");
                                    amountBeforeTaxAndCoupon = resultData.getString("amountBeforeTaxAndCoupon");
                                    amountBeforeTaxAndCouponValue = Double.parseDouble(amountBeforeTaxAndCoupon);
                                    amountWithDiscount = resultData.getString("amountWithDiscount");
                                    amountWithDiscountValue = Double.parseDouble(amountWithDiscount);
                                    discountAmountValue = Double.parseDouble(discountAmount);
                                    couponCode = resultData.getString("couponCode");

                                    btnProceedToPay.setText(String.format(getString(R.string.str_proceed_to_pay), amountWithDiscountValue));
                                    setCouponDetails();

                                    // The form is unlocked once the response carries no
                                    // couponCode: the field is cleared and enabled and
                                    // the apply button comes back. Otherwise only the server
                                    // message is shown.
                                    if (couponCode == null || couponCode.isEmpty()) {

                                        EditText txtCouponCode = (EditText)findViewById(R.id.txtCoupon);
                                        txtCouponCode.setText("");
                                        txtCouponCode.setEnabled(true);
                                        ((ImageButton) findViewById(R.id.btnApplyCoupon)).setVisibility(View.VISIBLE);
                                        ((ImageButton) findViewById(R.id.btnRemoveCoupon)).setVisibility(View.GONE);

                                        btnProceedToPay.setText(String.format(getString(R.string.str_proceed_to_pay), amountWithDiscountValue));
                                        Toast.makeText(mCtx, "Coupon code removed successfully", Toast.LENGTH_LONG).show();
                                    } else {
                                        String message = response.getString("message");
                                        Toast.makeText(mCtx, message, Toast.LENGTH_LONG).show();
                                    }

                                    // A Gson parse failure lands in the inner catch, which skips
                                    // the preference write below.
                                    Gson gson = new Gson();
                                    PaymentOptionsModel paymentOptionsModel = gson.fromJson(resultData.toString(), PaymentOptionsModel.class);

                                    SharedPreferences sharedPrefs = getSharedPreferences("configVars", 0);
                                    SharedPreferences.Editor editor = sharedPrefs.edit();
                                    editor.putString("paymentOptionsModel", resultData.toString());
                                    editor.apply();

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else if (response.has("error")
                                    && response.getJSONObject("data").getString("result").equalsIgnoreCase("timeout")) {
                                // A timeout response logs the user out, as in the other requests.
                                logoutUserAndShowAlertDialog();
                            } else {
                                String message = response.getString("message");
                                Toast.makeText(mCtx, message, Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(mCtx, getString(R.string.str_txt_invalid_response_from_server), Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONArray responseArray) {
                        try {
                            prgDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        // Prepare error message based on status code
                        String errorMsg = throwable.getMessage() + ": "
                                + statusCode;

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
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Toast.makeText(mCtx, errorMsg, Toast.LENGTH_LONG)
                                .show();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          String responseString, Throwable throwable) {
                        // Prepare error message based on status code
                        String errorMsg = throwable.getMessage() + ": "
                                + statusCode;

                        switch (statusCode) {
                            case 404:
                                errorMsg = getString(R.string.str_error_404);
                                break;
                            case 500:
                                errorMsg = getString(R.string.str_error_500);
                                break;
                            case 0:
                                errorMsg = getString(R.string.str_error_0);
                        }

                        try {
                            prgDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Toast.makeText(mCtx, errorMsg, Toast.LENGTH_LONG)
                                .show();
                    }

                });
    }

    //Function to check if any coupon code is applied
    public void onCheckCouponCode(View v) {
        // Guards the pay flow against a typed but unapplied coupon. For example, text "SAVE10"
        // with couponCode still empty opens a dialog: Apply runs the coupon request, and Cancel
        // proceeds to payment without it. Any other combination goes straight to payment.
        String enteredCouponCode = txtCoupon.getText().toString();

        TrackEventsUtil.trackEvent(mCtx,
                "Button tap",
                "Add money tapped",
                "B0063",
                -1);

        if (!enteredCouponCode.isEmpty() && couponCode.isEmpty()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mCtx);
            View alertDialogView = getLayoutInflater().inflate(R.layout.alert_dialog_yes_no, null);
            alertDialogBuilder.setView(alertDialogView).setCancelable(false);
            final AlertDialog alertDialog = alertDialogBuilder.create();

            TextView lblTitle = (TextView) alertDialogView.findViewById(R.id.lblTitle);
            lblTitle.setText(R.string.app_name);
            TextView lblContent = (TextView) alertDialogView.findViewById(R.id.lblContent);
            lblContent.setText(getString(R.string.str_unable_to_apply_coupon_code) + "\n" + getString(R.string.str_how_would_you_like_to_proceed));
            Button btnPositive = (Button) alertDialogView.findViewById(R.id.btnPositive);
            btnPositive.setText(R.string.str_apply);
            Button btnNegative = (Button) alertDialogView.findViewById(R.id.btnNegative);
            btnNegative.setText(R.string.str_cancel);

            btnPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        onApplyWalletCouponCode(null);
                    } catch (Exception e) {
                    }

                    alertDialog.dismiss();
                }
            });

            btnNegative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        onProceedToPayWallet(null);
                    } catch (Exception e) {
                    }

                    alertDialog.dismiss();
                }
            });

            alertDialog.show();
        }
        else {
            onProceedToPayWallet(null);
        }
    }


    //Function to check add to wallet transaction status
    public void addToWalletCheckStatus(View v) {
        // Rate-limits status checks by the last sync time, both in seconds. For example, now
        // 10,000 and lastSyncDate "9,700" differ by 300, which is under 600, so only a wait
        // message appears. The default "0" always allows a sync, which shows the inline spinner
        // while it runs.
        TrackEventsUtil.trackEvent(mCtx,
                "Button tap",
                "Check transaction status tapped",
                "B0064",
                -1);

        long currentTimestamp = System.currentTimeMillis() / 1000L;

        sharedPrefs = getSharedPreferences("SyncDate", 0);
        String lastSyncDate = sharedPrefs.getString("lastSyncDate", "0");
        long lastSyncTimestamp = Long.valueOf(lastSyncDate);

        if ((currentTimestamp - lastSyncTimestamp) < TEN_MINUTES) {
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            View alertDialogView = getLayoutInflater().inflate(R.layout.alert_dialog_yes, null);
            alertDialogBuilder.setView(alertDialogView).setCancelable(false);
            final AlertDialog alertDialog = alertDialogBuilder.create();

            TextView lblTitle = (TextView) alertDialogView.findViewById(R.id.lblTitle);
            lblTitle.setText(R.string.app_name);
            TextView lblContent = (TextView) alertDialogView.findViewById(R.id.lblContent);
            lblContent.setText(getString(R.string.str_please_wait_while_your_transaction_is_being_processed_wait_for_10_mins));
            Button btnPositive = (Button) alertDialogView.findViewById(R.id.btnPositive);
            btnPositive.setText(R.string.str_ok);

            btnPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });

            alertDialog.show();
        } else {
            prgCheckStatus.setVisibility(View.VISIBLE);
            invokeWS();
        }

    }

    /**
     * Empty on purpose as a handler target: the overlay consumes taps so the form beneath it
     * cannot be used while a transaction is shown.
     */
    public void onOverlayClicked(View view) {
    }

    public void toggleTransactionHistory(View view) {
        // The state is read back from the button's own label, so it compares against the same
        // localized plus string that is set below.
        String currentState = btnExpandCollapse.getText().toString();

        if (currentState.equalsIgnoreCase(getString(R.string.str_plus))) {
            layInnerTransactionDetailsContainer.setVisibility(View.VISIBLE);
            btnExpandCollapse.setText(R.string.str_minus);
        } else {
            layInnerTransactionDetailsContainer.setVisibility(View.GONE);
            btnExpandCollapse.setText(R.string.str_plus);
        }
    }


    // Geofence Controller class object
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
            // Save this CodeLog object in database
            dbHelper.insertCodeLog(codeLog);
        }
    };

    /**
     * Runs only when clearApplicationData reports success; otherwise nothing happens and no dialog
     * appears. It releases the database helper, cancels the three alarms, removes geofences, and
     * clears the session-related preference files before asking the user to log in again.
     */
    private void logoutUserAndShowAlertDialog() {
        Dalnovan appInstance = Dalnovan.getInstance();
        boolean result = appInstance.clearApplicationData();

        // Clean up locally
        if (result) {
            DatabaseHelper.releaseInstance();

            // Cancel alarm
            Alarm alarm = new Alarm();
            alarm.cancelAlarm(mCtx);

            // Cancel Alarm For background Location fetcher
            BackgroundLocationReceptor backgroundLocationReceptor = new BackgroundLocationReceptor();
            backgroundLocationReceptor.cancelAlarm(mCtx);

            // Cancel Alarm for Notified Location Cleaner
            NotifiedLocationCleaner notifiedLocationCleaner = new NotifiedLocationCleaner();
            notifiedLocationCleaner.cancelAlarm(mCtx);

            // Delete all geofences
            GeofenceController.getInstance().removeAllGeofences(geofenceControllerListener);

            // Clear last sync date
            SharedPreferences sharedPrefs = getSharedPreferences("SyncDate", 0);
            // commit writes synchronously, so these files are already cleared before the login
            // screen can start and read them.
            sharedPrefs.edit().clear().commit();

            // Clear login complete flag
            SharedPreferences sharedPrefsLoginComplete = getSharedPreferences("loginComplete", 0);
            sharedPrefsLoginComplete.edit().clear().commit();

            // Clear reset sync data flag
            SharedPreferences syncCountPrefs = getSharedPreferences("resetSyncData", 0);
            syncCountPrefs.edit().clear().commit();

            // Clear last login timestamp
            SharedPreferences sharedPreferencesLastLoginTs =  getSharedPreferences("lastLoginTs", 0);
            sharedPreferencesLastLoginTs.edit().clear().commit();

            SharedPreferences sharedPreferencesOtpVerify = getSharedPreferences("reverifyOtp", 0);
            sharedPreferencesOtpVerify.edit().clear().commit();

            // Clear otp length Pref
            SharedPreferences sharedPreferences1 = getSharedPreferences("otpLength", 0);
            sharedPreferences1.edit().clear().commit();

            // Show alert to inform user about session expiry
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            View alertDialogView = getLayoutInflater().inflate(R.layout.alert_dialog_ok, null);
            alertDialogBuilder.setView(alertDialogView).setCancelable(false);
            final AlertDialog alertDialog = alertDialogBuilder.create();

            ((TextView)alertDialogView.findViewById(R.id.lblTitle)).setText(R.string.str_session_expired);
            ((TextView)alertDialogView.findViewById(R.id.lblContent)).setText(R.string.str_your_session_has_expired_please_login_again);
            final Button btnPositive = (Button)alertDialogView.findViewById(R.id.btnPositive);
            btnPositive.setText(R.string.str_ok);

            btnPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();

                    // The result is set before finish so it reaches the caller; the caller handles
                    // 3000 in the same way as this class's onActivityResult. The login screen is
                    // then started as a new activity.
                    setResult(Constants.RESULT_SESSION_EXPIRED); // Tells the parent activity that the user was logged out
                    finish();

                    Intent loginActivityIntent = new Intent(mCtx, LoginActivity.class);
                    startActivity(loginActivityIntent);
                }
            });

            alertDialog.show();
        }
    }
}
