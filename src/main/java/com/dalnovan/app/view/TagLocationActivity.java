/*
 * Lets the user pick one stored location and returns it to the calling screen as the activity
 * result. onCreate asks for fine-location permission through Dexter. Once permission is granted,
 * it reads the current position into currentLocation and calls initializeLocationList, which shows
 * a list at once and also starts LocationsLoader. The loader builds the list again on a worker
 * thread. The result is either grouped into distance sections with header rows and sorted nearest
 * first, or flat with distance -1 when no position is known. That result replaces the shown list
 * and is copied into displayedLocations, which the tap handler and the text filter both read and
 * rebuild.
 */
package com.dalnovan.app.view;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dalnovan.app.R;
import com.dalnovan.app.adapters.LocationListAdapter;
import com.dalnovan.app.application.Dalnovan;
import com.dalnovan.app.helper.DatabaseHelper;
import com.dalnovan.app.helper.LocationHelper;
import com.dalnovan.app.model.Locations;
import com.dalnovan.app.util.TrackEventsUtil;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Hosts the location picker. mCtx is the activity itself and serves as the context for dialogs,
 * adapters, toasts, system services and event tracking.
 */
public class TagLocationActivity extends AppCompatActivity {
    private Context mCtx;
    private Toolbar toolbar;
    private DatabaseHelper dbHelper;
    private EditText txtLocationFilter;
    private ImageView btnClearText;
    private LocationHelper locationHelper;
    private Location currentLocation;
    /**
     * Header labels by group: index 0 heads the group up to 2 km, 1 the 2–5 km group, 2 the 5–10
     * km group and 3 everything farther. The filter in LocationsLoader recognises header rows by
     * lowercase pieces of these texts, so rewording a label also changes which rows the filter
     * treats as headers.
     */
    private String[] seperatorArr = {"Suggested locations", "Within 5 km", "Within 10 km", "Greater than 10 km"};
    /**
     * Receives one screen-view hit in onCreate, after the screen name is set.
     */
    private Tracker mTracker;//For GA


    /**
     * Rows currently on screen, in screen order. onPostExecute fills it from the loader result and
     * the filter rebuilds it on each keystroke. The tap handler indexes it by list position, so it
     * must stay in step with whichever adapter is set on the ListView.
     */
    ArrayList<Locations> displayedLocations = new ArrayList<Locations>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tag_location);

        mCtx = TagLocationActivity.this;

        Dalnovan dalnovanTemp = ((Dalnovan) TagLocationActivity.this.getApplication());
        mTracker = dalnovanTemp.getDefaultTracker();
        // The screen name must be set before the send below so the hit carries it.
        mTracker.setScreenName("Create new ticket - Tag location");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());


        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because the toolbar was just installed as the
        // action bar; the up arrow is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_left_white);

        // The database helper is obtained before any permission callback can call
        // populateLocationsList or populateLocationsListWithDistance, both of which read from it.
        dbHelper = DatabaseHelper.getHelper(mCtx);

        txtLocationFilter = (EditText) findViewById(R.id.txtLocationFilter);

        btnClearText  = (ImageView)findViewById(R.id.btnClearText);
        // Clearing the text fires the filter's onTextChanged with empty text, which restores the
        // full list once LocationsLoader has attached the watcher. The soft keyboard is then
        // hidden.
        btnClearText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                txtLocationFilter.setText("");
                InputMethodManager imm = (InputMethodManager)mCtx.getSystemService(mCtx.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(txtLocationFilter.getWindowToken(), 0);
            }
        });

        // The request is only made when no Dexter request is already in flight. If one is, nothing
        // in this onCreate loads the list.
        if (!Dexter.isRequestOngoing()) {
            Dexter.checkPermission(new PermissionListener() {
                @Override
                public void onPermissionGranted(PermissionGrantedResponse response) {
                    // permission is granted
                    locationHelper = new LocationHelper(mCtx);
                    // currentLocation may stay null here. initializeLocationList then falls back
                    // to the flat list without distances.
                    currentLocation = locationHelper.getLocation();

                    //Now load location details
                    initializeLocationList();
                }

                @Override
                public void onPermissionDenied(PermissionDeniedResponse response) {
                    // check for permanent denial of permission
                    if (response.isPermanentlyDenied()) {
                        // After a permanent denial the system prompt is not shown again, so this
                        // dialog's button opens the app's settings page, where location can be
                        // enabled by hand. Nothing is loaded on this path.
                        showLocationHelpAlertDialog(getString(R.string.str_allow_location), mCtx.getString(R.string.str_enable_location), getString(R.string.str_go_to_settings));
                    } else {
                        // Plain denial only shows a toast; the list stays empty until a later
                        // request is granted.
                        Toast.makeText(mCtx, mCtx.getString(R.string.str_location_permission_is_required_to_create_ticket), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                    // Dexter holds the request until the token is continued or cancelled. This
                    // dialog's button continues it, which lets the system permission prompt
                    // appear.
                    showAllowLocationAlertDialog(token, getString(R.string.str_allow_location), mCtx.getString(R.string.str_location_permission_is_required_to_create_ticket), getString(R.string.str_ok));
                }
            }, Manifest.permission.ACCESS_FINE_LOCATION);
        }

        TrackEventsUtil.trackEvent(mCtx, "Screen load", "LocationNavigation Screen", "P0037", -1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow is handled here; every other item falls through to the superclass
        // below.
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                handled = true;
                // finish only schedules the close, so the tracking call after it still runs.
                finish();
                TrackEventsUtil.trackEvent(mCtx, "Button tap", "Back tapped", "B0114", -1);
                break;

        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Builds a non-cancelable single-button dialog from alert_dialog_ok, with title, body and
     * button text supplied by the caller. The button only dismisses it.
     */
    private void showAlertDialog(String alertTitle, String alertContent, String positiveButtonContent) {

        AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
        LayoutInflater inflater = getLayoutInflater();

        // Inflated without a parent because the dialog supplies its own container through setView.
        final View dialogView = inflater.inflate(R.layout.alert_dialog_ok, null);

        // With setCancelable(false), back presses and outside taps do not close the dialog; only
        // the button does.
        builder.setView(dialogView).setCancelable(false);
        final AlertDialog alertDialog = builder.create();

        TextView lblTitle = (TextView)dialogView.findViewById(R.id.lblTitle);
        lblTitle.setText(alertTitle);

        TextView lblContent = (TextView)dialogView.findViewById(R.id.lblContent);
        lblContent.setText(alertContent);

        Button btnPositive = (Button)dialogView.findViewById(R.id.btnPositive);
        btnPositive.setText(positiveButtonContent);
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Uses the same layout as showAlertDialog, but the button also continues the pending Dexter
     * request. The dialog is non-cancelable, so the button is the only way out, and pressing it
     * always continues token. The null check covers a call made without a token.
     */
    private void showAllowLocationAlertDialog(final PermissionToken token, String alertTitle, String alertContent, String positiveButtonContent) {

        AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
        LayoutInflater inflater = getLayoutInflater();

        final View dialogView = inflater.inflate(R.layout.alert_dialog_ok, null);

        builder.setView(dialogView).setCancelable(false);
        final AlertDialog alertDialog = builder.create();

        TextView lblTitle = (TextView)dialogView.findViewById(R.id.lblTitle);
        lblTitle.setText(alertTitle);

        TextView lblContent = (TextView)dialogView.findViewById(R.id.lblContent);
        lblContent.setText(alertContent);

        Button btnPositive = (Button)dialogView.findViewById(R.id.btnPositive);
        btnPositive.setText(positiveButtonContent);
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                if (token != null) {
                    token.continuePermissionRequest();
                }
            }
        });

        alertDialog.show();
    }

    /**
     * Unlike the other two dialogs, this one is cancelable. Dismissing it without the button
     * leaves the permission denied and the list unloaded.
     */
    private void showLocationHelpAlertDialog(String alertTitle, String alertContent, String positiveButtonContent) {

        AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
        LayoutInflater inflater = getLayoutInflater();

        final View dialogView = inflater.inflate(R.layout.alert_dialog_ok, null);

        builder.setView(dialogView);
        final AlertDialog alertDialog = builder.create();

        TextView lblTitle = (TextView)dialogView.findViewById(R.id.lblTitle);
        lblTitle.setText(alertTitle);

        TextView lblContent = (TextView)dialogView.findViewById(R.id.lblContent);
        lblContent.setText(alertContent);

        Button btnPositive = (Button)dialogView.findViewById(R.id.btnPositive);
        btnPositive.setText(positiveButtonContent);
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();

                Intent intent = new Intent();
                // ACTION_APPLICATION_DETAILS_SETTINGS, combined with a "package:" URI naming this
                // app, opens the system info page for this app.
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", mCtx.getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);


            }
        });


        alertDialog.show();
    }

    //Initialize the locations list
    private void initializeLocationList() {
        // The flag is true only when a position was obtained; it chooses between the
        // distance-grouped list and the flat list.
        boolean islocationAvailable = true;
        if (currentLocation == null) {
            islocationAvailable = false;
        }


        //Execute the asynctask here
        LocationsLoader locationsLoader = new LocationsLoader();
        // The boolean is boxed and arrives as hasCurrentLocation[0] in doInBackground. The task
        // runs while the lines below fill the list on the main thread.
        locationsLoader.execute(islocationAvailable);

        ArrayList<Locations> locationsArrayList;
        // Makes the same choice as the loader, so the list shown at once has the same shape as the
        // one that replaces it. The adapter set here gets no tap handler or filter; those are
        // attached only in onPostExecute.
        if(currentLocation != null) {
            locationsArrayList = populateLocationsListWithDistance();
        } else {
            locationsArrayList = populateLocationsList();
        }
        LocationListAdapter locationListAdapter = new LocationListAdapter(mCtx, locationsArrayList);
        ListView listLocations = (ListView)findViewById(R.id.listLocations);
        listLocations.setAdapter(locationListAdapter);

        TrackEventsUtil.trackEvent(mCtx, "Button tap", "Direction tapped", "B0113", -1);
    }

    //Populate Locations List without distance
    public ArrayList<Locations> populateLocationsList() {
        ArrayList<Locations> locationList = dbHelper.getLocations();
        //Populate the distance variable with -1 to idenfity if the distance is populated or not
        if(locationList.size() > 0) {
            for(int i =0; i < locationList.size(); i++) {
                locationList.get(i).setDistance(-1.0);
            }
        }
        return locationList;
    }


    //Populate Locations list with distance
    public ArrayList<Locations> populateLocationsListWithDistance() {
        // Reads all stored locations and computes each one's distance in km from currentLocation.
        // Each location goes into one of four groups by its unrounded distance, and each group is
        // sorted ascending. The source list is then cleared and refilled with a header row plus
        // copies for each non-empty group. Entries that fail parsing or distance calculation are
        // logged and dropped. If currentLocation is null, every entry fails and the result is
        // empty.
        ArrayList<Locations> locationList = dbHelper.getLocations();
        Locations locationsObj;

        if (locationList.size() > 0) {

            ArrayList<Locations> locationsWithin2Km = new ArrayList<Locations>();
            ArrayList<Locations> locationsWithin5Km = new ArrayList<Locations>();
            ArrayList<Locations> locationsWithin10Km = new ArrayList<Locations>();
            ArrayList<Locations> locationsBeyond10Km = new ArrayList<Locations>();

            for (int i = 0; i < locationList.size(); i++) {
                locationsObj = locationList.get(i);
                try {
                    //Initialize destination location with the destination and current locations values
                    Location destinationLocation = new Location("DestinationLocation");
                    // Coordinates are stored as strings. Unparseable text throws
                    // NumberFormatException and null throws NullPointerException; both are caught
                    // below and the entry is skipped.
                    destinationLocation.setLatitude(Double.parseDouble(locationsObj.getLatitude()));
                    destinationLocation.setLongitude(Double.parseDouble(locationsObj.getLongitude()));

                    //Calculate distance between the destination and current locations in kilometers and round it to 2 decimal places
                    double distance = currentLocation.distanceTo(destinationLocation) / 1000;
                    // Locale.ENGLISH forces "." as the decimal separator, so Double.valueOf can
                    // parse the text whatever the device locale; 2.3456 becomes "2.35" and then
                    // 2.35. Only this stored copy is rounded; the grouping below tests the
                    // unrounded value.
                    locationsObj.setDistance(Double.valueOf(String.format(Locale.ENGLISH, "%.2f", distance)));

                    // Upper bounds are inclusive: exactly 2.0 km lands in the first group, 5.0 in
                    // the second and 10.0 in the third. Because the unrounded value is tested,
                    // 2.004 km goes to the 2–5 km group even though it is stored and shown as
                    // 2.00.
                    if (distance <= 2) {
                        //Within 2km
                        locationsWithin2Km.add(locationsObj);
                    } else if (distance > 2 && distance <= 5) {
                        //Within 5km
                        locationsWithin5Km.add(locationsObj);
                    } else if (distance > 5 && distance <= 10) {
                        //Within 10km
                        locationsWithin10Km.add(locationsObj);
                    } else if (distance > 10) {
                        //Greater tHan 10km
                        locationsBeyond10Km.add(locationsObj);
                    }

                } catch (NumberFormatException e) {
                    // The entry is added to no group, and since locationList is cleared below, it
                    // is absent from the result.
                    Log.e("TabLoc: LATLONG PARSING", "Invalid double found. Ignoring.\n" + locationsObj.getLatitude() + " " + locationsObj.getLongitude());
                } catch (NullPointerException e) {
                    // Reached when currentLocation is null, and also when a coordinate string is
                    // null, because Double.parseDouble throws NullPointerException on null.
                    Log.e("TabLoc: LATLONG PARSING", "Current location is null");
                }
            }

            //Sort the locationsWithin2Km based on the distance
            Collections.sort(locationsWithin2Km, new Comparator<Locations>() {
                // All four groups use this ascending comparison on the stored rounded distance. If
                // the comparison throws, 1 is returned, which orders l1 after l2.
                public int compare(Locations l1, Locations l2) {
                    try {
                        return Double.valueOf(l1.getDistance()).compareTo(l2.getDistance());
                    } catch (Exception e) {

                        return 1;
                    }
                }
            });

            //Sort the locationsWithin5Km based on the distance
            Collections.sort(locationsWithin5Km, new Comparator<Locations>() {
                public int compare(Locations l1, Locations l2) {
                    try {
                        return Double.valueOf(l1.getDistance()).compareTo(l2.getDistance());
                    } catch (Exception e) {

                        return 1;
                    }
                }
            });

            //Sort the locationsWithin10Km based on the distance
            Collections.sort(locationsWithin10Km, new Comparator<Locations>() {
                public int compare(Locations l1, Locations l2) {
                    try {
                        return Double.valueOf(l1.getDistance()).compareTo(l2.getDistance());
                    } catch (Exception e) {
                        return 1;
                    }
                }
            });

            //Sort the locationsBeyond10Km based on the distance
            Collections.sort(locationsBeyond10Km, new Comparator<Locations>() {
                public int compare(Locations l1, Locations l2) {
                    try {
                        return Double.valueOf(l1.getDistance()).compareTo(l2.getDistance());
                    } catch (Exception e) {
                        return 1;
                    }
                }
            });

            // Clearing is possible here because every kept entry already sits in a group. The list
            // is refilled below in group order, nearest group first.
            locationList.clear();


            // k is the next insert index and always equals the current size, so add(k, x) appends.
            // Example: 2 entries within 2 km, none at 2–5 km, 1 at 5–10 km and 3 farther give 9
            // rows. These are header 0, 2 rows, header 2, 1 row, header 3 and 3 rows; an empty
            // group gets no header.
            int k = 0;

            //Within 2km
            if (locationsWithin2Km.size() > 0) {
                // A header row carries its label in address_one, distance -1 and "n/a"
                // coordinates. The tap handler ignores rows whose latitude is "n/a".
                Locations separatorLoc = new Locations();
                separatorLoc.setAddress_one(seperatorArr[0]);
                separatorLoc.setDistance(-1);
                separatorLoc.setLatitude("n/a");
                separatorLoc.setLongitude("n/a");

                locationList.add(k, separatorLoc);
                k++;
                for (int j = 0; j < locationsWithin2Km.size(); j++) {
                    // Entries are copied field by field into new objects rather than reused.
                    Locations locationDetails = new Locations();
                    locationDetails.setAvailability_id(locationsWithin2Km.get(j).getAvailability_id());
                    locationDetails.setAddress_one(locationsWithin2Km.get(j).getAddress_one());
                    locationDetails.setAddress_two(locationsWithin2Km.get(j).getAddress_two());
                    locationDetails.setAvailability_type(locationsWithin2Km.get(j).getAvailability_type());
                    locationDetails.setCity(locationsWithin2Km.get(j).getCity());
                    locationDetails.setLandmark(locationsWithin2Km.get(j).getLandmark());
                    locationDetails.setDistance(locationsWithin2Km.get(j).getDistance());
                    locationDetails.setLatitude(locationsWithin2Km.get(j).getLatitude());
                    locationDetails.setLongitude(locationsWithin2Km.get(j).getLongitude());
                    locationDetails.setNode_id(locationsWithin2Km.get(j).getNode_id());
                    locationDetails.setProduct_id(locationsWithin2Km.get(j).getProduct_id());
                    locationDetails.setPincode(locationsWithin2Km.get(j).getPincode());
                    locationDetails.setSponsoredBy(locationsWithin2Km.get(j).getSponsoredBy());
                    locationDetails.setSponsorMessage(locationsWithin2Km.get(j).getSponsorMessage());
                    locationDetails.setSponsorLogo(locationsWithin2Km.get(j).getSponsorLogo());

                    locationDetails.setStates(locationsWithin2Km.get(j).getStates());
                    locationDetails.setCountry(locationsWithin2Km.get(j).getCountry());
                    // Group codes set on copies are 1 here, 3 for 2–5 km, 2 for 5–10 km and 4
                    // beyond 10 km. Header rows get no code.
                    locationDetails.setDistanceIndicatorCode(1);
                    locationDetails.setLocationStatus(locationsWithin2Km.get(j).getLocationStatus());
                    locationDetails.setLocationHostName(locationsWithin2Km.get(j).getLocationHostName());
                    locationDetails.setBssid(locationsWithin2Km.get(j).getBssid());

                    locationDetails.setAdminAreaName(locationsWithin2Km.get(j).getAdminAreaName());
                    locationDetails.setAdminAreaId(locationsWithin2Km.get(j).getAdminAreaId());


                    locationList.add(k, locationDetails);
                    k++;
                }
            }

            //Within 5km
            if (locationsWithin5Km.size() > 0) {
                // Same header layout as the first group, labelled with seperatorArr[1].
                Locations separatorLoc = new Locations();
                separatorLoc.setAddress_one(seperatorArr[1]);
                separatorLoc.setDistance(-1);
                separatorLoc.setLatitude("n/a");
                separatorLoc.setLongitude("n/a");

                locationList.add(k, separatorLoc);
                k++;

                for (int j = 0; j < locationsWithin5Km.size(); j++) {

                    // Copies the same fields as the first group's loop, only in a different order,
                    // and tags each copy with code 3.
                    Locations locationDetails = new Locations();
                    locationDetails.setAddress_one(locationsWithin5Km.get(j).getAddress_one());
                    locationDetails.setAddress_two(locationsWithin5Km.get(j).getAddress_two());
                    locationDetails.setLandmark(locationsWithin5Km.get(j).getLandmark());
                    locationDetails.setDistance(locationsWithin5Km.get(j).getDistance());
                    locationDetails.setLatitude(locationsWithin5Km.get(j).getLatitude());
                    locationDetails.setLongitude(locationsWithin5Km.get(j).getLongitude());
                    locationDetails.setProduct_id(locationsWithin5Km.get(j).getProduct_id());
                    locationDetails.setAvailability_id(locationsWithin5Km.get(j).getAvailability_id());
                    locationDetails.setAvailability_type(locationsWithin5Km.get(j).getAvailability_type());
                    locationDetails.setNode_id(locationsWithin5Km.get(j).getNode_id());
                    locationDetails.setPincode(locationsWithin5Km.get(j).getPincode());
                    locationDetails.setSponsoredBy(locationsWithin5Km.get(j).getSponsoredBy());
                    locationDetails.setSponsorMessage(locationsWithin5Km.get(j).getSponsorMessage());
                    locationDetails.setSponsorLogo(locationsWithin5Km.get(j).getSponsorLogo());
                    locationDetails.setCity(locationsWithin5Km.get(j).getCity());
                    locationDetails.setStates(locationsWithin5Km.get(j).getStates());
                    locationDetails.setCountry(locationsWithin5Km.get(j).getCountry());
                    locationDetails.setDistanceIndicatorCode(3);
                    locationDetails.setLocationStatus(locationsWithin5Km.get(j).getLocationStatus());
                    locationDetails.setLocationHostName(locationsWithin5Km.get(j).getLocationHostName());
                    locationDetails.setBssid(locationsWithin5Km.get(j).getBssid());

                    locationDetails.setAdminAreaName(locationsWithin5Km.get(j).getAdminAreaName());
                    locationDetails.setAdminAreaId(locationsWithin5Km.get(j).getAdminAreaId());

                    locationList.add(k, locationDetails);
                    k++;
                }
            }

            //Within 10km
            if (locationsWithin10Km.size() > 0) {
                Locations separatorLoc = new Locations();
                separatorLoc.setAddress_one(seperatorArr[2]);
                separatorLoc.setDistance(-1);
                separatorLoc.setLatitude("n/a");
                separatorLoc.setLongitude("n/a");

                locationList.add(k, separatorLoc);
                k++;

                for (int j = 0; j < locationsWithin10Km.size(); j++) {

                    // Same field copy as the other groups; each copy is tagged with code 2.
                    Locations locationDetails = new Locations();
                    locationDetails.setAddress_one(locationsWithin10Km.get(j).getAddress_one());
                    locationDetails.setAddress_two(locationsWithin10Km.get(j).getAddress_two());
                    locationDetails.setLandmark(locationsWithin10Km.get(j).getLandmark());
                    locationDetails.setDistance(locationsWithin10Km.get(j).getDistance());
                    locationDetails.setLatitude(locationsWithin10Km.get(j).getLatitude());
                    locationDetails.setLongitude(locationsWithin10Km.get(j).getLongitude());
                    locationDetails.setProduct_id(locationsWithin10Km.get(j).getProduct_id());
                    locationDetails.setAvailability_id(locationsWithin10Km.get(j).getAvailability_id());
                    locationDetails.setAvailability_type(locationsWithin10Km.get(j).getAvailability_type());
                    locationDetails.setNode_id(locationsWithin10Km.get(j).getNode_id());
                    locationDetails.setPincode(locationsWithin10Km.get(j).getPincode());
                    locationDetails.setSponsoredBy(locationsWithin10Km.get(j).getSponsoredBy());
                    locationDetails.setSponsorMessage(locationsWithin10Km.get(j).getSponsorMessage());
                    locationDetails.setSponsorLogo(locationsWithin10Km.get(j).getSponsorLogo());
                    locationDetails.setCity(locationsWithin10Km.get(j).getCity());
                    locationDetails.setStates(locationsWithin10Km.get(j).getStates());
                    locationDetails.setCountry(locationsWithin10Km.get(j).getCountry());
                    locationDetails.setDistanceIndicatorCode(2);
                    locationDetails.setLocationStatus(locationsWithin10Km.get(j).getLocationStatus());
                    locationDetails.setLocationHostName(locationsWithin10Km.get(j).getLocationHostName());
                    locationDetails.setBssid(locationsWithin10Km.get(j).getBssid());

                    locationDetails.setAdminAreaName(locationsWithin10Km.get(j).getAdminAreaName());
                    locationDetails.setAdminAreaId(locationsWithin10Km.get(j).getAdminAreaId());

                    locationList.add(k, locationDetails);
                    k++;
                }
            }

            //Greater than 10km
            if (locationsBeyond10Km.size() > 0) {
                Locations separatorLoc = new Locations();
                separatorLoc.setAddress_one(seperatorArr[3]);
                separatorLoc.setDistance(-1);
                separatorLoc.setLatitude("n/a");
                separatorLoc.setLongitude("n/a");

                locationList.add(k, separatorLoc);
                k++;

                for (int j = 0; j < locationsBeyond10Km.size(); j++) {

                    // Same field copy as the other groups; each copy is tagged with code 4.
                    Locations locationDetails = new Locations();
                    locationDetails.setAddress_one(locationsBeyond10Km.get(j).getAddress_one());
                    locationDetails.setAddress_two(locationsBeyond10Km.get(j).getAddress_two());
                    locationDetails.setLandmark(locationsBeyond10Km.get(j).getLandmark());
                    locationDetails.setDistance(locationsBeyond10Km.get(j).getDistance());
                    locationDetails.setLatitude(locationsBeyond10Km.get(j).getLatitude());
                    locationDetails.setLongitude(locationsBeyond10Km.get(j).getLongitude());
                    locationDetails.setProduct_id(locationsBeyond10Km.get(j).getProduct_id());
                    locationDetails.setAvailability_id(locationsBeyond10Km.get(j).getAvailability_id());
                    locationDetails.setAvailability_type(locationsBeyond10Km.get(j).getAvailability_type());
                    locationDetails.setNode_id(locationsBeyond10Km.get(j).getNode_id());
                    locationDetails.setPincode(locationsBeyond10Km.get(j).getPincode());
                    locationDetails.setSponsoredBy(locationsBeyond10Km.get(j).getSponsoredBy());
                    locationDetails.setSponsorMessage(locationsBeyond10Km.get(j).getSponsorMessage());
                    locationDetails.setSponsorLogo(locationsBeyond10Km.get(j).getSponsorLogo());
                    locationDetails.setCity(locationsBeyond10Km.get(j).getCity());
                    locationDetails.setStates(locationsBeyond10Km.get(j).getStates());
                    locationDetails.setCountry(locationsBeyond10Km.get(j).getCountry());
                    locationDetails.setDistanceIndicatorCode(4);
                    locationDetails.setLocationStatus(locationsBeyond10Km.get(j).getLocationStatus());
                    locationDetails.setLocationHostName(locationsBeyond10Km.get(j).getLocationHostName());
                    locationDetails.setBssid(locationsBeyond10Km.get(j).getBssid());

                    locationDetails.setAdminAreaName(locationsBeyond10Km.get(j).getAdminAreaName());
                    locationDetails.setAdminAreaId(locationsBeyond10Km.get(j).getAdminAreaId());

                    locationList.add(k, locationDetails);
                    k++;
                }
            }
        }

        // This event fires on every call. When a position is known, both initializeLocationList
        // and LocationsLoader call this method, so it is sent twice per load.
        TrackEventsUtil.trackEvent(mCtx, "Screen load", "Location Details Screen", "P0038", -1);


        return locationList;
    }


    //Asynctask class to get the location details
    class LocationsLoader extends AsyncTask<Boolean, Integer, ArrayList<Locations>> {

        @Override
        protected ArrayList<Locations> doInBackground(Boolean... hasCurrentLocation) {
            ArrayList<Locations> locationsArrayList;
            // hasCurrentLocation[0] is the flag passed to execute(); true means a current location
            // was available.
            if(hasCurrentLocation[0]){
                locationsArrayList = populateLocationsListWithDistance();
            } else {
                locationsArrayList = populateLocationsList();
            }
            return locationsArrayList;
        }

        @Override
        protected void onPostExecute(final ArrayList<Locations> locationsArrayList) {
            super.onPostExecute(locationsArrayList);

            // displayedLocations backs the adapter and the click lookup, so it must mirror
            // what is on screen.
            displayedLocations.clear();
            // displayedLocations is a separate list from the loader result. The filter's clear
            // therefore leaves locationsArrayList intact as the source for every later search.
            displayedLocations.addAll(locationsArrayList);
            // When the loader returns no rows, the adapter from initializeLocationList stays and
            // no tap handler or filter is attached.
            if (displayedLocations.size() > 0) {


                final ListView locationListView;


                // A one-element array lets the anonymous watcher swap in a new adapter, since it
                // cannot reassign a captured local variable.
                final LocationListAdapter[] locationListAdapter = {new LocationListAdapter(mCtx, displayedLocations)};
                locationListView =(ListView) findViewById(R.id.listLocations);

                locationListView.setAdapter(locationListAdapter[0]);

                //Attach onclickitemlistener to listview
                locationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        // position indexes displayedLocations, which the watcher rebuilds, so
                        // clicks always match the list currently shown.
                        Locations selectedLocationObj = displayedLocations.get(position);
                        // Header rows and the filter's result-count row carry "n/a" latitude, so
                        // tapping them does nothing. Any other row ends the screen with a result.
                        if(!selectedLocationObj.getLatitude().equalsIgnoreCase("n/a")) {
                            Intent intent = new Intent();
                            // The caller receives RESULT_OK with the whole Locations object under
                            // "selectedLocation" and its host name under
                            // "selectedLocationHostName".
                            intent.putExtra("selectedLocation", selectedLocationObj);
                            intent.putExtra("selectedLocationHostName", selectedLocationObj.getLocationHostName());
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }
                });

                // The watcher is added once per loader result. Each change to the text rebuilds
                // displayedLocations and sets a fresh adapter.
                txtLocationFilter.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // The list is cleared first because both branches below refill it from
                        // scratch.
                        displayedLocations.clear();
                        ArrayList<Locations> matchingLocations = new ArrayList<Locations>();
                        String filterText = "";
                        if (s.length() > 0) {
                            btnClearText.setImageResource(R.drawable.ic_close_grey);

                            // Digit-only text is used as typed and any other text is lowercased.
                            // Fields are lowercased before the contains test, so matching ignores
                            // case; for example, "Park" becomes "park".
                            if (TextUtils.isDigitsOnly(s)) {
                                filterText = String.valueOf(s);
                            } else {
                                filterText = String.valueOf(s).toLowerCase();
                            }

                            for (Locations locObj : locationsArrayList) {
                                // A row matches when the filter text occurs in any of address_one,
                                // address_two, landmark, pincode, city, states or country, with
                                // null fields skipped. Only the address_one test also rejects text
                                // containing "within", "greater than" or "suggested locations".
                                // Header rows set only address_one among these fields, so they are
                                // excluded through that test.
                                if ((locObj.getAddress_one() != null && !locObj.getAddress_one().toLowerCase().contains("within") && !locObj.getAddress_one().toLowerCase().contains("greater than")
                                        && !locObj.getAddress_one().toLowerCase().contains("suggested locations")
                                        && locObj.getAddress_one().toLowerCase().contains(filterText)) ||
                                        (locObj.getAddress_two() != null && locObj.getAddress_two().toLowerCase().contains(filterText)) ||
                                        (locObj.getLandmark() != null && locObj.getLandmark().toLowerCase().contains(filterText)) ||
                                        (locObj.getPincode() != null && locObj.getPincode().toLowerCase().contains(filterText)) ||
                                        (locObj.getCity() != null && locObj.getCity().toLowerCase().contains(filterText)) ||
                                        (locObj.getStates() != null && locObj.getStates().toLowerCase().contains(filterText)) ||
                                        (locObj.getCountry() != null && locObj.getCountry().toLowerCase().contains(filterText))) {

                                    matchingLocations.add(locObj);
                                }
                            }

                            Locations separatorLoc = new Locations();
                            // Count label: 1 match gives "1 result" and 3 give "3 results". 0
                            // gives "0 result", because only counts above 1 take the plural.
                            separatorLoc.setAddress_one(matchingLocations.size() > 1 ? (matchingLocations.size() + " results") : (matchingLocations.size() + " result"));
                            separatorLoc.setDistance(-1);
                            separatorLoc.setLatitude("n/a");
                            separatorLoc.setLongitude("n/a");

                            // The count row sits at index 0, and the matches follow from index 1
                            // in source order. Rows keep their nearest-first order within each
                            // group, while the group headers are dropped.
                            displayedLocations.add(0, separatorLoc);

                            displayedLocations.addAll(1, matchingLocations);

                            //Refresh the result when start typing in search field
                            locationListAdapter[0] = new LocationListAdapter(mCtx, displayedLocations);
                            // The new adapter wraps displayedLocations, so tap positions index the
                            // same rows the user sees.
                            locationListView.setAdapter(locationListAdapter[0]);
                        } else {
                            btnClearText.setImageResource(R.drawable.ic_search_grey);
                            //Restore the full list when the search field is cleared
                            displayedLocations.addAll(locationsArrayList);
                            // This adapter wraps locationsArrayList, while displayedLocations
                            // holds the same rows in the same order, so tap positions still
                            // resolve correctly.
                            locationListAdapter[0] = new LocationListAdapter(mCtx, locationsArrayList);
                            locationListView.setAdapter(locationListAdapter[0]);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

            }
        }
    }
}
