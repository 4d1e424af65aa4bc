/*
 * Lets a signed-in user file a support ticket, optionally tied to a place, and then refreshes the
 * stored ticket list. onCreate loads the user, services and ticket subjects from the local
 * database, fills the subject spinner, and tries to fix the place by matching the connected Wi-Fi
 * BSSID to a stored location. createTicket asks for fine-location permission through Dexter, reads
 * the device position, fills the host name fields with stored locations within 100 metres, and
 * then calls sendMessage. sendMessage reads the subject, host name and position fields set by the
 * earlier steps and posts the ticket. On success, getTicketsList fetches the ticket list and
 * TicketsDataSaver stores it before the screen closes, while a session-timeout reply clears app
 * data and sends the user to login.
 */
package com.dalnovan.app.view;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dalnovan.app.R;
import com.dalnovan.app.application.Dalnovan;
import com.dalnovan.app.geofencing.GeofenceController;
import com.dalnovan.app.helper.DatabaseHelper;
import com.dalnovan.app.helper.LocationHelper;
import com.dalnovan.app.helper.PersistLangHelper;
import com.dalnovan.app.model.CodeLog;
import com.dalnovan.app.model.Locations;
import com.dalnovan.app.model.Services;
import com.dalnovan.app.model.Ticket;
import com.dalnovan.app.model.TicketSubject;
import com.dalnovan.app.model.UserDetail;
import com.dalnovan.app.network.AndroidAsyncHttp;
import com.dalnovan.app.receivers.Alarm;
import com.dalnovan.app.receivers.BackgroundLocationReceptor;
import com.dalnovan.app.receivers.NotifiedLocationCleaner;
import com.dalnovan.app.util.Constants;
import com.dalnovan.app.util.TrackEventsUtil;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateTicketActivity extends AppCompatActivity {

    /**
     * Reference to this activity, used as the Context inside the anonymous listeners and the
     * AsyncTask, where "this" would mean the inner object.
     */
    private CreateTicketActivity mCtx;
    /**
     * One non-cancelable dialog shared by the create request and the ticket-list refresh that
     * follows it, so whichever step ends the flow must dismiss it.
     */
    private ProgressDialog prgDialog;
    private DatabaseHelper dbHelper;
    private UserDetail userDetail;
    /**
     * Same order as the spinner's labels, so a spinner position indexes straight into this list to
     * get the tag id and subject.
     */
    private ArrayList<TicketSubject> ticketSubjectsArrayList;
    private Toolbar toolbar;
    /**
     * Last fix read in createTicket; null until the permission and location-enabled path has run
     * at least once. sendMessage sends 0,0 while it is null.
     */
    private Location currentLocation;
    /**
     * Set only from the TagLocationActivity result in onActivityResult.
     */
    private Locations selectedLocation;
    /**
     * sendMessage takes the service id from the first entry of this list.
     */
    private ArrayList<Services> servicesArrayList;
    private PersistLangHelper persistLangHelper;

    private Tracker mTracker;
    private String TAG = CreateTicketActivity.class.getName();

    /**
     * Request code for TagLocationActivity, checked in onActivityResult to pick out its result.
     */
    private static final int TAG_LOCATION = 1;

    /**
     * Empty until the spinner reports a selection; sendMessage refuses to send while it is empty
     * or "-1".
     */
    private String ticketSubjectTagId = "";
    private String ticketSubject = "";
    /**
     * Empty means no place chosen yet. It can be filled by a BSSID match in onCreate, by the
     * tag-location screen, or by the first stored location within 100 metres in createTicket.
     */
    private String selectedLocationHostName = "";
    /**
     * Comma-separated host names of stored locations found within 100 metres, sent alongside the
     * chosen host name.
     */
    private String suggestedLocationHostName = "";
    /**
     * BSSID that matched a stored location in onCreate; empty otherwise, and then reported as
     * "N/A" in the message details.
     */
    private String joispotBssid = "";
    /**
     * When true, onTagLocation does nothing, and createTicket recomputes the suggestions even when
     * location services are off.
     */
    private boolean isLocationSetByBssid = false;

    SharedPreferences sharedPrefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_ticket);

        mCtx = this;

        /**
         * Init GeofenceController
         */
        GeofenceController.getInstance().init(mCtx);

        // Records a screen view on the app's analytics tracker each time the activity is created.
        Dalnovan application = (Dalnovan) getApplication();
        mTracker = application.getDefaultTracker();
        mTracker.setScreenName("Create new ticket");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        // Non-null here because setSupportActionBar was just given the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_left_white);

        getSupportActionBar().setTitle(R.string.str_tickets);

        prgDialog = new ProgressDialog(mCtx);

        // The user cannot close it with back or an outside tap, so only the network handlers and
        // TicketsDataSaver close it.
        prgDialog.setCancelable(false);

        dbHelper = DatabaseHelper.getHelper(mCtx);
        userDetail = dbHelper.getUserDetail();
        servicesArrayList = dbHelper.getServices();
        persistLangHelper = new PersistLangHelper(mCtx);

        // Labels are added in the same order as ticketSubjectsArrayList, which keeps spinner
        // positions and list indexes aligned.
        ArrayList<String> ticketSubjects = new ArrayList<String>();

        ticketSubjectsArrayList = dbHelper.getTicketSubjects();

        for (TicketSubject ticketSubject : ticketSubjectsArrayList) {
            ticketSubjects.add(ticketSubject.getTicketSubject());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mCtx, android.R.layout.simple_spinner_item, ticketSubjects);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Spinner cmbTicketSubjects = (Spinner) findViewById(R.id.cmbTicketSubjects);

        cmbTicketSubjects.setAdapter(adapter);

        // The spinner also reports its initial position, so the first subject is picked up without
        // a tap. With an empty subject list nothing is ever selected, and the tag id stays empty.
        cmbTicketSubjects.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Position comes from the adapter built from ticketSubjectsArrayList, so the same
                // index is valid in both.
                ticketSubjectTagId = ticketSubjectsArrayList.get(position).getTagId();
                ticketSubject = ticketSubjectsArrayList.get(position).getTicketSubject();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        /**
         * Get BSSID and set as an location id if valid
         */

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // getBSSID returns null when the device is not connected to Wi-Fi, which the check below
        // covers.
        String bssid = wifiInfo.getBSSID();

        if (bssid != null) {
            // Only a BSSID that maps to a stored location fixes the place. An unknown network
            // leaves the fields empty, so the user can tag a place or get suggestions.
            Locations location = dbHelper.getLocationForBssid(bssid);

            if (location != null) {
                joispotBssid = bssid;
                isLocationSetByBssid = true;
                // Because the host name is now non-empty, createTicket skips the nearby-location
                // search that fills an empty selection.
                selectedLocationHostName = location.getLocationHostName();
            }
        }

        TrackEventsUtil.trackEvent(mCtx, "Screen load", "Create ticket screen", "P0017", -1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        // The send action calls sendMessage directly and skips the permission and location step in
        // createTicket, so it sends whatever position and host name the fields already hold.
        if (id == R.id.action_send) {
            sendMessage();
            return true;
        }

        // The home arrow closes the screen without sending; the event is tracked after finish
        // because finish does not end the method.
        if (id == android.R.id.home) {
            finish();

            TrackEventsUtil.trackEvent(mCtx, "Button tap", "Back tapped", "B0052", -1);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or unrelated result leaves the previous selection in place. For RESULT_OK,
        // the returned intent is expected to carry both extras.
        if (requestCode == TAG_LOCATION && resultCode == RESULT_OK) {
            selectedLocation = (Locations) data.getSerializableExtra("selectedLocation");
            selectedLocationHostName = data.getStringExtra("selectedLocationHostName");
        }
    }

    /**
     * Called after a ticket is created successfully, while the progress dialog is still showing.
     * Every path below either dismisses it or hands that job to TicketsDataSaver.
     */
    public void getTicketsList() {

        TrackEventsUtil.trackEvent(mCtx, "API call", "customerTickets", "A0024", 100);

        RequestParams params = new RequestParams();
        params.put("k", userDetail.getK());
        params.put("c", userDetail.getC());
        params.put("node_type", "Joispot".toLowerCase());
        params.put("app_name", "Android");
        params.put("call_from", "dashboard");
        params.put("op", "customerTickets");
        params.put("request_from", "3");
        params.put("lang", persistLangHelper.getCurrentPersistLang());

        AndroidAsyncHttp.post(mCtx, getString(R.string.mobile_api_url), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // The session-timeout reply is identified by an "error" key together with
                    // data.result equal to "timeout". Any other object reply is handed to
                    // TicketsDataSaver, which parses it off the UI thread.
                    if (response.has("error") && response.getJSONObject("data").getString("result").equalsIgnoreCase("timeout")) {
                        prgDialog.dismiss();
                        logoutUserAndShowAlertDialog();
                    } else {
                        // TicketsDataSaver dismisses the dialog and finishes the activity once the
                        // list is stored.
                        TicketsDataSaver ticketsDataSaver = new TicketsDataSaver();
                        ticketsDataSaver.execute(response.toString());
                    }
                } catch (JSONException e) {
                    prgDialog.dismiss();
                    Toast.makeText(mCtx, "Error occurred. Invalid response from Server", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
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
                TrackEventsUtil.trackEvent(mCtx, "API call", "customerTickets", "A0024", 400);

                // Default text for codes with no mapping. For example, a 403 shows the throwable
                // message followed by ": 403", while 0, 404 and 500 are replaced by their string
                // resources.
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
                }

                // Dismiss is wrapped so that an exception from it still lets the toast below show.
                try {
                    prgDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Toast.makeText(mCtx, message, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                TrackEventsUtil.trackEvent(mCtx, "API call", "customerTickets", "A0024", 400);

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
     * Click handler wired from the layout. All position and suggestion work happens in the Dexter
     * callbacks, which end in sendMessage or in a dialog.
     */
    public void createTicket(View view) {

        // While a Dexter request is pending, another tap does nothing, so prompts do not stack.
        if (!Dexter.isRequestOngoing()) {
            Dexter.checkPermission(new PermissionListener() {
                @Override
                public void onPermissionGranted(PermissionGrantedResponse response) {
                    LocationHelper locationHelper = new LocationHelper(mCtx);

                    // With location services on, a fresh fix is read on every tap and overwrites
                    // any earlier currentLocation.
                    if (locationHelper.isLocationEnabled()) {
                        currentLocation = locationHelper.getLocation();

                        // Suggestions are computed only when no place has been chosen, by BSSID or
                        // by the tag screen. A chosen place is sent unchanged, with whatever
                        // suggestion string it already has.
                        if (selectedLocationHostName != null && selectedLocationHostName.length() == 0) {
                            if (currentLocation != null) {
                                // Candidates come from the database for the current coordinates.
                                // The loop below treats them in the returned order.
                                ArrayList<Locations> locationsArrayList = dbHelper.getLocationsForTicket(currentLocation.getLatitude(), currentLocation.getLongitude());

                                // Suggest nearest location if any of them are radius in within 100 metres of current location
                                if (locationsArrayList.size() > 0) {
                                    for (Locations locationsObj : locationsArrayList) {
                                        try {
                                            Location destLocation = new Location("DestinationLocation");

                                            destLocation.setLatitude(Double.parseDouble(locationsObj.getLatitude()));
                                            destLocation.setLongitude(Double.parseDouble(locationsObj.getLongitude()));

                                            // distanceTo returns metres, so the 100 below is a
                                            // 100-metre radius.
                                            double distanceForCurrentLocation = currentLocation.distanceTo(destLocation);

                                            // Stores the distance rounded to two decimals, for
                                            // example 57.3468 becomes "57.35" and then 57.35. The
                                            // English locale keeps the decimal point that
                                            // Double.valueOf needs.
                                            locationsObj.setDistance(Double.valueOf(String.format(Locale.ENGLISH, "%.2f", distanceForCurrentLocation)));

                                            if (distanceForCurrentLocation <= 100) {
                                                // The first location within range becomes both the
                                                // chosen host and the start of the suggestion list.
                                                if (selectedLocationHostName.length() == 0) {
                                                    selectedLocationHostName = locationsObj.getLocationHostName();
                                                    suggestedLocationHostName = locationsObj.getLocationHostName();
                                                } else {
                                                    // Each later match is appended after a comma. For
                                                    // example, A at 40 m and B at 80 m give selected "A"
                                                    // and suggested "A,B".
                                                    suggestedLocationHostName += "," + locationsObj.getLocationHostName();
                                                }
                                            } else {
                                                // The first location beyond 100 metres ends the
                                                // loop, so no later entry is checked. With A at 40
                                                // m, C at 140 m and D at 60 m, only A is suggested.
                                                break;
                                            }
                                        } catch (NumberFormatException e) {
                                            Log.e("TabLoc: LATLONG PARSING", "Invalid double found. Ignoring.\n" + locationsObj.getLatitude() + " " +
                                                    locationsObj.getLongitude());
                                        }
                                    }
                                }
                            }
                        }

                        // Sends even when nothing was found nearby, and then host_name goes out
                        // empty.
                        sendMessage();
                    } else {
                        // Location services are off. Without any chosen place the ticket is
                        // blocked and the user is asked to turn location on.
                        if (selectedLocationHostName.length() == 0) {
                            showAlertDialog("Turn on location", mCtx.getString(R.string.str_location_is_required_to_create_ticket), "OK");
                        } else {
                            // A BSSID-fixed place still gets suggestions rebuilt from the fix kept
                            // from an earlier tap, if any. The list is cleared first so repeated
                            // taps do not keep appending.
                            if (isLocationSetByBssid) {
                                suggestedLocationHostName = "";

                                if (currentLocation != null) {
                                    ArrayList<Locations> locationsArrayList = dbHelper.getLocationsForTicket(currentLocation.getLatitude(), currentLocation.getLongitude());

                                    // Suggest nearest location if any of them are radius in within 100 metres of current location
                                    if (locationsArrayList.size() > 0) {
                                        for (Locations locationsObj : locationsArrayList) {
                                            try {
                                                Location destLocation = new Location("DestinationLocation");

                                                destLocation.setLatitude(Double.parseDouble(locationsObj.getLatitude()));
                                                destLocation.setLongitude(Double.parseDouble(locationsObj.getLongitude()));

                                                double distanceForCurrentLocation = currentLocation.distanceTo(destLocation);

                                                locationsObj.setDistance(Double.valueOf(String.format(Locale.ENGLISH, "%.2f", distanceForCurrentLocation)));

                                                if (distanceForCurrentLocation <= 100) {
                                                    // The host is already set by BSSID here, so in
                                                    // practice every match within range goes only into
                                                    // the suggestion list.
                                                    if (selectedLocationHostName.length() == 0) {
                                                        selectedLocationHostName = locationsObj.getLocationHostName();
                                                        suggestedLocationHostName = locationsObj.getLocationHostName();
                                                    } else {
                                                        // A comma is added only when the list already has an
                                                        // entry. For example, matches A then B give "A,B",
                                                        // not ",A,B".
                                                        suggestedLocationHostName += (suggestedLocationHostName.length() > 0 ? "," : "") + locationsObj.getLocationHostName();
                                                    }
                                                } else {
                                                    break;
                                                }
                                            } catch (NumberFormatException e) {
                                                Log.e("TabLoc: LATLONG PARSING", "Invalid double found. Ignoring.\n" + locationsObj.getLatitude() + " " +
                                                        locationsObj.getLongitude());
                                            }
                                        }
                                    }
                                }

                                sendMessage();
                            } else {
                                // Place chosen on the tag screen with location off: sent with the
                                // stored fields as they are.
                                sendMessage();
                            }
                        }
                    }
                }

                @Override
                public void onPermissionDenied(PermissionDeniedResponse response) {
                    // check for permanent denial of permission
                    if (response.isPermanentlyDenied()) {
                        showLocationHelpAlertDialog(getString(R.string.str_allow_location),
                                mCtx.getString(R.string.str_enable_location),
                                getString(R.string.str_go_to_settings));
                    } else {
                        Toast.makeText(mCtx, mCtx.getString(R.string.str_location_permission_is_required_to_create_ticket), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                    // Shows the reason first. The request resumes only when the user presses OK in
                    // that dialog.
                    showAllowLocationAlertDialog(token, "Allow location", mCtx.getString(R.string.str_location_permission_is_required_to_create_ticket), "OK");
                }
            }, Manifest.permission.ACCESS_FINE_LOCATION);
        }


    }

    /**
     * Validates the subject and message, appends device details, and posts the ticket. It can be
     * reached from the send action, from createTicket, or from a retry button.
     */
    public void sendMessage() {
        EditText txtTicketContent = (EditText) findViewById(R.id.txtTicketContent);

        String ticketContent = txtTicketContent.getText().toString();

        // Stay 0 when there is no fix, which the details below report as "N/A" and the request
        // sends as 0.
        double latitude = 0d, longitude = 0d;

        if (currentLocation != null) {
            latitude = currentLocation.getLatitude();
            longitude = currentLocation.getLongitude();
        }

        // Empty means the spinner never reported a selection. "-1" is rejected the same way, and
        // both paths stop here with a toast.
        if (ticketSubjectTagId.length() == 0 || ticketSubjectTagId.equalsIgnoreCase("-1")) {
            Toast.makeText(mCtx, getString(R.string.str_select_ticket_subject), Toast.LENGTH_LONG).show();
        } else {
            if (ticketContent.length() == 0) {
                txtTicketContent.setError("Please enter ticket message");
            } else {
                // Clears an error left by an earlier empty attempt.
                txtTicketContent.setError(null);

                // Adds a details footer. With no BSSID and no fix it reads "BSSID: N/A" and
                // "Location: N/A, N/A". The text is rebuilt from the field on each call, so
                // retries never add the footer twice.
                ticketContent = ticketContent + "\n\nAdditional Details -\n" +
                        "BSSID: " + (joispotBssid.length() > 0 ? joispotBssid : "N/A") + "\n" +
                        "Location: " + (latitude != 0d ? latitude : "N/A") + ", " + (longitude != 0d ? longitude : "N/A");

                TrackEventsUtil.trackEvent(mCtx, "Button tap", "Create support request tapped", "B0053", -1);

                TrackEventsUtil.trackEvent(mCtx, "API call", "create_user_ticket", "A0023", 100);

                RequestParams params = new RequestParams();
                params.put("k", userDetail.getK());
                params.put("c", userDetail.getC());
                // Needs at least one stored service, because the first entry's id is sent as sid.
                params.put("sid", servicesArrayList.get(0).getServicesId());
                params.put("sub", ticketSubject);
                params.put("msg", ticketContent);
                params.put("did", "5");
                params.put("ticket_tag_id", ticketSubjectTagId);
                params.put("call_from", "dashboard");
                params.put("user_info_id", userDetail.getUserInfoId());
                params.put("op", "create_user_ticket");
                params.put("request_from", "3");
                // Either may be an empty string when no place was chosen or found.
                params.put("host_name", selectedLocationHostName);
                params.put("suggested_host_name", suggestedLocationHostName);
                params.put("latitude", latitude);
                params.put("longitude", longitude);
                params.put("lang", persistLangHelper.getCurrentPersistLang());

                // Posted to a different endpoint than the ticket-list refresh.
                AndroidAsyncHttp.post(mCtx, getString(R.string.api_reseller_url), params, new JsonHttpResponseHandler() {

                    @Override
                    public void onStart() {
                        // The dialog is shown when the request starts, so a retry from the error
                        // dialog shows it again.
                        super.onStart();

                        // The progress dialog is shown here and dismissed only by the response
                        // handlers or by TicketsDataSaver once the ticket list refresh ends.
                        prgDialog.setMessage(getString(R.string.str_create_new_ticket));
                        prgDialog.show();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                        try {
                            // A reply without "result" throws and is handled by the catch below as
                            // an invalid response.
                            String result = response.getString("result");

                            if (result.equalsIgnoreCase("success")) {
                                TrackEventsUtil.trackEvent(mCtx, "API call", "create_user_ticket", "A0023", 200);

                                Toast.makeText(mCtx, getString(R.string.str_ticket_created_sucessfully), Toast.LENGTH_LONG).show();

                                // After a successful create, the dialog stays open while the
                                // ticket list is fetched. The activity finishes only once
                                // TicketsDataSaver has stored the list.
                                getTicketsList();
                            } else {
                                // Every non-success reply closes the dialog before choosing
                                // between the timeout logout and the retry prompt.
                                prgDialog.dismiss();

                                // Same timeout test as in getTicketsList: an "error" key with
                                // data.result equal to "timeout".
                                if (response.has("error") && response.getJSONObject("data").getString("result").equalsIgnoreCase("timeout")) {
                                    logoutUserAndShowAlertDialog();
                                } else {
                                    TrackEventsUtil.trackEvent(mCtx, "API call", "create_user_ticket", "A0023", 300);

                                    AlertDialog.Builder retryDialogBuiler;
                                    retryDialogBuiler = new AlertDialog.Builder(CreateTicketActivity.this);
                                    retryDialogBuiler.setTitle(getString(R.string.str_txt_error_title));
                                    retryDialogBuiler.setMessage(getString(R.string.str_unable_to_create_ticket) + "\n" +
                                            getString(R.string.str_txt_do_you_want_to_retry));
                                    retryDialogBuiler.setCancelable(false);
                                    retryDialogBuiler.setPositiveButton(getString(R.string.str_text_yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            CreateTicketActivity.this.sendMessage();
                                        }
                                    });
                                    retryDialogBuiler.setNegativeButton(getString(R.string.str_text_no), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            // No gives up and closes the screen without a ticket.
                                            dialog.cancel();
                                            finish();
                                        }
                                    });


                                    android.app.AlertDialog confirmationDialog = retryDialogBuiler.create();
                                    confirmationDialog.show();
                                }
                            }
                        } catch (JSONException e) {
                            // A reply that cannot be parsed also dismisses the progress dialog
                            // before the message is shown.
                            prgDialog.dismiss();
                            Toast.makeText(mCtx, getString(R.string.str_txt_invalid_response_from_server), Toast.LENGTH_LONG).show();
                            e.printStackTrace();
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
                        TrackEventsUtil.trackEvent(mCtx, "API call", "create_user_ticket", "A0023", 400);

                        // Same code-to-message mapping as getTicketsList. Unlike there, a toast is
                        // followed by a retry prompt.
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
                        }

                        try {
                            prgDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Toast.makeText(mCtx, message, Toast.LENGTH_LONG).show();

                        AlertDialog.Builder retryDialogBuiler;
                        retryDialogBuiler = new AlertDialog.Builder(CreateTicketActivity.this);
                        retryDialogBuiler.setTitle(getString(R.string.str_txt_error_title));
                        retryDialogBuiler.setMessage(getString(R.string.str_unable_to_create_ticket) + "\n" +
                                getString(R.string.str_txt_do_you_want_to_retry));
                        retryDialogBuiler.setCancelable(false);
                        retryDialogBuiler.setPositiveButton(getString(R.string.str_text_yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                CreateTicketActivity.this.sendMessage();
                            }
                        });
                        retryDialogBuiler.setNegativeButton(getString(R.string.str_text_no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                finish();
                            }
                        });


                        android.app.AlertDialog confirmationDialog = retryDialogBuiler.create();
                        confirmationDialog.show();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        TrackEventsUtil.trackEvent(mCtx, "API call", "create_user_ticket", "A0023", 400);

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
                        }

                        try {
                            prgDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Toast.makeText(mCtx, message, Toast.LENGTH_LONG).show();

                        AlertDialog.Builder retryDialogBuiler;
                        retryDialogBuiler = new AlertDialog.Builder(CreateTicketActivity.this);
                        retryDialogBuiler.setTitle(getString(R.string.str_txt_error_title));
                        retryDialogBuiler.setMessage(getString(R.string.str_unable_to_create_ticket) + "\n" +
                                getString(R.string.str_txt_do_you_want_to_retry));
                        retryDialogBuiler.setCancelable(false);
                        retryDialogBuiler.setPositiveButton(getString(R.string.str_text_yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                CreateTicketActivity.this.sendMessage();
                            }
                        });
                        retryDialogBuiler.setNegativeButton(getString(R.string.str_text_no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                finish();
                            }
                        });


                        android.app.AlertDialog confirmationDialog = retryDialogBuiler.create();
                        confirmationDialog.show();
                    }
                });
            }
        }
    }

    /**
     * Opens the place picker only when Wi-Fi did not fix the place. Its result returns through
     * onActivityResult with TAG_LOCATION.
     */
    public void onTagLocation(View view) {
        if (!isLocationSetByBssid) {
            Intent intent = new Intent(mCtx, TagLocationActivity.class);
            startActivityForResult(intent, TAG_LOCATION);
        }
    }

    /**
     * Parses and stores the ticket list off the UI thread, then closes the progress dialog and the
     * activity on the UI thread.
     */
    private class TicketsDataSaver extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            boolean result = true;

            try {
                // params[0] is the full reply object as text, passed from getTicketsList.
                JSONObject obj = new JSONObject(params[0]);

                // A missing or non-array "data" throws and is reported as a failed save.
                JSONArray arr = obj.getJSONArray("data");

                // An empty array stores nothing but keeps result true, so the screen still closes.
                if (arr.length() > 0) {

                    ArrayList<Ticket> ticketsList = new ArrayList<Ticket>();

                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject jsonObject = arr.getJSONObject(i);

                        // Every listed key is read with getString, so one missing key in any entry
                        // aborts the whole list. Nothing is inserted, because the insert happens
                        // after the loop.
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

                    dbHelper.insertTickets(ticketsList);

                }
            } catch (JSONException e) {
                e.printStackTrace();

                result = false;

                // Parse failures are tracked with their own status 300, separate from network
                // failures (400).
                TrackEventsUtil.trackEvent(mCtx, "API call", "customerTickets", "A0024", 300);
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Always dismissed here, because the create flow left the dialog open for this step.
            prgDialog.dismiss();

            // The activity closes only after a successful save. On a parse failure it stays open
            // with no message shown.
            if (result) {
                TrackEventsUtil.trackEvent(mCtx, "API call", "customerTickets", "A0024", 200);

                finish();
            }
        }
    }

    /**
     * Shows a one-button dialog from the shared custom layout; the button only closes it.
     */
    private void showAlertDialog(String title, String content, String buttonText) {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(mCtx);

        View view = getLayoutInflater().inflate(R.layout.alert_dialog_ok, null);

        builder.setView(view).setCancelable(false);

        // Created before the button is wired so the click listener can dismiss this instance.
        final android.support.v7.app.AlertDialog alertDialog = builder.create();

        TextView lblTitle = (TextView) view.findViewById(R.id.lblTitle);
        lblTitle.setText(title);

        TextView lblContent = (TextView) view.findViewById(R.id.lblContent);
        lblContent.setText(content);

        Button btnPositive = (Button) view.findViewById(R.id.btnPositive);
        btnPositive.setText(buttonText);

        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Dialog for Dexter's rationale callback. It cannot be cancelled, so the only way out is the
     * button, which always resumes the pending request when a token is present.
     */
    private void showAllowLocationAlertDialog(final PermissionToken token, String title, String content, String buttonText) {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(mCtx);

        View view = getLayoutInflater().inflate(R.layout.alert_dialog_ok, null);

        builder.setView(view).setCancelable(false);

        final android.support.v7.app.AlertDialog alertDialog = builder.create();

        TextView lblTitle = (TextView) view.findViewById(R.id.lblTitle);
        lblTitle.setText(title);

        TextView lblContent = (TextView) view.findViewById(R.id.lblContent);
        lblContent.setText(content);

        Button btnPositive = (Button) view.findViewById(R.id.btnPositive);
        btnPositive.setText(buttonText);

        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();

                if (token != null) {
                    token.continuePermissionRequest();
                }
            }
        });

        alertDialog.show();
    }

    /**
     * Left cancelable, unlike the other dialogs. The button opens this app's system settings page
     * where the permission can be granted.
     */
    private void showLocationHelpAlertDialog(String title, String content, String buttonText) {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(mCtx);

        View view = getLayoutInflater().inflate(R.layout.alert_dialog_ok, null);

        builder.setView(view);

        final android.support.v7.app.AlertDialog alertDialog = builder.create();

        TextView lblTitle = (TextView) view.findViewById(R.id.lblTitle);
        lblTitle.setText(title);

        TextView lblContent = (TextView) view.findViewById(R.id.lblContent);
        lblContent.setText(content);

        Button btnPositive = (Button) view.findViewById(R.id.btnPositive);
        btnPositive.setText(buttonText);

        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();

                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The "package" scheme with this app's package name targets its own details page.
                Uri uri = Uri.fromParts("package", mCtx.getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        });

        alertDialog.show();
    }

    /**
     * Runs on a session-timeout reply. Teardown and the login prompt happen only when
     * clearApplicationData reports success; otherwise nothing happens.
     */
    private void logoutUserAndShowAlertDialog() {
        Dalnovan appInstance = Dalnovan.getInstance();

        boolean result = appInstance.clearApplicationData();

        if (result) {
            // Release database instance
            DatabaseHelper.releaseInstance();

            // Cancel alarm
            Alarm alarm = new Alarm();
            alarm.cancelAlarm(mCtx);

            // Cancel alarm for BackgroundLocationReceptor
            BackgroundLocationReceptor backgroundLocationReceptor = new BackgroundLocationReceptor();
            backgroundLocationReceptor.cancelAlarm(mCtx);

            // Cancel alarm for NotifiedLocationCleaner
            NotifiedLocationCleaner notifiedLocationCleaner = new NotifiedLocationCleaner();
            notifiedLocationCleaner.cancelAlarm(mCtx);

            // Remove all geofences
            GeofenceController.getInstance().removeAllGeofences(geofenceControllerListener);

            // Each of these named preference files is emptied with commit, which writes
            // synchronously before the dialog is shown.
            SharedPreferences sharedPrefs = getSharedPreferences("SyncDate", Context.MODE_PRIVATE);
            sharedPrefs.edit().clear().commit();

            sharedPrefs = getSharedPreferences("loginComplete", Context.MODE_PRIVATE);
            sharedPrefs.edit().clear().commit();

            sharedPrefs = getSharedPreferences("resetSyncData", Context.MODE_PRIVATE);
            sharedPrefs.edit().clear().commit();

            sharedPrefs = getSharedPreferences("lastLoginTs", Context.MODE_PRIVATE);
            sharedPrefs.edit().clear().commit();

            sharedPrefs = getSharedPreferences("reverifyOtp", Context.MODE_PRIVATE);
            sharedPrefs.edit().clear().commit();

            sharedPrefs = getSharedPreferences("otpLength", Context.MODE_PRIVATE);
            sharedPrefs.edit().clear().commit();

            // Go to LoginActivity
            final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

            View view = getLayoutInflater().inflate(R.layout.alert_dialog_ok, null);

            // Not cancelable, so the only exit is OK, which leads to the login screen.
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
                public void onClick(View v) {
                    alertDialog.dismiss();

                    // The session-expired result code is set before finish so the calling activity
                    // receives it.
                    setResult(Constants.RESULT_SESSION_EXPIRED);
                    finish();

                    Intent loginActivityIntent = new Intent(mCtx, LoginActivity.class);

                    startActivity(loginActivityIntent);
                }
            });

            alertDialog.show();
        }
    }

    /**
     * Only errors are acted on: each one is tagged with this class name and stored as a code log.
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
