/*
 * Runs a five-row connection checklist (location permission, location service, joining a hotspot
 * whose SSID is in the configured list, mobile data off, captive login). When no such hotspot can
 * be joined, it falls back to a map of nearby locations. Progress is event driven: the wifiScanner
 * receiver handles the local actions registered in onResume plus the system scan-results and
 * network-state broadcasts, and answers each by starting WifiScannerService with a next action or
 * by redrawing the checklist through setCheckList. onResume resets the shared retry counters and
 * the checklist, then registers the receiver and starts work only when the permission flag set by
 * the Dexter callbacks is true; onPause removes that registration. setupMap loads nearby locations
 * into fields that onMapReady later turns into markers and camera bounds, so those two run in that
 * order, and the screen also hosts a banner WebView loaded after a connectivity probe and a deals
 * preview parsed on a background AsyncTask.
 */
package com.dalnovan.app.view;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.TypedValue;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dalnovan.app.R;
import com.dalnovan.app.application.Dalnovan;
import com.dalnovan.app.helper.DatabaseHelper;
import com.dalnovan.app.helper.LocationHelper;
import com.dalnovan.app.helper.PersistLangHelper;
import com.dalnovan.app.model.CodeLog;
import com.dalnovan.app.model.LocationInfoMarker;
import com.dalnovan.app.model.Locations;
import com.dalnovan.app.model.MyDalaDeals;
import com.dalnovan.app.model.UserDetail;
import com.dalnovan.app.network.AndroidAsyncHttp;
import com.dalnovan.app.service.WifiScannerService;
import com.dalnovan.app.util.Constants;
import com.dalnovan.app.util.MacAddressUtil;
import com.dalnovan.app.util.TrackEventsUtil;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the checklist and the map. onAttach throws unless the activity implements
 * OnDashboardFragmentInteractionListener. Implementing OnMapReadyCallback lets setupMap pass this
 * fragment to getMapAsync, so the loaded map comes back through onMapReady.
 */
public class DashboardWithChecklistFragment extends Fragment implements OnMapReadyCallback {
    /**
     * Argument keys written by newInstance and read back in onCreate. The two coordinate keys hold
     * strings, which are parsed only when the scan fallback needs a reference point.
     */
    private static final String ARG_LAT = "latitude";
    private static final String ARG_LONG = "longitude";
    private static final String ARG_START_AUTO_CONNECT = "startAutoConnect";
    /**
     * Request code for the place search started by openCustomSearchActivity; onActivityResult
     * matches it to turn the chosen place into a new map centre.
     */
    private static final int PLACE_AUTOCOMPLETE_REQUEST_CODE = 1000;
    /**
     * Upper bound on deal rows: DealsDataSaver stops parsing after this many entries, so a
     * response with 8 deals yields 5 preview rows.
     */
    private static final int DEALS_TO_SHOW_COUNT = 5;
    /**
     * Request code passed when SponsorActivity and ViewDealActivity are started; onActivityResult
     * switches to the locations tab when a result with this code arrives as RESULT_OK.
     */
    private static final int REQUEST_EXIT = 1;
    /**
     * Static, so shared by every instance of this fragment. It counts scan-result passes that
     * ended without being connected to a listed SSID, is reset in onResume, and is capped at 5
     * before the map fallback.
     */
    private static int scanRetryCount = 0;
    /**
     * Static count of failed captive login results since the last onResume; the first failure
     * retries and the second shows the error on the connected row.
     */
    private static int loginRetryCount = 0;
    private static boolean startLoginOnResume = false;
    /**
     * Static flag, true from onResume (when it performs its reset) until onPause; the deals-status
     * response redraws the deals area only while it is true.
     */
    private static boolean isFragmentVisible = false;
    /**
     * Static coordinates taken from the position read in onCreateView and appended to the banner
     * URL when the current BSSID has no stored location.
     */
    private static double latitude;
    private static double longitude;
    /**
     * Log tag stored with each code log row written through dbHelper.insertCodeLog, so rows can be
     * traced back to this class.
     */
    private String TAG = DashboardWithChecklistFragment.class.getName();
    /**
     * Created non-cancelable in onCreateView; the ad JavaScript callbacks dismiss it if it is
     * showing.
     */
    private ProgressDialog prgDialog;
    /**
     * Raw coordinate strings from the arguments; the scan fallback parses them into a reference
     * point and uses 0,0 when either is null or not a number.
     */
    private String latitudeStr, longitudeStr;
    /**
     * Set in onAttach and cleared in onDetach, so every caller checks it for null before notifying
     * the host of a session expiry or a tab switch.
     */
    private OnDashboardFragmentInteractionListener mListener;
    /**
     * Created in onResume and used by setCheckList to load every row icon; if it were still null,
     * setCheckList's catch would swallow the failure and leave the rows unchanged.
     */
    private Picasso picassoObj;

    private ProgressBar prgAllowLocationCheck, prgTurnOnLocationCheck, prgSelectJoispotCheck, prgDataOffCheck, prgConnectedCheck;
    private Button btnRetryLogin, btnFindNearbyLocations;
    private View rootView;
    private TextView lblTurnOnLocationCheck, lblChecklistStatusText, lblAllowLocationCheckError, lblTurnOnLocationCheckError, lblSelectJoispotCheckError, lblDataOffCheckError, lblConnectedCheckError, lblTitleAllowLocationCheckError, lblTitleTurnOnLocationCheckError, lblTitleSelectJoispotCheckError, lblTitleDataOffCheckError, lblTitleConnectedCheckError;
    private LinearLayout layAllowLocationCheckError, layTurnOnLocationCheckError, laySelectJoispotCheckError, layDataOffCheckError, layConnectedCheckError;
    private RelativeLayout layAllowLocationCheck, layTurnOnLocationCheck, laySelectJoispotCheck, layDataOffCheck, layConnectedCheck, layHeaderAllowLocationCheck, layHeaderTurnOnLocationCheck, layHeaderSelectJoispotCheck, layHeaderDataOffCheck, layHeaderConnectedCheck;
    private View headerAllowLocationCheck, headerTurnOnLocationCheck, headerSelectJoispotCheck, headerDataOffCheck, headerConnectedCheck;
    private ImageView imgAllowLocationCheck, imgTurnOnLocationCheck, imgSelectJoispotCheck, imgDataOffCheck, imgConnectedCheck, imgArrowAllowLocationCheck, imgArrowTurnOnLocationCheck, imgArrowSelectJoispotCheck, imgArrowDataOffCheck, imgArrowConnectedCheck;
    private View sepBottomButtons;
    private TextView lblAllowLocationCheck, lblSelectJoispotCheck, lblDataOffCheck, lblConnectedCheck;
    /**
     * Parsed control parameters. Step error messages are read from it by
     * Constants.ControlParamKeys keys, and each read falls back to a string resource on
     * JSONException. isJoispotSSID reloads it from the database when it is null.
     */
    private JSONObject controlParams;
    /**
     * startAutoConnect comes from the arguments and is consumed by the first onResume that has
     * permission. isLocationPermissionGranted is written only by the Dexter callbacks and read by
     * onResume, setupMap and onReconnect.
     */
    private boolean startAutoConnect, isLocationPermissionGranted = false;
    /**
     * Coordinates sent with the last getDeals call, recorded when its response arrives and passed
     * with a chosen deal to ViewDealActivity.
     */
    private String mLat, mLong;
    private UserDetail userDetail;
    private String bannerAdUrl;
    /**
     * Created in onCreateView; the map's info-window click listener asks it for a fresh position
     * before opening directions.
     */
    private LocationHelper locationHelper;
    private Location currentLocation;
    private PersistLangHelper persistLangHelper;

    /**
     * Reset by hideMap. setupMap looks the child map fragment up again by container ID, so
     * clearing this reference does not remove the fragment.
     */
    private WorkaroundMapFragment mapFragment;
    private GoogleMap googleMap;
    /**
     * Assigned only in onResume when permission is granted. The receiver, checkWifiStatus and
     * getExistingNetworkId all rely on it, while onCreateView uses its own local WifiManager.
     */
    private WifiManager wifiManager;
    /**
     * Links each map marker to the text shown in its info window; onMapReady fills it and
     * MarkerInfoWindowAdapter reads it by marker.
     */
    private HashMap<Marker, LocationInfoMarker> mMarkersHashMap = new HashMap<>();
    /**
     * Replaced by a new builder on each setupMap call and built in onMapReady. Building with no
     * included point throws, which onMapReady catches to use its fallback camera.
     */
    private LatLngBounds.Builder builder = new LatLngBounds.Builder();
    /**
     * Nearby locations for the current map, replaced in setupMap before getMapAsync so that
     * onMapReady draws the matching set.
     */
    private ArrayList<Locations> locationsArrayList = new ArrayList<>();

    private Tracker mTracker;
    private DatabaseHelper dbHelper;

    /**
     * Host activity, set in onCreateView and refreshed in onResume; used for system services,
     * preferences, dialogs and broadcasts throughout.
     */
    private Context mCtx;
    /**
     * Set after the place search is launched. The next onResume clears it and skips its usual
     * reset, because that reset would call hideMap and undo the map that onActivityResult has just
     * drawn around the chosen place.
     */
    private boolean customSearchOpened = false;
    /**
     * One receiver serves two kinds of registration: the LocalBroadcastManager one made in
     * onResume for app actions, and short-lived context registrations for the system scan-results
     * and network-state actions, each removed by the receiver when that broadcast arrives. Actions
     * are compared ignoring case.
     */
    private BroadcastReceiver wifiScanner = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Clears every row to grey and asks WifiScannerService to start scanning.
            if (action.equalsIgnoreCase("StartWiFiScanning")) {
                setCheckList(ChecklistStep.RESET,null, null);
                mCtx.startService(new Intent(mCtx, WifiScannerService.class).setAction("StartWiFiScanning"));
            } else if (action.equalsIgnoreCase("ObtainingIPAddress")) {
                setCheckList(ChecklistStep.SELECT_JOISPOT, ChecklistStepResult.IN_PROGRESS, null);
                mCtx.startService(new Intent(mCtx, WifiScannerService.class).setAction("StartWiFiScanning"));
            } else if (action.equalsIgnoreCase("CaptiveLogin")) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                String ssid = wifiInfo.getSSID();

                //Updates the bottom buttons for the connected SSID
                isJoispotSSID(ssid);

                // With the mobile data check enabled and a mobile active network, login is held
                // back and the data row shows an alert. In every other case the connected row
                // spins and the IP, MAC and BSSID extras are forwarded unchanged to the service as
                // a CaptiveLogin request.
                if (checkMobileData()) {
                    if (isConnectedMobile()) {
                        try {
                            // Alert text comes from the step4 control parameter, or from the
                            // turn-off-data string when that key is missing.
                            setCheckList(ChecklistStep.DISABLE_DATA, ChecklistStepResult.ALERT, controlParams.getString(Constants.ControlParamKeys.step4ErrorMsg));
                        } catch (JSONException e) {
                            setCheckList(ChecklistStep.DISABLE_DATA, ChecklistStepResult.ALERT, getString(R.string.str_turn_off_data));
                        }

                        dbHelper.insertCodeLog(new CodeLog(TAG, "Mobile data is on, showing button to turn it off"));
                    } else {
                        // Login is about to be attempted, so the connected row shows its spinner
                        // while the service handles the request.
                        setCheckList(ChecklistStep.JOISPOT_CONNECTED, ChecklistStepResult.IN_PROGRESS, null);

                        // Missing extras pass through as 0 for the address and null for the
                        // strings; they are not checked here.
                        int ipAddress = intent.getIntExtra("ipAddress", 0);
                        String macAddress = intent.getStringExtra("macAddress");
                        String bssid = intent.getStringExtra("bssid");

                        Intent captiveLoginIntent = new Intent(mCtx, WifiScannerService.class);
                        captiveLoginIntent.setAction("CaptiveLogin");
                        captiveLoginIntent.putExtra("ipAddress", ipAddress);
                        captiveLoginIntent.putExtra("macAddress", macAddress);
                        captiveLoginIntent.putExtra("bssid", bssid);
                        mCtx.startService(captiveLoginIntent);
                    }
                } else {
                    // With the check off, mobile data is not considered at all and login proceeds
                    // exactly as in the branch above.
                    setCheckList(ChecklistStep.JOISPOT_CONNECTED, ChecklistStepResult.IN_PROGRESS, null);

                    int ipAddress = intent.getIntExtra("ipAddress", 0);
                    String macAddress = intent.getStringExtra("macAddress");
                    String bssid = intent.getStringExtra("bssid");

                    Intent captiveLoginIntent = new Intent(mCtx, WifiScannerService.class);
                    captiveLoginIntent.setAction("CaptiveLogin");
                    captiveLoginIntent.putExtra("ipAddress", ipAddress);
                    captiveLoginIntent.putExtra("macAddress", macAddress);
                    captiveLoginIntent.putExtra("bssid", bssid);
                    mCtx.startService(captiveLoginIntent);
                }
            } else if (action.equalsIgnoreCase("SearchJoispot")) {
                // Marks the select-hotspot row in progress, registers the receiver with the
                // context for system scan results, turns Wi-Fi on if needed and starts a scan.
                setCheckList(ChecklistStep.SELECT_JOISPOT, ChecklistStepResult.IN_PROGRESS, null);

                //WiFi scanning
                mCtx.registerReceiver(wifiScanner, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                if (!wifiManager.isWifiEnabled()) {
                    //If wifi is currently disabled
                    //Enable it and remember that it was off
                    SharedPreferences sharedPrefs = mCtx.getSharedPreferences("sharedPrefWasWifiOff", Activity.MODE_PRIVATE);
                    // commit writes synchronously, so the flag is stored before Wi-Fi is switched
                    // on.
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putBoolean("keyWasWifiOff", true);
                    editor.commit();
                    wifiManager.setWifiEnabled(true);
                }

                // The scan's return value is not checked; results come back as
                // SCAN_RESULTS_AVAILABLE_ACTION to this same receiver and are handled by the next
                // branch.
                wifiManager.startScan();
            } else if (action.equalsIgnoreCase(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                // Unregistering first makes the scan-results registration one-shot. The empty
                // catch absorbs the IllegalArgumentException thrown when the receiver is not
                // currently registered with the context.
                try {
                    mCtx.unregisterReceiver(wifiScanner);
                } catch (Exception e) {
                    //Do nothing
                }

                dbHelper.insertCodeLog(new CodeLog(TAG, "In SCAN_RESULTS_AVAILABLE"));
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                String currentSsid = wifiInfo.getSSID();

                //Check if already connected to Joispot hotspot
                //If yes, start captive login
                //Else, scan wifi and look for joispot wifi. If found, connect. Else check if location is on.
                //If location on, go to map view. Else, ask user to turn it on
                if (currentSsid == null || !isJoispotSSID(currentSsid)) {
                    // Entered when not already on a listed SSID; a null SSID from WifiInfo counts
                    // as not connected.
                    boolean ssidFound = false;
                    // Counted per pass before the results are examined, so every pass that reaches
                    // here moves the count toward the fallback limit below.
                    scanRetryCount++;

                    dbHelper.insertCodeLog(new CodeLog(TAG, "Iterating scan results"));

                    // Each result is checked against the listed SSIDs; the first one that yields a
                    // usable network ID is joined and the loop stops.
                    List<ScanResult> scanResults = wifiManager.getScanResults();
                    // Setup a new config for the device to always connect to
                    for (ScanResult scanResult : scanResults) {
                        //Check if SSID is present in list of scan results
                        if (isJoispotSSID(scanResult.SSID)) {
                            ssidFound = true;

                            // Registered before connecting so the network-state change caused by
                            // the reconnect below is not missed; that broadcast is handled in the
                            // NETWORK_STATE_CHANGED_ACTION branch.
                            mCtx.registerReceiver(wifiScanner, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
                            // Setup a new config for our finder
                            WifiConfiguration conf = new WifiConfiguration();
                            // WifiConfiguration expects the SSID wrapped in double quotes while
                            // ScanResult.SSID is bare, so a scanned name N becomes "\"N\"".
                            conf.SSID = "\"" + scanResult.SSID + "\"";
                            // KeyMgmt.NONE with no key set describes an open network.
                            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                            conf.priority = 40;

                            // Add it to the supplicant, check if the status is good, then re-connect
                            int networkId = wifiManager.addNetwork(conf);

                            //If error in connecting
                            if (networkId == -1) {
                                //Check if this network is already present in phone's list of profiles
                                networkId = getExistingNetworkId();
                            }

                            // addNetwork returns -1 when the profile cannot be added, and then a
                            // saved profile with a listed SSID is looked up instead. enableNetwork
                            // with true disables other networks so the device attaches to this
                            // one.
                            if (networkId != -1) {
                                wifiManager.enableNetwork(networkId, true);
                                wifiManager.reconnect();

                                dbHelper.insertCodeLog(new CodeLog(TAG, "SSID found, connecting and listening to state changed event"));
                                break;
                            } else {
                                // Reset so a later scan result can still be tried; if none yields
                                // a network ID, the pass counts as not found.
                                ssidFound = false;
                            }
                        }
                    }

                    // Trace: scanRetryCount is 0 after onResume, so passes 1 to 4 ask the service
                    // for another scan, and pass 5 (count 5, not below 5) stops scanning and falls
                    // back to the location checks.
                    if (!ssidFound) {
                        //If Joispot-wifi is still not found after 5 scans, fall back to nearby locations
                        if (scanRetryCount < 5) {
                            dbHelper.insertCodeLog(new CodeLog(TAG, "Joispot-wifi not found, scanning again..."));
                            // Hands another StartWiFiScanning request to the service; the static
                            // count carries over to the next pass.
                            mCtx.startService(new Intent(mCtx, WifiScannerService.class).setAction("StartWiFiScanning"));
                        } else {
                            dbHelper.insertCodeLog(new CodeLog(TAG, "Joispot-wifi not found after 5 scans"));

                            // From Marshmallow on, the location service must be on before the map
                            // fallback is offered; below it the map is set up straight away.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                dbHelper.insertCodeLog(new CodeLog(TAG, "Device is running Marshmallow or above"));

                                // With location off, only an alert on the turn-on-location row is
                                // shown and no map is requested.
                                if (!new LocationHelper(mCtx).isLocationEnabled()) {
                                    dbHelper.insertCodeLog(new CodeLog(TAG, "Device location is NOT enabled"));
                                    //Enable location
                                    try {
                                        setCheckList(ChecklistStep.ENABLE_LOCATION, ChecklistStepResult.ALERT, controlParams.getString(Constants.ControlParamKeys.step2ErrorMsg));
                                    } catch (JSONException e) {
                                        setCheckList(ChecklistStep.ENABLE_LOCATION, ChecklistStepResult.ALERT, getString(R.string.str_need_to_turn_on_location_to_connect_to_joispot));
                                    }

                                    dbHelper.insertCodeLog(new CodeLog(TAG, "Turn ON location services"));
                                } else {
                                    //Fetch nearby locations
                                    setupMap(null);

                                    // A fresh helper re-checks the location service. Every outcome
                                    // below ends with the same select-hotspot error text; only the
                                    // log entry differs.
                                    LocationHelper locationHelper = new LocationHelper(mCtx);
                                    if (locationHelper.isLocationEnabled()) {
                                        Location currentLocation = locationHelper.getLocation();
                                        // Reference point from the fragment arguments.
                                        // Double.parseDouble throws NullPointerException for a
                                        // null string and NumberFormatException for bad text, and
                                        // the broad catch maps both to 0,0.
                                        Location availabilityLocation = new Location("");

                                        try {
                                            availabilityLocation.setLatitude(Double.parseDouble(latitudeStr));
                                            availabilityLocation.setLongitude(Double.parseDouble(longitudeStr));
                                        } catch (Exception nfe) {
                                            availabilityLocation.setLatitude(0.0);
                                            availabilityLocation.setLongitude(0.0);
                                        }

                                        // distanceTo returns metres; the 50 m threshold only picks
                                        // the log entry. A position 30 m away logs the
                                        // within-radius entry, one 80 m away the out-of-radius
                                        // one.
                                        if (currentLocation != null && currentLocation.distanceTo(availabilityLocation) < 50.0f) {
                                            dbHelper.insertCodeLog(new CodeLog(TAG, "User within 50m of Joispot location"));
                                            //No joispots found nearby
                                            try {
                                                setCheckList(ChecklistStep.SELECT_JOISPOT, ChecklistStepResult.ERROR, controlParams.getString(Constants.ControlParamKeys.step3_2ErrorMsg));
                                            } catch (JSONException e) {
                                                setCheckList(ChecklistStep.SELECT_JOISPOT, ChecklistStepResult.ERROR, getString(R.string.str_no_joispots_nearby));
                                            }
                                        } else {
                                            dbHelper.insertCodeLog(new CodeLog(TAG, "User out of 50m radius of Joispot location"));
                                            //Show error message saying no joispots found
                                            try {
                                                setCheckList(ChecklistStep.SELECT_JOISPOT, ChecklistStepResult.ERROR, controlParams.getString(Constants.ControlParamKeys.step3_2ErrorMsg));
                                            } catch (JSONException e) {
                                                setCheckList(ChecklistStep.SELECT_JOISPOT, ChecklistStepResult.ERROR, getString(R.string.str_no_joispots_nearby));
                                            }
                                        }
                                    } else {
                                        dbHelper.insertCodeLog(new CodeLog(TAG, "Location disabled so assuming user is out of 50m radius of Joispot location"));
                                        //Location turned off in the meantime so show error saying no joispots found
                                        try {
                                            setCheckList(ChecklistStep.SELECT_JOISPOT, ChecklistStepResult.ERROR, controlParams.getString(Constants.ControlParamKeys.step3_2ErrorMsg));
                                        } catch (JSONException e) {
                                            setCheckList(ChecklistStep.SELECT_JOISPOT, ChecklistStepResult.ERROR, getString(R.string.str_no_joispots_nearby));
                                        }
                                    }
                                }
                            } else {
                                //Fetch nearby locations
                                setupMap(null);

                                // Same steps as the Marshmallow-and-above path, without the
                                // earlier alert for a disabled location service; a disabled
                                // service here leads to the select-hotspot error.
                                LocationHelper locationHelper = new LocationHelper(mCtx);
                                if (locationHelper.isLocationEnabled()) {
                                    Location currentLocation = locationHelper.getLocation();
                                    Location availabilityLocation = new Location("");

                                    try {
                                        availabilityLocation.setLatitude(Double.parseDouble(latitudeStr));
                                        availabilityLocation.setLongitude(Double.parseDouble(longitudeStr));
                                    } catch (Exception nfe) {
                                        availabilityLocation.setLatitude(0.0);
                                        availabilityLocation.setLongitude(0.0);
                                    }

                                    if (currentLocation != null && currentLocation.distanceTo(availabilityLocation) < 50.0f) {
                                        dbHelper.insertCodeLog(new CodeLog(TAG, "User within 50m of Joispot location"));

                                        //No joispots found nearby
                                        try {
                                            setCheckList(ChecklistStep.SELECT_JOISPOT, ChecklistStepResult.ERROR, controlParams.getString(Constants.ControlParamKeys.step3_2ErrorMsg));
                                        } catch (JSONException e) {
                                            setCheckList(ChecklistStep.SELECT_JOISPOT, ChecklistStepResult.ERROR, getString(R.string.str_no_joispots_nearby));
                                        }
                                    } else {
                                        dbHelper.insertCodeLog(new CodeLog(TAG, "User out of 50m radius of Joispot location"));

                                        //Show error message saying no joispots found
                                        try {
                                            setCheckList(ChecklistStep.SELECT_JOISPOT, ChecklistStepResult.ERROR, controlParams.getString(Constants.ControlParamKeys.step3_2ErrorMsg));
                                        } catch (JSONException e) {
                                            setCheckList(ChecklistStep.SELECT_JOISPOT, ChecklistStepResult.ERROR, getString(R.string.str_no_joispots_nearby));
                                        }
                                    }
                                } else {
                                    dbHelper.insertCodeLog(new CodeLog(TAG, "Location disabled so assuming user is out of 50m radius of Joispot location"));

                                    //Location turned off in the meantime so show error saying no joispots found
                                    try {
                                        setCheckList(ChecklistStep.SELECT_JOISPOT, ChecklistStepResult.ERROR, controlParams.getString(Constants.ControlParamKeys.step3_2ErrorMsg));
                                    } catch (JSONException e) {
                                        setCheckList(ChecklistStep.SELECT_JOISPOT, ChecklistStepResult.ERROR, getString(R.string.str_no_joispots_nearby));
                                    }
                                }
                            }
                        }
                    }
                } else {
                    //Already connected to joispot-wifi, getting IP
                    dbHelper.insertCodeLog(new CodeLog(TAG, "Already connected to Joispot-wifi"));

                    // Already on a listed SSID: WifiInfo reports an IP of 0 until an address is
                    // assigned, so 0 triggers another scan request instead of login.
                    int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
                    String macAddress = MacAddressUtil.getMacAddress(mCtx);
                    String bssid = wifiManager.getConnectionInfo().getBSSID();

                    if (ipAddress == 0) {
                        dbHelper.insertCodeLog(new CodeLog(TAG, "But IP[" + ipAddress + "] not assigned so scanning again"));
                        mCtx.startService(new Intent(mCtx, WifiScannerService.class).setAction("StartWiFiScanning"));
                    } else {
                        // This local CaptiveLogin broadcast returns to this receiver through its
                        // onResume registration, which then runs the mobile-data check and
                        // forwards the extras to the service.
                        Intent captiveLoginIntent = new Intent("CaptiveLogin");
                        captiveLoginIntent.putExtra("ipAddress", ipAddress);
                        captiveLoginIntent.putExtra("macAddress", macAddress);
                        captiveLoginIntent.putExtra("bssid", bssid);

                        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(captiveLoginIntent);
                    }
                }
            } else if (action.equalsIgnoreCase(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                // Makes the network-state registration one-shot, as for scan results.
                try {
                    mCtx.unregisterReceiver(wifiScanner);
                } catch (Exception e) {
                    //Do nothing
                }

                //Give it some time to be connected
                new CountDownTimer(2000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        //Do nothing
                    }

                    @Override
                    public void onFinish() {
                        // onFinish runs once after the 2000 ms delay (the 1000 ms ticks do
                        // nothing), giving the connection time to settle before it is inspected.
                        dbHelper.insertCodeLog(new CodeLog(TAG, "In STATE_CHANGED"));

                        ConnectivityManager connectivityManager = (ConnectivityManager) mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();

                        // Wi-Fi as the active network leads to the SSID check; no active network
                        // or a non-Wi-Fi one leads to another scan request.
                        if (netInfo != null && (netInfo.getType() == ConnectivityManager.TYPE_WIFI)) {
                            dbHelper.insertCodeLog(new CodeLog(TAG, "Connected to WiFi"));

                            //Get info about currently connected wifi
                            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                            String connectedSSID = wifiInfo.getSSID();

                            // On a listed SSID the same IP test as the already-connected path
                            // applies. On any other SSID a ConnectedToOtherWifi broadcast is sent,
                            // which this receiver turns into an alert on the select-hotspot row.
                            if (connectedSSID != null && isJoispotSSID(connectedSSID)) {
                                dbHelper.insertCodeLog(new CodeLog(TAG, "Connected to joispot-wifi"));

                                //Broadcast Captive Login
                                int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
                                String macAddress = MacAddressUtil.getMacAddress(mCtx);
                                String bssid = wifiManager.getConnectionInfo().getBSSID();

                                // An IP of 0 means no address yet, so another scan is requested
                                // instead of login.
                                if (ipAddress == 0) {
                                    dbHelper.insertCodeLog(new CodeLog(TAG, "But IP[" + ipAddress + "] not assigned so scanning again"));
                                    mCtx.startService(new Intent(mCtx, WifiScannerService.class).setAction("StartWiFiScanning"));
                                } else {
                                    Intent captiveLoginIntent = new Intent("CaptiveLogin");
                                    captiveLoginIntent.putExtra("ipAddress", ipAddress);
                                    captiveLoginIntent.putExtra("macAddress", macAddress);
                                    captiveLoginIntent.putExtra("bssid", bssid);

                                    LocalBroadcastManager.getInstance(mCtx).sendBroadcast(captiveLoginIntent);
                                }
                            } else {
                                dbHelper.insertCodeLog(new CodeLog(TAG, "Connected to some other ssid"));
                                //Some other wifi
                                LocalBroadcastManager.getInstance(mCtx).sendBroadcast(new Intent("ConnectedToOtherWifi"));
                            }
                        } else {
                            dbHelper.insertCodeLog(new CodeLog(TAG, "Not connected to any wifi, scanning again"));
                            //Not connected to any wifi
                            mCtx.startService(new Intent(mCtx, WifiScannerService.class).setAction("StartWiFiScanning"));
                        }
                    }
                }.start();
            } else if (action.equalsIgnoreCase("CaptiveLoginResult")) {
                // Result of a captive login; the "result" extra is compared with "success"
                // ignoring case.
                dbHelper.insertCodeLog(new CodeLog(TAG, "In captive log in result"));
                String result = intent.getStringExtra("result");
                String vendorRedirectUrl = intent.getStringExtra("vendorRedirectUrl");
                String sponsorRedirectUrl = intent.getStringExtra("sponsorRedirectUrl");

                if (result.equalsIgnoreCase("success")) {
                    setCheckList(ChecklistStep.JOISPOT_CONNECTED, ChecklistStepResult.SUCCESS, null);

                    // On success, SponsorActivity is started with the user's c and k values, the
                    // current BSSID and both redirect URLs from the result intent.
                    Intent sponsorActivityIntent = new Intent(mCtx, SponsorActivity.class);
                    sponsorActivityIntent.putExtra("c", dbHelper.getUserDetail().getC());
                    sponsorActivityIntent.putExtra("k", dbHelper.getUserDetail().getK());
                    sponsorActivityIntent.putExtra("bssid", wifiManager.getConnectionInfo().getBSSID());
                    sponsorActivityIntent.putExtra("vendorRedirectUrl", vendorRedirectUrl);
                    sponsorActivityIntent.putExtra("sponsorRedirectUrl", sponsorRedirectUrl);
                    // Started through the host activity rather than the fragment, with
                    // REQUEST_EXIT as its request code.
                    getActivity().startActivityForResult(sponsorActivityIntent, REQUEST_EXIT);
                } else {
                    // Trace: loginRetryCount is 0 after onResume. The first failure makes it 1,
                    // which is below 2, so login is retried with the same extras; the second
                    // failure makes it 2 and shows the error.
                    loginRetryCount++;

                    if (loginRetryCount < 2) {
                        dbHelper.insertCodeLog(new CodeLog(TAG, "Login failed, retry attempt #" + loginRetryCount));
                        //Retry login
                        int ipAddress = intent.getIntExtra("ipAddress", 0);
                        String macAddress = intent.getStringExtra("macAddress");
                        String bssid = intent.getStringExtra("bssid");

                        Intent captiveLoginIntent = new Intent(mCtx, WifiScannerService.class);
                        captiveLoginIntent.setAction("CaptiveLogin");
                        captiveLoginIntent.putExtra("ipAddress", ipAddress);
                        captiveLoginIntent.putExtra("macAddress", macAddress);
                        captiveLoginIntent.putExtra("bssid", bssid);
                        mCtx.startService(captiveLoginIntent);
                    } else {
                        // Error text precedence: a non-empty "message" extra from the result, then
                        // the step5 control parameter, then the captive-login-failed string.
                        String loginFailedMessage = intent.getStringExtra("message");
                        if (loginFailedMessage != null && loginFailedMessage.length() > 0) {
                            setCheckList(ChecklistStep.JOISPOT_CONNECTED, ChecklistStepResult.ERROR, loginFailedMessage);
                        } else {
                            try {
                                setCheckList(ChecklistStep.JOISPOT_CONNECTED, ChecklistStepResult.ERROR, controlParams.getString(Constants.ControlParamKeys.step5ErrorMsg));
                            } catch (JSONException e) {
                                setCheckList(ChecklistStep.JOISPOT_CONNECTED, ChecklistStepResult.ERROR, getString(R.string.str_captive_login_failed));
                            }
                        }

                        dbHelper.insertCodeLog(new CodeLog(TAG, "Login failed after 3 attempts, showing retry button"));
                    }
                }
            } else if (action.equalsIgnoreCase("ConnectedToOtherWifi")) {
                // An alert on the select-hotspot row asking the user to pick a listed network,
                // with text from step3_1 or a string resource.
                try {
                    setCheckList(ChecklistStep.SELECT_JOISPOT, ChecklistStepResult.ALERT, controlParams.getString(Constants.ControlParamKeys.step3_1ErrorMsg));
                } catch (JSONException e) {
                    setCheckList(ChecklistStep.SELECT_JOISPOT, ChecklistStepResult.ALERT, getString(R.string.str_select_joispot));
                }

                dbHelper.insertCodeLog(new CodeLog(TAG, "Connected to other wifi, showing how to fix"));
            } else if (action.equalsIgnoreCase(String.valueOf(3000))) {
                dbHelper.insertCodeLog(new CodeLog(TAG, "Session expired, logged out user"));

                // Skipped when detached, since the listener is null then.
                if (mListener != null) {
                    mListener.onSessionExpired();
                }
            }
        }
    };

    public DashboardWithChecklistFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the coordinate strings and the auto-connect flag as arguments, so they survive
     * re-creation through the empty constructor; onCreate reads them back.
     */
    public static DashboardWithChecklistFragment newInstance(String latitude, String longitude, boolean startAutoConnect) {
        DashboardWithChecklistFragment fragment = new DashboardWithChecklistFragment();
        Bundle args = new Bundle();
        args.putString(ARG_LAT, latitude);
        args.putString(ARG_LONG, longitude);
        args.putBoolean(ARG_START_AUTO_CONNECT, startAutoConnect);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads the arguments when present, with auto-connect defaulting to false, and fetches the
     * analytics tracker used in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            latitudeStr = getArguments().getString(ARG_LAT);
            longitudeStr = getArguments().getString(ARG_LONG);
            startAutoConnect = getArguments().getBoolean(ARG_START_AUTO_CONNECT, false);
        }

        // The tracker is read from the application singleton once per creation.
        Dalnovan application = Dalnovan.getInstance();
        mTracker = application.getDefaultTracker();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view from an earlier onCreateView is detached from its old parent, and a new view is
        // then inflated either way. If inflation throws InflateException, the trace is printed and
        // rootView keeps its previous value.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }

        try {
            rootView = inflater.inflate(R.layout.fragment_dashboard_with_checklist, container, false);
        } catch (InflateException e) {
            e.printStackTrace();
        }

        // mCtx is set here because everything below, from dialogs to the database helper, is built
        // from it.
        mCtx = getActivity();
        // Non-cancelable, so a showing dialog can only be closed by code.
        prgDialog = new ProgressDialog(mCtx);
        prgDialog.setCancelable(false);
        persistLangHelper = new PersistLangHelper(mCtx);
        dbHelper = DatabaseHelper.getHelper(mCtx);

        locationHelper = new LocationHelper(mCtx);
        // This position is read once and only feeds the banner URL's query value below.
        currentLocation = locationHelper.getLocation();

        // Any failure reading the banner URL (empty or invalid JSON, missing key) falls back to a
        // fixed default URL. controlParams stays null if the JSON itself does not parse.
        String controlParamsStr = dbHelper.getControlParams();
        try {
            controlParams = new JSONObject(controlParamsStr);
            bannerAdUrl = controlParams.getString("bannerAdUrl");
        } catch (Exception e) {
            bannerAdUrl = "https://www.app-banner.example/uploads/BannerAd.html";
        }

        // Local WifiManager, since the field is assigned only in onResume and is still null on
        // first creation.
        WifiManager wifiManager = (WifiManager) (mCtx.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
        String bssid = wifiManager.getConnectionInfo().getBSSID();
        // Query value choice: the stored host name for the current BSSID, URI-encoded; else the
        // position as latitude-longitude; else 0-0. A position at 12.5, 77.25 adds
        // ?hotspotname=12.5-77.25. A stored location with an empty host name adds nothing.
        Locations location = dbHelper.getLocationForBssid(bssid);
        if (location != null) {
            if (location.getLocationHostName() != null && !location.getLocationHostName().isEmpty()) {
                bannerAdUrl += "?hotspotname=" + Uri.encode(location.getLocationHostName());
            }
        } else if (currentLocation != null) {
            latitude = currentLocation.getLatitude();
            longitude = currentLocation.getLongitude();

            bannerAdUrl += "?hotspotname=" + latitude + "-" + longitude;
        } else {
            bannerAdUrl += "?hotspotname=0-0";
        }

        // Each of the five rows has a status icon, a spinner, a label, an error block with title
        // and text, and a coloured header strip with an arrow; setCheckList drives all of them
        // through these fields.
        imgAllowLocationCheck = (ImageView)rootView. findViewById(R.id.imgAllowLocationCheck);
        imgTurnOnLocationCheck = (ImageView)rootView.  findViewById(R.id.imgTurnOnLocationCheck);
        imgSelectJoispotCheck = (ImageView)rootView.  findViewById(R.id.imgSelectJoispotCheck);
        imgDataOffCheck = (ImageView)rootView.  findViewById(R.id.imgDataOffCheck);
        imgConnectedCheck = (ImageView)rootView.  findViewById(R.id.imgConnectedCheck);

        lblAllowLocationCheck = (TextView)rootView. findViewById(R.id.lblAllowLocationCheck);
        lblTurnOnLocationCheck = (TextView)rootView. findViewById(R.id.lblTurnOnLocationCheck);
        lblSelectJoispotCheck = (TextView)rootView. findViewById(R.id.lblSelectJoispotCheck);
        lblDataOffCheck = (TextView)rootView. findViewById(R.id.lblDataOffCheck);
        lblConnectedCheck = (TextView)rootView. findViewById(R.id.lblConnectedCheck);

        layAllowLocationCheck = (RelativeLayout)rootView. findViewById(R.id.layAllowLocationCheck);
        layTurnOnLocationCheck = (RelativeLayout)rootView. findViewById(R.id.layTurnOnLocationCheck);
        laySelectJoispotCheck = (RelativeLayout)rootView. findViewById(R.id.laySelectJoispotCheck);
        layDataOffCheck = (RelativeLayout)rootView. findViewById(R.id.layDataOffCheck);
        layConnectedCheck = (RelativeLayout)rootView. findViewById(R.id.layConnectedCheck);

        prgAllowLocationCheck = (ProgressBar)rootView.  findViewById(R.id.prgAllowLocationCheck);
        prgTurnOnLocationCheck = (ProgressBar)rootView.  findViewById(R.id.prgTurnOnLocationCheck);
        prgSelectJoispotCheck = (ProgressBar)rootView.  findViewById(R.id.prgSelectJoispotCheck);
        prgDataOffCheck = (ProgressBar)rootView.  findViewById(R.id.prgDataOffCheck);
        prgConnectedCheck = (ProgressBar)rootView.  findViewById(R.id.prgConnectedCheck);

        lblChecklistStatusText = (TextView)rootView. findViewById(R.id.lblChecklistStatusText);

        lblAllowLocationCheckError = (TextView)rootView.findViewById(R.id.lblAllowLocationCheckError);
        lblTurnOnLocationCheckError = (TextView)rootView.findViewById(R.id.lblTurnOnLocationCheckError);
        lblSelectJoispotCheckError = (TextView)rootView.findViewById(R.id.lblSelectJoispotCheckError);
        lblDataOffCheckError = (TextView)rootView.findViewById(R.id.lblDataOffCheckError);
        lblConnectedCheckError = (TextView)rootView.findViewById(R.id.lblConnectedCheckError);

        layHeaderAllowLocationCheck = (RelativeLayout)rootView.findViewById(R.id.layHeaderAllowLocationCheck);
        layHeaderTurnOnLocationCheck = (RelativeLayout)rootView.findViewById(R.id.layHeaderTurnOnLocationCheck);
        layHeaderSelectJoispotCheck = (RelativeLayout)rootView.findViewById(R.id.layHeaderSelectJoispotCheck);
        layHeaderDataOffCheck = (RelativeLayout)rootView.findViewById(R.id.layHeaderDataOffCheck);
        layHeaderConnectedCheck = (RelativeLayout)rootView.findViewById(R.id.layHeaderConnectedCheck);

        lblTitleAllowLocationCheckError = (TextView)rootView.findViewById(R.id.lblTitleAllowLocationCheckError);
        lblTitleTurnOnLocationCheckError = (TextView)rootView.findViewById(R.id.lblTitleTurnOnLocationCheckError);
        lblTitleSelectJoispotCheckError = (TextView)rootView.findViewById(R.id.lblTitleSelectJoispotCheckError);
        lblTitleDataOffCheckError = (TextView)rootView.findViewById(R.id.lblTitleDataOffCheckError);
        lblTitleConnectedCheckError = (TextView)rootView.findViewById(R.id.lblTitleConnectedCheckError);

        layAllowLocationCheckError = (LinearLayout)rootView.findViewById(R.id.layAllowLocationCheckError);
        layTurnOnLocationCheckError = (LinearLayout)rootView.findViewById(R.id.layTurnOnLocationCheckError);
        laySelectJoispotCheckError = (LinearLayout)rootView.findViewById(R.id.laySelectJoispotCheckError);
        layDataOffCheckError = (LinearLayout)rootView.findViewById(R.id.layDataOffCheckError);
        layConnectedCheckError = (LinearLayout)rootView.findViewById(R.id.layConnectedCheckError);

        headerAllowLocationCheck = rootView.findViewById(R.id.headerAllowLocationCheck);
        headerTurnOnLocationCheck = rootView.findViewById(R.id.headerTurnOnLocationCheck);
        headerSelectJoispotCheck = rootView.findViewById(R.id.headerSelectJoispotCheck);
        headerDataOffCheck = rootView.findViewById(R.id.headerDataOffCheck);
        headerConnectedCheck = rootView.findViewById(R.id.headerConnectedCheck);

        imgArrowAllowLocationCheck = (ImageView)rootView.findViewById(R.id.imgArrowAllowLocationCheck);
        imgArrowTurnOnLocationCheck = (ImageView)rootView.findViewById(R.id.imgArrowTurnOnLocationCheck);
        imgArrowSelectJoispotCheck = (ImageView)rootView.findViewById(R.id.imgArrowSelectJoispotCheck);
        imgArrowDataOffCheck = (ImageView)rootView.findViewById(R.id.imgArrowDataOffCheck);
        imgArrowConnectedCheck = (ImageView)rootView.findViewById(R.id.imgArrowConnectedCheck);

        // Retry runs onReconnect and records the tap.
        btnRetryLogin = (Button)rootView.findViewById(R.id.btnRetryLogin);
        btnRetryLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onReconnect();

                TrackEventsUtil.trackEvent(mCtx, "Button tap", "Reconnect tapped", "B0017", -1);
            }
        });
        // Its width is changed by isJoispotSSID according to whether a listed SSID is current.
        btnFindNearbyLocations = (Button)rootView.findViewById(R.id.btnFindNearbyLocations);
        sepBottomButtons = rootView.findViewById(R.id.sepBottomButtons);

        // The labels get the same string resources whether or not the JSON parses; an empty string
        // skips this block and leaves the layout's own text.
        final String controlParamsJson = dbHelper.getControlParams();

        if (controlParamsJson.length() > 0) {
            try {
                controlParams = new JSONObject(controlParamsJson);

                lblAllowLocationCheck.setText(getString(R.string.str_allow_location_permission));
                lblTurnOnLocationCheck.setText(getString(R.string.str_turn_on_location_service));
                lblSelectJoispotCheck.setText(getString(R.string.str_choose_joispot_wifi));
                lblDataOffCheck.setText(getString(R.string.str_turn_off_mobile_data));
                lblConnectedCheck.setText(getString(R.string.str_connected));
            } catch (JSONException e) {
                lblAllowLocationCheck.setText(getString(R.string.str_allow_location_permission));
                lblTurnOnLocationCheck.setText(getString(R.string.str_turn_on_location_service));
                lblSelectJoispotCheck.setText(getString(R.string.str_choose_joispot_wifi));
                lblDataOffCheck.setText(getString(R.string.str_turn_off_mobile_data));
                lblConnectedCheck.setText(getString(R.string.str_connected));
            }
        }

        // The data-off row and its separator appear only when the mobile data check preference is
        // on; the receiver consults the same check before login.
        View sepDataOffCheck = rootView.findViewById(R.id.sepDataOffCheck);
        if (checkMobileData()) {
            layDataOffCheck.setVisibility(View.VISIBLE);
            sepDataOffCheck.setVisibility(View.VISIBLE);
        } else {
            layDataOffCheck.setVisibility(View.GONE);
            sepDataOffCheck.setVisibility(View.GONE);
        }

        //Load banner ad
        checkInternetStatus();

        TrackEventsUtil.trackEvent(mCtx, "Screen load","Dashboard Checklist Screen ", "P0008", -1);

        return rootView;
    }

    /**
     * Requests fine location once the activity exists, unless Dexter already has a request
     * running. A grant only sets the flag, which onResume reads, so a grant arriving after
     * onResume has run takes effect at the next onResume.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Dexter allows one request at a time, so a request already running means this one is not
        // made.
        if (!Dexter.isRequestOngoing()) {
            Dexter.checkPermission(new PermissionListener() {
                @Override
                public void onPermissionGranted(PermissionGrantedResponse response) {
                    isLocationPermissionGranted = true;
                }

                @Override
                public void onPermissionDenied(PermissionDeniedResponse response) {
                    isLocationPermissionGranted = false;

                    // check for permanent denial of any permission
                    if (response.isPermanentlyDenied()) {
                        // navigate user to app settings
                        showLocationHelpAlertDialog(getString(R.string.str_allow_location), mCtx.getString(R.string.str_enable_location), getString(R.string.str_go_to_settings));
                    } else {
                        Toast.makeText(mCtx, mCtx.getString(R.string.str_location_is_required), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onPermissionRationaleShouldBeShown(PermissionRequest permission, final PermissionToken token) {
                    // The rationale dialog's OK button continues the pending Dexter request so the
                    // system prompt appears.
                    showAllowLocationAlertDialog(token, getString(R.string.str_allow_location), mCtx.getString(R.string.str_location_is_required), getString(R.string.str_ok));
                }
            }, Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    /**
     * REQUEST_EXIT with RESULT_OK switches tabs; a chosen place redraws the map around it; a
     * search error shows its status message; a cancelled search does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_EXIT) {
            if (resultCode == Activity.RESULT_OK) {
                onSwitchToLocationsTab();
            }
        } else if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                Place place = PlaceAutocomplete.getPlace(mCtx, data);

                LatLng selectedLatLong = place.getLatLng();

                // Wrapping the place in a Location lets setupMap treat it exactly like a device
                // position.
                Location selectedLocation = new Location("SelectedLocation");
                selectedLocation.setLatitude(selectedLatLong.latitude);
                selectedLocation.setLongitude(selectedLatLong.longitude);

                // setupMap reloads nearby locations around the chosen place and opens the map.
                setupMap(selectedLocation);
            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                // The error status carries the message shown in the toast.
                Status status = PlaceAutocomplete.getStatus(mCtx, data);
                Toast.makeText(mCtx, status.getStatusMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Forwarded to the host only while attached.
     */
    public void onSwitchToLocationsTab() {
        if (mListener != null) {
            mListener.onSwitchToLocationsTab();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails at attach time with a RuntimeException
        // naming it.
        if (context instanceof OnDashboardFragmentInteractionListener) {
            mListener = (OnDashboardFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnDashboardFragmentInteractionListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Returning from the place search skips the whole reset once, keeping the map that
        // onActivityResult set up.
        if (customSearchOpened) {
            customSearchOpened = false;
        } else {
            // Shows the checklist again, then zeroes both retry counters and reloads the user
            // detail before anything new starts.
            hideMap();

            // The counters are static, so zeroing them here also resets the counts seen by any
            // other instance.
            scanRetryCount = 0;
            loginRetryCount = 0;

            mCtx = getActivity();
            dbHelper = DatabaseHelper.getHelper(mCtx);
            userDetail = dbHelper.getUserDetail();

            // picassoObj must exist before setCheckList runs, since every row icon is loaded
            // through it.
            picassoObj = Picasso.with(mCtx);
            // RESET greys every row and hides all error blocks before the new run.
            setCheckList(ChecklistStep.RESET, null, null);

            isFragmentVisible = true;

            // Without the permission flag nothing is registered, and the turn-on-location row
            // shows the step1 alert instead.
            if (isLocationPermissionGranted) {
                //Register receivers
                wifiManager = (WifiManager) (mCtx.getApplicationContext().getSystemService(Context.WIFI_SERVICE));

                // Each locally handled action must be listed here; the system scan-results and
                // network-state actions are registered separately with the context inside the
                // receiver.
                IntentFilter iff = new IntentFilter("StartWiFiScanning");
                iff.addAction("ObtainingIPAddress");
                iff.addAction("CaptiveLogin");
                iff.addAction("SearchJoispot");
                iff.addAction("CaptiveLoginResult");
                iff.addAction("ConnectedToOtherWifi");
                // The numeric action is registered by its decimal string, matching the receiver's
                // comparison.
                iff.addAction(String.valueOf(3000));
                LocalBroadcastManager.getInstance(mCtx).registerReceiver(wifiScanner, iff);

                // Cleared before use so only the first resume auto-connects; later resumes check
                // the current Wi-Fi state instead.
                if (startAutoConnect) {
                    startAutoConnect = false;

                    startAutoConnect();
                } else {
                    checkWifiStatus();
                }
            } else {
                // ENABLE_LOCATION draws on the turn-on-location row, the first visible one,
                // because the allow-location row is always hidden.
                try {
                    setCheckList(ChecklistStep.ENABLE_LOCATION, ChecklistStepResult.ALERT, controlParams.getString(Constants.ControlParamKeys.step1ErrorMsg));
                } catch (JSONException e) {
                    setCheckList(ChecklistStep.ENABLE_LOCATION, ChecklistStepResult.ALERT, getString(R.string.str_allow_permission_to_location));
                }
            }

            // Sent on every resume that performs the reset.
            mTracker.setScreenName("Dashboard Screen");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isFragmentVisible = false;

        // Removes only the local registration from onResume; the context registrations are removed
        // by the receiver itself when their broadcast arrives.
        LocalBroadcastManager.getInstance(mCtx).unregisterReceiver(wifiScanner);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so callbacks that arrive after detach skip the host notifications.
        mListener = null;
    }

    /**
     * Called once the child map is ready: draws markers for locationsArrayList, fits the camera to
     * the bounds built in setupMap and wires the directions action on info-window taps.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        // Check if we were successful in obtaining the map.
        if (this.googleMap == null) {
            Toast.makeText(getParentFragment().getActivity(), "Sorry! unable to create map", Toast.LENGTH_SHORT).show();
            Log.d("Google Map", "Sorry! unable to create map");
        } else {
            Log.d("Google Map", "Found Google Map");

            // Removes markers from an earlier call before the current list is drawn.
            googleMap.clear();

            // The my-location layer is enabled only when both fine and coarse location are
            // granted.
            if (ActivityCompat.checkSelfPermission(mCtx, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mCtx, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                googleMap.setMyLocationEnabled(true);
            }

            //Map UI controls
            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            googleMap.getUiSettings().setCompassEnabled(true);
            googleMap.getUiSettings().setRotateGesturesEnabled(true);

            // A marker is added for each nearby location. Entries with unparsable coordinates are
            // logged and skipped, as setupMap skipped them for the bounds.
            for (int i = 0; i < locationsArrayList.size(); i++) {
                Locations locationObj = locationsArrayList.get(i);

                try {
                    LatLng latLng = new LatLng(Double.parseDouble(locationObj.getLatitude()), Double.parseDouble(locationObj.getLongitude()));

                    BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_purple);
                    Marker currentMarker = googleMap.addMarker(new MarkerOptions().position(latLng).icon(bitmapDescriptor));

                    // Info text: the first address line as header, the second address line,
                    // landmark and pincode joined by spaces as the body, and the stored distance.
                    LocationInfoMarker currentLocationInfoMarker = new LocationInfoMarker(locationObj.getAddress_one(), locationObj.getAddress_two() + " " + locationObj.getLandmark() + " " + locationObj.getPincode(), locationObj.getDistance(), locationObj.getLatitude(), locationObj.getLongitude());
                    mMarkersHashMap.put(currentMarker, currentLocationInfoMarker);
                    googleMap.setInfoWindowAdapter(new MarkerInfoWindowAdapter());
                } catch (NumberFormatException nfe) {
                    Log.e("TabMap: LATLONG PARSING", "Invalid double found. Ignoring.\n" + locationObj.getLatitude() + locationObj.getLongitude());
                }
            }

            // Read before moving the camera so the fallback can centre on the device.
            LocationHelper locationHelper = new LocationHelper(mCtx);
            Location location = locationHelper.getLocation();
              /*
            * Changing camera position
            * Custom location zoom
            */
            try {
                //Set zoom to show all markers
                LatLngBounds bounds = builder.build();
                // 35 dp of padding converted to pixels; on a density of 2.0 that is 70 px.
                float value = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, getResources().getDisplayMetrics());
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, (int) value);
                googleMap.moveCamera(cu);
            } catch (Exception e) {
                // Reached when no point was included in the bounds, or when the map has no size
                // yet and the bounds cannot be fitted. The camera then centres on the device
                // position if there is one, otherwise it zooms to 10 over fixed coordinates.
                if (location != null) {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
                } else {
                    // Zoom is applied first and the centre second, so the final view is zoom 10
                    // over that point.
                    googleMap.moveCamera(CameraUpdateFactory.zoomTo(10));
                    googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(19.076, 72.8777)));
                }
            }

            // A tap on an info window opens an external maps app with directions to the marker.
            // The fresh position is only used to check that location is available; it is not put
            // in the URL.
            googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    Location location = locationHelper.getLocation();
                    if (location != null) {
                        // The destination is the marker's own position as "lat,lng";
                        // FLAG_ACTIVITY_NEW_TASK starts the viewer as its own task.
                        Intent mapsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + marker.getPosition().latitude + "," + marker.getPosition().longitude));
                        mapsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(mapsIntent);
                    } else {
                        Toast.makeText(getActivity(), "Cannot determine your current location. Please turn on location and try again.", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    //Shows nearby locations on the map once network, permission and location are available
    private void setupMap(final Location selectedLocation) {
        // Order of checks: connectivity first, then permission, then a location source; each
        // missing prerequisite ends in its own dialog or permission request.
        if (!isNetworkAvailable()) {
            showNoInternetAlertDialog();
        } else {
            if (isLocationPermissionGranted) {
                final Location currentLocation;

                // A null argument means use the device position; otherwise the place picked in the
                // search is used.
                if (selectedLocation == null) {
                    LocationHelper locationHelper = new LocationHelper(mCtx);
                    currentLocation = locationHelper.getLocation();
                } else {
                    currentLocation = selectedLocation;
                }

                // A null position, for example with location off, leads to the location-off
                // dialog.
                if (currentLocation != null) {
                    // Nearby locations come from the local database for that point, with "10" as
                    // the third argument.
                    locationsArrayList = dbHelper.getNearbyLocations(currentLocation.getLatitude(), currentLocation.getLongitude(), "10");

                    // A new builder per call keeps locations from an earlier map out of the new
                    // camera bounds.
                    builder = new LatLngBounds.Builder();
                    for (Locations nearbyLocation : locationsArrayList) {
                        // An entry with an unparsable coordinate is left out of the bounds, as
                        // onMapReady leaves it off the map.
                        try {
                            LatLng latLng = new LatLng(Double.parseDouble(nearbyLocation.getLatitude()), Double.parseDouble(nearbyLocation.getLongitude()));
                            builder.include(latLng);
                        } catch (NumberFormatException nfe) {
                            Log.e("TabMap: LATLONG PARSING", "Invalid double found. Ignoring.\n" + nearbyLocation.getLatitude() + nearbyLocation.getLongitude());
                        }
                    }

                    // Reuses the child map fragment already in the container, or adds a new one;
                    // getMapAsync then calls back onMapReady on this fragment.
                    FragmentManager fragmentManager = getChildFragmentManager();
                    mapFragment = (WorkaroundMapFragment) fragmentManager.findFragmentById(R.id.mapDashboard);
                    if (mapFragment == null) {
                        mapFragment = (WorkaroundMapFragment) WorkaroundMapFragment.newInstance();
                        fragmentManager.beginTransaction().replace(R.id.mapDashboard, mapFragment).commit();
                    }
                    mapFragment.getMapAsync(this);

                    final ScrollView mScrollView = (ScrollView) rootView.findViewById(R.id.scrollView);
                    // Touches on the map stop the ScrollView from intercepting them, so dragging
                    // the map does not scroll the page.
                    mapFragment.setListener(new WorkaroundMapFragment.OnTouchListener() {
                        @Override
                        public void onTouch() {
                            mScrollView.requestDisallowInterceptTouchEvent(true);
                        }
                    });

                    ((LinearLayout) rootView.findViewById(R.id.layChecklistContainer)).setVisibility(View.GONE);
                    ((RelativeLayout) rootView.findViewById(R.id.layMapContainer)).setVisibility(View.VISIBLE);
                } else {
                    showLocationOffAlertDialog();
                }
            } else {
                // On a grant the same selected location is retried; if Dexter already has a
                // request running, nothing happens.
                if (!Dexter.isRequestOngoing()) {
                    Dexter.checkPermission(new PermissionListener() {
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {
                            isLocationPermissionGranted = true;
                            // Retrying setupMap repeats the connectivity check as well.
                            setupMap(selectedLocation);
                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response) {
                            isLocationPermissionGranted = false;
                            // Denial offers the manual place search instead of a map around the
                            // device.
                            showLocationDeniedAlertDialog();
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, final PermissionToken token) {
                            showAllowLocationAlertDialog(token, getString(R.string.str_allow_location), mCtx.getString(R.string.str_location_is_required), getString(R.string.str_ok));
                        }
                    }, Manifest.permission.ACCESS_FINE_LOCATION);
                }
            }
        }
    }

    /**
     * Drops the map references and shows the checklist; the map fragment stays in the child
     * FragmentManager for setupMap to find again.
     */
    private void hideMap() {
        mapFragment = null;

        if (googleMap != null) {
            googleMap.clear();
            googleMap = null;
        }

        ((LinearLayout)rootView.findViewById(R.id.layChecklistContainer)).setVisibility(View.VISIBLE);
        ((RelativeLayout)rootView.findViewById(R.id.layMapContainer)).setVisibility(View.GONE);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True only for an active network that reports itself connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Non-cancelable dialog: OK leads to the locations tab, and Cancel only closes it.
     */
    private void showNoInternetAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.alert_dialog_yes_no, null);

        // setCancelable(false) means back and outside taps do not close it; only the buttons do.
        builder.setView(view).setCancelable(false);
        final AlertDialog alertDialog = builder.create();

        TextView lblTitle = (TextView) view.findViewById(R.id.lblTitle);
        lblTitle.setText(R.string.str_no_internet);

        TextView lblContent = (TextView) view.findViewById(R.id.lblContent);
        lblContent.setText(R.string.str_internet_service_off_view_all_joispot_locations);

        Button btnPositive = (Button) view.findViewById(R.id.btnPositive);
        btnPositive.setText(R.string.str_ok);

        Button btnNegative = (Button) view.findViewById(R.id.btnNegative);
        btnNegative.setText(R.string.str_cancel);

        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();

                //Switch to locations tab
                onSwitchToLocationsTab();
            }
        });

        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Non-cancelable dialog: Retry runs setupMap again with the device position, and the other
     * button opens the place search.
     */
    private void showLocationOffAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.alert_dialog_yes_no, null);

        builder.setView(view).setCancelable(false);
        final AlertDialog alertDialog = builder.create();

        TextView lblTitle = (TextView) view.findViewById(R.id.lblTitle);
        lblTitle.setText(R.string.str_txt_unable_to_fetch_location);

        TextView lblContent = (TextView) view.findViewById(R.id.lblContent);
        lblContent.setText(R.string.str_please_make_sure_your_location_service_is_on_to_retry_or_search_location_manually);

        Button btnPositive = (Button) view.findViewById(R.id.btnPositive);
        btnPositive.setText(R.string.str_retry);

        Button btnNegative = (Button) view.findViewById(R.id.btnNegative);
        btnNegative.setText(R.string.str_search_location);

        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();

                setupMap(null);
            }
        });

        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();

                openCustomSearchActivity();
            }
        });

        alertDialog.show();
    }

    /**
     * Shown when permission is denied from setupMap; the positive button offers the place search
     * instead.
     */
    private void showLocationDeniedAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.alert_dialog_yes_no, null);

        builder.setView(view).setCancelable(false);
        final AlertDialog alertDialog = builder.create();

        TextView lblTitle = (TextView) view.findViewById(R.id.lblTitle);
        lblTitle.setText(R.string.str_location_permission_denied);

        TextView lblContent = (TextView) view.findViewById(R.id.lblContent);
        lblContent.setText(R.string.str_joispot_uses_location_to_detect_current_location_or_search_location_manually);

        Button btnPositive = (Button) view.findViewById(R.id.btnPositive);
        btnPositive.setText(R.string.str_search_location);

        Button btnNegative = (Button) view.findViewById(R.id.btnNegative);
        btnNegative.setText(R.string.str_cancel);

        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();

                openCustomSearchActivity();
            }
        });

        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Opens a full-screen place search with no type filter. mCtx is cast to MainActivity, so the
     * host must be that activity. The fragment's own startActivityForResult brings the result back
     * to onActivityResult. If Play services is missing or needs repair, a toast is shown and
     * customSearchOpened stays false.
     */
    private void openCustomSearchActivity() {
        try {
            AutocompleteFilter typeFilter = new AutocompleteFilter.Builder()
                    .setTypeFilter(AutocompleteFilter.TYPE_FILTER_NONE)
                    .build();

            Intent intent =
                    new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_FULLSCREEN)
                            .setFilter(typeFilter)
                            .build((MainActivity) mCtx);

            startActivityForResult(intent, PLACE_AUTOCOMPLETE_REQUEST_CODE);

            // Set only after startActivityForResult returns, so a failed launch leaves the normal
            // resume behaviour in place.
            customSearchOpened = true;
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            Toast.makeText(mCtx, R.string.str_google_play_services_not_installed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posts StartWiFiScanning locally; it has an effect only while the receiver is registered from
     * onResume.
     */
    private void startAutoConnect() {
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(new Intent("StartWiFiScanning"));
    }

    /**
     * With permission the scan flow restarts; without it, a grant only sets the flag and does not
     * start the flow itself.
     */
    private void onReconnect() {
        if (isLocationPermissionGranted) {
            // The receiver's StartWiFiScanning branch resets the checklist before the service
            // scans.
            startAutoConnect();
        } else {
            if (!Dexter.isRequestOngoing()) {
                Dexter.checkPermission(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        isLocationPermissionGranted = true;
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        isLocationPermissionGranted = false;

                        // check for permanent denial of any permission
                        if (response.isPermanentlyDenied()) {
                            // navigate user to app settings
                            showLocationHelpAlertDialog(getString(R.string.str_allow_location), mCtx.getString(R.string.str_enable_location), getString(R.string.str_go_to_settings));
                        } else {
                            Toast.makeText(mCtx, mCtx.getString(R.string.str_location_is_required), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, final PermissionToken token) {
                        showAllowLocationAlertDialog(token, getString(R.string.str_allow_location), mCtx.getString(R.string.str_location_is_required), getString(R.string.str_ok));
                    }
                }, Manifest.permission.ACCESS_FINE_LOCATION);
            }
        }
    }

    /**
     * Returns whether ssid matches a listed name case-insensitively, with or without surrounding
     * quotes; null or empty gives false. It also resizes the bottom buttons to match, so callers
     * that ignore the result still change the layout.
     */
    public boolean isJoispotSSID(String ssid) {
        boolean result = false;

        // Names come from the "ssid" array in the control parameters; two built-in names are used
        // when the parameters cannot be parsed or the array cannot be read.
        if (ssid != null && ssid.length() > 0) {
            ArrayList<String> joispotSsids = new ArrayList<>();

            if (controlParams == null) {
                //If controlParams is empty, load them from the database
                String controlParamJson = dbHelper.getControlParams();

                try {
                    controlParams = new JSONObject(controlParamJson);
                } catch (Exception e) {
                    joispotSsids.add("Joispot-wifi");
                    joispotSsids.add("Joispot-Free-Wifi");
                }
            } else {
                try {
                    JSONArray ssidArr = controlParams.getJSONArray(Constants.ControlParamKeys.ssid);
                    if (ssidArr.length() > 0) {
                        for (int i = 0; i < ssidArr.length(); i++) {
                            joispotSsids.add(ssidArr.getString(i));
                        }

                        if (joispotSsids.size() == 0) {
                            joispotSsids.add("Joispot-wifi");
                            joispotSsids.add("Joispot-Free-Wifi");
                        }
                    }
                } catch (JSONException e) {
                    // A missing key or bad entry discards any names already added and uses the two
                    // built-in names.
                    joispotSsids.clear();

                    joispotSsids.add("Joispot-wifi");
                    joispotSsids.add("Joispot-Free-Wifi");
                }
            }

            // The loop stops at the first match.
            for (String joispotSsid : joispotSsids) {
                // WifiInfo.getSSID returns a valid UTF-8 name in quotes while scan results are
                // bare, so both forms are tried: for a listed name N, both N and "\"N\"" match.
                if (ssid.equalsIgnoreCase("\"" + joispotSsid + "\"") || ssid.equalsIgnoreCase(joispotSsid)) {
                    result = true;
                    break;
                }
            }
        }

        // On a match, the find-nearby button takes weight 1 beside the visible retry button and
        // separator; otherwise it takes weight 2, and the retry button and separator are gone.
        if (result) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
            btnFindNearbyLocations.setLayoutParams(layoutParams);

            btnRetryLogin.setVisibility(View.VISIBLE);
            sepBottomButtons.setVisibility(View.VISIBLE);
        } else {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2.0f);
            btnFindNearbyLocations.setLayoutParams(layoutParams);

            btnRetryLogin.setVisibility(View.GONE);
            sepBottomButtons.setVisibility(View.GONE);
        }

        return result;
    }

    /**
     * Both handlers log the tap and post StartWiFiScanning locally, restarting the scan flow
     * through the receiver.
     */
    public void retryLogin(View view) {
        dbHelper.insertCodeLog(new CodeLog(TAG, "Retry button clicked"));
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(new Intent("StartWiFiScanning"));
    }

    public void retryCaptiveLogin(View view) {
        dbHelper.insertCodeLog(new CodeLog(TAG, "Retry button clicked"));
        LocalBroadcastManager.getInstance(mCtx).sendBroadcast(new Intent("StartWiFiScanning"));
    }

    /**
     * Opens the FAQ activity from the host context.
     */
    public void showFAQ(View view) {
        Intent intent = new Intent(mCtx, FaqAutoWifiLoginActivity.class);
        mCtx.startActivity(intent);
    }

    /**
     * Uses the wifiManager field, and is called from onResume right after that field is assigned.
     * Being on a listed SSID leads to an internet check; Wi-Fi off or another SSID starts the scan
     * flow.
     */
    public void checkWifiStatus() {
        // The connected row spins while the Wi-Fi state is checked.
        setCheckList(ChecklistStep.JOISPOT_CONNECTED, ChecklistStepResult.IN_PROGRESS, null);

        if (wifiManager.isWifiEnabled()) {
            //If wifi is enabled
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            String connectedSSID = wifiInfo.getSSID();

            // The SSID may be quoted, which isJoispotSSID accepts; this call also updates the
            // bottom buttons.
            if (isJoispotSSID(connectedSSID)) {
                UserDetail userDetail = dbHelper.getUserDetail();
                // Without a stored user detail, the connected row keeps its spinner and nothing
                // further runs.
                if (userDetail != null) {
                    String productCode = dbHelper.getProductCode("3");
                    checkCaptiveLoginStatus(userDetail, productCode);
                }
            } else {
                //Scan for joispot locations
                startAutoConnect();
            }
        } else {
            //Scan for joispot locations
            startAutoConnect();
        }
    }

    /**
     * GET on the check URL with a 5 s timeout (5 * 1000 ms). Any success callback marks the
     * connected row done. A failure with a status other than 200, including 0 when no response
     * arrives, restarts the scan flow. A failure that still carries 200, meaning the body could
     * not be handled as JSON, counts as connected.
     */
    private void checkCaptiveLoginStatus(UserDetail userDetail, String productCode) {
        AsyncHttpClient client = new AsyncHttpClient();
        String url = getString(R.string.check_internet_url);
        client.setTimeout(5 * 1000);
        client.get(mCtx, url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Three success overloads cover JSON object, JSON array and plain text bodies, all
                // with the same outcome.
                setCheckList(ChecklistStep.JOISPOT_CONNECTED, ChecklistStepResult.SUCCESS, null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                setCheckList(ChecklistStep.JOISPOT_CONNECTED, ChecklistStepResult.SUCCESS, null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                setCheckList(ChecklistStep.JOISPOT_CONNECTED, ChecklistStepResult.SUCCESS, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                //Start auto connect for joispot locations
                if (statusCode != 200) {
                    startAutoConnect();
                } else {
                    //Captive login done. Show success
                    setCheckList(ChecklistStep.JOISPOT_CONNECTED, ChecklistStepResult.SUCCESS, null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                //Start auto connect for joispot locations
                if (statusCode != 200) {
                    startAutoConnect();
                } else {
                    //Captive login done. Show success
                    setCheckList(ChecklistStep.JOISPOT_CONNECTED, ChecklistStepResult.SUCCESS, null);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                //Start auto connect for joispot locations
                if (statusCode != 200) {
                    startAutoConnect();
                } else {
                    //Captive login done. Show success
                    setCheckList(ChecklistStep.JOISPOT_CONNECTED, ChecklistStepResult.SUCCESS, null);
                }
            }
        });
    }

    /**
     * Non-cancelable dialog whose only button dismisses it and continues the Dexter request, which
     * then shows the system permission prompt.
     */
    private void showAllowLocationAlertDialog(PermissionToken token, String title, String content, String buttonText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.alert_dialog_ok, null);

        // Non-cancelable, so the user must press the button, and that press is what continues the
        // request.
        builder.setView(view).setCancelable(false);

        final AlertDialog alertDialog = builder.create();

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

                // A null token only dismisses the dialog.
                if (token != null) {
                    token.continuePermissionRequest();
                }
            }
        });

        alertDialog.show();
    }

    /**
     * Cancelable dialog whose button opens this app's details page in system settings, where a
     * permanently denied permission can be granted.
     */
    private void showLocationHelpAlertDialog(String title, String content, String buttonText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.alert_dialog_ok, null);

        builder.setView(view);

        final AlertDialog alertDialog = builder.create();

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
                // The package URI opens the settings screen on this app rather than on a list.
                final Uri uri = Uri.fromParts("package", mCtx.getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        });

        alertDialog.show();
    }

    /**
     * True only when the active network is connected and of mobile type; with Wi-Fi active it
     * returns false.
     */
    public boolean isConnectedMobile() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnected()
                && netInfo.getType() == ConnectivityManager.TYPE_MOBILE);
    }

    //Get network ID if already exists
    private int getExistingNetworkId() {
        // Returns the network ID of the first saved profile whose SSID matches a listed name, or
        // -1. Saved SSIDs are quoted, which isJoispotSSID accepts, and each check also updates the
        // bottom buttons. A null list, which the platform may return, also gives -1.
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        if (configuredNetworks != null) {
            for (WifiConfiguration existingConfig : configuredNetworks) {
                if (isJoispotSSID(existingConfig.SSID)) {
                    return existingConfig.networkId;
                }
            }
        }

        return -1;
    }

    /**
     * Draws all rows for one step: rows before the step get a green tick and black label, the
     * step's row shows the result, and rows after it go grey with headers and errors hidden. RESET
     * greys everything. messageText is used only for ERROR and ALERT.
     */
    private void setCheckList(final ChecklistStep step, final ChecklistStepResult result, final String messageText) {
        // Any exception inside, such as a null icon loader or a missing view, is swallowed,
        // leaving the rows as far as the drawing got.
        try {
            // The allow-location row is hidden on every version; the turn-on-location row appears
            // only from Marshmallow on.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                //Pre-marshmallow. No need of allow location step as user has already granted permission during installation
                layAllowLocationCheck.setVisibility(View.GONE);
                layTurnOnLocationCheck.setVisibility(View.GONE);
            } else {
                //Marshmallow or above
                layAllowLocationCheck.setVisibility(View.GONE);
                layTurnOnLocationCheck.setVisibility(View.VISIBLE);
            }

            switch (step) {
                case RESET:
                    lblChecklistStatusText.setVisibility(View.GONE);

                    prgAllowLocationCheck.setVisibility(View.GONE);
                    imgAllowLocationCheck.setVisibility(View.VISIBLE);
                    picassoObj.load(R.drawable.ic_grey_tick_small).into(imgAllowLocationCheck);
                    lblAllowLocationCheck.setTextColor(ContextCompat.getColor(mCtx, R.color.text_grey));

                    layHeaderAllowLocationCheck.setVisibility(View.GONE);
                    layAllowLocationCheckError.setVisibility(View.GONE);

                    prgTurnOnLocationCheck.setVisibility(View.GONE);
                    imgTurnOnLocationCheck.setVisibility(View.VISIBLE);
                    picassoObj.load(R.drawable.ic_grey_tick_small).into(imgTurnOnLocationCheck);
                    lblTurnOnLocationCheck.setTextColor(ContextCompat.getColor(mCtx, R.color.text_grey));
                    layHeaderTurnOnLocationCheck.setVisibility(View.GONE);
                    layTurnOnLocationCheckError.setVisibility(View.GONE);

                    prgSelectJoispotCheck.setVisibility(View.GONE);
                    imgSelectJoispotCheck.setVisibility(View.VISIBLE);
                    picassoObj.load(R.drawable.ic_grey_tick_small).into(imgSelectJoispotCheck);
                    lblSelectJoispotCheck.setTextColor(ContextCompat.getColor(mCtx, R.color.text_grey));

                    layHeaderSelectJoispotCheck.setVisibility(View.GONE);
                    laySelectJoispotCheckError.setVisibility(View.GONE);

                    prgDataOffCheck.setVisibility(View.GONE);
                    imgDataOffCheck.setVisibility(View.VISIBLE);
                    picassoObj.load(R.drawable.ic_grey_tick_small).into(imgDataOffCheck);
                    lblDataOffCheck.setTextColor(ContextCompat.getColor(mCtx, R.color.text_grey));
                    layHeaderDataOffCheck.setVisibility(View.GONE);
                    layDataOffCheckError.setVisibility(View.GONE);

                    prgConnectedCheck.setVisibility(View.GONE);
                    imgConnectedCheck.setVisibility(View.VISIBLE);
                    picassoObj.load(R.drawable.ic_grey_tick_small).into(imgConnectedCheck);
                    lblConnectedCheck.setTextColor(ContextCompat.getColor(mCtx, R.color.text_grey));
                    layHeaderConnectedCheck.setVisibility(View.GONE);
                    layConnectedCheckError.setVisibility(View.GONE);
                    break;
                case ALLOW_LOCATION:
                    lblChecklistStatusText.setVisibility(View.GONE);

                    layAllowLocationCheckError.setVisibility(View.GONE);

                    imgAllowLocationCheck.setVisibility(View.VISIBLE);
                    prgAllowLocationCheck.setVisibility(View.GONE);
                    layHeaderAllowLocationCheck.setVisibility(View.GONE);
                    // Result drawing shared by every row below. ERROR shows the red alert icon,
                    // error title and red header; ALERT the yellow icon, alert title and yellow
                    // header; IN_PROGRESS swaps the icon for a spinner; SUCCESS leaves the icon as
                    // it was.
                    switch (result) {
                        case ERROR:
                            picassoObj.load(R.drawable.ic_alert_small).into(imgAllowLocationCheck);

                            lblAllowLocationCheckError.setText(messageText);

                            lblTitleAllowLocationCheckError.setText(R.string.str_error_message);
                            lblTitleAllowLocationCheckError.setTextColor(ContextCompat.getColor(mCtx, R.color.text_red));
                            layAllowLocationCheckError.setVisibility(View.VISIBLE);
                            headerAllowLocationCheck.setBackgroundColor(ContextCompat.getColor(mCtx, R.color.app_red));

                            picassoObj.load(R.drawable.ic_arrow_small_red).into(imgArrowAllowLocationCheck);
                            layHeaderAllowLocationCheck.setVisibility(View.VISIBLE);
                            break;
                        case ALERT:
                            picassoObj.load(R.drawable.ic_yellow_exclamation_small).into(imgAllowLocationCheck);

                            lblAllowLocationCheckError.setText(messageText);

                            lblTitleAllowLocationCheckError.setText(R.string.str_alert_message);
                            lblTitleAllowLocationCheckError.setTextColor(ContextCompat.getColor(mCtx, R.color.text_yellow));
                            layAllowLocationCheckError.setVisibility(View.VISIBLE);
                            headerAllowLocationCheck.setBackgroundColor(ContextCompat.getColor(mCtx, R.color.line_yellow));

                            picassoObj.load(R.drawable.ic_arrow_small_yellow).into(imgArrowAllowLocationCheck);

                            lblAllowLocationCheckError.setVisibility(View.VISIBLE);
                            layHeaderAllowLocationCheck.setVisibility(View.VISIBLE);
                            break;
                        case IN_PROGRESS:
                            // INVISIBLE rather than GONE keeps the icon's space, so the row does
                            // not shift while the spinner shows.
                            imgAllowLocationCheck.setVisibility(View.INVISIBLE);
                            prgAllowLocationCheck.setVisibility(View.VISIBLE);
                            break;
                        case SUCCESS:
                            //Success
                            break;
                    }

                    // The current row's label turns black whatever the result, marking it as
                    // reached.
                    lblAllowLocationCheck.setTextColor(ContextCompat.getColor(mCtx, R.color.text_black));

                    // Rows after the current one go back to grey ticks with errors and headers
                    // hidden, so returning to an earlier step clears state left by a later one.
                    prgTurnOnLocationCheck.setVisibility(View.GONE);
                    imgTurnOnLocationCheck.setVisibility(View.VISIBLE);
                    picassoObj.load(R.drawable.ic_grey_tick_small).into(imgTurnOnLocationCheck);
                    lblTurnOnLocationCheck.setTextColor(ContextCompat.getColor(mCtx, R.color.text_grey));
                    layHeaderTurnOnLocationCheck.setVisibility(View.GONE);
                    layTurnOnLocationCheckError.setVisibility(View.GONE);

                    prgSelectJoispotCheck.setVisibility(View.GONE);
                    imgSelectJoispotCheck.setVisibility(View.VISIBLE);
                    picassoObj.load(R.drawable.ic_grey_tick_small).into(imgSelectJoispotCheck);
                    lblSelectJoispotCheck.setTextColor(ContextCompat.getColor(mCtx, R.color.text_grey));

                    layHeaderSelectJoispotCheck.setVisibility(View.GONE);
                    laySelectJoispotCheckError.setVisibility(View.GONE);

                    prgDataOffCheck.setVisibility(View.GONE);
                    imgDataOffCheck.setVisibility(View.VISIBLE);
                    picassoObj.load(R.drawable.ic_grey_tick_small).into(imgDataOffCheck);
                    lblDataOffCheck.setTextColor(ContextCompat.getColor(mCtx, R.color.text_grey));
                    layHeaderDataOffCheck.setVisibility(View.GONE);
                    layDataOffCheckError.setVisibility(View.GONE);

                    prgConnectedCheck.setVisibility(View.GONE);
                    imgConnectedCheck.setVisibility(View.VISIBLE);
                    picassoObj.load(R.drawable.ic_grey_tick_small).into(imgConnectedCheck);
                    lblConnectedCheck.setTextColor(ContextCompat.getColor(mCtx, R.color.text_grey));
                    layHeaderConnectedCheck.setVisibility(View.GONE);
                    layConnectedCheckError.setVisibility(View.GONE);
                    break;
                // Same pattern one row further: the permission row is ticked green and the
                // turn-on-location row shows the result.
                case ENABLE_LOCATION:
                    lblChecklistStatusText.setVisibility(View.GONE);

                    prgAllowLocationCheck.setVisibility(View.GONE);
                    imgAllowLocationCheck.setVisibility(View.VISIBLE);
                    picassoObj.load(R.drawable.ic_green_tick_small).into(imgAllowLocationCheck);
                    lblAllowLocationCheck.setTextColor(ContextCompat.getColor(mCtx, R.color.text_black));
                    layHeaderAllowLocationCheck.setVisibility(View.GONE);
                    layAllowLocationCheckError.setVisibility(View.GONE);

                    layTurnOnLocationCheckError.setVisibility(View.GONE);

                    imgTurnOnLocationCheck.setVisibility(View.VISIBLE);
                    prgTurnOnLocationCheck.setVisibility(View.GONE);
                    layHeaderTurnOnLocationCheck.setVisibility(View.GONE);
                    switch (result) {
                        case ERROR:
                            picassoObj.load(R.drawable.ic_alert_small).into(imgTurnOnLocationCheck);

                            lblTurnOnLocationCheckError.setText(messageText);

                            lblTitleTurnOnLocationCheckError.setText(R.string.str_error_message);
                            lblTitleTurnOnLocationCheckError.setTextColor(ContextCompat.getColor(mCtx, R.color.text_red));
                            layTurnOnLocationCheckError.setVisibility(View.VISIBLE);
                            headerTurnOnLocationCheck.setBackgroundColor(ContextCompat.getColor(mCtx, R.color.app_red));

                            picassoObj.load(R.drawable.ic_arrow_small_red).into(imgArrowTurnOnLocationCheck);
                            layHeaderTurnOnLocationCheck.setVisibility(View.VISIBLE);
                            break;
                        case ALERT:
                            picassoObj.load(R.drawable.ic_yellow_exclamation_small).into(imgTurnOnLocationCheck);

                            lblTurnOnLocationCheckError.setText(messageText);

                            lblTitleTurnOnLocationCheckError.setText(R.string.str_alert_message);
                            lblTitleTurnOnLocationCheckError.setTextColor(ContextCompat.getColor(mCtx, R.color.text_yellow));
                            layTurnOnLocationCheckError.setVisibility(View.VISIBLE);
                            headerTurnOnLocationCheck.setBackgroundColor(ContextCompat.getColor(mCtx, R.color.line_yellow));

                            picassoObj.load(R.drawable.ic_arrow_small_yellow).into(imgArrowTurnOnLocationCheck);
                            layHeaderTurnOnLocationCheck.setVisibility(View.VISIBLE);
                            break;
                        case IN_PROGRESS:
                            imgTurnOnLocationCheck.setVisibility(View.INVISIBLE);
                            prgTurnOnLocationCheck.setVisibility(View.VISIBLE);
                            break;
                        case SUCCESS:
                            //Success
                            break;
                    }

                    lblTurnOnLocationCheck.setTextColor(ContextCompat.getColor(mCtx, R.color.text_black));

                    prgSelectJoispotCheck.setVisibility(View.GONE);
                    imgSelectJoispotCheck.setVisibility(View.VISIBLE);
                    picassoObj.load(R.drawable.ic_grey_tick_small).into(imgSelectJoispotCheck);
                    lblSelectJoispotCheck.setTextColor(ContextCompat.getColor(mCtx, R.color.text_grey));

                    layHeaderSelectJoispotCheck.setVisibility(View.GONE);
                    laySelectJoispotCheckError.setVisibility(View.GONE);

                    prgDataOffCheck.setVisibility(View.GONE);
                    imgDataOffCheck.setVisibility(View.VISIBLE);
                    picassoObj.load(R.drawable.ic_grey_tick_small).into(imgDataOffCheck);
                    lblDataOffCheck.setTextColor(ContextCompat.getColor(mCtx, R.color.text_grey));
                    layHeaderDataOffCheck.setVisibility(View.GONE);
                    layDataOffCheckError.setVisibility(View.GONE);

                    prgConnectedCheck.setVisibility(View.GONE);
                    imgConnectedCheck.setVisibility(View.VISIBLE);
                    picassoObj.load(R.drawable.ic_grey_tick_small).into(imgConnectedCheck);
                    lblConnectedCheck.setTextColor(ContextCompat.getColor(mCtx, R.color.text_grey));
                    layHeaderConnectedCheck.setVisibility(View.GONE);
                    layConnectedCheckError.setVisibility(View.GONE);
                    break;
                // Both location rows are ticked green and the select-hotspot row shows the result.
                case SELECT_JOISPOT:
                    lblChecklistStatusText.setVisibility(View.GONE);

                    prgAllowLocationCheck.setVisibility(View.GONE);
                    imgAllowLocationCheck.setVisibility(View.VISIBLE);
                    picassoObj.load(R.drawable.ic_green_tick_small).into(imgAllowLocationCheck);
                    lblAllowLocationCheck.setTextColor(ContextCompat.getColor(mCtx, R.color.text_black));
                    layHeaderAllowLocationCheck.setVisibility(View.GONE);
                    layAllowLocationCheckError.setVisibility(View.GONE);

                    prgTurnOnLocationCheck.setVisibility(View.GONE);
                    imgTurnOnLocationCheck.setVisibility(View.VISIBLE);
                    picassoObj.load(R.drawable.ic_green_tick_small).into(imgTurnOnLocationCheck);
                    lblTurnOnLocationCheck.setTextColor(ContextCompat.getColor(mCtx, R.color.text_black));
                    layHeaderTurnOnLocationCheck.setVisibility(View.GONE);
                    layTurnOnLocationCheckError.setVisibility(View.GONE);

                    laySelectJoispotCheckError.setVisibility(View.GONE);
                    imgSelectJoispotCheck.setVisibility(View.VISIBLE);
                    prgSelectJoispotCheck.setVisibility(View.GONE);
                    layHeaderSelectJoispotCheck.setVisibility(View.GONE);
                    switch (result) {
                        case ERROR:
                            picassoObj.load(R.drawable.ic_alert_small).into(imgSelectJoispotCheck);

                            lblSelectJoispotCheckError.setText(messageText);

                            lblTitleSelectJoispotCheckError.setText(R.string.str_error_message);
                            lblTitleSelectJoispotCheckError.setTextColor(ContextCompat.getColor(mCtx, R.color.text_red));
                            laySelectJoispotCheckError.setVisibility(View.VISIBLE);
                            headerSelectJoispotCheck.setBackgroundColor(ContextCompat.getColor(mCtx, R.color.app_red));

                            picassoObj.load(R.drawable.ic_arrow_small_red).into(imgArrowSelectJoispotCheck);
                            layHeaderSelectJoispotCheck.setVisibility(View.VISIBLE);
                            break;
                        case ALERT:
                            picassoObj.load(R.drawable.ic_yellow_exclamation_small).into(imgSelectJoispotCheck);

                            lblSelectJoispotCheckError.setText(messageText);

                            lblTitleSelectJoispotCheckError.setText(R.string.str_alert_message);
                            lblTitleSelectJoispotCheckError.setTextColor(ContextCompat.getColor(mCtx, R.color.text_yellow));
                            laySelectJoispotCheckError.setVisibility(View.VISIBLE);
                            headerSelectJoispotCheck.setBackgroundColor(ContextCompat.getColor(mCtx, R.color.line_yellow));

                            picassoObj.load(R.drawable.ic_arrow_small_yellow).into(imgArrowSelectJoispotCheck);
                            layHeaderSelectJoispotCheck.setVisibility(View.VISIBLE);
                            break;
                        case IN_PROGRESS:
                            imgSelectJoispotCheck.setVisibility(View.INVISIBLE);
                            prgSelectJoispotCheck.setVisibility(View.VISIBLE);
                            break;
                        case SUCCESS:
                            //Success
                            break;
                    }

                    lblSelectJoispotCheck.setTextColor(ContextCompat.getColor(mCtx, R.color.text_black));

                    prgDataOffCheck.setVisibility(View.GONE);
                    imgDataOffCheck.setVisibility(View.VISIBLE);
                    picassoObj.load(R.drawable.ic_grey_tick_small).into(imgDataOffCheck);
                    lblDataOffCheck.setTextColor(ContextCompat.getColor(mCtx, R.color.text_grey));
                    layHeaderDataOffCheck.setVisibility(View.GONE);
                    layDataOffCheckError.setVisibility(View.GONE);

                    prgConnectedCheck.setVisibility(View.GONE);
                    imgConnectedCheck.setVisibility(View.VISIBLE);
                    picassoObj.load(R.drawable.ic_grey_tick_small).into(imgConnectedCheck);
                    lblConnectedCheck.setTextColor(ContextCompat.getColor(mCtx, R.color.text_grey));
                    layHeaderConnectedCheck.setVisibility(View.GONE);
                    layConnectedCheckError.setVisibility(View.GONE);
                    break;
                // The first three rows are ticked and the data row shows the result; its ALERT
                // keeps the red alert icon but uses the yellow title and header.
                case DISABLE_DATA:
                    lblChecklistStatusText.setVisibility(View.GONE);

                    prgAllowLocationCheck.setVisibility(View.GONE);
                    imgAllowLocationCheck.setVisibility(View.VISIBLE);
                    picassoObj.load(R.drawable.ic_green_tick_small).into(imgAllowLocationCheck);
                    lblAllowLocationCheck.setTextColor(ContextCompat.getColor(mCtx, R.color.text_black));
                    layHeaderAllowLocationCheck.setVisibility(View.GONE);
                    layAllowLocationCheckError.setVisibility(View.GONE);

                    prgTurnOnLocationCheck.setVisibility(View.GONE);
                    imgTurnOnLocationCheck.setVisibility(View.VISIBLE);
                    picassoObj.load(R.drawable.ic_green_tick_small).into(imgTurnOnLocationCheck);
                    lblTurnOnLocationCheck.setTextColor(ContextCompat.getColor(mCtx, R.color.text_black));
                    layHeaderTurnOnLocationCheck.setVisibility(View.GONE);
                    layTurnOnLocationCheckError.setVisibility(View.GONE);

                    prgSelectJoispotCheck.setVisibility(View.GONE);
                    imgSelectJoispotCheck.setVisibility(View.VISIBLE);
                    picassoObj.load(R.drawable.ic_green_tick_small).into(imgSelectJoispotCheck);
                    lblSelectJoispotCheck.setTextColor(ContextCompat.getColor(mCtx, R.color.text_black));
                    layHeaderSelectJoispotCheck.setVisibility(View.GONE);
                    laySelectJoispotCheckError.setVisibility(View.GONE);

                    layDataOffCheckError.setVisibility(View.GONE);
                    imgDataOffCheck.setVisibility(View.VISIBLE);
                    prgDataOffCheck.setVisibility(View.GONE);
                    switch (result) {
                        case ERROR:
                            picassoObj.load(R.drawable.ic_alert_small).into(imgDataOffCheck);

                            lblDataOffCheckError.setText(messageText);

                            lblTitleDataOffCheckError.setText(R.string.str_error_message);
                            lblTitleDataOffCheckError.setTextColor(ContextCompat.getColor(mCtx, R.color.text_red));
                            layDataOffCheckError.setVisibility(View.VISIBLE);
                            headerDataOffCheck.setBackgroundColor(ContextCompat.getColor(mCtx, R.color.app_red));

                            picassoObj.load(R.drawable.ic_arrow_small_red).into(imgArrowDataOffCheck);
                            layHeaderDataOffCheck.setVisibility(View.VISIBLE);
                            break;
                        case ALERT:
                            picassoObj.load(R.drawable.ic_alert_small).into(imgDataOffCheck);

                            lblDataOffCheckError.setText(messageText);

                            lblTitleDataOffCheckError.setText(R.string.str_alert_message);
                            lblTitleDataOffCheckError.setTextColor(ContextCompat.getColor(mCtx, R.color.text_yellow));
                            layDataOffCheckError.setVisibility(View.VISIBLE);
                            headerDataOffCheck.setBackgroundColor(ContextCompat.getColor(mCtx, R.color.line_yellow));

                            picassoObj.load(R.drawable.ic_arrow_small_yellow).into(imgArrowDataOffCheck);
                            layHeaderDataOffCheck.setVisibility(View.VISIBLE);
                            break;
                        case IN_PROGRESS:
                            imgDataOffCheck.setVisibility(View.INVISIBLE);
                            prgDataOffCheck.setVisibility(View.VISIBLE);
                            break;
                        case SUCCESS:
                            //Success
                            break;
                    }

                    lblDataOffCheck.setTextColor(ContextCompat.getColor(mCtx, R.color.text_black));

                    prgConnectedCheck.setVisibility(View.GONE);
                    imgConnectedCheck.setVisibility(View.VISIBLE);
                    picassoObj.load(R.drawable.ic_grey_tick_small).into(imgConnectedCheck);
                    lblConnectedCheck.setTextColor(ContextCompat.getColor(mCtx, R.color.text_grey));
                    layHeaderConnectedCheck.setVisibility(View.GONE);
                    layConnectedCheckError.setVisibility(View.GONE);
                    break;
                // All rows before the last are ticked, including the data row when it is hidden.
                case JOISPOT_CONNECTED:
                    lblChecklistStatusText.setVisibility(View.GONE);

                    prgAllowLocationCheck.setVisibility(View.GONE);
                    imgAllowLocationCheck.setVisibility(View.VISIBLE);
                    picassoObj.load(R.drawable.ic_green_tick_small).into(imgAllowLocationCheck);
                    lblAllowLocationCheck.setTextColor(ContextCompat.getColor(mCtx, R.color.text_black));
                    layHeaderAllowLocationCheck.setVisibility(View.GONE);
                    layAllowLocationCheckError.setVisibility(View.GONE);

                    prgTurnOnLocationCheck.setVisibility(View.GONE);
                    imgTurnOnLocationCheck.setVisibility(View.VISIBLE);
                    picassoObj.load(R.drawable.ic_green_tick_small).into(imgTurnOnLocationCheck);
                    lblTurnOnLocationCheck.setTextColor(ContextCompat.getColor(mCtx, R.color.text_black));
                    layHeaderTurnOnLocationCheck.setVisibility(View.GONE);
                    layTurnOnLocationCheckError.setVisibility(View.GONE);

                    prgSelectJoispotCheck.setVisibility(View.GONE);
                    imgSelectJoispotCheck.setVisibility(View.VISIBLE);
                    picassoObj.load(R.drawable.ic_green_tick_small).into(imgSelectJoispotCheck);
                    lblSelectJoispotCheck.setTextColor(ContextCompat.getColor(mCtx, R.color.text_black));
                    layHeaderSelectJoispotCheck.setVisibility(View.GONE);
                    laySelectJoispotCheckError.setVisibility(View.GONE);

                    prgDataOffCheck.setVisibility(View.GONE);
                    imgDataOffCheck.setVisibility(View.VISIBLE);
                    picassoObj.load(R.drawable.ic_green_tick_small).into(imgDataOffCheck);
                    lblDataOffCheck.setTextColor(ContextCompat.getColor(mCtx, R.color.text_black));
                    layHeaderDataOffCheck.setVisibility(View.GONE);
                    layDataOffCheckError.setVisibility(View.GONE);

                    layConnectedCheckError.setVisibility(View.GONE);

                    imgConnectedCheck.setVisibility(View.VISIBLE);
                    prgConnectedCheck.setVisibility(View.GONE);
                    layHeaderConnectedCheck.setVisibility(View.GONE);
                    switch (result) {
                        case ERROR:
                            picassoObj.load(R.drawable.ic_alert_small).into(imgConnectedCheck);

                            lblConnectedCheckError.setText(messageText);

                            lblTitleConnectedCheckError.setText(R.string.str_error_message);
                            lblTitleConnectedCheckError.setTextColor(ContextCompat.getColor(mCtx, R.color.text_red));
                            // ERROR and ALERT restore the title's visibility and the grey
                            // background, because SUCCESS hides the title and paints the block
                            // blue.
                            lblTitleConnectedCheckError.setVisibility(View.VISIBLE);
                            layConnectedCheckError.setBackgroundColor(ContextCompat.getColor(mCtx, R.color.app_grey_new));
                            layConnectedCheckError.setVisibility(View.VISIBLE);
                            headerConnectedCheck.setBackgroundColor(ContextCompat.getColor(mCtx, R.color.app_red));

                            picassoObj.load(R.drawable.ic_arrow_small_red).into(imgArrowConnectedCheck);
                            layHeaderConnectedCheck.setVisibility(View.VISIBLE);
                            break;
                        case ALERT:
                            picassoObj.load(R.drawable.ic_alert_small).into(imgConnectedCheck);

                            lblConnectedCheckError.setText(messageText);

                            lblTitleConnectedCheckError.setText(R.string.str_alert_message);
                            lblTitleConnectedCheckError.setTextColor(ContextCompat.getColor(mCtx, R.color.text_yellow));
                            lblTitleConnectedCheckError.setVisibility(View.VISIBLE);
                            layConnectedCheckError.setBackgroundColor(ContextCompat.getColor(mCtx, R.color.app_grey_new));
                            layConnectedCheckError.setVisibility(View.VISIBLE);
                            headerConnectedCheck.setBackgroundColor(ContextCompat.getColor(mCtx, R.color.line_yellow));

                            picassoObj.load(R.drawable.ic_arrow_small_yellow).into(imgArrowConnectedCheck);
                            layHeaderConnectedCheck.setVisibility(View.VISIBLE);
                            break;
                        case IN_PROGRESS:
                            imgConnectedCheck.setVisibility(View.INVISIBLE);
                            prgConnectedCheck.setVisibility(View.VISIBLE);
                            break;
                        // Success shows a green tick and a blue message made by formatting the
                        // stored location count into the stay-connected string; a count of 120 is
                        // passed in as 120.
                        case SUCCESS:
                            picassoObj.load(R.drawable.ic_green_tick_small).into(imgConnectedCheck);

                            // The count is read from the database at the moment of drawing.
                            int joispotCount = dbHelper.getLocationsCount();
                            String connectedMessage = String.format(getString(R.string.str_stay_connected_to_joispot), joispotCount);

                            lblConnectedCheckError.setTextColor(ContextCompat.getColor(mCtx, R.color.text_blue));
                            lblConnectedCheckError.setText(connectedMessage);
                            lblTitleConnectedCheckError.setVisibility(View.GONE);
                            layConnectedCheckError.setBackgroundColor(ContextCompat.getColor(mCtx, R.color.bg_blue));
                            layConnectedCheckError.setVisibility(View.VISIBLE);
                            break;
                    }

                    lblConnectedCheck.setTextColor(ContextCompat.getColor(mCtx, R.color.text_black));
                    break;
            }
        } catch (Exception e) {
            //Do nothing
        }
    }

    /**
     * Checklist rows in top-to-bottom order, plus RESET. Each carries a numeric code exposed
     * through getValue, while setCheckList switches on the constant itself.
     */
    private enum ChecklistStep {
        RESET(1),
        ALLOW_LOCATION(2),
        ENABLE_LOCATION(3),
        SELECT_JOISPOT(4),
        DISABLE_DATA(5),
        JOISPOT_CONNECTED(6);

        private int stepCode;

        //private constructor
        ChecklistStep(int stepCode) {
            this.stepCode = stepCode;
        }

        public int getValue() {
            return stepCode;
        }
    }

    /**
     * Outcome drawn on a checklist row; each carries a numeric code exposed through getValue.
     */
    private enum ChecklistStepResult {
        SUCCESS(1),
        ERROR(2),
        ALERT(3),
        IN_PROGRESS(4);

        private int stepResult;

        //private constructor
        ChecklistStepResult(int stepResult) {
            this.stepResult = stepResult;
        }

        public int getValue() {
            return stepResult;
        }
    }

    /**
     * True only when the "keyCheckMobileData" preference equals "1" ignoring case; a missing key
     * reads as "0", and any other value counts as off.
     */
    public boolean checkMobileData() {
        boolean result = false;

        SharedPreferences sharedPrefs = mCtx.getSharedPreferences("checkMobileData", Activity.MODE_PRIVATE);
        // Stored as a string rather than a boolean, with "0" as the default.
        String keyCheckMobileData = sharedPrefs.getString("keyCheckMobileData", "0");
        //Mobile data check is enabled
        if (keyCheckMobileData.equalsIgnoreCase("1")) {
            result = true;
        }

        return result;
    }

    /**
     * Uses the cached deal status when it is non-zero. Otherwise it asks the deals API, caches the
     * status and release date, and redraws only while the fragment is visible.
     */
    private void checkDealsStatus() {
        SharedPreferences sharedPrefs = mCtx.getSharedPreferences("dealStatus", Activity.MODE_PRIVATE);
        // 0 also stands for no cached value, since it is the default when the key is missing.
        int dealStatus = sharedPrefs.getInt("keyDealStatus", 0);
        if (dealStatus == 0) {
            //If deals status is not available, fetch it via API
            RequestParams params = new RequestParams();
            // Request identity uses the user detail loaded in onResume and the persisted language.
            params.put("c", userDetail.getC());
            params.put("k", userDetail.getK());
            params.put("op", "getDealsReleaseData");
            params.put("lang", persistLangHelper.getCurrentPersistLang());

            // Posts through AndroidAsyncHttp to the deals API with op getDealsReleaseData.
            AndroidAsyncHttp.post(mCtx, getString(R.string.api_deals_url), params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        String message = response.getString("result");
                        if (message.equalsIgnoreCase("success")) {
                            JSONObject data = response.getJSONObject("data");
                            try {
                                // Status and release date are saved in the same try, so a missing
                                // deals_status key leaves both unsaved; apply writes them
                                // asynchronously.
                                int dealStatus = data.getInt("deals_status");

                                //Save this in sharedprefs, so we can get it later without API call
                                SharedPreferences sharedPreferences = mCtx.getSharedPreferences("dealStatus", Activity.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putInt("keyDealStatus", dealStatus);
                                editor.apply();

                                // The release date is stored as text and later parsed as
                                // dd/MM/yyyy in checkAndSetDealsStatus.
                                String dealsReleaseDate = data.getString("deals_release_date");

                                editor = mCtx.getSharedPreferences("dealsReleaseDate", Activity.MODE_PRIVATE).edit();
                                editor.putString("keyDealsReleaseDate", dealsReleaseDate);
                                editor.apply();
                            } catch (JSONException e) {
                                //Ignore missing deal status fields
                            }

                            // The redraw reads the preferences just written; apply updates the
                            // in-memory values at once, so the new status is visible here.
                            if (isFragmentVisible) {
                                //Now check dealstatus
                                checkAndSetDealsStatus();
                            }
                        } else if (response.has("error") && response.getJSONObject("data").getString("result").equalsIgnoreCase("timeout")) {
                            // A session timeout is recognised by an "error" key together with a
                            // data.result of "timeout".
                            if (mListener != null) {
                                mListener.onSessionExpired();
                            }
                        }
                    } catch (JSONException e) {
                        //Failed to parse json
                    }
                }

                // When the response returned by REST has Http response code other than '200'
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // Default text is the throwable message and status, such as "<message>: 503";
                    // statuses 0, 404 and 500 use their own string resources instead.
                    String message = throwable.getMessage() + ": " + statusCode;
                    switch (statusCode) {
                        case 0:
                            message = mCtx.getString(R.string.str_error_0);
                            break;
                        case 404:
                            message = mCtx.getString(R.string.str_error_404);
                            break;
                        case 500:
                            message = mCtx.getString(R.string.str_error_500);
                            break;
                    }

                    Toast.makeText(mCtx, message, Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // Same status mapping for responses that are not JSON.
                    String message = throwable.getMessage() + ": " + statusCode;
                    switch (statusCode) {
                        case 0:
                            message = mCtx.getString(R.string.str_error_0);
                            break;
                        case 404:
                            message = mCtx.getString(R.string.str_error_404);
                            break;
                        case 500:
                            message = mCtx.getString(R.string.str_error_500);
                            break;
                    }

                    Toast.makeText(mCtx, message, Toast.LENGTH_LONG).show();
                }
            });
        } else {
            checkAndSetDealsStatus();
        }
    }

    /**
     * Status 0 shows the coming-soon area with a day countdown; any other value hides it and loads
     * the deal preview.
     */
    public void checkAndSetDealsStatus() {
        LinearLayout layDealsComingSoonContainer = (LinearLayout) rootView.findViewById(R.id.layDealsComingSoonContainer);

        SharedPreferences sharedPrefs = mCtx.getSharedPreferences("dealStatus", Activity.MODE_PRIVATE);
        // Reads the value cached by checkDealsStatus; 0 or missing means deals are not live.
        int dealStatus = sharedPrefs.getInt("keyDealStatus", 0);

        if (dealStatus == 0) {
            layDealsComingSoonContainer.setVisibility(View.VISIBLE);

            //Show countdown here
            sharedPrefs = mCtx.getSharedPreferences("dealsReleaseDate", Activity.MODE_PRIVATE);
            // An empty or malformed date makes parse throw ParseException, which hides the
            // countdown label.
            String dealsReleaseDate = sharedPrefs.getString("keyDealsReleaseDate", "");

            try {
                // Locale.ENGLISH keeps parsing independent of the device locale; the parsed date
                // is midnight in the device time zone.
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);
                Date releaseDate = sdf.parse(dealsReleaseDate);

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(releaseDate);

                long currentTime = System.currentTimeMillis();

                TextView lblDealsDaysLeft;
                // The offset is 82,800,000 + 3,540,000 + 59,000 = 86,399,000 ms, moving the parsed
                // midnight to 23:59:59 of the release day, so the countdown runs to the end of
                // that day.
                long remainingTime = (calendar.getTimeInMillis() + 23 * 60 * 60 * 1000L + 59 * 60 * 1000 + 59 * 1000) - currentTime;

                // Integer division by 86,400,000 ms drops partial days. At noon two days before
                // the release day the remainder is 2 days 11:59:59, giving 2 and "2 days to go";
                // on the release day itself it gives 0.
                long remainingDays = remainingTime / (24 * 60 * 60 * 1000L);

                lblDealsDaysLeft = (TextView) rootView.findViewById(R.id.lblDealsDaysLeft);
                // Zero or negative, reached once the release day has started, hides the label.
                if (remainingDays > 0) {
                    lblDealsDaysLeft.setVisibility(View.VISIBLE);

                    // Exactly one day uses the singular form.
                    if (remainingDays == 1) {
                        lblDealsDaysLeft.setText(remainingDays + " day to go");
                    } else {
                        lblDealsDaysLeft.setText(remainingDays + " days to go");
                    }
                } else {
                    lblDealsDaysLeft.setVisibility(View.GONE);
                }
            } catch (ParseException e) {
                TextView lblDealsDaysLeft;
                lblDealsDaysLeft = (TextView) rootView.findViewById(R.id.lblDealsDaysLeft);
                lblDealsDaysLeft.setVisibility(View.GONE);
            } catch (Exception e) {
                // Other failures, such as a missing view, are only printed.
                e.printStackTrace();
            }
        } else {
            layDealsComingSoonContainer.setVisibility(View.GONE);

            initializeDeals();
        }
    }

    /**
     * The deal preview needs both location permissions, the location service on, a stored user and
     * a position; any missing piece hides the preview. Without the permissions a Dexter request
     * runs first, and while another request is running the preview is hidden.
     */
    public void initializeDeals() {
        final LinearLayout layDealsPreviewContainer = (LinearLayout) rootView.findViewById(R.id.layDealsPreviewContainer);

        // Both fine and coarse must be granted here, while the request below asks only for fine.
        if (ActivityCompat.checkSelfPermission(mCtx, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mCtx, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Created here if onResume has not set it yet.
            if (dbHelper == null) {
                dbHelper = DatabaseHelper.getHelper(mCtx);
            }

            LocationHelper locationHelper = new LocationHelper(mCtx);
            if (locationHelper.isLocationEnabled()) {
                userDetail = dbHelper.getUserDetail();
                Location location = locationHelper.getLocation();

                if (userDetail != null && location != null) {
                    // The stored mobile number is sent when present, otherwise an empty string.
                    SharedPreferences sharedPrefs = mCtx.getSharedPreferences("mobileNumber", Activity.MODE_PRIVATE);
                    String mobileNumber = sharedPrefs.getString("keyMobileNumber", "");

                    getDeals(userDetail.getC(), userDetail.getK(), String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()), mobileNumber);
                } else {
                    layDealsPreviewContainer.setVisibility(View.GONE);
                }
            } else {
                layDealsPreviewContainer.setVisibility(View.GONE);
            }
        } else {
            if (!Dexter.isRequestOngoing()) {
                Dexter.checkPermission(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        // The grant path repeats the checks above before calling getDeals.
                        if (dbHelper == null) {
                            dbHelper = DatabaseHelper.getHelper(mCtx);
                        }

                        LocationHelper locationHelper = new LocationHelper(mCtx);
                        if (locationHelper.isLocationEnabled()) {
                            userDetail = dbHelper.getUserDetail();
                            Location location = locationHelper.getLocation();

                            if (userDetail != null && location != null) {
                                SharedPreferences sharedPrefs = mCtx.getSharedPreferences("mobileNumber", Activity.MODE_PRIVATE);
                                String mobileNumber = sharedPrefs.getString("keyMobileNumber", "");

                                getDeals(userDetail.getC(), userDetail.getK(), String.valueOf(location.getLatitude()), String.valueOf(location.getLongitude()), mobileNumber);
                            } else {
                                layDealsPreviewContainer.setVisibility(View.GONE);
                            }
                        } else {
                            layDealsPreviewContainer.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        // check for permanent denial of permission
                        if (response.isPermanentlyDenied()) {
                            // navigate user to app settings
                            showLocationHelpAlertDialog(getString(R.string.str_allow_location), mCtx.getString(R.string.str_enable_location), getString(R.string.str_go_to_settings));
                        } else {
                            Toast.makeText(mCtx, mCtx.getString(R.string.str_location_is_required_to_get_deals), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, final PermissionToken token) {
                        showAllowLocationAlertDialog(token, getString(R.string.str_allow_location), mCtx.getString(R.string.str_location_is_required_to_get_deals), getString(R.string.str_ok));
                    }
                }, Manifest.permission.ACCESS_FINE_LOCATION);
            } else {
                // While another Dexter request is running, the preview is simply hidden.
                layDealsPreviewContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Posts a first-page "offer_zone" deals query for the given position. A success result hands
     * the raw JSON to DealsDataSaver; a timeout result reports session expiry to the host.
     */
    public void getDeals(String c, String k, final String latitude, final String longitude, String mobileNumber) {
        // The tracked value marks the stage: 100 when sent, 200 on a success result, 300 on
        // another result, 400 on an HTTP failure.
        TrackEventsUtil.trackEvent(mCtx,"API call", "getDeals", "A0045", 100L);

        RequestParams params = new RequestParams();
        params.put("k", k);
        params.put("c", c);
        params.put("latitude", latitude);
        params.put("longitude", longitude);
        params.put("mobileNumber", mobileNumber);
        params.put("nodeType", "offer_zone");
        params.put("pageNumber", "1");
        params.put("categoryName", "");
        params.put("op", "getDeals");
        params.put("lang", persistLangHelper.getCurrentPersistLang());

        // The extra argument to AndroidAsyncHttp.post is the timeout: 5 * 60 * 1000 = 300,000 ms.
        AndroidAsyncHttp.post(mCtx, getString(R.string.mobile_api_url), 5 * 60 * 1000, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            try {
                // Recorded before the result is checked, so these are the coordinates of the
                // latest response, whatever its result.
                mLat = latitude;
                mLong = longitude;

                // A missing "result" key throws JSONException, which is printed, and nothing else
                // happens.
                String message = response.getString("result");

                if (message.equalsIgnoreCase("success")) {
                    DealsDataSaver dealsDataSaver = new DealsDataSaver();
                    // Parsing runs off the main thread; rows are built in onPostExecute.
                    dealsDataSaver.execute(response.toString());

                    TrackEventsUtil.trackEvent(mCtx, "API call", "getDeals", "A0045", 200L);
                } else if (response.has("error") && response.getJSONObject("data").getString("result").equalsIgnoreCase("timeout")) {
                    if (mListener != null) {
                        mListener.onSessionExpired();
                    }
                } else {
                    TrackEventsUtil.trackEvent(mCtx, "API call", "getDeals", "A0045", 300L);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Failure handlers record 400 and show the same status-based toast as the
                // deals-status call.
                TrackEventsUtil.trackEvent(mCtx,"API call", "getDeals", "A0045", 400L);
                String message = throwable.getMessage() + ": " + statusCode;
                switch (statusCode) {
                    case 0:
                        message = mCtx.getString(R.string.str_error_0);
                        break;
                    case 404:
                        message = mCtx.getString(R.string.str_error_404);
                        break;
                    case 500:
                        message = mCtx.getString(R.string.str_error_500);
                        break;
                }

                Toast.makeText(mCtx, message, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                TrackEventsUtil.trackEvent(mCtx,"API call", "getDeals", "A0045", 400L);
                String message = throwable.getMessage() + ": " + statusCode;
                switch (statusCode) {
                    case 0:
                        message = mCtx.getString(R.string.str_error_0);
                        break;
                    case 404:
                        message = mCtx.getString(R.string.str_error_404);
                        break;
                    case 500:
                        message = mCtx.getString(R.string.str_error_500);
                        break;
                }

                Toast.makeText(mCtx, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * A GET probe on the check URL with a 5 s timeout. Only success loads the banner; a failure
     * leaves the ad container as the layout defines it.
     */
    private void checkInternetStatus() {
        AsyncHttpClient client = new AsyncHttpClient();
        String url = getString(R.string.check_internet_url);

        client.setTimeout(5 * 1000);
        TrackEventsUtil.trackEvent(mCtx,"Advert", "Banner ad check internet request", "P0124", -1);
        // AsyncHttpResponseHandler takes the raw bytes, so any 2xx reply counts as success
        // regardless of its content.
        client.get(mCtx, url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                TrackEventsUtil.trackEvent(mCtx,"Advert", "Banner ad check internet success", "P0125", -1);
                Log.e("TEST", "onSuccess");
                // This success path is where the banner gets loaded.
                loadBannerAd();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                TrackEventsUtil.trackEvent(mCtx,"Advert", "Banner ad check internet failure", "P0126", -1);
                Log.e("TEST", "onFailure");
            }
        });
    }

    /**
     * Shows the banner when the keyShowBannerAd preference is 1, using
     * Constants.DEFAULT_SHOW_BANNER_AD when unset; any other value hides the container.
     */
    private void loadBannerAd(){
        final LinearLayout layAdContainer = (LinearLayout)rootView.findViewById(R.id.layAdContainer);
        SharedPreferences configVars = mCtx.getSharedPreferences("configVars", Context.MODE_PRIVATE);
        int showBannerAd = configVars.getInt("keyShowBannerAd", Constants.DEFAULT_SHOW_BANNER_AD);

        if (showBannerAd == 1) {
            WebView wvBannerAdContainer = (WebView) rootView.findViewById(R.id.wvBannerAdContainer);
            WebSettings webviewSettings = wvBannerAdContainer.getSettings();
            // JavaScript lets the page call the exposed interface; with caching off, each load
            // fetches the page again.
            webviewSettings.setJavaScriptEnabled(true);
            webviewSettings.setAppCacheEnabled(false);
            webviewSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

            // The URL already carries the hotspotname query added in onCreateView.
            wvBannerAdContainer.loadUrl(bannerAdUrl);
            // The client set here decides navigation and error handling for the banner.
            wvBannerAdContainer.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);

                    TrackEventsUtil.trackEvent(mCtx,"Advert", "Banner ad request", "P0127", -1);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    boolean result;

                    // Only the exact banner URL stays in the WebView. Any other URL, such as a
                    // tapped ad link, goes to an external viewer, and an ActivityNotFoundException
                    // when no app can open it is ignored.
                    if (url.equalsIgnoreCase(bannerAdUrl)) {
                        result = false;
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                        }

                        TrackEventsUtil.trackEvent(mCtx,"Advert", "Banner ad shouldOverrideUrlLoading", "P0198", -1);
                        // true tells the WebView not to load the URL itself.
                        result = true;
                    }

                    return result;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    TrackEventsUtil.trackEvent(mCtx,"Advert", "Banner ad onPageFinished", "P0199", -1);
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, final WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    // Errors for images or scripts inside the page are ignored; a failed main page
                    // hides the WebView but leaves its container visible.
                    if (!request.isForMainFrame()) return;

                    TrackEventsUtil.trackEvent(mCtx,"Advert", "Banner ad error", "P0128", -1);
                    WebView wvBannerAdContainer = (WebView) rootView.findViewById(R.id.wvBannerAdContainer);
                    if (wvBannerAdContainer != null && wvBannerAdContainer.getVisibility() == View.VISIBLE) {
                        wvBannerAdContainer.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                    super.onReceivedHttpError(view, request, errorResponse);
                    // Same rule for HTTP error statuses on the main page.
                    if (!request.isForMainFrame()) return;

                    TrackEventsUtil.trackEvent(mCtx,"Advert", "Banner ad error", "P0128", -1);
                    WebView wvBannerAdContainer = (WebView) rootView.findViewById(R.id.wvBannerAdContainer);
                    if (wvBannerAdContainer != null && wvBannerAdContainer.getVisibility() == View.VISIBLE) {
                        wvBannerAdContainer.setVisibility(View.GONE);
                    }
                }
            });

            // Page script reaches the interface under this name to report that no advert is
            // available.
            wvBannerAdContainer.addJavascriptInterface(new JoispotAdJSInterface(), "JoispotAdJSInterface");

            // The container becomes visible only after the WebView is configured.
            layAdContainer.setVisibility(View.VISIBLE);
        } else {
            layAdContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Implemented by the host activity, which onAttach enforces.
     */
    interface OnDashboardFragmentInteractionListener {
        void onSessionExpired();
        void onSwitchToLocationsTab();
    }

    /**
     * Methods are called by page JavaScript on a WebView background thread. View changes are
     * therefore posted to the UI thread through a Handler on the main Looper.
     */
    public class JoispotAdJSInterface {
        /**
         * Hides the banner WebView if visible, dismisses the progress dialog if showing, and
         * records the no-advert event.
         */
        @JavascriptInterface
        public void onNoAdvert() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    WebView wvBannerAdContainer = (WebView)rootView.findViewById(R.id.wvBannerAdContainer);
                    if (wvBannerAdContainer != null && wvBannerAdContainer.getVisibility() == View.VISIBLE) {
                        wvBannerAdContainer.setVisibility(View.GONE);
                    }
                }
            });

            if (prgDialog != null && prgDialog.isShowing()) {
                prgDialog.dismiss();
            }

            TrackEventsUtil.trackEvent(mCtx,"Advert", "Banner no ad", "P0123", -1);
            Log.e(TAG, "onNoAdvert()");
        }

        /**
         * Overload taking an ad type from the page; the type is appended to the tracked label, so
         * an adtype of X gives a label ending ":X".
         */
        @JavascriptInterface
        public void onNoAdvert(final String adtype) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    WebView wvBannerAdContainer = (WebView)rootView.findViewById(R.id.wvBannerAdContainer);
                    if (wvBannerAdContainer != null && wvBannerAdContainer.getVisibility() == View.VISIBLE) {
                        wvBannerAdContainer.setVisibility(View.GONE);
                    }
                }
            });

            if (prgDialog != null && prgDialog.isShowing()) {
                prgDialog.dismiss();
            }
            TrackEventsUtil.trackEvent(mCtx, "Advert", "Banner no ad with params : adtype :"+adtype, "P0197", -1);
        }
    }
    /**
     * Fills the standard info-window frame: getInfoWindow returns null, so the map calls
     * getInfoContents and wraps that view.
     */
    private class MarkerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        MarkerInfoWindowAdapter() {
        }


        @Override
        public View getInfoWindow(Marker marker) {
            // null selects the default frame.
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            // Getting view from the layout file layout_info_window
            View v = getActivity().getLayoutInflater().inflate(R.layout.layout_info_window, null);
            // The marker's details come from mMarkersHashMap, filled in onMapReady.
            LocationInfoMarker locationInfoMarker = mMarkersHashMap.get(marker);

            TextView lblLocationHeader = (TextView) v.findViewById(R.id.lblLocationHeader);
            lblLocationHeader.setText(locationInfoMarker.getLocationHeader());

            TextView tvLocation = (TextView) v.findViewById(R.id.txt_loc_address);
            tvLocation.setText(locationInfoMarker.getLocationAddress());

            TextView tvDistance = (TextView) v.findViewById(R.id.txt_dist);
            // Distance is shown with a km suffix; -1 hides it, with INVISIBLE keeping its space.
            tvDistance.setText(locationInfoMarker.getDistance() + " km");

            if (locationInfoMarker.getDistance() == -1) {
                tvDistance.setVisibility(View.INVISIBLE);
            }

            // Returning the view containing InfoWindow contents
            return v;
        }
    }

    /**
     * Parses the getDeals response off the main thread and builds preview rows on it.
     * doInBackground keeps at most DEALS_TO_SHOW_COUNT entries from data.finalArray. A
     * JSONException stops parsing and returns the deals read so far, so a bad third entry yields
     * two rows.
     */
    private class DealsDataSaver extends AsyncTask<String, Integer, ArrayList<MyDalaDeals>> {

        @Override
        protected ArrayList<MyDalaDeals> doInBackground(String... params) {

            // The list starts empty, so a response without deals returns an empty list and the
            // preview is hidden.
            ArrayList<MyDalaDeals> myDalaDealsList = new ArrayList<>();
            MyDalaDeals myDalaDeals;
            try {
                // params[0] is the whole response as a string, parsed again here.
                JSONObject object = new JSONObject(params[0]);

                JSONObject data = object.getJSONObject("data");
                JSONArray arr = data.getJSONArray("finalArray");
                if (arr.length() > 0) {
                    // Both conditions bound the loop: with 3 entries it reads 3, and with 8 it
                    // reads 5.
                    for (int i = 0; i < arr.length() && i < DEALS_TO_SHOW_COUNT; i++) {
                        JSONObject jsonObject = arr.getJSONObject(i);

                        myDalaDeals = new MyDalaDeals();
                        myDalaDeals.setCityName(jsonObject.getString("cityName"));
                        myDalaDeals.setEventId(jsonObject.getString("eventId"));
                        myDalaDeals.setDescription(jsonObject.getString("description"));
                        myDalaDeals.setTitle(jsonObject.getString("title"));
                        // The image object is kept whole; row building reads its "image4" entry,
                        // and ViewDealActivity receives it as a string.
                        myDalaDeals.setImage(jsonObject.getJSONObject("image"));
                        // amount is read as an int; a non-numeric value throws and ends parsing.
                        myDalaDeals.setAmount(jsonObject.getInt("amount"));
                        myDalaDeals.setCategory(jsonObject.getString("categoryKey"));
                        myDalaDeals.setCategoryName(jsonObject.getString("categoryName"));
                        myDalaDeals.setLocation(jsonObject.getString("location"));
                        myDalaDeals.setHighlights(jsonObject.getString("highlights"));
                        myDalaDeals.setTermsAndConditions(jsonObject.getString("termsAndConditions"));
                        myDalaDeals.setExpiryDate(jsonObject.getString("expiryDate"));
                        myDalaDeals.setSectionHeader(false);

                        myDalaDealsList.add(myDalaDeals);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Returned even after an exception, never null.
            return myDalaDealsList;
        }

        @Override
        protected void onPostExecute(ArrayList<MyDalaDeals> myDalaDeals) {
            super.onPostExecute(myDalaDeals);

            LinearLayout layDealsPreviewContainer = (LinearLayout) rootView.findViewById(R.id.layDealsPreviewContainer);
            // An empty list hides the preview.
            if (myDalaDeals.size() > 0) {
                LinearLayout layDeals = (LinearLayout) rootView.findViewById(R.id.layDeals);
                // Cleared first, so repeated loads replace the rows rather than adding to them.
                layDeals.removeAllViews();

                for (MyDalaDeals myDalaDeal : myDalaDeals) {
                    RelativeLayout dealLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.preview_deals_list_row, null);

                    ImageView imgDealLogo = (ImageView) dealLayout.findViewById(R.id.imgDealLogo);
                    TextView lblDealHeader = (TextView) dealLayout.findViewById(R.id.lblDealHeader);
                    TextView lblProductName = (TextView) dealLayout.findViewById(R.id.lblProductName);
                    TextView lblDealPrice = (TextView) dealLayout.findViewById(R.id.lblDealPrice);
                    TextView lblDealAddress = (TextView) dealLayout.findViewById(R.id.lblDealAddress);

                    // set description
                    lblDealHeader.setText(myDalaDeal.getDescription());

                    // set title
                    lblProductName.setText(myDalaDeal.getTitle());

                    // set price
                    lblDealPrice.setText(String.format(getString(R.string.str_rs_amount), String.valueOf(myDalaDeal.getAmount())));

                    // set address
                    lblDealAddress.setText(myDalaDeal.getLocation() + ", " + myDalaDeal.getCityName());

                    /*
                     * setting small image in list item
                     */
                    Picasso picassoObj;
                    picassoObj = Picasso.with(mCtx);

                    try {
                        // A missing "image4" key falls back to the placeholder; placeholder and
                        // error cover the loading and failed-load cases.
                        picassoObj.load(myDalaDeal.getImage().getString("image4")).placeholder(R.drawable.ic_deals_placeholder).error(R.drawable.ic_deals_placeholder).into(imgDealLogo);
                    } catch (JSONException e) {
                        picassoObj.load(R.drawable.ic_deals_placeholder).into(imgDealLogo);
                    }

                    //add tags to view

                    dealLayout.setTag(myDalaDeal);

                    // The deal is stored as the row's tag and read back on click. ViewDealActivity
                    // gets it along with its image JSON and the coordinates from the last getDeals
                    // response, and is started through the host activity with REQUEST_EXIT.
                    dealLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The tag is read from the clicked view, so each row opens its own
                            // deal.
                            MyDalaDeals myDalaDeal = (MyDalaDeals) view.getTag();

                            Intent viewDealIntent = new Intent(mCtx, ViewDealActivity.class);
                            viewDealIntent.putExtra("dealObj", myDalaDeal);
                            viewDealIntent.putExtra("images", myDalaDeal.getImage().toString());
                            viewDealIntent.putExtra("latitude", mLat);
                            viewDealIntent.putExtra("longitude", mLong);
                            getActivity().startActivityForResult(viewDealIntent, REQUEST_EXIT);

                            TrackEventsUtil.trackEvent(mCtx, "Button tap","Hot deals around you tapped", "B0019", -1);
                        }
                    });

                    //add to view
                    layDeals.addView(dealLayout);
                }

                // Shown only when at least one row was added.
                layDealsPreviewContainer.setVisibility(View.VISIBLE);
            } else {
                layDealsPreviewContainer.setVisibility(View.GONE);
            }
        }
    }
}
