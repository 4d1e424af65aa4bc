/*
 * Runs an OTP-gated payment screen: the user enters a mobile number, requests and verifies an OTP,
 * sees the returned balance against the amount due, and then pays. onCreate picks one of two flows
 * from the openedFrom extra (1001 or 1000) and copies the matching intent extras into fields.
 * onRequestOtp stores the server's state, onVerifyOtp sends that state back and stores ssoToken
 * and paytmToken, and onPayNow sends those tokens, so the three must succeed in that order. The
 * pay reply either opens DealsPaymentResultActivity directly or posts a form into the embedded
 * WebView, whose client watches each loaded URL to auto-submit a response form and to open the
 * result screen. One non-cancelable ProgressDialog is shared by every request and page load, and
 * any reply flagged as a timeout clears local data and sends the user to LoginActivity.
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
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all flow state in instance fields: intent values copied in onCreate, the OTP state and
 * tokens filled by the two verification calls, and cartId filled by the pay call and later read by
 * the WebView client. No field is written to a saved-instance Bundle, so after recreation onCreate
 * restores only the intent-derived values.
 */
public class PaytmActivity extends AppCompatActivity {

    /**
     * Class name used as the tag on CodeLog entries that the geofence listener's onError writes to
     * the database.
     */
    private String TAG = PaytmActivity.class.getName();
    /**
     * Set to this activity in onCreate and used as the Context for dialogs, toasts, intents,
     * analytics and HTTP calls, including inside the anonymous handlers where this would refer to
     * the handler.
     */
    private Context mCtx;
    private WebView wvPaymentGateway;
    /**
     * One dialog shared by every request and WebView page load: each onStart or onPageStarted sets
     * its own message and shows it, and the matching success, failure or page-finished callback
     * dismisses it.
     */
    private ProgressDialog prgDialog;
    /**
     * Loaded once from the database in onCreate; its getK and getC values go into every request
     * and into the form body posted to the WebView.
     */
    private UserDetail userDetail;
    private DatabaseHelper dbHelper;
    private PaymentOptionsModel paymentOptionsModel;
    private Toolbar toolbar;
    private MyDalaDeals myDalaDeal;
    /**
     * Deal-flow values copied from intent extras when openedFrom is 1001; email, latitude,
     * longitude, couponCode, mobileNumber and ipAddress are passed as createMyDalaCart parameters
     * in onPayNow, and finalAmount is also set in the 1000 flow.
     */
    private String images, email, latitude, longitude, couponCode, finalAmount, walletAmount, productAmount;
    private String taxRate, taxAmount, discountAmount, mobileNumber, ipAddress;
    /**
     * cartId stays unset until the pay reply supplies it, and the WebView client then passes it to
     * the result screen; paymentBy comes from the intent for 1001 and is fixed to "0" for 1000.
     */
    private String cartId, paymentBy;
    /**
     * Read from the intent with default 0; 1001 and 1000 select the two flows, and any other value
     * leaves every flow-specific field null.
     */
    private int openedFrom;
    private String planId;
    private PersistLangHelper persistLangHelper;
    /**
     * Value returned by a successful sendOtpPaytm reply and sent back with the OTP in
     * verifyOtpPaytm; only the success branch of onRequestOtp writes it.
     */
    private String state = "";
    /**
     * ssoToken and paytmToken are filled by a successful verifyOtpPaytm reply and forwarded both
     * in the pay request and in the form posted to the WebView.
     */
    private String ssoToken = "";
    private String paytmToken = "";
    /**
     * Amount compared with the returned balance after verification: the total from
     * paymentOptionsModel for 1001, finalAmount for 1000.
     */
    private String payableAmount;
    private String paymentGateway = "";

    /**
     * Only onError does anything: it tags the reported CodeLog with TAG and stores it through
     * dbHelper. The listener is handed to removeAllGeofences during the session-expiry logout.
     */
    private GeofenceController.GeofenceControllerListener geofenceControllerListener = new GeofenceController.GeofenceControllerListener() {
        @Override
        public void onGeofencesAdded() {
            // Do nothing
        }

        @Override
        public void onGeofencesRemoved() {
            // Do nothing
        }

        @Override
        public void onError(CodeLog codeLog) {
            codeLog.setTag(TAG);
            dbHelper.insertCodeLog(codeLog);
        }
    };

    /**
     * Sets up the toolbar, the shared progress dialog, user data and both WebView clients before
     * reading the intent, so the WebView callbacks are in place before any page can load; the
     * amount label and pay button text are then filled from the flow chosen by openedFrom.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paytm);
        // Toolbar configuration
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        // Activity title configuration
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_left_white);

        mCtx = this;

        // Initiate geofence controller
        GeofenceController.getInstance().init(mCtx);
        //Progress Dialog
        prgDialog = new ProgressDialog(mCtx);
        // Non-cancelable so back cannot dismiss it while a request or page load runs; only the
        // callbacks below dismiss it.
        prgDialog.setCancelable(false);

        dbHelper = DatabaseHelper.getHelper(mCtx);
        // Read once here; later requests use this copy rather than reading the database again.
        userDetail = dbHelper.getUserDetail();

        persistLangHelper = new PersistLangHelper(mCtx);

        // track event
        String eventCategory = "Screen load";
        String eventAction = "Paytm screen";
        String eventLabel = "P0024";
        long eventValue = -1;
        // Analytics in this class follow one pattern: value -1 for screen loads and button taps,
        // and for each API call 100 before sending, 200 on a success result, 300 on a
        // server-reported error and 400 on a transport failure.
        TrackEventsUtil.trackEvent(mCtx, eventCategory, eventAction, eventLabel, eventValue);

        // Render payment form in a WebView
        wvPaymentGateway = (WebView) findViewById(R.id.wvPaymentGateway);
        // JavaScript must be enabled for the form auto-submit injected in onPageFinished and for
        // the page's own alert and confirm calls handled below.
        wvPaymentGateway.getSettings().setJavaScriptEnabled(true);
        // Replaces the WebView's default JavaScript dialogs with app AlertDialogs titled from
        // string resources.
        wvPaymentGateway.setWebChromeClient(new WebChromeClient() {
            // Returning true tells the WebView the alert is handled here, so the page's script
            // waits until result.confirm runs from the OK button; setCancelable(false) leaves that
            // button as the only way out, so the result is always resolved.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(mCtx)
                        .setTitle(getString(R.string.str_alert))
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();

                return true;
            }

            // Prompts are not customised and fall through to the default WebChromeClient
            // behaviour.
            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }

            // Same pattern as the alert handler, but OK calls confirm and Cancel calls cancel, so
            // the page's confirm call receives true or false; the dialog cannot be dismissed any
            // other way.
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(mCtx)
                        .setTitle(getString(R.string.str_confirm_title))
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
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

        // Watches each URL the WebView loads and drives the rest of the payment after the form
        // post in onPayNow.
        wvPaymentGateway.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Every page load reuses the shared progress dialog with the loading message;
                // onPageFinished dismisses it.
                prgDialog.setMessage(getString(R.string.str_loading_page_please_wait));
                prgDialog.show();

                // With S as the www_server_url string, a start URL equal to S?redirect=S, compared
                // case-insensitively, stops loading and hides the WebView, returning the screen to
                // the form beneath it.
                if (url.equalsIgnoreCase(getString(R.string.www_server_url) + "?redirect=" + getString(R.string.www_server_url))) {
                    wvPaymentGateway.stopLoading();
                    wvPaymentGateway.setVisibility(View.GONE);
                    Button btnPayNow = (Button) findViewById(R.id.btnPayNow);
                    btnPayNow.setVisibility(View.VISIBLE);
                    toolbar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Dismissed on every finished page before the URL checks below, so the dialog
                // never outlives a loaded page.
                prgDialog.dismiss();
                // A URL containing S followed by order_response anywhere marks the end of the
                // gateway flow: the result screen opens with the cartId from the pay reply,
                // payment method "PW" and the same openedFrom, and this activity closes.
                if (url.contains(getString(R.string.www_server_url) + "order_response")) {
                    Intent dealsPaymentResultActivityIntent = new Intent(mCtx, DealsPaymentResultActivity.class);
                    dealsPaymentResultActivityIntent.putExtra("cartId", cartId);
                    dealsPaymentResultActivityIntent.putExtra("paymentBy", paymentBy);
                    dealsPaymentResultActivityIntent.putExtra("paymentMethod", "PW");
                    dealsPaymentResultActivityIntent.putExtra("openedFrom", openedFrom);
                    // FLAG_ACTIVITY_FORWARD_RESULT hands this activity's result target to the
                    // started activity, so the result the result screen sets reaches the activity
                    // that opened this one.
                    dealsPaymentResultActivityIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    startActivity(dealsPaymentResultActivityIntent);

                    setResult(RESULT_OK);
                    finish();
                }

                // When the loaded URL contains payment_response_page_form, the injected script
                // submits the form with that id straight away, so the user never has to tap it;
                // this needs JavaScript enabled above.
                if (url.contains("payment_response_page_form")) {

                    view.loadUrl("javascript:document.getElementById('payment_response_page_form').submit();");
                }

            }
        });

        // Get intent
        Intent intent = getIntent();
        // All reading below, including the amount label and button text, is skipped when there is
        // no intent.
        if (intent != null) {
            // Default 0 matches neither flow, so no extras are read and the label and button keep
            // their layout text.
            openedFrom = intent.getIntExtra("openedFrom", 0);
            if (openedFrom == Constants.OPENED_FROM_DEALS) {
                // Deal flow: the deal object and payment options arrive as Serializable extras;
                // paymentOptionsModel must be present because its total is formatted into the
                // label and button just below.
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
                // Plan flow: only planId, couponCode, finalAmount and the payment options are
                // read, and paymentBy is fixed to "0" instead of coming from the intent.
                planId = intent.getStringExtra("planId");
                couponCode = intent.getStringExtra("couponCode");
                finalAmount = intent.getStringExtra("finalAmount");
                paymentBy = "0";
                paymentOptionsModel = (PaymentOptionsModel) intent.getSerializableExtra("paymentOptionsModel");
            }

            // The amount shown comes from the same source onVerifyOtp later uses for
            // payableAmount: paymentOptionsModel's total for 1001, finalAmount for 1000.
            TextView lblAmountPayable = (TextView) findViewById(R.id.lblAmountPayable);
            if (openedFrom == Constants.OPENED_FROM_DEALS) {
                lblAmountPayable.setText(String.format(getString(R.string.str_rs_amount), paymentOptionsModel.getTotalAmount()));
            } else if (openedFrom == Constants.OPENED_FROM_ADD_TO_WALLET) {
                lblAmountPayable.setText(String.format(getString(R.string.str_rs_amount), finalAmount));
            }

            // The pay button caption repeats that amount through the str_pay_amount format.
            Button btnPayNow = (Button) findViewById(R.id.btnPayNow);
            if (openedFrom == Constants.OPENED_FROM_DEALS) {
                btnPayNow.setText(String.format(getString(R.string.str_pay_amount), paymentOptionsModel.getTotalAmount()));
            } else if (openedFrom == Constants.OPENED_FROM_ADD_TO_WALLET) {
                btnPayNow.setText(String.format(getString(R.string.str_pay_amount), finalAmount));
            }
        }
    }

    /**
     * Returns true for every item, so all menu selections are consumed; only the toolbar home
     * arrow acts.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // finish only schedules the close, so the tracking call below still runs.
                finish();

                // track event
                String eventCategory = "Button tap";
                String eventAction = "Back tapped";
                String eventLabel = "B0077";
                long eventValue = -1;
                TrackEventsUtil.trackEvent(mCtx, eventCategory, eventAction, eventLabel, eventValue);

                break;

            default:
                break;
        }

        return true;
    }

    /**
     * While the gateway WebView is shown, back hides it and restores the pay button and toolbar
     * that onPayNow hid, keeping the user on this screen; otherwise the activity closes as usual.
     */
    @Override
    public void onBackPressed() {
        if (wvPaymentGateway.getVisibility() == View.VISIBLE) {
            wvPaymentGateway.setVisibility(View.GONE);
            Button btnPayNow = (Button) findViewById(R.id.btnPayNow);
            btnPayNow.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    // Request OTP button tap
    public void onRequestOtp(View view) {
        //Edit Text
        final EditText txtMobileNumber = (EditText) findViewById(R.id.txtMobileNumber);

        // view is never read, which lets the retry dialogs call this with null; each call re-reads
        // the mobile field, sends sendOtpPaytm and, on success, moves the form to the OTP step.
        String mobileNo = txtMobileNumber.getText().toString();
        // validate mobile number
        if(mobileNo.length() != 10) {
            // Only the character count is checked: any 10-character text passes, while 9 or 11
            // characters set the field error and send nothing.
            txtMobileNumber.setError(getString(R.string.str_enter_10_digit_mobile_number));
        } else {
            // Clears an error left by an earlier invalid attempt before the request goes out.
            txtMobileNumber.setError(null);

            // track event
            String eventCategory = "Button tap";
            String eventAction = "Request OTP tapped";
            String eventLabel = "B0073";
            long eventValue = -1;
            TrackEventsUtil.trackEvent(mCtx, eventCategory, eventAction, eventLabel, eventValue);

            // track event
            eventCategory = "API call";
            eventAction = "sendOtpPaytm";
            eventLabel = "A0031";
            eventValue = 100;
            TrackEventsUtil.trackEvent(mCtx, eventCategory, eventAction, eventLabel, eventValue);

            //Create request parameters instance
            RequestParams params = new RequestParams();
            // Parameters for api_auth_url; op names the server operation and lang carries the
            // persisted language choice.
            params.put("k", userDetail.getK());
            params.put("c", userDetail.getC());
            params.put("mobile_no", mobileNo);
            params.put("op", "sendOtpPaytm");
            params.put("lang", persistLangHelper.getCurrentPersistLang());

            // Asynchronous post: this method returns at once, and the handler callbacks below
            // update the dialog and views when the reply arrives.
            AndroidAsyncHttp.post(mCtx, getString(R.string.api_auth_url), params,
                    new JsonHttpResponseHandler() {
                        // Shows the shared dialog with the OTP message as the request starts.
                        @Override
                        public void onStart() {
                            super.onStart();
                            // show progress
                            prgDialog.setMessage(getString(R.string.str_requesting_otp));
                            prgDialog.show();
                        }

                        // Three outcomes for a JSON object reply: result "success" advances the
                        // form, an "error" key with data.result "timeout" ends the session, and
                        // anything else shows the server's error with a retry prompt.
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            try {
                                // hide progress
                                prgDialog.dismiss();

                                // getString throws JSONException if result is missing, which lands
                                // in the catch that toasts the invalid-response message.
                                String result = response.getString("result");
                                String message;
                                if (result.equalsIgnoreCase("success")) {
                                    // track event
                                    String eventCategory = "API call";
                                    String eventAction = "sendOtpPaytm";
                                    String eventLabel = "A0031";
                                    long eventValue = 200;
                                    TrackEventsUtil.trackEvent(mCtx, eventCategory, eventAction, eventLabel, eventValue);

                                    JSONObject jsonObject = response.getJSONObject("data");
                                    message = jsonObject.getString("message");
                                    // Stored for onVerifyOtp, which sends it back together with
                                    // the entered OTP.
                                    state = jsonObject.getString("state");

                                    Toast.makeText(mCtx, message, Toast.LENGTH_LONG).show();

                                    // Locks the number so the OTP is verified for the number it
                                    // was sent to; onChangeNumber unlocks it.
                                    txtMobileNumber.setEnabled(false);

                                    // Enables the OTP field, shows the OTP and button rows and
                                    // hides Request OTP, so the next action is verify or change
                                    // number.
                                    EditText txtOtp = (EditText) findViewById(R.id.txtOtp);
                                    txtOtp.setEnabled(true);

                                    LinearLayout layOtpContainer = (LinearLayout) findViewById(R.id.layOtpContainer);
                                    layOtpContainer.setVisibility(View.VISIBLE);

                                    LinearLayout layButtonsContainer = (LinearLayout) findViewById(R.id.layButtonsContainer);
                                    layButtonsContainer.setVisibility(View.VISIBLE);

                                    Button btnRequestOtp = (Button) findViewById(R.id.btnRequestOtp);
                                    btnRequestOtp.setVisibility(View.GONE);
                                } else if (response.has("error")
                                        && response.getJSONObject("data").getString("result").equalsIgnoreCase("timeout")) {
                                    // If the reply has an "error" key but data lacks result,
                                    // getString throws and the invalid-response toast shows
                                    // instead of the logout.
                                    logoutUserAndShowAlertDialog();
                                } else {
                                    // track event
                                    String eventCategory = "API call";
                                    String eventAction = "sendOtpPaytm";
                                    String eventLabel = "A0031";
                                    long eventValue = 300;
                                    TrackEventsUtil.trackEvent(mCtx, eventCategory, eventAction, eventLabel, eventValue);

                                    // The error branch expects data.ErrorMsg and data.ErrorCode;
                                    // if either is missing, a JSONException reaches the catch
                                    // below instead of a dialog.
                                    JSONObject jsonObject = response.getJSONObject("data");
                                    String errorMessage = jsonObject.getString("ErrorMsg");
                                    String errorCode = jsonObject.getString("ErrorCode");

                                    // Non-cancelable retry dialog titled with the server's error
                                    // code: Yes reruns onRequestOtp, which reads the mobile field
                                    // again, and No only closes it.
                                    AlertDialog.Builder retryDialogBuiler = new AlertDialog.Builder(PaytmActivity.this);
                                    retryDialogBuiler.setTitle("Error code - " + errorCode);
                                    retryDialogBuiler.setMessage(errorMessage + "\n" + getString(R.string.str_txt_do_you_want_to_retry));
                                    retryDialogBuiler.setCancelable(false);
                                    retryDialogBuiler.setPositiveButton(getString(R.string.str_text_yes),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();

                                                    onRequestOtp(null);
                                                }
                                            });

                                    retryDialogBuiler.setNegativeButton(getString(R.string.str_text_no),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            });

                                    AlertDialog confirmationDialog = retryDialogBuiler.create();
                                    confirmationDialog.show();
                                }
                            } catch (JSONException e) {
                                // Covers replies without the expected keys; the progress dialog
                                // was already dismissed at the top of the try.
                                Toast.makeText(mCtx, getString(R.string.str_txt_invalid_response_from_server), Toast.LENGTH_LONG).show();
                                e.printStackTrace();
                            } catch (Exception e) {
                                // Any other exception is only printed, and the user sees no
                                // message.
                                e.printStackTrace();
                            }
                        }

                        // A JSON array reply carries nothing this flow reads, so it only hides the
                        // progress dialog and leaves the form as it was.
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONArray responseArray) {
                            try {
                                // hide progress
                                prgDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Failure with a JSON body; the body is not read, only the status code and
                        // the throwable's message.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            // track event
                            String eventCategory = "API call";
                            String eventAction = "sendOtpPaytm";
                            String eventLabel = "A0031";
                            long eventValue = 400;
                            TrackEventsUtil.trackEvent(mCtx, eventCategory, eventAction, eventLabel, eventValue);

                            // Error response
                            String message = throwable.getMessage() + ": " + statusCode;
                            // Default text is the throwable message plus the status, for example a
                            // 503 whose message is "Service Unavailable" gives "Service
                            // Unavailable: 503"; 404, 500 and 0 are replaced by their string
                            // resources.
                            switch (statusCode) {
                                case 404:
                                    message = getString(R.string.str_error_404);
                                    break;

                                case 500:
                                    message = getString(R.string.str_error_500);
                                    break;

                                case 0:
                                    message = getString(R.string.str_error_0);
                                    break;

                                default:
                                    break;
                            }

                            // Dismiss is wrapped so a failure while hiding the dialog cannot stop
                            // the toast and retry dialog below.
                            try {
                                // hide progress
                                prgDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            Toast.makeText(mCtx, message, Toast.LENGTH_LONG).show();
                            // Show alert dialog to retry if user wants
                            AlertDialog.Builder retryDialogBuiler = new AlertDialog.Builder(PaytmActivity.this);
                            // The title always shows the raw status code, even when the toast text
                            // above was replaced by a resource.
                            retryDialogBuiler.setTitle("Error code - " + statusCode);
                            retryDialogBuiler.setMessage(getString(R.string.str_unable_to_process_request) + "\n" + getString(R.string.str_txt_do_you_want_to_retry));
                            retryDialogBuiler.setCancelable(false);
                            retryDialogBuiler.setPositiveButton(getString(R.string.str_text_yes),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();

                                            // Retry starts a fresh request through the same length
                                            // check and parameters.
                                            onRequestOtp(null);
                                        }
                                    });

                            retryDialogBuiler.setNegativeButton(getString(R.string.str_text_no),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });

                            AlertDialog confirmationDialog = retryDialogBuiler.create();
                            confirmationDialog.show();
                        }

                        // Same handling as the JSON-body failure above, for replies whose body is
                        // plain text; responseString is not read.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            // track event
                            String eventCategory = "API call";
                            String eventAction = "sendOtpPaytm";
                            String eventLabel = "A0031";
                            long eventValue = 400;
                            TrackEventsUtil.trackEvent(mCtx, eventCategory, eventAction, eventLabel, eventValue);

                            // Error response
                            String message = throwable.getMessage() + ": " + statusCode;
                            switch (statusCode) {
                                case 404:
                                    message = getString(R.string.str_error_404);
                                    break;

                                case 500:
                                    message = getString(R.string.str_error_500);
                                    break;

                                case 0:
                                    message = getString(R.string.str_error_0);
                                    break;

                                default:
                                    break;
                            }

                            try {
                                // hide progress
                                prgDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            Toast.makeText(mCtx, message, Toast.LENGTH_LONG).show();
                            // Show alert dialog to retry if user wants
                            AlertDialog.Builder retryDialogBuiler = new AlertDialog.Builder(PaytmActivity.this);
                            retryDialogBuiler.setTitle("Error code - " + statusCode);
                            retryDialogBuiler.setMessage(getString(R.string.str_unable_to_process_request) + "\n" + getString(R.string.str_txt_do_you_want_to_retry));
                            retryDialogBuiler.setCancelable(false);
                            retryDialogBuiler.setPositiveButton(getString(R.string.str_text_yes),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();

                                            onRequestOtp(null);
                                        }
                                    });

                            retryDialogBuiler.setNegativeButton(getString(R.string.str_text_no),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });

                            AlertDialog confirmationDialog = retryDialogBuiler.create();
                            confirmationDialog.show();
                        }
                    });
        }

    }

    // Change number button tap
    public void onChangeNumber(View view) {
        //Edit Text
        EditText txtMobileNumber = (EditText) findViewById(R.id.txtMobileNumber);
        // Returns the form to the number-entry step: number editable, OTP row, OTP buttons, pay
        // buttons and balance hidden, Request OTP shown. state, ssoToken and paytmToken keep their
        // values until the next successful request or verification overwrites them.
        txtMobileNumber.setEnabled(true);

        LinearLayout layOtpContainer = (LinearLayout) findViewById(R.id.layOtpContainer);
        layOtpContainer.setVisibility(View.GONE);

        LinearLayout layButtonsContainer = (LinearLayout) findViewById(R.id.layButtonsContainer);
        layButtonsContainer.setVisibility(View.GONE);

        LinearLayout layPayNowButtonsContainer = (LinearLayout) findViewById(R.id.layPayNowButtonsContainer);
        layPayNowButtonsContainer.setVisibility(View.GONE);

        RelativeLayout layPaytmBalanceContainer = (RelativeLayout) findViewById(R.id.layPaytmBalanceContainer);
        layPaytmBalanceContainer.setVisibility(View.GONE);

        Button btnRequestOtp = (Button) findViewById(R.id.btnRequestOtp);
        btnRequestOtp.setVisibility(View.VISIBLE);

        EditText txtOtp = (EditText) findViewById(R.id.txtOtp);
        // Clearing the OTP keeps a code for the old number from being sent after a new number is
        // requested.
        txtOtp.setText("");

        // track event
        String eventCategory = "Button tap";
        String eventAction = "Change number tapped";
        String eventLabel = "B0074";
        long eventValue = -1;
        TrackEventsUtil.trackEvent(mCtx, eventCategory, eventAction, eventLabel, eventValue);
    }

    // Verify OTP button tap
    public void onVerifyOtp(View view) {
        //Edit Text
        final EditText txtOtp = (EditText) findViewById(R.id.txtOtp);

        // view is never read, so the retry dialogs pass null. It depends on a prior successful
        // onRequestOtp, since the state stored there is sent with the OTP.
        String otp = txtOtp.getText().toString();
        // validate OTP
        if(otp.isEmpty()) {
            // Only emptiness is checked; length and digits are left to the server.
            txtOtp.setError(getString(R.string.str_please_enter_received_otp));
        } else {
            txtOtp.setError(null);

            // track event
            String eventCategory = "Button tap";
            String eventAction = "Verify OTP tapped";
            String eventLabel = "B0075";
            long eventValue = -1;
            TrackEventsUtil.trackEvent(mCtx, eventCategory, eventAction, eventLabel, eventValue);

            // track event
            eventCategory = "API call";
            eventAction = "verifyOtpPaytm";
            eventLabel = "A0032";
            eventValue = 100;
            TrackEventsUtil.trackEvent(mCtx, eventCategory, eventAction, eventLabel, eventValue);

            //Create request parameters instance
            RequestParams params = new RequestParams();
            params.put("k", userDetail.getK());
            params.put("c", userDetail.getC());
            params.put("op", "verifyOtpPaytm");
            // state from the sendOtpPaytm reply ties this OTP to that request.
            params.put("state", state);
            params.put("otp", otp);
            params.put("lang", persistLangHelper.getCurrentPersistLang());

            AndroidAsyncHttp.post(mCtx, getString(R.string.api_auth_url), params,
                    new JsonHttpResponseHandler() {
                        @Override
                        public void onStart() {
                            super.onStart();
                            // show progress
                            prgDialog.setMessage(getString(R.string.str_verifying_otp_please_wait));
                            prgDialog.show();
                        }

                        // On success the tokens are kept for onPayNow, the balance is shown, and
                        // the pay buttons appear only when the balance covers the amount due.
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            try {
                                // hide progress
                                prgDialog.dismiss();

                                String result = response.getString("result");
                                String message;
                                if (result.equalsIgnoreCase("success")) {
                                    // track event
                                    String eventCategory = "API call";
                                    String eventAction = "verifyOtpPaytm";
                                    String eventLabel = "A0032";
                                    long eventValue = 200;
                                    TrackEventsUtil.trackEvent(mCtx, eventCategory, eventAction, eventLabel, eventValue);

                                    JSONObject jsonObject = response.getJSONObject("data");
                                    // Both tokens are sent later in the pay request and again in
                                    // the WebView form body.
                                    paytmToken = jsonObject.getString("paytmToken");
                                    ssoToken = jsonObject.getString("ssoToken");
                                    String paytmBalance = jsonObject.getString("paytmBalance");

                                    // An unparseable balance leaves total at 0.0, so any positive
                                    // amount due counts as not covered.
                                    double total = 0.0d;
                                    try {
                                        total = Double.parseDouble(paytmBalance);
                                    } catch (NumberFormatException nfe) {
                                        // Do nothing
                                    }

                                    // payableAmount follows the same per-flow source as the amount
                                    // label set in onCreate.
                                    if (openedFrom == Constants.OPENED_FROM_DEALS) {
                                        payableAmount = paymentOptionsModel.getTotalAmount();
                                    } else if (openedFrom == Constants.OPENED_FROM_ADD_TO_WALLET) {
                                        payableAmount = finalAmount;
                                    }

                                    // An unparseable amount leaves amountPayable at 0.0, so any
                                    // balance of zero or more counts as covering it.
                                    double amountPayable = 0.0d;
                                    try {
                                        amountPayable = Double.parseDouble(payableAmount);
                                    } catch (NumberFormatException nfe) {
                                        // Do nothing
                                    }

                                    TextView lblPaytmBalance = (TextView) findViewById(R.id.lblPaytmBalance);
                                    // The balance is displayed as the server sent it, not as the
                                    // parsed double.
                                    lblPaytmBalance.setText(String.format(getString(R.string.str_rs_amount), paytmBalance));

                                    // Both inputs are locked after verification; onChangeNumber
                                    // re-enables only the mobile field and clears the OTP.
                                    EditText txtMobileNumber = (EditText) findViewById(R.id.txtMobileNumber);
                                    txtMobileNumber.setEnabled(false);

                                    EditText txtOtp = (EditText) findViewById(R.id.txtOtp);
                                    txtOtp.setEnabled(false);

                                    Button btnRequestOtp = (Button) findViewById(R.id.btnRequestOtp);
                                    btnRequestOtp.setVisibility(View.GONE);

                                    LinearLayout layButtonsContainer = (LinearLayout) findViewById(R.id.layButtonsContainer);
                                    layButtonsContainer.setVisibility(View.GONE);

                                    // Hidden first so the buttons stay hidden on the insufficient
                                    // branch and appear only when total covers amountPayable.
                                    LinearLayout layPayNowButtonsContainer = (LinearLayout) findViewById(R.id.layPayNowButtonsContainer);
                                    layPayNowButtonsContainer.setVisibility(View.GONE);

                                    // Strict comparison: a balance of 150.50 against 200 shows the
                                    // insufficient-funds label, while 200 against 200 shows the
                                    // pay buttons.
                                    if (total < amountPayable) {
                                        TextView lblNotSufficientFunds = (TextView) findViewById(R.id.lblNotSufficientFunds);
                                        lblNotSufficientFunds.setVisibility(View.VISIBLE);
                                    } else {
                                        TextView lblNotSufficientFunds = (TextView) findViewById(R.id.lblNotSufficientFunds);
                                        lblNotSufficientFunds.setVisibility(View.GONE);
                                        layPayNowButtonsContainer.setVisibility(View.VISIBLE);
                                    }

                                    RelativeLayout layPaytmBalanceContainer = (RelativeLayout) findViewById(R.id.layPaytmBalanceContainer);
                                    layPaytmBalanceContainer.setVisibility(View.VISIBLE);
                                } else if (response.has("error")
                                        && response.getJSONObject("data").getString("result").equalsIgnoreCase("timeout")) {
                                    // Same session-expiry check and logout as in onRequestOtp.
                                    logoutUserAndShowAlertDialog();
                                } else {
                                    // track event
                                    String eventCategory = "API call";
                                    String eventAction = "verifyOtpPaytm";
                                    String eventLabel = "A0032";
                                    long eventValue = 300;
                                    TrackEventsUtil.trackEvent(mCtx, eventCategory, eventAction, eventLabel, eventValue);

                                    // Unlike the sendOtpPaytm handler, the error text here is the
                                    // top-level message field, and the dialog uses a fixed error
                                    // title.
                                    message = response.getString("message");

                                    AlertDialog.Builder retryDialogBuiler = new AlertDialog.Builder(PaytmActivity.this);
                                    retryDialogBuiler.setTitle(getString(R.string.str_txt_error_title));
                                    retryDialogBuiler.setMessage(message + "\n" + getString(R.string.str_txt_do_you_want_to_retry));
                                    retryDialogBuiler.setCancelable(false);
                                    retryDialogBuiler.setPositiveButton(getString(R.string.str_text_yes),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();

                                                    // Retry re-reads the OTP field, which still holds
                                                    // the code entered.
                                                    onVerifyOtp(null);
                                                }
                                            });

                                    retryDialogBuiler.setNegativeButton(getString(R.string.str_text_no),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                }
                                            });

                                    AlertDialog confirmationDialog = retryDialogBuiler.create();
                                    confirmationDialog.show();
                                }
                            } catch (JSONException e) {
                                // A reply missing any expected key lands here; a token read before
                                // the missing key has already been stored.
                                Toast.makeText(mCtx, getString(R.string.str_txt_invalid_response_from_server), Toast.LENGTH_LONG).show();
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONArray responseArray) {
                            try {
                                // hide progress
                                prgDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Failure handling matches onRequestOtp's, except Yes reruns onVerifyOtp.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            // track event
                            String eventCategory = "API call";
                            String eventAction = "verifyOtpPaytm";
                            String eventLabel = "A0032";
                            long eventValue = 400;
                            TrackEventsUtil.trackEvent(mCtx, eventCategory, eventAction, eventLabel, eventValue);

                            // Error response
                            String message = throwable.getMessage() + ": " + statusCode;
                            switch (statusCode) {
                                case 404:
                                    message = getString(R.string.str_error_404);
                                    break;

                                case 500:
                                    message = getString(R.string.str_error_500);
                                    break;

                                case 0:
                                    message = getString(R.string.str_error_0);
                                    break;

                                default:
                                    break;
                            }

                            try {
                                // hide progress
                                prgDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            Toast.makeText(mCtx, message, Toast.LENGTH_LONG).show();
                            // Show alert dialog to retry if user wants
                            AlertDialog.Builder retryDialogBuiler = new AlertDialog.Builder(PaytmActivity.this);
                            retryDialogBuiler.setTitle("Error code - " + statusCode);
                            retryDialogBuiler.setMessage(getString(R.string.str_unable_to_process_request) + "\n" + getString(R.string.str_txt_do_you_want_to_retry));
                            retryDialogBuiler.setCancelable(false);
                            retryDialogBuiler.setPositiveButton(getString(R.string.str_text_yes),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();

                                            onVerifyOtp(null);
                                        }
                                    });

                            retryDialogBuiler.setNegativeButton(getString(R.string.str_text_no),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });

                            AlertDialog confirmationDialog = retryDialogBuiler.create();
                            confirmationDialog.show();
                        }

                        // Plain-text failure body, handled the same way as the JSON-body failure
                        // above.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            // track event
                            String eventCategory = "API call";
                            String eventAction = "verifyOtpPaytm";
                            String eventLabel = "A0032";
                            long eventValue = 400;
                            TrackEventsUtil.trackEvent(mCtx, eventCategory, eventAction, eventLabel, eventValue);

                            // Error response
                            String message = throwable.getMessage() + ": " + statusCode;
                            switch (statusCode) {
                                case 404:
                                    message = getString(R.string.str_error_404);
                                    break;

                                case 500:
                                    message = getString(R.string.str_error_500);
                                    break;

                                case 0:
                                    message = getString(R.string.str_error_0);
                                    break;

                                default:
                                    break;
                            }

                            try {
                                // hide progress
                                prgDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            Toast.makeText(mCtx, message, Toast.LENGTH_LONG).show();
                            // Show alert dialog to retry if user wants
                            AlertDialog.Builder retryDialogBuiler = new AlertDialog.Builder(PaytmActivity.this);
                            retryDialogBuiler.setTitle("Error code - " + statusCode);
                            retryDialogBuiler.setMessage(getString(R.string.str_unable_to_process_request) + "\n" + getString(R.string.str_txt_do_you_want_to_retry));
                            retryDialogBuiler.setCancelable(false);
                            retryDialogBuiler.setPositiveButton(getString(R.string.str_text_yes),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();

                                            onVerifyOtp(null);
                                        }
                                    });

                            retryDialogBuiler.setNegativeButton(getString(R.string.str_text_no),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });

                            AlertDialog confirmationDialog = retryDialogBuiler.create();
                            confirmationDialog.show();
                        }
                    });
        }

    }

    // Pay now button tap
    public void onPayNow(View view) {
        // track event
        String eventCategory = "Button tap";
        // Sends the tokens and order details in one request with prepareCart and prepareOrder both
        // "1"; the reply either finishes directly or hands off to the gateway page in the WebView.
        String eventAction = "Pay tapped";
        String eventLabel = "B0076";
        long eventValue = -1;
        TrackEventsUtil.trackEvent(mCtx, eventCategory, eventAction, eventLabel, eventValue);

        // The tracked operation name matches the op parameter set below for the same flow.
        if (openedFrom == Constants.OPENED_FROM_DEALS) {
            // track event
            eventCategory = "API call";
            eventAction = "createMyDalaCart";
            eventLabel = "A0034";
            eventValue = 100;
            TrackEventsUtil.trackEvent(mCtx, eventCategory, eventAction, eventLabel, eventValue);
        } else {
            // track event
            eventCategory = "API call";
            eventAction = "renewCartDetailsForConnect";
            eventLabel = "A0033";
            eventValue = 100;
            TrackEventsUtil.trackEvent(mCtx, eventCategory, eventAction, eventLabel, eventValue);
        }

        //Create request parameters instance
        RequestParams params = new RequestParams();
        // Deal-flow parameters: a fixed quantity of "1", the customer and location values from the
        // intent, and empty card fields alongside payment method "PW" and the two verification
        // tokens.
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
            params.put("paymentMethod", "PW");
            params.put("expiryMonth", "");
            params.put("expiryYear", "");
            params.put("cardNumber", "");
            params.put("cvvNumber", "");
            params.put("storeCard", "");
            params.put("bankCode", "");
            params.put("ssoToken", ssoToken);
            params.put("paytmToken", paytmToken);
            params.put("prepareCart", "1");
            params.put("prepareOrder", "1");
            params.put("cycleId", "7");
            params.put("paymentGatewayName", "paytm");
            params.put("paymentBy", paymentBy);
            params.put("source", "1");
            params.put("reseller_call", "0");
            params.put("op", "createMyDalaCart");
            params.put("savedCardId", ""); // Empty for paytm
            params.put("lang", persistLangHelper.getCurrentPersistLang());
        } else if (openedFrom == Constants.OPENED_FROM_ADD_TO_WALLET) {
            // Plan-flow parameters: planId in place of the deal fields, plus paytmExpress "1"; it
            // shares the empty card fields and token fields with the deal flow.
            params.put("c", userDetail.getC());
            params.put("k", userDetail.getK());
            params.put("planId", planId);
            params.put("paytmExpress", "1");
            params.put("couponCode", couponCode);
            params.put("transactionType", "3");
            params.put("paymentMethod", "PW");
            params.put("expiryMonth", "");
            params.put("expiryYear", "");
            params.put("cardNumber", "");
            params.put("cvvNumber", "");
            params.put("storeCard", "");
            params.put("bankCode", "");
            params.put("ssoToken", ssoToken);
            params.put("paytmToken", paytmToken);
            params.put("prepareCart", "1");
            params.put("prepareOrder", "1");
            params.put("cycleId", "1");
            params.put("paymentGatewayName", "paytm");
            params.put("paymentBy", paymentBy);
            params.put("op", "renewCartDetailsForConnect");
            params.put("savedCardId", ""); // Empty for paytm
            params.put("lang", persistLangHelper.getCurrentPersistLang());
        }

        // Posts to the main server with mobile_api_url as the second argument; the fourth argument
        // is 1000 * 60 * 5 = 300000, a value the OTP calls do not pass.
        AndroidAsyncHttp.post(mCtx, getString(R.string.www_server_url), getString(R.string.mobile_api_url), 1000 * 60 * 5, params,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onStart() {
                        super.onStart();
                        // show progress
                        prgDialog.setMessage(getString(R.string.str_processing_please_wait));
                        prgDialog.show();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        try {
                            // hide progress
                            prgDialog.dismiss();

                            // Three outcomes mirror the OTP handlers: success proceeds to payment,
                            // a timeout error ends the session, and any other result toasts the
                            // server's message.
                            String result = response.getString("result");
                            String message;
                            if (result.equalsIgnoreCase("success")) {
                                if (openedFrom == Constants.OPENED_FROM_DEALS) {
                                    // track event
                                    String eventCategory = "API call";
                                    String eventAction = "createMyDalaCart";
                                    String eventLabel = "A0034";
                                    long eventValue = 200;
                                    TrackEventsUtil.trackEvent(mCtx, eventCategory, eventAction, eventLabel, eventValue);
                                } else {
                                    // track event
                                    String eventCategory = "API call";
                                    String eventAction = "renewCartDetailsForConnect";
                                    String eventLabel = "A0033";
                                    long eventValue = 200;
                                    TrackEventsUtil.trackEvent(mCtx, eventCategory, eventAction, eventLabel, eventValue);
                                }

                                // Get response data
                                JSONObject data = response.getJSONObject("data");
                                // The data shape decides the path: with orderId present, cartId is
                                // read from data first; without it, cartId comes from providedData
                                // and the gateway page is always loaded.
                                if (data.has("orderId")) {
                                    // getLong throws JSONException if orderId is not numeric,
                                    // which ends in the catch below with only a printed stack
                                    // trace.
                                    long orderId = data.getLong("orderId");

                                    cartId = data.getString("cartId");

                                    // A positive orderId skips the gateway page and opens the
                                    // result screen directly, the same way onPageFinished does;
                                    // for example, orderId 0 or -1 takes the WebView path instead.
                                    if (orderId > 0) {
                                        Intent dealsPaymentResultActivityIntent = new Intent(mCtx, DealsPaymentResultActivity.class);
                                        dealsPaymentResultActivityIntent.putExtra("cartId", cartId);
                                        dealsPaymentResultActivityIntent.putExtra("paymentBy", paymentBy);
                                        dealsPaymentResultActivityIntent.putExtra("paymentMethod", "PW");
                                        dealsPaymentResultActivityIntent.putExtra("openedFrom", openedFrom);
                                        // Same launch as in onPageFinished, using the cartId just
                                        // read from data.
                                        dealsPaymentResultActivityIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                                        startActivity(dealsPaymentResultActivityIntent);

                                        setResult(RESULT_OK);
                                        finish();
                                    } else {
                                        // For a non-positive orderId the cartId is read again from
                                        // providedData, replacing the one taken from data.
                                        JSONObject providedData = data.getJSONObject("providedData");
                                        cartId = providedData.getString("cartId");
                                        JSONObject return_data = data.getJSONObject("return_data");
                                        // Throws JSONException if return_data has no form_url,
                                        // which stops this branch before the WebView is shown.
                                        return_data.getString("form_url");

                                        // Shows the WebView over the form and hides the proceed
                                        // button and toolbar; onBackPressed hides the WebView and
                                        // shows the toolbar again.
                                        wvPaymentGateway.setVisibility(View.VISIBLE);

                                        Button btnProceedToPay = (Button) findViewById(R.id.btnPayNow);
                                        btnProceedToPay.setVisibility(View.GONE);

                                        toolbar.setVisibility(View.GONE);

                                        // The post target is the server URL joined with the
                                        // paytm_form_url resource.
                                        String ccavenueURL = getString(R.string.www_server_url) + getString(R.string.paytm_form_url);

                                        // Form-encoded body: op, the user's c and k, the cartId
                                        // just read, payment mode "PW", empty card fields and the
                                        // two tokens from onVerifyOtp.
                                        String postData =
                                                "op=renderAndSubmitFormForMobileApp&c=" + userDetail.getC() + "&k=" + userDetail.getK() +
                                                        "&cart_id=" + cartId + "&payment_mode=" + "PW" +
                                                        "&storeCard=&savedCardId=&cvvNumber=&expiryMonth=&expiryYear=&cardNumber=&bankCode=" +
                                                        "&ssoToken=" + ssoToken + "&paytmToken=" + paytmToken;

                                        // postUrl loads the target with this body as a POST; the
                                        // WebViewClient then follows the pages, auto-submitting
                                        // the response form and opening the result screen on the
                                        // order_response page.
                                        wvPaymentGateway.postUrl(ccavenueURL, EncodingUtils.getBytes(postData, "UTF-8"));
                                    }
                                } else {
                                    // Without orderId the flow is the same as the non-positive
                                    // orderId branch.
                                    JSONObject providedData = data.getJSONObject("providedData");
                                    cartId = providedData.getString("cartId");

                                    JSONObject return_data = data.getJSONObject("return_data");
                                    return_data.getString("form_url");

                                    wvPaymentGateway.setVisibility(View.VISIBLE);

                                    Button btnPayNow = (Button) findViewById(R.id.btnPayNow);
                                    btnPayNow.setVisibility(View.GONE);

                                    toolbar.setVisibility(View.GONE);

                                    String ccavenueURL = getString(R.string.www_server_url) + getString(R.string.paytm_form_url);

                                    String postData =
                                            "op=renderAndSubmitFormForMobileApp&c=" + userDetail.getC() + "&k=" + userDetail.getK() +
                                                    "&cart_id=" + cartId + "&payment_mode=" + "PW" +
                                                    "&storeCard=&savedCardId=&cvvNumber=&expiryMonth=&expiryYear=&cardNumber=&bankCode=" +
                                                    "&ssoToken=" + ssoToken + "&paytmToken=" + paytmToken;

                                    wvPaymentGateway.postUrl(ccavenueURL, EncodingUtils.getBytes(postData, "UTF-8"));
                                }
                            } else if (response.has("error")
                                    && response.getJSONObject("data").getString("result").equalsIgnoreCase("timeout")) {
                                // Same session-expiry handling as the OTP requests.
                                logoutUserAndShowAlertDialog();
                            } else {
                                // Any other result shows the top-level message and leaves the user
                                // on this screen; a missing message key goes to the catch instead.
                                message = response.getString("message");
                                Toast.makeText(mCtx, message, Toast.LENGTH_LONG).show();

                                if (openedFrom == Constants.OPENED_FROM_DEALS) {
                                    // track event
                                    String eventCategory = "API call";
                                    String eventAction = "createMyDalaCart";
                                    String eventLabel = "A0034";
                                    long eventValue = 300;
                                    TrackEventsUtil.trackEvent(mCtx, eventCategory, eventAction, eventLabel, eventValue);
                                } else {
                                    // track event
                                    String eventCategory = "API call";
                                    String eventAction = "renewCartDetailsForConnect";
                                    String eventLabel = "A0033";
                                    long eventValue = 300;
                                    TrackEventsUtil.trackEvent(mCtx, eventCategory, eventAction, eventLabel, eventValue);
                                }
                            }
                        } catch (JSONException e) {
                            // Parsing errors are only printed and give no toast, unlike the OTP
                            // handlers; the progress dialog was already dismissed.
                            e.printStackTrace();
                        } catch (Exception e) {
                            // Do nothing
                        }
                    }

                    // An array reply only hides the progress dialog.
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONArray responseArray) {
                        try {
                            // hide progress
                            prgDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Pay failures toast a message but, unlike the OTP calls, offer no retry
                    // dialog; the user can tap pay again.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        if (openedFrom == Constants.OPENED_FROM_DEALS) {
                            // track event
                            String eventCategory = "API call";
                            String eventAction = "createMyDalaCart";
                            String eventLabel = "A0034";
                            long eventValue = 400;
                            TrackEventsUtil.trackEvent(mCtx, eventCategory, eventAction, eventLabel, eventValue);
                        } else {
                            // track event
                            String eventCategory = "API call";
                            String eventAction = "renewCartDetailsForConnect";
                            String eventLabel = "A0033";
                            long eventValue = 400;
                            TrackEventsUtil.trackEvent(mCtx, eventCategory, eventAction, eventLabel, eventValue);
                        }

                        // Error response
                        String message = throwable.getMessage() + ": " + statusCode;
                        // Same status mapping as the OTP handlers: 404, 500 and 0 use string
                        // resources, any other code shows the throwable message with the code.
                        switch (statusCode) {
                            case 404:
                                message = getString(R.string.str_error_404);
                                break;

                            case 500:
                                message = getString(R.string.str_error_500);
                                break;

                            case 0:
                                message = getString(R.string.str_error_0);
                                break;

                            default:
                                break;
                        }

                        try {
                            // hide progress
                            prgDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Toast.makeText(mCtx, message, Toast.LENGTH_LONG).show();
                    }

                    // Plain-text failure body; same tracking, mapping and toast as the JSON-body
                    // failure above.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        if (openedFrom == Constants.OPENED_FROM_DEALS) {
                            // track event
                            String eventCategory = "API call";
                            String eventAction = "createMyDalaCart";
                            String eventLabel = "A0034";
                            long eventValue = 400;
                            TrackEventsUtil.trackEvent(mCtx, eventCategory, eventAction, eventLabel, eventValue);
                        } else {
                            // track event
                            String eventCategory = "API call";
                            String eventAction = "renewCartDetailsForConnect";
                            String eventLabel = "A0033";
                            long eventValue = 400;
                            TrackEventsUtil.trackEvent(mCtx, eventCategory, eventAction, eventLabel, eventValue);
                        }

                        // Error response
                        String message = throwable.getMessage() + ": " + statusCode;
                        switch (statusCode) {
                            case 404:
                                message = getString(R.string.str_error_404);
                                break;

                            case 500:
                                message = getString(R.string.str_error_500);
                                break;

                            case 0:
                                message = getString(R.string.str_error_0);
                                break;

                            default:
                                break;
                        }

                        try {
                            // hide progress
                            prgDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Toast.makeText(mCtx, message, Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Method to logout user from app and show alert dialog when session expires.
     */
    private void logoutUserAndShowAlertDialog() {
        // The cleanup and dialog run only when clearApplicationData reports success; if it returns
        // false nothing else happens and the user stays on this screen.
        Dalnovan application = Dalnovan.getInstance();

        // Clear application data
        boolean result = application.clearApplicationData();

        if(result) {
            // Close database instance
            DatabaseHelper.releaseInstance();

            // Cancel Alarms
            Alarm alarmReceptor = new Alarm();
            // Each receiver's cancelAlarm is called on a fresh instance with this context,
            // covering the three scheduled receivers.
            alarmReceptor.cancelAlarm(mCtx);

            BackgroundLocationReceptor backgroundLocationReceptor = new BackgroundLocationReceptor();
            backgroundLocationReceptor.cancelAlarm(mCtx);

            NotifiedLocationCleaner notifiedLocationCleaner = new NotifiedLocationCleaner();
            notifiedLocationCleaner.cancelAlarm(mCtx);

            // Delete all location based geofences
            GeofenceController.getInstance().removeAllGeofences(geofenceControllerListener);

            // Clear all application sync dates
            SharedPreferences syncDatePreference = getSharedPreferences("SyncDate", android.content.Context.MODE_PRIVATE);
            // commit writes synchronously, and clear empties the whole file rather than single
            // keys; the same is done for each preference file below.
            syncDatePreference.edit().clear().commit();

            // Clear login variables
            SharedPreferences loginDataPreference = getSharedPreferences("loginComplete", android.content.Context.MODE_PRIVATE);
            loginDataPreference.edit().clear().commit();

            // Clear reset sync data variables
            SharedPreferences resetSyncPreference = getSharedPreferences("resetSyncData", android.content.Context.MODE_PRIVATE);
            resetSyncPreference.edit().clear().commit();

            // Clear variable which keeps track of last login of user
            SharedPreferences lastLoginTsPreference = getSharedPreferences("lastLoginTs", android.content.Context.MODE_PRIVATE);
            lastLoginTsPreference.edit().clear().commit();

            // Clear reverify otp variables
            SharedPreferences reverifyOtpPreference = getSharedPreferences("reverifyOtp", android.content.Context.MODE_PRIVATE);
            reverifyOtpPreference.edit().clear().commit();

            // The otpLength file is emptied the same way as the others.
            SharedPreferences otpLenPreference = getSharedPreferences("otpLength", android.content.Context.MODE_PRIVATE);
            otpLenPreference.edit().clear().commit();

            // Show alert
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(PaytmActivity.this);

            // Get the layout inflater
            LayoutInflater inflater = getLayoutInflater();

            // Inflate and set the layout for the dialog
            // Pass null as the parent view because its going in the dialog layout
            View view = inflater.inflate(R.layout.alert_dialog_ok, null);

            // Not cancelable, so the only way out is the OK button, which always leads to the
            // login screen.
            builder.setView(view).setCancelable(false);

            // Created before the views are configured so the OK listener can capture the dialog as
            // a final local.
            final android.support.v7.app.AlertDialog alertDialog = builder.create();

            // Set title, description and positive button
            TextView lblTitle = (TextView) view.findViewById(R.id.lblTitle);
            // Title, text and button come from views inside the inflated layout, not from the
            // activity's own layout.
            lblTitle.setText(R.string.str_session_expired);

            TextView lblContent = (TextView) view.findViewById(R.id.lblContent);
            lblContent.setText(R.string.str_your_session_has_expired_please_login_again);

            Button btnPositive = (Button) view.findViewById(R.id.btnPositive);
            btnPositive.setText(R.string.str_ok);
            btnPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissing before finish keeps the dialog window from staying attached to a
                    // finishing activity.
                    alertDialog.dismiss();

                    // The caller receives result code 3000 instead of RESULT_OK.
                    setResult(Constants.RESULT_SESSION_EXPIRED);
                    finish();

                    // finish only schedules the close, so the login screen still starts from this
                    // context.
                    Intent loginActivityIntent = new Intent(mCtx, LoginActivity.class);
                    startActivity(loginActivityIntent);
                }
            });

            // Show the alert dialog
            alertDialog.show();
        }
    }
}
