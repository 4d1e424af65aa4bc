/*
 * Shows one support ticket's message thread, loaded as a JSON string from the local database, and
 * lets the user post a reply while the ticket is still open. A reply goes to the reseller
 * endpoint; on success the screen fetches every ticket for the customer, stores them through a
 * background task, then rereads this ticket's messages and appends only those not already in the
 * list. The progress dialog opened for the reply stays up across both requests and closes only
 * when the refresh ends or fails. A session-timeout reply from either request wipes app data and
 * sends the user back to login.
 */
package com.dalnovan.app.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dalnovan.app.R;
import com.dalnovan.app.adapters.TicketMessageListAdapter;
import com.dalnovan.app.application.Dalnovan;
import com.dalnovan.app.geofencing.GeofenceController;
import com.dalnovan.app.helper.DatabaseHelper;
import com.dalnovan.app.helper.PersistLangHelper;
import com.dalnovan.app.model.CodeLog;
import com.dalnovan.app.model.Ticket;
import com.dalnovan.app.model.TicketMessage;
import com.dalnovan.app.model.TicketStatus;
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

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewTicketActivity extends AppCompatActivity {

    /**
     * Points at this activity so that anonymous handlers and dialogs can use it as a Context
     * without qualifying `ViewTicketActivity.this`.
     */
    private ViewTicketActivity mCtx;
    private Toolbar toolbar;
    /**
     * Holds the full class name. It is the tag stamped on geofence error logs before they are
     * stored.
     */
    private String TAG = ViewTicketActivity.class.getName();
    /**
     * One dialog shared by the reply request, the ticket refresh and the background save. Any of
     * them may dismiss it, so it is built once in onCreate and never recreated.
     */
    private ProgressDialog prgDialog;
    private String ticketId;
    private DatabaseHelper dbHelper;
    /**
     * Raw JSON array text for this ticket's messages as read from the database. An empty string
     * means nothing is stored, and the screen then skips the status, list and header setup.
     */
    private String ticketMessages = "";
    private String profilePicUrl;
    SharedPreferences sharedPrefs;
    private Tracker mTracker;
    private UserDetail userDetail;
    /**
     * Backing list of the adapter. It is built in onCreate and later grown in place by
     * TicketsDataSaver, so the adapter must keep this same instance for notifyDataSetChanged to
     * show the new rows.
     */
    private ArrayList<TicketMessage> ticketMessagesArrayList;
    TicketMessageListAdapter adapter;
    private PersistLangHelper persistLangHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_ticket);

        mCtx = this;

        //Init GeoFences
        GeofenceController.getInstance().init(mCtx);

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_left_white);
        getSupportActionBar().setTitle(R.string.title_activity_view_ticket);

        //Init progress dialog
        prgDialog = new ProgressDialog(this);
        prgDialog.setCancelable(false);

        Intent intent = getIntent();
        // The ticket id from the launching intent keys every database read and both requests. A
        // null id is passed straight through to the database helper.
        ticketId = intent.getStringExtra("ticketId");
        profilePicUrl = intent.getStringExtra("profilePicUrl");

        dbHelper = DatabaseHelper.getHelper(this);
        userDetail = dbHelper.getUserDetail();

        TrackEventsUtil.trackEvent(mCtx, "Screen load", "View ticket screen", "P0018", -1);

        // The helper receives the id as a one-element selection argument and returns the stored
        // comments as a JSON array string.
        ticketMessages = dbHelper.getTicketMessages(new String[]{ticketId});

        if (ticketMessages.length() > 0) {

            TicketStatus ticketStatus = dbHelper.getTicketStatus(new String[]{ticketId});

            TextView lblTicketStatus = (TextView) findViewById(R.id.lblTicketStatus);
            lblTicketStatus.setText(ticketStatus.getStatusText());

            RelativeLayout layInnerSendMessageContainer = (RelativeLayout) findViewById(R.id.layInnerSendMessageContainer);
            TextView lblTicketStatusMessage = (TextView) findViewById(R.id.lblTicketStatusMessage);

            // Index 0 of getCompoundDrawables is the left drawable. The cast assumes the layout
            // gives this label a shape drawable whose fill colour can be changed.
            GradientDrawable drawableLeft = (GradientDrawable) lblTicketStatus.getCompoundDrawables()[0];

            // Status ids are compared as strings. "6" or "7" colours the dot green, shows the
            // status message and hides the reply box. Any other id, for example "3", colours it
            // yellow and leaves the reply box visible.
            if (ticketStatus.getStatusId().equalsIgnoreCase("6") || ticketStatus.getStatusId().equalsIgnoreCase("7")) {
                drawableLeft.setColor(ContextCompat.getColor(mCtx, R.color.app_green));

                lblTicketStatusMessage.setVisibility(View.VISIBLE);
                layInnerSendMessageContainer.setVisibility(View.GONE);
            } else {
                drawableLeft.setColor(ContextCompat.getColor(mCtx, R.color.app_yellow));

                lblTicketStatusMessage.setVisibility(View.GONE);
                layInnerSendMessageContainer.setVisibility(View.VISIBLE);
            }

            try {
                JSONArray ticketMessageArray = new JSONArray(ticketMessages);
                if (ticketMessageArray.length() > 0) {
                    // The list, and the adapter below, are created only when the stored array has
                    // at least one entry.
                    ticketMessagesArrayList = new ArrayList<>();

                    for (int j = 0; j < ticketMessageArray.length(); j++) {
                        // getString throws JSONException for any missing key. One incomplete entry
                        // therefore ends the loop and jumps to the catch below, so no adapter is
                        // attached on that load.
                        JSONObject ticketMessageObject = ticketMessageArray.getJSONObject(j);

                        TicketMessage ticketMessage = new TicketMessage();
                        ticketMessage.setCommentId(ticketMessageObject.getString("comment_id"));
                        ticketMessage.setAssignerId(ticketMessageObject.getString("assigner_id"));
                        ticketMessage.setAssigneeId(ticketMessageObject.getString("assignee_id"));
                        ticketMessage.setDeptId(ticketMessageObject.getString("dept_id"));
                        ticketMessage.setMessage(ticketMessageObject.getString("message"));
                        ticketMessage.setStatusType(ticketMessageObject.getString("status_type"));
                        ticketMessage.setCommentType(ticketMessageObject.getString("comment_type"));
                        ticketMessage.setStartTime(ticketMessageObject.getString("start_time"));
                        ticketMessage.setDuration(ticketMessageObject.getString("duration"));

                        ticketMessagesArrayList.add(ticketMessage);
                    }

                    ListView listTicketMessages = (ListView) findViewById(R.id.listTicketMessages);
                    // The adapter gets the profile picture URL plus the user's k value and display
                    // name alongside the messages.
                    adapter = new TicketMessageListAdapter(this, ticketMessagesArrayList, profilePicUrl, userDetail.getK(), userDetail.getDisplayName());
                    listTicketMessages.setAdapter(adapter);
                    // Scrolls to the newest message. With 5 messages this selects position 4.
                    listTicketMessages.setSelection(ticketMessagesArrayList.size() - 1);

                    // The subject and date come from the intent, not from the database. They are
                    // only set when at least one message was parsed.
                    String ticketSubject = intent.getStringExtra("ticketSubject");
                    TextView lblTicketSubjectHeader = (TextView) findViewById(R.id.lblTicketSubjectHeader);
                    lblTicketSubjectHeader.setText(ticketSubject);

                    String ticketDate = intent.getStringExtra("ticketDate");
                    TextView txtTicketDateSubHeader = (TextView) findViewById(R.id.txtTicketDateSubHeader);
                    txtTicketDateSubHeader.setText(ticketDate);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Obtain the shared Tracker instance.
        Dalnovan application = (Dalnovan) getApplication();
        // Screen-view hits go through the tracker that the application object provides. The screen
        // name carries the ticket id, so each ticket is reported separately.
        mTracker = application.getDefaultTracker();

        //Set screen name
        mTracker.setScreenName("Opened ticket: " + ticketId);
        //Send a screen view.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Created last, but only read by the request methods, which run on user action after
        // onCreate has returned.
        persistLangHelper = new PersistLangHelper(mCtx);

    }

    /**
     * Only the Up button has an action. Returning true for every item marks all of them as
     * handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle the Home/Up button in the action bar.
        switch (item.getItemId()) {
            case android.R.id.home:
                // finish only schedules the activity to close, so the tracking call after it still
                // runs.
                finish();
                TrackEventsUtil.trackEvent(mCtx, "Button tap", "Back tapped", "B0055", -1);
                break;
        }
        return true;
    }

    /**
     * The view argument is never read. The retry dialogs rely on this when they call
     * `onPostMessage(null)`, which reads the text field again; that field is only cleared after a
     * successful refresh, so the same text is sent again.
     */
    public void onPostMessage(View view) {
        TrackEventsUtil.trackEvent(mCtx, "Button tap", "Send response tapped", "B0054", -1);

        EditText txtMessage = (EditText) findViewById(R.id.txtMessage);
        String message = txtMessage.getText().toString();

        // Only an empty field is rejected. A message of spaces has a non-zero length and is sent.
        if (message.length() == 0) {
            txtMessage.setError(getString(R.string.str_please_enter_your_message));
        } else {
            txtMessage.setError(null);
            // The last argument records the call's stage in tracking: 100 when the request starts,
            // 200 on success, 300 when the server reports a failure, 400 on an HTTP failure.
            TrackEventsUtil.trackEvent(mCtx, "API call", "replyticket", "A0025", 100);
            RequestParams params = new RequestParams();
            params.put("k", userDetail.getK());
            params.put("c", userDetail.getC());
            params.put("tck_id", ticketId);
            params.put("sender_id", userDetail.getK());
            // Fixed values go with every reply: receiver "0", ticket status "3", comment type "2"
            // and reseller flag "0". Only the ticket id, user credentials, text and language vary.
            params.put("receiver_id", "0");
            params.put("call_from", "dashboard");
            params.put("reply_message", message);
            params.put("ticket_status", "3");
            params.put("ticket_comment_type", "2");
            params.put("reseller_call", "0");
            params.put("op", "replyticket");
            params.put("request_from", "3");
            params.put("lang", persistLangHelper.getCurrentPersistLang());

            AndroidAsyncHttp.post(mCtx, getString(R.string.api_reseller_url), params, new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    // The dialog opens here rather than before post, so it only appears once the
                    // request actually starts.
                    super.onStart();
                    prgDialog.setMessage(getString(R.string.str_sending_message));
                    prgDialog.show();
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        // JSON Object
                        if (response.getString("result").equalsIgnoreCase("success")) {
                            getTicketsList();
                            TrackEventsUtil.trackEvent(mCtx, "API call", "replyticket", "A0025", 200);
                        } else {
                            prgDialog.dismiss();
                            // A session timeout is an "error" key together with data.result equal
                            // to "timeout". If "error" is present but "data" is missing,
                            // getJSONObject throws and the invalid-response toast is shown
                            // instead.
                            if (response.has("error") && response.getJSONObject("data").getString("result").equalsIgnoreCase("timeout")) {
                                logoutUserAndShowAlertDialog();
                            } else {
                                TrackEventsUtil.trackEvent(mCtx, "API call", "replyticket", "A0025", 300);
                                // Any other server-side failure offers a retry. Yes resends the
                                // current field text, and No closes the screen.
                                // setCancelable(false) makes the user pick one of the two.
                                final AlertDialog.Builder retryDialogBuiler = new AlertDialog.Builder(ViewTicketActivity.this);
                                retryDialogBuiler.setTitle(getString(R.string.str_txt_error_title));
                                retryDialogBuiler.setMessage(getString(R.string.str_unable_to_send_message) + "\n" + getString(R.string.str_txt_do_you_want_to_retry));
                                retryDialogBuiler.setCancelable(false);

                                retryDialogBuiler.setPositiveButton(getString(R.string.str_text_yes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        onPostMessage(null);
                                    }
                                });

                                retryDialogBuiler.setNegativeButton(getString(R.string.str_text_no), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        finish();
                                    }
                                });
                                AlertDialog confirmationDialog = retryDialogBuiler.create();
                                confirmationDialog.show();
                            }
                        }

                    } catch (JSONException e) {
                        prgDialog.dismiss();
                        Toast.makeText(mCtx, getString(R.string.str_txt_invalid_response_from_server), Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray responseArray) {
                    try {
                        // Raw JSON response.
                        prgDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // When Http response code other than 200
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    TrackEventsUtil.trackEvent(mCtx, "API call", "replyticket", "A0025", 400);
                    // Default text is the throwable message plus the status. For example, a 503
                    // with message "Service Unavailable" shows "Service Unavailable: 503". Only 0,
                    // 404 and 500 are replaced with localized strings.
                    String message = throwable.getMessage() + ": " + statusCode;

                    switch (statusCode) {
                        case 0: {
                            message = getString(R.string.str_error_0);
                            break;
                        }
                        case 404: {
                            message = getString(R.string.str_error_404);
                            break;
                        }
                        // When Http response code is '500'
                        case 500: {
                            message = getString(R.string.str_error_500);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    try {
                        prgDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The toast gives the cause, and the dialog after it offers the same Yes/No
                    // retry choice as a server-reported failure.
                    Toast.makeText(mCtx, message, Toast.LENGTH_LONG).show();
                    final AlertDialog.Builder retryDialogBuiler = new AlertDialog.Builder(ViewTicketActivity.this);
                    retryDialogBuiler.setTitle(getString(R.string.str_txt_error_title));
                    retryDialogBuiler.setMessage(getString(R.string.str_unable_to_send_message) + "\n" + getString(R.string.str_txt_do_you_want_to_retry));
                    retryDialogBuiler.setCancelable(false);
                    retryDialogBuiler.setPositiveButton(getString(R.string.str_text_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            onPostMessage(null);
                        }
                    });

                    retryDialogBuiler.setNegativeButton(getString(R.string.str_text_no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            finish();
                        }
                    });
                    AlertDialog confirmationDialog = retryDialogBuiler.create();
                    confirmationDialog.show();
                }


                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    TrackEventsUtil.trackEvent(mCtx, "API call", "replyticket", "A0025", 400);
                    String message = throwable.getMessage() + ": " + statusCode;
                    switch (statusCode) {
                        case 0: {
                            message = getString(R.string.str_error_0);
                            break;
                        }
                        case 404: {
                            message = getString(R.string.str_error_404);
                            break;
                        }
                        // When Http response code is '500'
                        case 500: {
                            message = getString(R.string.str_error_500);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    try {
                        prgDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(mCtx, message, Toast.LENGTH_LONG).show();
                    final AlertDialog.Builder retryDialogBuiler = new AlertDialog.Builder(ViewTicketActivity.this);
                    retryDialogBuiler.setTitle(getString(R.string.str_txt_error_title));
                    retryDialogBuiler.setMessage(getString(R.string.str_unable_to_send_message) + "\n" + getString(R.string.str_txt_do_you_want_to_retry));
                    retryDialogBuiler.setCancelable(false);
                    retryDialogBuiler.setPositiveButton(getString(R.string.str_text_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            onPostMessage(null);
                        }
                    });

                    retryDialogBuiler.setNegativeButton(getString(R.string.str_text_no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            finish();
                        }
                    });
                    AlertDialog confirmationDialog = retryDialogBuiler.create();
                    confirmationDialog.show();
                }
            });
        }
    }

    /**
     * Asks for all of this customer's tickets, not just this one. The whole set is saved locally
     * and this ticket's messages are then reread from the database. It is public and only called
     * after a successful reply.
     */
    public void getTicketsList() {
        TrackEventsUtil.trackEvent(mCtx, "API call", "customerTickets", "A0026", 100);

        // Http Request Params Object
        RequestParams params = new RequestParams();
        params.put("k", userDetail.getK());
        params.put("c", userDetail.getC());
        params.put("node_type", "Joispot".toLowerCase());
        params.put("app_name", "Android");
        params.put("call_from", "dashboard");
        params.put("op", "customerTickets");
        params.put("request_from", "3");
        params.put("lang", persistLangHelper.getCurrentPersistLang());

        // This call goes to the mobile API URL rather than the reseller URL used for replies. It
        // also passes an extra 300000 argument through to the request helper.
        AndroidAsyncHttp.post(mCtx, getString(R.string.mobile_api_url), 300000, params, new JsonHttpResponseHandler() {
            // When Http response code is '200'
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The field is cleared and the keyboard hidden before the payload is checked, so
                // this happens even when the response turns out to be a session timeout.
                EditText txtMessage = (EditText) findViewById(R.id.txtMessage);
                txtMessage.setText("");
                txtMessage.clearFocus();

                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(txtMessage.getWindowToken(), 0);

                try {
                    // The timeout branch dismisses the progress dialog before the logout dialog
                    // is shown.
                    if (response.has("error") && response.getJSONObject("data").getString("result").equalsIgnoreCase("timeout")) {
                        prgDialog.dismiss();
                        logoutUserAndShowAlertDialog();
                    } else {
                        // Parsing and the database write run on a background thread. The raw
                        // response is passed as text, and doInBackground parses it again there.
                        TicketsDataSaver ticketsDataSaver = new TicketsDataSaver();
                        ticketsDataSaver.execute(new String[]{response.toString()});
                    }
                } catch (JSONException e) {
                    prgDialog.dismiss();
                    // Unlike the reply handler, this message is a literal string and is not taken
                    // from resources.
                    Toast.makeText(mCtx, "Error occurred. Invalid response from Server", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }

            }

            // When Http response code other than 200
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Unlike the reply failure, a failed refresh shows only a toast with no retry,
                // because the reply itself was already accepted.
                TrackEventsUtil.trackEvent(mCtx, "API call", "customerTickets", "A0026", 400);
                String message = throwable.getMessage() + ": " + statusCode;
                switch (statusCode) {
                    case 0: {
                        message = getString(R.string.str_error_0);
                        break;
                    }
                    case 404: {
                        message = getString(R.string.str_error_404);
                        break;
                    }
                    // When Http response code is '500'
                    case 500: {
                        message = getString(R.string.str_error_500);
                        break;
                    }
                    default: {
                        break;
                    }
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
                TrackEventsUtil.trackEvent(mCtx, "API call", "customerTickets", "A0026", 400);
                String message = throwable.getMessage() + ": " + statusCode;
                switch (statusCode) {
                    case 0: {
                        message = getString(R.string.str_error_0);
                        break;
                    }
                    case 404: {
                        message = getString(R.string.str_error_404);
                        break;
                    }
                    // When Http response code is '500'
                    case 500: {
                        message = getString(R.string.str_error_500);
                        break;
                    }
                    default: {
                        break;
                    }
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

    /**
     * Runs in order: doInBackground turns the response into Ticket objects and stores them, then
     * onPostExecute, on the UI thread, reloads and appends this ticket's messages. The result is
     * false only when the response JSON cannot be parsed.
     */
    private class TicketsDataSaver extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            boolean result = true;
            try {
                JSONObject responseObject = new JSONObject(params[0]);
                // A missing "data" array throws and gives false. An empty one writes nothing and
                // still gives true, so the screen reloads from what is already stored.
                JSONArray arr = responseObject.getJSONArray("data");
                if (arr.length() > 0) {
                    ArrayList<Ticket> ticketsList = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject jsonObject = (JSONObject) arr.getJSONObject(i);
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
                        // The ticket's comment thread is kept as one string field. It is what
                        // getTicketMessages later returns as a JSON array string.
                        ticket.setTicketMessages(jsonObject.getString("billing_ticket_comment"));
                        ticket.setAvailabilityId(jsonObject.getString("availability_id"));

                        ticketsList.add(ticket);
                    }
                    // All tickets are written in one call, after the loop, so one bad entry means
                    // none of them are stored.
                    dbHelper.insertTickets(ticketsList);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                TrackEventsUtil.trackEvent(mCtx, "API call", "customerTickets", "A0026", 200);
                // Reads back the messages just written for this ticket, which now include the
                // newly sent reply.
                ticketMessages = dbHelper.getTicketMessages(new String[]{ticketId});

                if (ticketMessages.length() > 0) {
                    try {
                        JSONArray ticketMessageArray = new JSONArray(ticketMessages);
                        if (ticketMessageArray.length() > 0) {

                            // This local collection shadows the String field of the same name for
                            // the rest of this block.
                            Collection<TicketMessage> ticketMessages = new ArrayList<TicketMessage>();

                            for (int j = 0; j < ticketMessageArray.length(); j++) {
                                JSONObject ticketMessageObject = ticketMessageArray.getJSONObject(j);

                                TicketMessage ticketMessage = new TicketMessage();
                                ticketMessage.setCommentId(ticketMessageObject.getString("comment_id"));
                                ticketMessage.setAssignerId(ticketMessageObject.getString("assigner_id"));
                                ticketMessage.setAssigneeId(ticketMessageObject.getString("assignee_id"));
                                ticketMessage.setDeptId(ticketMessageObject.getString("dept_id"));
                                ticketMessage.setMessage(ticketMessageObject.getString("message"));
                                ticketMessage.setStatusType(ticketMessageObject.getString("status_type"));
                                ticketMessage.setCommentType(ticketMessageObject.getString("comment_type"));
                                ticketMessage.setStartTime(ticketMessageObject.getString("start_time"));
                                ticketMessage.setDuration(ticketMessageObject.getString("duration"));
                                ticketMessages.add(ticketMessage);
                            }

                            // A ticket opened with no stored messages has no list or adapter yet
                            if (ticketMessagesArrayList == null || adapter == null) {
                                ticketMessagesArrayList = new ArrayList<>();
                                adapter = new TicketMessageListAdapter(mCtx, ticketMessagesArrayList, profilePicUrl, userDetail.getK(), userDetail.getDisplayName());
                                ((ListView) findViewById(R.id.listTicketMessages)).setAdapter(adapter);
                            }

                            // Append only the messages not already shown
                            ticketMessages.removeAll(ticketMessagesArrayList);

                            ticketMessagesArrayList.addAll(ticketMessages);

                            // The adapter still holds ticketMessagesArrayList, so notifying it is
                            // enough to show the appended rows. Scrolling then moves to the new
                            // last position, 3 in that example.
                            adapter.notifyDataSetChanged();
                            ListView listTicketMessages = (ListView) findViewById(R.id.listTicketMessages);
                            listTicketMessages.setSelection(ticketMessagesArrayList.size() - 1);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        TrackEventsUtil.trackEvent(mCtx, "API call", "customerTickets", "A0026", 300);
                    }
                }
            }

            // Runs on every path, including a failed parse, and closes the dialog that was opened
            // when the reply request started.
            prgDialog.dismiss();
        }
    }

    /**
     * Clears the app data, cancels alarms and geofences, resets preferences and
     * asks the user to log in again.
     */
    private void logoutUserAndShowAlertDialog() {
        // Clear app data
        Dalnovan appInstance = Dalnovan.getInstance();
        // Everything below runs only if clearing the app data reports success. On false, nothing
        // is released, cancelled or shown, and the user stays on this screen.
        boolean result = appInstance.clearApplicationData();

        if (result) {
            // Release database helper
            DatabaseHelper.releaseInstance();

            // Cancel all alarms
            Alarm alarm = new Alarm();
            // Three separate receivers schedule their own alarms, and each is cancelled through a
            // new instance of its class.
            alarm.cancelAlarm(mCtx);
            BackgroundLocationReceptor backgroundLocationReceptor = new BackgroundLocationReceptor();
            backgroundLocationReceptor.cancelAlarm(mCtx);
            NotifiedLocationCleaner notifiedLocationCleaner = new NotifiedLocationCleaner();
            notifiedLocationCleaner.cancelAlarm(mCtx);

            //Remove All Geofences
            GeofenceController.getInstance().removeAllGeofences(geofenceControllerListener);

            // Reset Preferences
            final SharedPreferences sharedPrefs = getSharedPreferences("SyncDate", 0);
            // commit writes synchronously, so these six preference files are empty before the
            // dialog appears.
            sharedPrefs.edit().clear().commit();

            final SharedPreferences loginCompletePrefs = getSharedPreferences("loginComplete", 0);
            loginCompletePrefs.edit().clear().commit();

            final SharedPreferences resetSyncDataPrefs = getSharedPreferences("resetSyncData", 0);
            resetSyncDataPrefs.edit().clear().commit();

            final SharedPreferences lastLoginTsPrefs = getSharedPreferences("lastLoginTs", 0);
            lastLoginTsPrefs.edit().clear().commit();

            final SharedPreferences reverifyOtpPrefs = getSharedPreferences("reverifyOtp", 0);
            reverifyOtpPrefs.edit().clear().commit();

            final SharedPreferences otpLengthPrefs = getSharedPreferences("otpLength", 0);
            otpLengthPrefs.edit().clear().commit();

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
            final View dialogView = getLayoutInflater().inflate(R.layout.alert_dialog_ok, null);

            // Not cancellable, so the only way out is the OK button, which leads to login.
            builder.setView(dialogView).setCancelable(false);

            final android.support.v7.app.AlertDialog alertDialog = builder.create();

            TextView lblTitle = (TextView) dialogView.findViewById(R.id.lblTitle);
            lblTitle.setText(R.string.str_session_expired);

            TextView lblContent = (TextView) dialogView.findViewById(R.id.lblContent);
            lblContent.setText(R.string.str_your_session_has_expired_please_login_again);

            Button btnPositive = (Button) dialogView.findViewById(R.id.btnPositive);
            btnPositive.setText(R.string.str_ok);

            btnPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();

                    // Result code 3000 lets the activity that started this screen tell that the
                    // session ended. It is set before finish so it is delivered.
                    setResult(Constants.RESULT_SESSION_EXPIRED);
                    finish();

                    Intent loginActivityIntent = new Intent(mCtx, LoginActivity.class);
                    // Login is started after finish. This screen is already leaving, so Back from
                    // login does not return here.
                    startActivity(loginActivityIntent);
                }
            });

            alertDialog.show();
        }
    }

    /**
     * Listener passed to geofence removal at logout. Added and removed events are ignored, and
     * errors are tagged with this class name and stored through the database helper.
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
