/*
 * Presents the payment choices for a purchase and hands the chosen one to a follow-up screen,
 * along with the purchase data this screen was given. onCreate copies launch extras into fields
 * and picks which set to read from the openedFrom code. onResume loads a PaymentOptionsModel
 * stored as JSON in the configVars preferences, shows the amount and, when the model has saved
 * cards, lists them. A tap on a saved card or on an option container builds an Intent that
 * forwards the same fields, again split by openedFrom, and starts it with request code 1002. When
 * that screen returns RESULT_OK or 3000, this one passes the code back and closes.
 */
package com.dalnovan.app.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.dalnovan.app.R;
import com.dalnovan.app.adapters.SavedCardListAdapter;
import com.dalnovan.app.helper.DatabaseHelper;
import com.dalnovan.app.model.BinDetailsModel;
import com.dalnovan.app.model.MyDalaDeals;
import com.dalnovan.app.model.PaymentOptionsModel;
import com.dalnovan.app.model.UserDetail;
import com.dalnovan.app.util.Constants;
import com.dalnovan.app.util.TrackEventsUtil;

import java.util.ArrayList;

public class DealsPaymentOptionsActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private Context mCtx;
    /**
     * Read only when openedFrom is 1000 and forwarded unchanged to the next screen.
     */
    private String planId;
    private String couponCode;
    private String finalAmount;
    private DatabaseHelper dbHelper;
    private UserDetail userDetail;
    private ProgressDialog prgDialog;
    /**
     * Rebuilt from stored JSON on every onResume, so a change written to preferences while another
     * screen was on top shows up when this one returns.
     */
    private PaymentOptionsModel paymentOptionsModel;
    /**
     * Launch code from the openedFrom extra, 0 when absent; 1001 and 1000 decide which fields are
     * read and forwarded, and any other value means none are.
     */
    private int openedFrom;
    /**
     * This field and those after it, up to paymentBy, are filled only on the 1001 path and
     * otherwise stay null.
     */
    private MyDalaDeals myDalaDeal;
    private String images;
    private String email;
    private String latitude;
    private String longitude;
    private String walletAmount;
    private String productAmount;
    private String taxRate;
    private String taxAmount;
    private String discountAmount;
    private String mobileNumber;
    private String ipAddress;
    private String paymentBy;
    private String cardType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deals_payment_options);

        // Initialize the tool bar
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_left_white);

        mCtx = this;
        prgDialog = new ProgressDialog(mCtx);
        dbHelper = DatabaseHelper.getHelper(mCtx);
        userDetail = dbHelper.getUserDetail();
        Intent intent = getIntent();

        // Without an intent every field keeps its default, which leaves openedFrom at 0.
        if (intent != null) {
            openedFrom = intent.getIntExtra("openedFrom", 0);
            // The 1001 path carries the full deal checkout state, kept verbatim so each next
            // screen can receive the same keys.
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
                paymentBy = intent.getStringExtra("paymentBy");
            } else if (openedFrom == Constants.OPENED_FROM_ADD_TO_WALLET) {
                // The 1000 path needs only the plan, coupon and amount.
                planId = intent.getStringExtra("planId");
                couponCode = intent.getStringExtra("couponCode");
                finalAmount = intent.getStringExtra("finalAmount");
            }
        }

        // Screen load event
        TrackEventsUtil.trackEvent(mCtx, "Screen load", "Payment options screen", "P0023", -1);
    }

    // Handle options selection on tool bar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // finish() does not stop the rest of this method, so the back event is still
                // logged with this activity as context.
                finish();
                // Back tapped event
                TrackEventsUtil.trackEvent(mCtx, "Button tap", "Back tapped", "B0072", -1);
                break;
        }
        // Returning true for every item marks all menu selections as handled, not only home.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both launch sites use request code 1002, so results from the saved-card screen and from
        // the option screens both land here. RESULT_OK or 3000 is copied to this activity's own
        // result before it finishes, so the screen that opened this one sees the same code. Any
        // other result, such as RESULT_CANCELED, leaves this screen open for another choice.
        if (requestCode == Constants.REQUEST_EXIT && (resultCode == RESULT_OK || resultCode == Constants.RESULT_SESSION_EXPIRED)) {
            setResult(resultCode);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Mode 0 is MODE_PRIVATE. An empty string is the default for a missing key; in that case
        // nothing is parsed and the model from an earlier resume, if any, is kept.
        SharedPreferences sharedPreferences = getSharedPreferences("configVars", 0);
        String paymentOptionsModelString = sharedPreferences.getString("paymentOptionsModel", "");
        if (!paymentOptionsModelString.isEmpty()) {
            paymentOptionsModel = new Gson().fromJson(paymentOptionsModelString, PaymentOptionsModel.class);
        }

        TextView lblAmountPayable = (TextView) findViewById(R.id.lblAmountPayable);
        // On the 1001 path the amount comes from the model's total rather than the finalAmount
        // extra. On the 1000 path it is finalAmount, so "499" is shown through the str_rs_amount
        // format. Any other code leaves the label as laid out.
        if (openedFrom == Constants.OPENED_FROM_DEALS && paymentOptionsModel != null) {
            lblAmountPayable.setText(String.format(getString(R.string.str_rs_amount), paymentOptionsModel.getTotalAmount()));
        } else if (openedFrom == Constants.OPENED_FROM_ADD_TO_WALLET) {
            lblAmountPayable.setText(String.format(getString(R.string.str_rs_amount), finalAmount));
        }
        TextView lblSavedCards = (TextView) findViewById(R.id.lblSavedCards);
        final TextView lblOtherPaymentOptions = (TextView) findViewById(R.id.lblOtherPaymentOptions);
        final NonScrollListView listSavedCards = (NonScrollListView) findViewById(R.id.listSavedCards);

        // Declared final so the click listener below can index the same list the adapter was built
        // from.
        final ArrayList<BinDetailsModel> savedCardsList = paymentOptionsModel != null
                ? paymentOptionsModel.getSavedCardList().getBinDetails() : null;
        // The saved-cards heading, the other-options heading and the list appear only when there
        // is at least one card; a null or empty list hides all three.
        if (savedCardsList != null && savedCardsList.size() > 0) {
            lblSavedCards.setVisibility(View.VISIBLE);
            lblOtherPaymentOptions.setVisibility(View.VISIBLE);
            listSavedCards.setVisibility(View.VISIBLE);
            SavedCardListAdapter savedCardListAdapter = new SavedCardListAdapter(mCtx, savedCardsList);
            // A new adapter and listener replace the old ones on every resume.
            listSavedCards.setAdapter(savedCardListAdapter);
            listSavedCards.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position indexes savedCardsList directly, which holds because the adapter
                    // was built from that list; tapping the third row gives position 2 and get(2).
                    BinDetailsModel binDetailsModel = savedCardsList.get(position);
                    String savedCardId = binDetailsModel.getSavedCardId();
                    TextView lblCardNumber = (TextView) view.findViewById(R.id.lblCardNumber);
                    // The card number is taken from the row's displayed text, not from the model,
                    // so it is whatever the adapter wrote into lblCardNumber.
                    String cardNumber = lblCardNumber.getText().toString();
                    Intent intent = new Intent(mCtx, SavedCardActivity.class);
                    if (openedFrom == Constants.OPENED_FROM_DEALS) {
                        // SC marks a saved card. The extras below repeat the 1001 set from
                        // onPaymentOptionClicked, plus savedCardId and cardNumber.
                        intent.putExtra("cardType", "SC");
                        intent.putExtra("dealObj", myDalaDeal);
                        intent.putExtra("images", images);
                        intent.putExtra("email", email);
                        intent.putExtra("latitude", latitude);
                        intent.putExtra("longitude", longitude);
                        intent.putExtra("couponCode", couponCode);
                        intent.putExtra("finalAmount", finalAmount);
                        intent.putExtra("walletAmount", walletAmount);
                        intent.putExtra("productAmount", productAmount);
                        intent.putExtra("taxRate", taxRate);
                        intent.putExtra("taxAmount", taxAmount);
                        intent.putExtra("discountAmount", discountAmount);
                        intent.putExtra("mobileNumber", mobileNumber);
                        intent.putExtra("ipAddress", ipAddress);
                        intent.putExtra("paymentOptionsModel", paymentOptionsModel);
                        intent.putExtra("paymentBy", paymentBy);
                        intent.putExtra("savedCardId", savedCardId);
                        intent.putExtra("cardNumber", cardNumber);
                        intent.putExtra("openedFrom", Constants.OPENED_FROM_DEALS);
                    } else if (openedFrom == Constants.OPENED_FROM_ADD_TO_WALLET) {
                        // Unlike the 1000 branch in onPaymentOptionClicked, this one sends neither
                        // paymentOptionsModel nor paymentBy.
                        intent.putExtra("planId", planId);
                        intent.putExtra("couponCode", couponCode);
                        intent.putExtra("finalAmount", finalAmount);
                        intent.putExtra("cardType", "SC");
                        intent.putExtra("savedCardId", savedCardId);
                        intent.putExtra("cardNumber", cardNumber);
                        intent.putExtra("openedFrom", Constants.OPENED_FROM_ADD_TO_WALLET);
                    }
                    // With any other openedFrom value, the intent starts with no extras.
                    startActivityForResult(intent, Constants.REQUEST_EXIT);

                    // Saved card detail tap event
                    TrackEventsUtil.trackEvent(mCtx, "Button tap", "Saved card tapped", "B0071", -1);
                }
            });
        } else {
            lblSavedCards.setVisibility(View.GONE);
            lblOtherPaymentOptions.setVisibility(View.GONE);
            listSavedCards.setVisibility(View.GONE);
        }
    }

    /**
     * The tapped view's id picks the target screen; an id outside the switch leaves intent null,
     * and nothing starts.
     */
    public void onPaymentOptionClicked(View view) {
        Intent intent = null;
        switch (view.getId()) {
            case R.id.layPaytmContainer:
                intent = new Intent(mCtx, PaytmActivity.class);

                // Paytm wallet tap event
                TrackEventsUtil.trackEvent(mCtx, "Button tap", "Paytm wallet tapped", "B0066", -1);
                break;
            case R.id.layCCContainer:
                intent = new Intent(mCtx, CCDCActivity.class);
                // The CC and DC cases open the same CCDCActivity and differ only in the cardType
                // extra.
                intent.putExtra("cardType", "CC");

                // Credit card tap event
                TrackEventsUtil.trackEvent(mCtx, "Button tap", "Credit card tapped", "B0067", -1);
                break;
            case R.id.layDCContainer:
                intent = new Intent(mCtx, CCDCActivity.class);
                intent.putExtra("cardType", "DC");

                // Debit card tap event
                TrackEventsUtil.trackEvent(mCtx, "Button tap", "Debit card tapped", "B0068", -1);
                break;
            case R.id.layNetBankingContainer:
                intent = new Intent(mCtx, NetBankingActivity.class);

                // Net banking tap event
                TrackEventsUtil.trackEvent(mCtx, "Button tap", "Net banking tapped", "B0069", -1);
                break;
        }
        // The shared extras are added after the switch, so every option receives the same purchase
        // data.
        if (intent != null) {
            if (openedFrom == Constants.OPENED_FROM_DEALS) {
                intent.putExtra("dealObj", myDalaDeal);
                intent.putExtra("images", images);
                intent.putExtra("email", email);
                intent.putExtra("latitude", latitude);
                intent.putExtra("longitude", longitude);
                intent.putExtra("couponCode", couponCode);
                intent.putExtra("finalAmount", finalAmount);
                intent.putExtra("walletAmount", walletAmount);
                intent.putExtra("productAmount", productAmount);
                intent.putExtra("taxRate", taxRate);
                intent.putExtra("taxAmount", taxAmount);
                intent.putExtra("discountAmount", discountAmount);
                intent.putExtra("mobileNumber", mobileNumber);
                intent.putExtra("ipAddress", ipAddress);
                intent.putExtra("paymentOptionsModel", paymentOptionsModel);
                intent.putExtra("paymentBy", paymentBy);
                intent.putExtra("openedFrom", Constants.OPENED_FROM_DEALS);
            } else if (openedFrom == Constants.OPENED_FROM_ADD_TO_WALLET) {
                // The 1000 path always sends paymentBy as "0", not a value received at launch.
                intent.putExtra("paymentBy", "0");
                intent.putExtra("planId", planId);
                intent.putExtra("couponCode", couponCode);
                intent.putExtra("finalAmount", finalAmount);
                intent.putExtra("paymentOptionsModel", paymentOptionsModel);
                intent.putExtra("openedFrom", Constants.OPENED_FROM_ADD_TO_WALLET);
            }
            // This uses the same request code as the saved-card launch, so onActivityResult
            // handles both alike.
            startActivityForResult(intent, Constants.REQUEST_EXIT);
        }
    }
}
