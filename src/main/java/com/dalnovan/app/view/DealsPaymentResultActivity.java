/*
 * Shows the result of a deals or wallet payment by asking the server for the order's status and
 * filling the result screen from its reply. onCreate reads the cart id, payment-by code, payment
 * method and opening source from the launching Intent, then calls checkOrderStatus. That method's
 * asynchronous handler dismisses a progress dialog and sets the labels, icon and title from the
 * returned gateway status. A reply flagged as a session timeout clears stored login state, cancels
 * alarms and geofences, and shows a dialog that leads to LoginActivity. Leaving by the button or
 * the back key finishes with RESULT_OK.
 */
package com.dalnovan.app.view;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnovan.app.R;
import com.dalnovan.app.application.Dalnovan;
import com.dalnovan.app.geofencing.GeofenceController;
import com.dalnovan.app.helper.DatabaseHelper;
import com.dalnovan.app.helper.PersistLangHelper;
import com.dalnovan.app.model.CodeLog;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DealsPaymentResultActivity extends AppCompatActivity {

    Button btnPaymentResult;
    SharedPreferences sharedPrefs;
    /**
     * Holds this activity so the anonymous HTTP handler, listeners and click callbacks can pass it
     * wherever a Context is needed.
     */
    private DealsPaymentResultActivity mCtx;
    private DatabaseHelper dbHelper;
    private UserDetail userDetail;
    private PersistLangHelper persistLangHelper;
    /**
     * Made non-cancelable in onCreate, shown in the handler's onStart and dismissed at the start
     * of every success or failure callback.
     */
    private ProgressDialog prgDialog;
    /**
     * Read from the Intent with a default of 0 and compared against Constants values, both to
     * choose the button text and to decide whether navigateToService sets the wallet flag.
     */
    private int openedFrom;
    private String TAG = DealsPaymentResultActivity.class.getName();

    private ImageView imgPaymentResult;
    private TextView lblPaymentResultTitle, lblPaymentResult, lblOrderNo, lblPaymentMode, lblOrderAmount;
    /**
     * The empty defaults are replaced in onCreate by the Intent extras of the same names.
     * paymentBy and paymentMethod hold short codes that onSuccess maps to the payment-mode label.
     */
    private String cartId = "", paymentBy = "", paymentMethod = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deals_payment_result);

        mCtx = this;
        // Initialised here so that logoutUserAndShowAlertDialog can later remove every geofence
        // through the same singleton.
        GeofenceController.getInstance().init(mCtx);
        prgDialog = new ProgressDialog(this);
        prgDialog.setCancelable(false);
        dbHelper = DatabaseHelper.getHelper(this);
        // Read once; its values are sent as the "c" and "k" parameters of the status request.
        userDetail = dbHelper.getUserDetail();
        persistLangHelper = new PersistLangHelper(mCtx);

        TrackEventsUtil.trackEvent(mCtx, "Screen load", "Payment result screen", "P0029", -1);

        imgPaymentResult = (ImageView) findViewById(R.id.imgPaymentResult);
        lblPaymentResultTitle = (TextView) findViewById(R.id.lblPaymentResultTitle);
        lblPaymentResult = (TextView) findViewById(R.id.lblPaymentResult);
        lblOrderNo = (TextView) findViewById(R.id.lblOrderNo);
        lblPaymentMode = (TextView) findViewById(R.id.lblPaymentMode);
        lblOrderAmount = (TextView) findViewById(R.id.lblOrderAmount);
        btnPaymentResult = (Button) findViewById(R.id.btnPaymentResult);

        Intent callingIntent = getIntent();
        cartId = callingIntent.getStringExtra("cartId");
        paymentBy = callingIntent.getStringExtra("paymentBy");
        paymentMethod = callingIntent.getStringExtra("paymentMethod");
        openedFrom = callingIntent.getIntExtra("openedFrom", 0);
        System.out.println("openedFrom :" + openedFrom);

        // The request runs asynchronously, so the button text below is set right away while the
        // order labels are filled only when the response arrives.
        checkOrderStatus(cartId);


        // Any openedFrom value other than these two constants, including the default 0, keeps the
        // button text from the layout.
        if (openedFrom == Constants.OPENED_FROM_ADD_TO_WALLET) {
            btnPaymentResult.setText(getString(R.string.str_dalnovan_wallet));
        } else if (openedFrom == Constants.OPENED_FROM_DEALS) {
            btnPaymentResult.setText(getString(R.string.str_joispot_deals));
        }


    }

    @Override
    public void onBackPressed() {
        // The back key behaves exactly like the result button. The tracking call after it still
        // runs, because finish() only schedules the activity's removal.
        navigateToService(null);

        TrackEventsUtil.trackEvent(mCtx, "Button tap", "Back tapped", "B0090", -1);
    }

    /**
     * Posts the cart id with the user's values and the persisted language to the order-status URL
     * and renders the answer. The same tracking id is logged with 100 before the call, 200 on a
     * "success" result, 300 on any other plain result and 400 on either failure callback.
     */
    private void checkOrderStatus(String cartId) {

        TrackEventsUtil.trackEvent(mCtx, "API call", "mobile_api/order_response_data", "A0042", 100);

        RequestParams params = new RequestParams();
        params.put("c", userDetail.getC());
        params.put("k", userDetail.getK());
        params.put("cart_id", cartId);
        params.put("lang", persistLangHelper.getCurrentPersistLang());

        AndroidAsyncHttp.post(mCtx, getString(R.string.check_order_status_url), params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                // onStart runs before the request is sent, so the dialog is on screen while the
                // server confirms the order.
                super.onStart();
                prgDialog.setMessage(getString(R.string.str_confirming_order_status));
                prgDialog.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                try {
                    // Dismissed first so that the dialog closes even when parsing below throws.
                    prgDialog.dismiss();

                    // A missing "result" key throws JSONException, which shows the
                    // invalid-response toast.
                    String result = response.getString("result");
                    if (result.equalsIgnoreCase("success")) {

                        TrackEventsUtil.trackEvent(mCtx, "API call", "mobile_api/order_response_data", "A0042", 200);

                        // All eleven fields are read with getString, so if any one key is missing,
                        // the branch jumps to the JSONException catch before any label is set.
                        JSONObject jObjData = response.getJSONObject("data");
                        String orderStatus = jObjData.getString("orderStatus");
                        String message = jObjData.getString("message");
                        String orderId = jObjData.getString("orderId");
                        String gatewayName = jObjData.getString("gatewayName");
                        String planName = jObjData.getString("planName");
                        String cycleName = jObjData.getString("cycleName");
                        String orderAmount = jObjData.getString("orderAmount");
                        // This local cartId shadows both the field and the parameter, so the
                        // order-number label shows the cart id returned by the server.
                        String cartId = jObjData.getString("cartId");
                        String paymentGatewayStatus = jObjData.getString("paymentGatewayStatus");
                        String paymentType = jObjData.getString("paymentType");
                        String paymentGatewayTransactionId = jObjData.getString("paymentGatewayTransactionId");

                        lblOrderNo.setText(cartId);

                        // paymentBy "0" means the method alone, "1" means wallet only, and "2"
                        // means wallet plus the method. For example, "2" with "DC" gives "Wallet +
                        // Debit Card". Unmatched codes leave the label's existing text.
                        if (paymentBy.equalsIgnoreCase("0")) {
                            if (paymentMethod.equalsIgnoreCase("SC")) {
                                lblPaymentMode.setText("Saved Card");
                            } else if (paymentMethod.equalsIgnoreCase("PW")) {
                                lblPaymentMode.setText("PayTM");
                            } else if (paymentMethod.equalsIgnoreCase("CC")) {
                                lblPaymentMode.setText("Credit Card");
                            } else if (paymentMethod.equalsIgnoreCase("DC")) {
                                lblPaymentMode.setText("Debit Card");
                            } else if (paymentMethod.equalsIgnoreCase("NB")) {
                                lblPaymentMode.setText("Net Banking");
                            }
                        } else if (paymentBy.equalsIgnoreCase("1")) {
                            lblPaymentMode.setText("Wallet");
                        } else if (paymentBy.equalsIgnoreCase("2")) {
                            if (paymentMethod.equalsIgnoreCase("SC")) {
                                lblPaymentMode.setText("Wallet + Saved Card");
                            } else if (paymentMethod.equalsIgnoreCase("PW")) {
                                lblPaymentMode.setText("Wallet + PayTM");
                            } else if (paymentMethod.equalsIgnoreCase("CC")) {
                                lblPaymentMode.setText("Wallet + Credit Card");
                            } else if (paymentMethod.equalsIgnoreCase("DC")) {
                                lblPaymentMode.setText("Wallet + Debit Card");
                            } else if (paymentMethod.equalsIgnoreCase("NB")) {
                                lblPaymentMode.setText("Wallet + Net Banking");
                            }
                        }

                        // The server's amount string is inserted into the str_rs_amount format.
                        // For example, "499.00" fills that string's placeholder unchanged.
                        lblOrderAmount.setText(String.format(getString(R.string.str_rs_amount), orderAmount));

                        // Check payment gateway status
                        if (paymentGatewayStatus.equalsIgnoreCase("1")) {
                            // payment successful

                            lblPaymentResult.setText(String.format(getString(R.string.str_payment_successful), orderId));
                        } else if (paymentGatewayStatus.equalsIgnoreCase("4") || paymentGatewayStatus.equalsIgnoreCase("5")) {
                            // order received, transaction still to be processed
                            imgPaymentResult.setImageDrawable(ContextCompat.getDrawable(mCtx, R.drawable.ic_tick_yellow));
                            // Only the pending ("4", "5") and failed ("0", "2") branches replace
                            // the icon and title. Status "1" keeps the layout's icon and title and
                            // only puts orderId into the message, while any other code leaves all
                            // three untouched.
                            lblPaymentResultTitle.setText(R.string.str_order_received);

                            lblPaymentResult.setText(R.string.str_txn_will_be_processed_shortly);
                        } else if (paymentGatewayStatus.equalsIgnoreCase("0") || paymentGatewayStatus.equalsIgnoreCase("2")) {
                            // payment failed

                            imgPaymentResult.setImageDrawable(ContextCompat.getDrawable(mCtx, R.drawable.ic_payment_failure));
                            // Gateway status "0" or "2" is shown as a failed payment with the
                            // failure icon.
                            lblPaymentResultTitle.setText(getString(R.string.str_payment_failed));

                            lblPaymentResult.setText(getString(R.string.str_order_failed));
                        }


                    } else if (response.has("error")
                            && response.getJSONObject("data").getString("result").equalsIgnoreCase("timeout")) {

                        // Reached only when result is not "success", the response has an "error"
                        // key and data.result equals "timeout" ignoring case.
                        logoutUserAndShowAlertDialog();

                    } else {
                        // Any other non-success reply shows the server's own "message" text as a
                        // long toast.
                        Toast.makeText(mCtx, response.getString("message"), Toast.LENGTH_LONG).show();
                        TrackEventsUtil.trackEvent(mCtx, "API call", "mobile_api/order_response_data", "A0042", 300);
                    }

                } catch (JSONException e) {
                    // Other exception types are caught by the next clause and ignored, so the
                    // screen stays as it was when the exception occurred.
                    Toast.makeText(mCtx, getString(R.string.str_txt_invalid_response_from_server), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                } catch (Exception e) {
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
            public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject errorResponse) {

                TrackEventsUtil.trackEvent(mCtx, "API call", "mobile_api/order_response_data", "A0042", 400);

                // The default text joins the throwable's message and the status. For example, a
                // 503 gives "<message>: 503", while 404, 500 and 0 (no HTTP response) are replaced
                // by localized strings.
                String msg = t.getMessage() + ": " + statusCode;

                switch (statusCode) {
                    case 404:
                        msg = getString(R.string.str_error_404);
                        break;
                    case 500:
                        msg = getString(R.string.str_error_500);
                        break;
                    case 0:
                        msg = getString(R.string.str_error_0);
                        break;
                }

                try {
                    prgDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Toast.makeText(mCtx, msg, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {

                TrackEventsUtil.trackEvent(mCtx, "API call", "mobile_api/order_response_data", "A0042", 400);

                String msg = t.getMessage() + ": " + statusCode;

                switch (statusCode) {
                    case 404:
                        msg = getString(R.string.str_error_404);
                        break;
                    case 500:
                        msg = getString(R.string.str_error_500);
                        break;
                    case 0:
                        msg = getString(R.string.str_error_0);
                        break;
                }

                try {
                    prgDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Toast.makeText(mCtx, msg, Toast.LENGTH_LONG).show();
            }

        });


    }

    /**
     * Takes a View so it matches the click-handler signature; the argument is never read. The
     * result is RESULT_OK whatever the payment outcome was.
     */
    public void navigateToService(View v) {
        if (openedFrom == Constants.OPENED_FROM_ADD_TO_WALLET) {
            // Sets a static flag that AddToWalletActivity can read once this activity finishes.
            AddToWalletActivity.callSync = true;
        }
        setResult(RESULT_OK);
        finish();
    }


    /**
     * Passed to removeAllGeofences during logout. Only onError acts: it tags the log entry with
     * this class name and stores it through dbHelper.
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
     * Clears application data, and only if that reports success does it cancel the three
     * receivers' alarms, remove geofences, wipe the session preference files and show a
     * session-expired dialog. If clearApplicationData returns false, nothing else happens and no
     * dialog appears.
     */
    private void logoutUserAndShowAlertDialog() {

        Dalnovan dalnovan = Dalnovan.getInstance();
        boolean isUserLoggedOut = dalnovan.clearApplicationData();
        if (isUserLoggedOut) {

            // Releases the shared database helper after application data is cleared; the dbHelper
            // field still refers to the instance obtained in onCreate.
            DatabaseHelper.releaseInstance();
            Alarm alarm = new Alarm();
            alarm.cancelAlarm(mCtx);

            BackgroundLocationReceptor backgroundLocationReceptor = new BackgroundLocationReceptor();
            backgroundLocationReceptor.cancelAlarm(mCtx);

            NotifiedLocationCleaner notifiedLocationCleaner = new NotifiedLocationCleaner();
            notifiedLocationCleaner.cancelAlarm(mCtx);

            GeofenceController.getInstance().removeAllGeofences(geofenceControllerListener);

            // Six preference files are cleared with commit(), which writes synchronously, so they
            // are empty before the dialog appears.
            SharedPreferences sharedPrefs = getSharedPreferences("SyncDate", 0);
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

            // The dialog uses a custom layout and cannot be cancelled, so the OK button is the
            // only way to close it.
            final android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
            View promptsView = getLayoutInflater().inflate(R.layout.alert_dialog_ok, null);
            alertDialogBuilder.setView(promptsView);
            alertDialogBuilder.setCancelable(false);
            final android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder.create();

            TextView lblTitle = (TextView) promptsView.findViewById(R.id.lblTitle);
            lblTitle.setText(R.string.str_session_expired);

            TextView lblContent = (TextView) promptsView.findViewById(R.id.lblContent);
            lblContent.setText(R.string.str_your_session_has_expired_please_login_again);

            Button btnPositive = (Button) promptsView.findViewById(R.id.btnPositive);
            btnPositive.setText(R.string.str_ok);
            btnPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();

                    // Reports RESULT_SESSION_EXPIRED to the caller, finishes this screen, and then
                    // opens LoginActivity as a new activity.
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
