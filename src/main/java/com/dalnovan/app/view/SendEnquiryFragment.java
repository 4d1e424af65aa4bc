/*
 * Shows an enquiry form and sends it to a server. On creation it takes the city, plan id and
 * billing cycle from the fragment arguments, shows the city, and starts a profile request whose
 * reply fills first name, last name and mobile. The send button checks four fields and posts a
 * createEnquiry request with the stored user's k and c values. On a success result the form is
 * replaced by SendEnquiryResultFragment. Both requests share one progress dialog that cannot be
 * cancelled and is closed in every callback, and a reported timeout calls the host activity's
 * onSessionExpired.
 */
package com.dalnovan.app.view;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dalnovan.app.R;
import com.dalnovan.app.helper.DatabaseHelper;
import com.dalnovan.app.model.UserDetail;
import com.dalnovan.app.network.AndroidAsyncHttp;
import com.dalnovan.app.util.TrackEventsUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must implement OnSendEnquiryFragmentInteractionListener, or attaching fails.
 * All server work goes through AndroidAsyncHttp.post with anonymous JsonHttpResponseHandler
 * callbacks that update this fragment's views and dialog.
 */
public class SendEnquiryFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach, so it is only non-null while the fragment is
     * attached to its host.
     */
    private OnSendEnquiryFragmentInteractionListener mListener;
    private View rootView;
    /**
     * Used by both requests: each handler's onStart sets its own message and shows the dialog, and
     * each result callback dismisses it.
     */
    private ProgressDialog prgDialog;
    private Context mCtx;
    private DatabaseHelper dbHelper;
    private UserDetail userDetail;
    /**
     * city starts as "" so the city field has text when no arguments were passed; planId and
     * billingCycle stay null in that case and are posted as they are.
     */
    private String city = "", planId, billingCycle;

    /**
     * The host's only callback; it is called when a server reply reports a session timeout.
     */
    public interface OnSendEnquiryFragmentInteractionListener {
        void onSessionExpired();
    }

    /**
     * The order matters. The dialog and userDetail must exist before getProfileDetails runs,
     * because that request's onStart shows the dialog and its arguments are read from userDetail.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_send_enquiry, container, false);

        //Initializations
        mCtx = getActivity();

        // Because the dialog cannot be cancelled, it stays up until a response callback dismisses
        // it.
        prgDialog = new ProgressDialog(mCtx);
        prgDialog.setCancelable(false);

        dbHelper = DatabaseHelper.getHelper(mCtx);
        userDetail = dbHelper.getUserDetail();

        //Track screen load
        TrackEventsUtil.trackEvent(mCtx, "Screen load", "New enquiry screen", "P0006", -1);

        // The click listener only calls sendEnquiry and logs the tap; all checks happen inside
        // sendEnquiry.
        Button btnCheckBroadbandSendEnquiry = (Button) rootView.findViewById(R.id.btnCheckBroadbandSendEnquiry);
        btnCheckBroadbandSendEnquiry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEnquiry();
                //Track button tap
                TrackEventsUtil.trackEvent(mCtx, "Button tap", "Send enquiry tapped", "B0013", -1);
            }
        });

        //Getting data from previous fragment
        Bundle bundle = this.getArguments();
        // Arguments survive fragment recreation, so these three values are read again on every
        // view creation.
        if (bundle != null) {
            city = bundle.getString("city");
            planId = bundle.getString("plan_id");
            billingCycle = bundle.getString("billing_cycle");
        }

        //Initializing fields
        EditText txtCity = (EditText) rootView.findViewById(R.id.txtCity);
        txtCity.setText(city);

        // getProfileDetails below calls userDetail without a null check, so a stored user detail
        // must exist by this point.
        if (userDetail == null) {
            if (dbHelper == null) dbHelper = DatabaseHelper.getHelper(mCtx);
            userDetail = dbHelper.getUserDetail();
        }

        // This runs on every view creation. When the user comes back from the result screen
        // through the back stack, the profile is fetched again and overwrites the name and mobile
        // fields.
        getProfileDetails(userDetail.getK(), userDetail.getC());

        return rootView;
    }

    /**
     * Only delegates to the superclass; no values of this fragment are added to the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Fails fast with a RuntimeException naming the context, so a wrong host shows up at attach
     * time and not at the first session timeout.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is checked with instanceof before the cast, so the cast that follows cannot
        // fail.
        if (context instanceof OnSendEnquiryFragmentInteractionListener) {
            mListener = (OnSendEnquiryFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnSendEnquiryFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference lets the detached activity be released.
        mListener = null;
    }

    /**
     * The fields are checked in order: first name, last name, mobile, address. Checking stops at
     * the first failure, and no request is sent then. A field that passes has its error cleared,
     * but fields after a failing one keep any error left from an earlier tap.
     */
    private void sendEnquiry() {
        EditText txtFirstName = (EditText) rootView.findViewById(R.id.txtFirstName);
        // Text is trimmed first, so "   " counts as empty and shows the first name error.
        String firstName = txtFirstName.getText().toString().trim();
        if (firstName.length() == 0) {
            txtFirstName.setError("Please enter first name");
            return;
        }
        // Clears an error left by an earlier failed attempt once the field passes.
        txtFirstName.setError(null);

        EditText txtLastName = (EditText) rootView.findViewById(R.id.txtLastName);
        String lastName = txtLastName.getText().toString().trim();
        if (lastName.length() == 0) {
            txtLastName.setError("Please enter last name");
            return;
        }
        txtLastName.setError(null);

        EditText txtMobileNumber = (EditText) rootView.findViewById(R.id.txtMobileNumber);
        String mobileNo = txtMobileNumber.getText().toString().trim();
        // Only the trimmed length is checked. "98765 4321" (10 characters, with a space) passes,
        // while "12345" fails. Characters are not checked to be digits.
        if (mobileNo.length() < 10) {
            txtMobileNumber.setError("Please enter valid mobile number");
            return;
        }
        txtMobileNumber.setError(null);

        // The address is sent as the location parameter below.
        EditText txtAddress = (EditText) rootView.findViewById(R.id.txtAddress);
        String customAddress = txtAddress.getText().toString().trim();
        if (customAddress.length() == 0) {
            txtAddress.setError("Please enter address");
            return;
        }
        txtAddress.setError(null);

        //Track API call
        TrackEventsUtil.trackEvent(mCtx, "API call", "createEnquiry", "A0008", 100L);

        // k and c are read from userDetail at send time. city, planId and billingCycle come from
        // the arguments, and the rest come from the form fields checked above.
        RequestParams params = new RequestParams();
        params.put("k", userDetail.getK());
        params.put("c", userDetail.getC());
        params.put("op", "createEnquiry");
        params.put("source", "Examplenet Mobile Client");
        params.put("first_name", firstName);
        params.put("last_name", lastName);
        params.put("mobile", mobileNo);
        params.put("email", "");
        params.put("city", city);
        params.put("plans", planId);
        params.put("billing_cycle", billingCycle);
        params.put("location", customAddress);
        params.put("availability_id", "");

        // The URL comes from the api_sales_app_url string resource. The handler gets onStart
        // first, then one onSuccess or onFailure overload depending on the outcome and how the
        // body parsed.
        AndroidAsyncHttp.post(mCtx, getString(R.string.api_sales_app_url), params, new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
                super.onStart();
                // The message is set again on each send because the same dialog last showed the
                // profile fetch text.
                prgDialog.setMessage("Sending enquiry. Please wait...");
                prgDialog.show();
            }

            // When the response returned by REST has Http
            // response code '200'
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {

                    // Hide Progress Dialog
                    prgDialog.dismiss();

                    // A body without a result key throws JSONException, which shows the
                    // invalid-response toast.
                    String result = response.getString("result");

                    // The result is compared ignoring case, so "SUCCESS" and "success" both count
                    // as success.
                    if (result.equalsIgnoreCase("success")) {
                        // launch the send enquiry result frag screen
                        SendEnquiryResultFragment sendEnquiryResultFragment = new SendEnquiryResultFragment();
                        // Replacing the form inside the container and adding it to the back stack
                        // lets Back return to this form. That rebuilds the view and fetches the
                        // profile again.
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.replace(R.id.fragment_container_send_broadband_enquiry, sendEnquiryResultFragment);
                        fragmentTransaction.addToBackStack(null);
                        fragmentTransaction.commit();
                        //Track API call complete
                        TrackEventsUtil.trackEvent(mCtx, "API call", "createEnquiry", "A0008", 200L);
                    } else {
                        // Session may have been expired
                        // Prompt user to login again
                        if (response.has("error") && response.getJSONObject("data").getString("result").equalsIgnoreCase("timeout")) {
                            // Expiry is recognised only when the body has an error key and
                            // data.result equals "timeout" in any case. If the data object or its
                            // result key is missing, getJSONObject or getString throws and the
                            // invalid-response toast is shown.
                            mListener.onSessionExpired();
                        } else {
                            //Track API call fail
                            TrackEventsUtil.trackEvent(mCtx, "API call", "createEnquiry", "A0008", 300L);
                            // Any other non-success result keeps the user on the form with the
                            // typed values, so they can tap send again.
                            Toast.makeText(mCtx, R.string.str_error_occured_try_again, Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (JSONException e) {
                    // Any non-JSON exception in this handler, such as a detached activity, is
                    // caught below and logged, with the dialog already dismissed.
                    Toast.makeText(mCtx, R.string.str_txt_invalid_response_from_server, Toast.LENGTH_LONG).show();
                    // The dialog was dismissed before any JSON was read, so this path only needs
                    // to tell the user.
                    e.printStackTrace();
                } catch (Exception e) {
                    // Logs and swallows the error, leaving the form as it was.
                    e.printStackTrace();
                }
            }

            // When the response returned by REST is a JSON array
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray responseArray) {
                // Hide Progress Dialog
                try {
                    // A JSON array body only closes the dialog. No navigation, toast or tracking
                    // follows, and the user stays on the form.
                    prgDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            // When the response returned by REST has Http
            // response code other than '200' such as '404',
            // '500' or '403' etc
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                //Track API call fail
                TrackEventsUtil.trackEvent(mCtx, "API call", "createEnquiry", "A0008", 400L);
                // This is the default message: the throwable's message plus the status. A 403 with
                // message "Forbidden" shows "Forbidden: 403". Statuses 0, 404 and 500 are replaced
                // below by string resources.
                String errorMessage = throwable.getMessage() + ": " + statusCode;
                // Any status not listed falls to default and keeps the combined text built above.
                switch (statusCode) {
                    case 0:
                        errorMessage = mCtx.getString(R.string.str_error_0);
                        break;
                    case 404:
                        errorMessage = mCtx.getString(R.string.str_error_404);
                        break;
                    case 500:
                        errorMessage = mCtx.getString(R.string.str_error_500);
                        break;
                    default:
                        //Do nothing
                }

                // Hide Progress Dialog
                try {
                    // The dismiss is wrapped so that a failure to close the dialog still lets the
                    // toast appear.
                    prgDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // After a failed send the form stays as it was, so the user can try again.
                Toast.makeText(mCtx, errorMessage, Toast.LENGTH_LONG).show();
            }

            // This overload handles failures whose body was not parsed as a JSON object. It is
            // handled the same way as the JSON overload above.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                //Track API call fail
                TrackEventsUtil.trackEvent(mCtx, "API call", "createEnquiry", "A0008", 400L);
                // Same message logic as the JSON failure overload: status 0, 404 or 500 get their
                // own string, and any other status keeps "message: status".
                String errorMessage = throwable.getMessage() + ": " + statusCode;
                switch (statusCode) {
                    case 0:
                        errorMessage = mCtx.getString(R.string.str_error_0);
                        break;
                    case 404:
                        errorMessage = mCtx.getString(R.string.str_error_404);
                        break;
                    case 500:
                        errorMessage = mCtx.getString(R.string.str_error_500);
                        break;
                    default:
                        //Do nothing
                }

                // Hide Progress Dialog
                try {
                    // The dialog is closed before the toast, as in the other failure path.
                    prgDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Toast.makeText(mCtx, errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * k and c are final so the retry dialogs' listeners can capture them and call this method
     * again with the same values.
     */
    private void getProfileDetails(final String k, final String c) {
        //Track API call
        TrackEventsUtil.trackEvent(mCtx, "API call", "com-api/getprofiledetails", "A0009", 100L);

        // Only k and c are sent. The reply's data object supplies the three fields filled in
        // below.
        RequestParams params = new RequestParams();
        params.put("k", k);
        params.put("c", c);

        AndroidAsyncHttp.post(mCtx, getString(R.string.profile_details_url), params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                // Shows the profile-fetch message, which replaces whatever text the shared dialog
                // had last.
                prgDialog.setMessage(getString(R.string.str_fetching_profile_details));
                prgDialog.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Hide Progress Dialog
                    prgDialog.dismiss();

                    // Reading result can throw JSONException, which leads to the invalid-response
                    // toast.
                    String result = response.getString("result");

                    // On success, all three keys must be in data; any missing key throws before
                    // any field is filled.
                    if (result.equalsIgnoreCase("success")) {
                        JSONObject jsonObject = response.getJSONObject("data");

                        String firstName = jsonObject.getString("profile_first_name");
                        String lastName = jsonObject.getString("profile_last_name");
                        String mobileNumber = jsonObject.getString("user_mobile");

                        // The fields are filled but left editable, so the user can change them
                        // before sending; sendEnquiry reads them again at send time.
                        EditText txtFirstName = (EditText) rootView.findViewById(R.id.txtFirstName);
                        txtFirstName.setText(firstName);

                        EditText txtLastName = (EditText) rootView.findViewById(R.id.txtLastName);
                        txtLastName.setText(lastName);

                        EditText txtCurrentMobile = (EditText) rootView.findViewById(R.id.txtMobileNumber);
                        txtCurrentMobile.setText(mobileNumber);

                        //Track API call complete
                        TrackEventsUtil.trackEvent(mCtx, "API call", "com-api/getprofiledetails", "A0009", 200L);
                    } else {
                        // Session may have been expired
                        // Prompt user to login again
                        if (response.has("error") && response.getJSONObject("data").getString("result").equalsIgnoreCase("timeout")) {
                            // This uses the same timeout test as the send path; a missing data
                            // object throws and leads to the invalid-response toast.
                            mListener.onSessionExpired();
                        } else {
                            // The retry dialog cannot be cancelled, so only YES or NO closes it.
                            // YES starts a fresh request with the same k and c. NO finishes the
                            // host activity.
                            AlertDialog.Builder retryDialogBuilder = new AlertDialog.Builder(mCtx);

                            retryDialogBuilder.setTitle("Error");
                            retryDialogBuilder.setMessage("Unable to fetch your Profile\nDo you want to retry?");
                            retryDialogBuilder.setCancelable(false);
                            retryDialogBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    // Each retry builds a new handler, so the shared progress
                                    // dialog is shown again by its onStart.
                                    getProfileDetails(k, c);
                                }
                            });
                            retryDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    // Finishes the whole host activity, not just this fragment, so
                                    // the user leaves the enquiry flow.
                                    getActivity().finish();
                                }
                            });
                            AlertDialog confirmationDialog = retryDialogBuilder.create();
                            confirmationDialog.show();

                            //Track API call fail
                            TrackEventsUtil.trackEvent(mCtx, "API call", "com-api/getprofiledetails", "A0009", 300L);
                        }
                    }
                } catch (JSONException e) {
                    // The dialog was dismissed at the start of the try, so only the toast is
                    // needed here.
                    Toast.makeText(mCtx, R.string.str_txt_invalid_response_from_server, Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                } catch (Exception e) {

                }
            }

            // When the response returned by REST is a JSON array
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray responseArray) {
                // Hide Progress Dialog
                try {
                    // A JSON array reply only closes the dialog; the fields stay empty and no
                    // retry dialog is shown.
                    prgDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            // When the response returned by REST has Http
            // response code other than '200' such as '404',
            // '500' or '403' etc
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                //Track API call fail
                TrackEventsUtil.trackEvent(mCtx, "API call", "com-api/getprofiledetails", "A0009", 400L);
                // The status mapping matches the send path, but it resolves strings through the
                // fragment's getString rather than mCtx.
                String errorMessage = throwable.getMessage() + ": " + statusCode;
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
                    default:
                        //Do nothing
                }

                // Hide Progress Dialog
                try {
                    // The dismiss is wrapped so that the toast and the retry dialog still appear
                    // if closing the dialog fails.
                    prgDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The toast and the retry dialog appear together; the toast names the cause and
                // the dialog asks what to do next.
                Toast.makeText(mCtx, errorMessage, Toast.LENGTH_LONG).show();

                // Unlike a send failure, a profile failure asks the user to retry or to leave. The
                // form never stays open without a YES or NO answer.
                AlertDialog.Builder retryDialogBuilder = new AlertDialog.Builder(mCtx);

                retryDialogBuilder.setTitle("Error");
                retryDialogBuilder.setMessage("Unable to fetch your Profile\nDo you want to retry?");
                retryDialogBuilder.setCancelable(false);
                retryDialogBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        getProfileDetails(k, c);
                    }
                });
                retryDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        getActivity().finish();
                    }
                });
                AlertDialog confirmationDialog = retryDialogBuilder.create();
                confirmationDialog.show();
            }

            // This overload handles failure bodies that are not a JSON object. It has the same
            // message mapping, toast and retry dialog as the JSON overload above.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                //Track API call fail
                TrackEventsUtil.trackEvent(mCtx, "API call", "com-api/getprofiledetails", "A0009", 400L);
                // An unlisted status such as 403 keeps the combined "message: status" text.
                String errorMessage = throwable.getMessage() + ": " + statusCode;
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
                    default:
                        //Do nothing
                }

                // Hide Progress Dialog
                try {
                    // The dialog is closed before the retry dialog opens, so the two never show at
                    // the same time.
                    prgDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Toast.makeText(mCtx, errorMessage, Toast.LENGTH_LONG).show();

                // The YES listener here captures the same final k and c, so a retry after a
                // non-JSON failure sends the same values as the first request.
                AlertDialog.Builder retryDialogBuilder = new AlertDialog.Builder(mCtx);

                retryDialogBuilder.setTitle("Error");
                retryDialogBuilder.setMessage("Unable to fetch your Profile\nDo you want to retry?");
                retryDialogBuilder.setCancelable(false);
                retryDialogBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        getProfileDetails(k, c);
                    }
                });
                retryDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        getActivity().finish();
                    }
                });
                AlertDialog confirmationDialog = retryDialogBuilder.create();
                confirmationDialog.show();
            }
        });
    }

}
