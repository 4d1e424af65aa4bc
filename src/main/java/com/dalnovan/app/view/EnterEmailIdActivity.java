/*
 * Collects the email address a deal purchase is tied to, then asks the server for payment options
 * before handing off to DealSummaryActivity. onCreate prefills the field from the "configVars"
 * preferences and keeps the deal, images and coordinates from the launching intent. onEnterEmailId
 * validates and stores the address, then calls getAccountDetails. Its response handler either
 * opens the summary screen for request 1002, shows a retry dialog, or, on a session timeout, wipes
 * local data through logoutUserAndShowAlertDialog. Results OK or 3000 from the summary screen, or
 * 3000 from the logout dialog, close this screen and pass the code to whoever started it.
 */
package com.dalnovan.app.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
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

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnterEmailIdActivity extends AppCompatActivity {

	/**
	 * Set as the tag on every CodeLog the geofence listener writes to the database.
	 */
	private String TAG = EnterEmailIdActivity.class.getName();
	private Context mCtx;
	private PersistLangHelper persistLangHelper;

	/**
	 * Loaded from the database in onCreate; its getK and getC values go into every
	 * getAccountDetails request.
	 */
	private UserDetail userDetail;
	/**
	 * myDalaDeal, images, latitude and longitude come from the launching intent and are forwarded
	 * unchanged to DealSummaryActivity; getAccountDetails also reads the deal's event id, so the
	 * intent must carry "dealObj".
	 */
	private MyDalaDeals myDalaDeal;
	private String images;
	private String latitude;
	private String longitude;

    private DatabaseHelper dbHelper;
    /**
     * Non-cancelable, so the user cannot dismiss it mid-request. It is shown in the request's
     * onStart and dismissed in every response callback.
     */
    private ProgressDialog prgDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_email_id);

        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_left_white);
        getSupportActionBar().setTitle(R.string.str_joispot_deals);

		mCtx = EnterEmailIdActivity.this;
		// The same singleton is used later by the logout path to remove all geofences, so it is
		// initialised here with this activity's context.
		GeofenceController.getInstance().init(mCtx);
		this.dbHelper = DatabaseHelper.getHelper(mCtx);
		userDetail = dbHelper.getUserDetail();

        prgDialog = new ProgressDialog(mCtx);
        prgDialog.setCancelable(false);
		persistLangHelper = new PersistLangHelper(mCtx);

		final EditText txtEmailId = findViewById(R.id.txtEmailId);
		ImageView btnClearText = findViewById(R.id.btnClearText);
		// Emptying the field also fires the TextWatcher below, which hides this button again.
		btnClearText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				txtEmailId.setText("");
			}
		});

		final ImageView finalBtnClearText = btnClearText;
		txtEmailId.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The clear button is visible only while the field holds at least one character.
				if(s.length() > 0) {
					finalBtnClearText.setVisibility(View.VISIBLE);
				}
				else {
					finalBtnClearText.setVisibility(View.GONE);
				}
			}
			public void afterTextChanged(Editable s) {

			}
		});

		SharedPreferences sharedPreferences = getSharedPreferences("configVars", 0);
		String profileEmailId = sharedPreferences.getString("keyProfileEmail", "");
		if(!profileEmailId.isEmpty())
			txtEmailId.setText(profileEmailId);
		else {
			String dealsLastEmailId = sharedPreferences.getString("keyDealsLastEmail", "");
			txtEmailId.setText(dealsLastEmailId);
		}
		
		Intent intent = getIntent();
		// Any extra that is absent simply leaves its field null.
		if(intent != null) {
			myDalaDeal = (MyDalaDeals) intent.getSerializableExtra("dealObj");
			images = intent.getStringExtra("images");
			latitude = intent.getStringExtra("latitude");
			longitude = intent.getStringExtra("longitude");
		}

		// The last argument is -1 for screen and button events. The API-call events below use 100,
		// 200, 300 and 400 to mark request start, success, error dialog and HTTP failure.
		TrackEventsUtil.trackEvent(mCtx, "Screen load", "Enter Email Id Screen", "P0011", -1);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item is reported as handled by returning true. Only the toolbar's home arrow
		// does anything: it closes the screen and logs the tap.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				TrackEventsUtil.trackEvent(mCtx, "Button tap", "Back tapped", "B0029", -1);
				break;
			default:
		}
		return true;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		// 1002 is the request code used by openDealOrderDetails. RESULT_OK, or 3000 from a session
		// logout further down, closes this screen with the same code; any other result, such as
		// the user backing out, leaves it open for another try.
		if(requestCode == Constants.REQUEST_EXIT) {
			if (resultCode == Activity.RESULT_OK || resultCode == Constants.RESULT_SESSION_EXPIRED) {
				setResult(resultCode);
				finish();
			}
		}
	}

	/**
	 * Handles the continue tap. An empty field and a malformed address each set an error on the
	 * field and force the keyboard up; only a valid address starts the network call.
	 */
	public void onEnterEmailId(View view) {
		final EditText txtEmailId = findViewById(R.id.txtEmailId);
		String emailId = txtEmailId.getText().toString();
		if(emailId.length() > 0) {
			if(isValidEmail(emailId)) {

				SharedPreferences sharedPreferences = getSharedPreferences("configVars", 0);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				// Saved before the request is made, so the address is prefilled next time even if
				// the fetch fails, unless a profile email exists.
				editor.putString("keyDealsLastEmail", emailId);
				editor.apply();

				txtEmailId.setError(null);
				// The keyboard is hidden so the progress dialog and any following dialog are not
				// covered.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(txtEmailId.getWindowToken(), 0);
				getAccountDetails(emailId);
			}
			else {
				txtEmailId.setError(getResources().getString(R.string.str_enter_valid_email_id));
				txtEmailId.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(txtEmailId, InputMethodManager.SHOW_FORCED);
			}
		}
		else {
			txtEmailId.setError(getResources().getString(R.string.str_enter_your_email_id));
			txtEmailId.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(txtEmailId, InputMethodManager.SHOW_FORCED);
		}
		// Logged after every branch, so invalid attempts are counted too.
		TrackEventsUtil.trackEvent(mCtx, "Button tap", "Continue tapped", "B0028", -1);
	}

	public boolean isValidEmail(CharSequence target) {
		return !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}

	/**
	 * Forwards everything this screen received plus the chosen email and the parsed payment
	 * options. Request code 1002 is what onActivityResult checks for.
	 */
	public void openDealOrderDetails(String emailId, PaymentOptionsModel paymentOptionsModel) {
		Intent intent = new Intent(mCtx, DealSummaryActivity.class);
		intent.putExtra("dealObj", myDalaDeal);
		intent.putExtra("images", images);
		intent.putExtra("email", emailId);
		intent.putExtra("latitude", latitude);
		intent.putExtra("longitude", longitude);
		intent.putExtra("paymentOptionsModel", paymentOptionsModel);
		startActivityForResult(intent, Constants.REQUEST_EXIT);
	}

    /**
     * Posts an operation named "getAccountDetails" with node type "deals" for this deal's event id
     * and the persisted language. The retry buttons call this method again with the same email,
     * which shows the progress dialog anew in onStart.
     */
    private void getAccountDetails(final String emailId) {
		TrackEventsUtil.trackEvent(mCtx, "API call", "getAccountDetails", "A0011", 100);
		RequestParams requestParams = new RequestParams();
        requestParams.put("k", userDetail.getK());
        requestParams.put("c", userDetail.getC());
		requestParams.put("nodeType", "deals");
		requestParams.put("eventId", myDalaDeal.getEventId());
		requestParams.put("op", "getAccountDetails");
		requestParams.put("lang", persistLangHelper.getCurrentPersistLang());
        AndroidAsyncHttp.post(mCtx,
                getString(R.string.api_auth_url), requestParams, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
				// Show Progress Dialog
				prgDialog.setMessage(getString(R.string.str_fetching_payment_details));
				prgDialog.show();
			}
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Dismissed before parsing, so a JSON error below cannot leave the screen
                    // blocked by the non-cancelable dialog.
                    prgDialog.dismiss();
                    // A response counts as success only when "result" equals "success", ignoring
                    // case; anything else goes to the error branches.
                    if(response.getString("result").equalsIgnoreCase("success")) {
						TrackEventsUtil.trackEvent(mCtx, "API call", "getAccountDetails", "A0011", 200);
						JSONObject dataJson = response.getJSONObject("data");
						JSONObject resultDataJson = dataJson.getJSONObject("resultData");

						// The payment options are read from data.resultData; Gson maps its JSON
						// fields onto PaymentOptionsModel.
						PaymentOptionsModel paymentOptionsModel = new Gson().fromJson(resultDataJson.toString(),
						PaymentOptionsModel.class);

						SharedPreferences sharedPreferences = getSharedPreferences("configVars", 0);
						SharedPreferences.Editor editor = sharedPreferences.edit();
						// The raw JSON is also kept in "configVars" under "paymentOptionsModel",
						// so it can be read back without another request.
						editor.putString("paymentOptionsModel", resultDataJson.toString());
						editor.apply();

                        openDealOrderDetails(emailId, paymentOptionsModel);
                    }
					else {
						// Only a response that carries an "error" key and has data.result equal to
						// "timeout", ignoring case, ends the session. Every other non-success
						// response offers a retry.
						if(response.has("error")) {
							if(response.getJSONObject("data").getString("result").equalsIgnoreCase("timeout")) {
								logoutUserAndShowAlertDialog();
							}
							else {
								AlertDialog.Builder builder = new AlertDialog.Builder(EnterEmailIdActivity.this);
								builder.setTitle(getString(R.string.str_txt_error_title));
								builder.setMessage(
										getString(R.string.str_unable_to_fetch_payment_options)
												+ "\n" + getString(R.string.str_txt_do_you_want_to_retry));
								builder.setCancelable(false);
								builder.setPositiveButton(
										getString(R.string.str_text_yes),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.cancel();
												// Choosing yes re-runs the whole request, progress
												// dialog included; choosing no just leaves the user
												// on this screen with the email still entered.
												getAccountDetails(emailId);
											}
										});
								builder.setNegativeButton(
										getString(R.string.str_text_no),
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.cancel();
											}
										});
								AlertDialog confirmationDialog = builder.create();
								confirmationDialog.show();
								TrackEventsUtil.trackEvent(mCtx, "API call", "getAccountDetails", "A0011", 300);
							}
						}
						else {
							AlertDialog.Builder builder = new AlertDialog.Builder(EnterEmailIdActivity.this);
							builder.setTitle(getString(R.string.str_txt_error_title));
							builder.setMessage(
									getString(R.string.str_unable_to_fetch_payment_options)
											+ "\n" + getString(R.string.str_txt_do_you_want_to_retry));
							builder.setCancelable(false);
							builder.setPositiveButton(
									getString(R.string.str_text_yes),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
											getAccountDetails(emailId);
										}
									});
							builder.setNegativeButton(
									getString(R.string.str_text_no),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});
							AlertDialog confirmationDialog = builder.create();
							confirmationDialog.show();
							TrackEventsUtil.trackEvent(mCtx, "API call", "getAccountDetails", "A0011", 300);
						}
					}
                }
				catch (JSONException e) {
                    Toast.makeText(mCtx, getString(R.string.str_txt_invalid_response_from_server), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
                catch(Exception e) {
                    Toast.makeText(mCtx, getString(R.string.str_txt_invalid_response_from_server), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

            // A top-level JSON array is not an expected reply; the progress dialog is dismissed
            // and nothing else happens.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // Hide Progress Dialog
                try {
                    prgDialog.dismiss();
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
				TrackEventsUtil.trackEvent(mCtx, "API call", "getAccountDetails", "A0011", 400);
				// Default text is the throwable's message plus the status code, e.g. "message:
				// 503". Statuses 404, 500 and 0 are replaced with their own localized strings.
				String message = e.getMessage() + ": " + statusCode;
                // When Http response code is '404'
                if(statusCode == 404){
                    message = getString(R.string.str_error_404);
                }
                // When Http response code is '500'
                else if(statusCode == 500){
                    message = getString(R.string.str_error_500);
                }
                // When Http response code is '0'
                else if(statusCode == 0){
                    message = getString(R.string.str_error_0);
                }
                // Hide Progress Dialog
                try {
                    prgDialog.dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
				Toast.makeText(mCtx, message, Toast.LENGTH_LONG).show();

				// The user gets both a toast with the specific error and a retry dialog with the
				// generic text.
				AlertDialog.Builder builder = new AlertDialog.Builder(EnterEmailIdActivity.this);
				builder.setTitle(getString(R.string.str_txt_error_title));
				builder.setMessage(
						getString(R.string.str_unable_to_fetch_payment_options)
								+ "\n" + getString(R.string.str_txt_do_you_want_to_retry));
				builder.setCancelable(false);
				builder.setPositiveButton(
						getString(R.string.str_text_yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								getAccountDetails(emailId);
							}
						});
				builder.setNegativeButton(
						getString(R.string.str_text_no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				AlertDialog confirmationDialog = builder.create();
				confirmationDialog.show();
            }

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
				TrackEventsUtil.trackEvent(mCtx, "API call", "getAccountDetails", "A0011", 400);
				String message = e.getMessage() + ": " + statusCode;
				// When Http response code is '404'
				if(statusCode == 404){
					message = getString(R.string.str_error_404);
				}
				// When Http response code is '500'
				else if(statusCode == 500){
					message = getString(R.string.str_error_500);
				}
				// When Http response code is '0'
				else if(statusCode == 0){
					message = getString(R.string.str_error_0);
				}
				// Hide Progress Dialog
				try {
					prgDialog.dismiss();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				Toast.makeText(mCtx, message, Toast.LENGTH_LONG).show();

				AlertDialog.Builder builder = new AlertDialog.Builder(EnterEmailIdActivity.this);
				builder.setTitle(getString(R.string.str_txt_error_title));
				builder.setMessage(
						getString(R.string.str_unable_to_fetch_payment_options)
								+ "\n" + getString(R.string.str_txt_do_you_want_to_retry));
				builder.setCancelable(false);
				builder.setPositiveButton(
						getString(R.string.str_text_yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								getAccountDetails(emailId);
							}
						});
				builder.setNegativeButton(
						getString(R.string.str_text_no),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				AlertDialog confirmationDialog = builder.create();
				confirmationDialog.show();
			}
        });
    }

    /**
     * Callbacks from removeAllGeofences during logout. Added and removed need no action; only
     * errors are recorded, as CodeLog rows tagged with this activity's name.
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
     * Runs only when Dalnovan reports that application data was cleared; otherwise nothing happens
     * and no dialog is shown. On success it stops background work and clears session preferences
     * before showing the session-expired dialog.
     */
    private void logoutUserAndShowAlertDialog() {
        Dalnovan dalnovanApp = Dalnovan.getInstance();
        boolean isDataCleared = dalnovanApp.clearApplicationData();
        if(isDataCleared) {

            //Release instance of database helper
            DatabaseHelper.releaseInstance();

            //Cancel Alarm
            Alarm alarm = new Alarm();
            // Each of the three receivers cancels its own scheduled alarm, so no background job
            // fires for the signed-out user.
            alarm.cancelAlarm(mCtx);
            BackgroundLocationReceptor backgroundLocationReceptor = new BackgroundLocationReceptor();
            backgroundLocationReceptor.cancelAlarm(mCtx);
            NotifiedLocationCleaner notifiedLocationCleaner = new NotifiedLocationCleaner();
            notifiedLocationCleaner.cancelAlarm(mCtx);

            //Remove All Geofences
            GeofenceController.getInstance().removeAllGeofences(geofenceControllerListener);

            //Clear Sync Date
            SharedPreferences prefs = getSharedPreferences("SyncDate", 0);
            // commit() writes synchronously, so these preference files are empty on disk before
            // the dialog appears and before LoginActivity starts.
            prefs.edit().clear().commit();
            SharedPreferences loginPrefs = getSharedPreferences(
                    "loginComplete", Context.MODE_PRIVATE);
            loginPrefs.edit().clear().commit();
            SharedPreferences resetPrefs = getSharedPreferences(
                    "resetSyncData", Context.MODE_PRIVATE);
            resetPrefs.edit().clear().commit();

            SharedPreferences lastLoginTsPref = getSharedPreferences("lastLoginTs", Context.MODE_PRIVATE);
            lastLoginTsPref.edit().clear().commit();

            SharedPreferences reverifyOtpPref = getSharedPreferences("reverifyOtp", Context.MODE_PRIVATE);
            reverifyOtpPref.edit().clear().commit();

            SharedPreferences otpLengthPref = getSharedPreferences("otpLength", Context.MODE_PRIVATE);
            otpLengthPref.edit().clear().commit();

            android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
            LayoutInflater inflater = getLayoutInflater();
            final View dialogView = inflater.inflate(R.layout.alert_dialog_ok, null);
            // Made non-cancelable so the only way out is the OK button, which runs the result and
            // navigation steps below.
            dialogBuilder.setView(dialogView).setCancelable(false);
            final android.support.v7.app.AlertDialog alertDialog = dialogBuilder.create();

            //Initialize alert dialog view
            TextView lblTitle = dialogView.findViewById(R.id.lblTitle);
            lblTitle.setText(R.string.str_session_expired);
            TextView lblContent = dialogView.findViewById(R.id.lblContent);
            lblContent.setText(R.string.str_your_session_has_expired_please_login_again);
            Button btnPositive = dialogView.findViewById(R.id.btnPositive);
            btnPositive.setText(R.string.str_ok);
            btnPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDialog.dismiss();
                    // Result 3000 reaches the caller's onActivityResult; this class itself closes
                    // on 3000 when it gets it back from the summary screen, so a logout deeper in
                    // the flow unwinds up to here as well.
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
