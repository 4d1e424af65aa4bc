/*
 * Runs a dashboard screen that checks whether the device is on a Joispot network, joins one when
 * needed and steps it through captive-portal login, showing each stage with a status icon, two
 * labels, a progress bar and an action button. Location permission is requested through Dexter,
 * and onResume reads the resulting flag to either start the flow or offer the permission button.
 * The flow moves through local broadcasts handled by the wifiScanner receiver, which starts
 * WifiScannerService for each scan or login step. System scan-results and network-state broadcasts
 * are registered on the context only while one is awaited, and static counters cap scan and login
 * retries.
 */
package com.dalnovan.app.view;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dalnovan.app.R;
import com.dalnovan.app.application.Dalnovan;
import com.dalnovan.app.helper.DatabaseHelper;
import com.dalnovan.app.helper.LocationHelper;
import com.dalnovan.app.helper.PersistLangHelper;
import com.dalnovan.app.model.CodeLog;
import com.dalnovan.app.model.UserDetail;
import com.dalnovan.app.service.WifiScannerService;
import com.dalnovan.app.util.MacAddressUtil;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link DashboardFragment.OnDashboardFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link DashboardFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class DashboardFragment extends Fragment {

  /**
   * Host activity, set in onAttach and cleared in onDetach; onButtonPressed forwards to it only
   * while it is non-null.
   */
  private OnDashboardFragmentInteractionListener mListener;

  /**
   * Application-wide analytics tracker; onResume sends a screen view through it on every resume.
   */
  private Tracker mTracker;

  /**
   * Class name, used as the tag of every CodeLog row written to the database so the connection
   * steps can be traced afterwards.
   */
  private String TAG = DashboardFragment.class.getName();

  // Fragment initialization parameters
  private static final String ARG_LAT = "latitude";
  /**
   * Bundle keys that newInstance writes and onCreate reads back.
   */
  private static final String ARG_LONG = "longitude";
  /**
   * Read with a default of false, so an argument bundle without this key never starts connecting
   * on its own.
   */
  private static final String ARG_START_AUTO_CONNECT = "startAutoConnect";

  /**
   * Kept as text and parsed only after five scans have missed; a null or malformed value falls
   * back to latitude and longitude 0.0 there.
   */
  private String latitudeStr;
  private String longitudeStr;
  /**
   * Consumed once by onResume, which clears it before connecting so a later resume does not
   * restart the flow.
   */
  private boolean startAutoConnect;
  private View rootView;
  /**
   * Host activity, set in onCreateView and refreshed in onResume; services, receivers, toasts and
   * dialogs all go through it.
   */
  private Context mCtx;
  private PersistLangHelper persistLangHelper;
  private ProgressBar prgBarConnectionProgress;
  /**
   * Set only in onResume and only when location permission is granted; checkWifiStatus and every
   * wifi step in the receiver rely on it.
   */
  private WifiManager wifiManager;
  /**
   * Assigned in onResume, so the button listeners that log through it expect the fragment to have
   * resumed at least once.
   */
  private DatabaseHelper dbHelper;
  /**
   * Each status screen sets these visibilities itself, usually hiding the rest and revealing the
   * one action that fits the current state.
   */
  private Button btnRetryLogin, btnSearchJoispot, btnFix, btnSearchAndConnect, btnAskPermission,
      btnEnableLocation, btnDisableMobileData;
  private TextView lblCaptiveLoginStatusHeader, lblCaptiveLoginStatusText;
  /**
   * Written only by the Dexter callbacks; onResume branches on it to choose between running the
   * connect flow and showing btnAskPermission.
   */
  private boolean isLocationPermissionGranted = false;

  private UserDetail userDetail;
  private ImageView imgCaptiveLoginStatusIcon;
  /**
   * Created in onResume; every status icon is loaded through it with noFade so the icon swaps
   * without an animation.
   */
  private Picasso picassoObj;
  /**
   * Static, so shared by every instance, and reset to 0 in onResume. scanRetryCount ends searching
   * on the fifth miss; loginRetryCount allows one repeated login before the retry button appears.
   */
  private static int scanRetryCount = 0, loginRetryCount = 0;
  /**
   * Static so it outlives this instance while the location settings screen is open; the next
   * onResume consumes it and restarts connecting.
   */
  private static boolean startLoginOnResume = false;

  public DashboardFragment() {
    // Required empty public constructor
  }

  /**
   * Use this factory method to create a new instance of
   * this fragment using the provided parameters.
   *
   * @param latitude Latitude of the Joispot location.
   * @param longitude Longitude of the Joispot location.
   * @param startAutoConnect Whether to start connecting automatically.
   * @return A new instance of fragment DashboardFragment.
   */
  public static DashboardFragment newInstance(String latitude, String longitude, boolean startAutoConnect) {
    DashboardFragment fragment = new DashboardFragment();
    // Values travel in the arguments bundle, so the framework can hand them back to onCreate when
    // it recreates the fragment.
    Bundle args = new Bundle();
    args.putString(ARG_LAT, latitude);
    args.putString(ARG_LONG, longitude);
    args.putBoolean(ARG_START_AUTO_CONNECT, startAutoConnect);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Arguments are null when the fragment was built with the bare constructor; the fields then
    // keep null and false.
    if (getArguments() != null) {
      latitudeStr = getArguments().getString(ARG_LAT);
      longitudeStr = getArguments().getString(ARG_LONG);
      startAutoConnect = getArguments().getBoolean(ARG_START_AUTO_CONNECT, false);
    }

    // Obtain the shared Tracker instance.
    Dalnovan application = Dalnovan.getInstance();
    // Fetched once per fragment; onResume uses it for the screen view.
    mTracker = application.getDefaultTracker();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    rootView = inflater.inflate(R.layout.fragment_dashboard, container, false);

    // Set here because the click listeners below use it before onResume has run.
    mCtx = getActivity();
    persistLangHelper = new PersistLangHelper(mCtx);

    prgBarConnectionProgress = (ProgressBar) rootView.findViewById(R.id.prgBarConnectionProgress);

    btnSearchJoispot = (Button) rootView.findViewById(R.id.btnSearchJoispot);
    btnRetryLogin = (Button) rootView.findViewById(R.id.btnRetryLogin);
    btnFix = (Button) rootView.findViewById(R.id.btnFix);
    btnSearchAndConnect = (Button) rootView.findViewById(R.id.btnSearchAndConnect);
    btnAskPermission = (Button) rootView.findViewById(R.id.btnAskPermission);

    imgCaptiveLoginStatusIcon = (ImageView) rootView.findViewById(R.id.imgCaptiveLoginStatusIcon);

    btnEnableLocation = (Button) rootView.findViewById(R.id.btnEnableLocation);
    btnDisableMobileData = (Button) rootView.findViewById(R.id.btnDisableMobileData);

    lblCaptiveLoginStatusHeader = (TextView) rootView.findViewById(R.id.lblCaptiveLoginStatusHeader);
    lblCaptiveLoginStatusText = (TextView) rootView.findViewById(R.id.lblCaptiveLoginStatusText);

    // Retrying restarts the whole flow from scanning, not only the login step.
    btnRetryLogin.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        retryLogin(view);
      }
    });

    // Opens the FAQ screen that explains how to leave another Wi-Fi network.
    btnFix.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showFAQ(view);
      }
    });

    btnSearchAndConnect.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Hides its own button before starting, so a second tap cannot start the flow twice.
        dbHelper.insertCodeLog(new CodeLog(TAG, "Search and connect button clicked"));
        btnSearchAndConnect.setVisibility(View.INVISIBLE);
        startAutoConnect();
      }
    });

    btnAskPermission.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Location permission
        if (!Dexter.isRequestOngoing()) {
          // Same listener as in onActivityCreated; a grant only sets the flag, and the screen
          // changes when onResume next runs.
          Dexter.checkPermission(new PermissionListener() {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {
              isLocationPermissionGranted = true;
            }

            @Override
            public void onPermissionDenied(PermissionDeniedResponse response) {
              isLocationPermissionGranted = false;
              // A permanent denial cannot raise the system prompt again, so the user is sent to
              // the app's settings page; otherwise a short toast explains the need.
              if (response.isPermanentlyDenied()) {
                showLocationHelpAlertDialog( getString(R.string.str_allow_location),
                    mCtx.getString(R.string.str_enable_location), getString(R.string.str_go_to_settings));
              } else {
                Toast.makeText(mCtx, mCtx.getString(R.string.str_location_is_required), Toast.LENGTH_SHORT).show();
              }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
              // The token is handed to the dialog so the request continues only after the user
              // taps its button.
              showAllowLocationAlertDialog(token, getString(R.string.str_allow_location),
                  mCtx.getString(R.string.str_location_is_required),  getString(R.string.str_ok));
            }
          }, Manifest.permission.ACCESS_FINE_LOCATION);
        }
      }
    });

    btnEnableLocation.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Opens the system location settings; setting startLoginOnResume makes the return to this
        // screen restart scanning instead of only checking status.
        Intent gpsOptionsIntent = new Intent(
            android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(gpsOptionsIntent);
        startLoginOnResume = true;
      }
    });

    btnDisableMobileData.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent mobileDataIntent = new Intent();
        // NEW_TASK launches settings in its own task; resolveActivity returns null when no app
        // handles the action, and the toast then replaces a launch that would throw
        // ActivityNotFoundException.
        mobileDataIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mobileDataIntent.setAction(Settings.ACTION_DATA_ROAMING_SETTINGS);
        if (mobileDataIntent.resolveActivity(mCtx.getPackageManager()) != null) {
          startActivity(mobileDataIntent);
        } else {
          Toast.makeText(mCtx, getString(R.string.str_please_disable_data_manually), Toast.LENGTH_LONG).show();
        }
      }
    });

    return rootView;
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Location permission
    if (!Dexter.isRequestOngoing()) {
      // Asks for fine location when the host activity is created, skipping if Dexter already has a
      // request open; the outcome reaches the screen only through isLocationPermissionGranted.
      Dexter.checkPermission(new PermissionListener() {
        @Override
        public void onPermissionGranted(PermissionGrantedResponse response) {
          isLocationPermissionGranted = true;
        }

        @Override
        public void onPermissionDenied(PermissionDeniedResponse response) {
          isLocationPermissionGranted = false;
          // Same handling as the ask-permission button: settings dialog on permanent denial, toast
          // otherwise.
          if (response.isPermanentlyDenied()) {
            showLocationHelpAlertDialog( getString(R.string.str_allow_location),
                mCtx.getString(R.string.str_enable_location), getString(R.string.str_go_to_settings));
          } else {
            Toast.makeText(mCtx, mCtx.getString(R.string.str_location_is_required), Toast.LENGTH_SHORT).show();
          }
        }

        @Override
        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
          showAllowLocationAlertDialog(token, getString(R.string.str_allow_location),
              mCtx.getString(R.string.str_location_is_required),  getString(R.string.str_ok));
        }
      }, Manifest.permission.ACCESS_FINE_LOCATION);
    }
  }

  /**
   * Forwards a URI to the host only while attached.
   */
  public void onButtonPressed(Uri uri) {
    if (mListener != null) {
      mListener.onFragmentInteraction(uri);
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The host must implement the listener; any other host fails at attach time with a
    // RuntimeException instead of later on a null listener.
    if (context instanceof OnDashboardFragmentInteractionListener) {
      mListener = (OnDashboardFragmentInteractionListener) context;
    } else {
      throw new RuntimeException(context.toString()
          + " must implement OnDashboardFragmentInteractionListener");
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // Each visit to the screen gets a full set of five scans and a fresh login retry.
    scanRetryCount = 0;
    loginRetryCount = 0;

    mCtx = getActivity();
    // Helper, user row and Picasso are refetched on every resume from the current activity.
    dbHelper = DatabaseHelper.getHelper(mCtx);
    userDetail = dbHelper.getUserDetail();
    picassoObj = Picasso.with(mCtx);

    if (isLocationPermissionGranted) {
      // Obtained from the application context so the manager does not hold on to the activity.
      wifiManager = (WifiManager) mCtx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

      // Local actions wifiScanner handles; being registered through LocalBroadcastManager, only
      // broadcasts sent inside this app reach it, and onPause removes it again.
      IntentFilter iff = new IntentFilter("StartWiFiScanning");
      iff.addAction("ObtainingIPAddress");
      iff.addAction("CaptiveLogin");
      iff.addAction("SearchJoispot");
      iff.addAction("CaptiveLoginResult");
      iff.addAction("ConnectedToOtherWifi");

      iff.addAction(String.valueOf(3000));
      LocalBroadcastManager.getInstance(mCtx).registerReceiver(wifiScanner, iff);

      // All buttons hidden and progress shown while the branch below decides which step to start.
      prgBarConnectionProgress.setVisibility(View.VISIBLE);
      btnRetryLogin.setVisibility(View.INVISIBLE);
      btnSearchJoispot.setVisibility(View.INVISIBLE);
      btnFix.setVisibility(View.INVISIBLE);
      btnSearchAndConnect.setVisibility(View.INVISIBLE);
      btnAskPermission.setVisibility(View.INVISIBLE);
      btnEnableLocation.setVisibility(View.INVISIBLE);
      btnDisableMobileData.setVisibility(View.INVISIBLE);

      // Order matters: an explicit auto-connect argument wins, then a return from location
      // settings, otherwise only the current status is checked; each flag is cleared before use so
      // it fires once.
      if (startAutoConnect) {
        startAutoConnect = false;
        startAutoConnect();
      } else if (startLoginOnResume) {
        startLoginOnResume = false;
        startAutoConnect();
      } else {
        checkWifiStatus();
      }
    } else {
      // Without permission no receiver is registered and wifiManager stays unset; the only way
      // forward is btnAskPermission.
      prgBarConnectionProgress.setVisibility(View.GONE);
      btnSearchJoispot.setVisibility(View.INVISIBLE);
      btnFix.setVisibility(View.INVISIBLE);
      btnRetryLogin.setVisibility(View.INVISIBLE);
      btnSearchAndConnect.setVisibility(View.INVISIBLE);
      btnEnableLocation.setVisibility(View.INVISIBLE);
      btnDisableMobileData.setVisibility(View.INVISIBLE);

      lblCaptiveLoginStatusHeader.setText(R.string.str_location_services);
      lblCaptiveLoginStatusText.setText(R.string.str_allow_permission_to_location);

      picassoObj.load(R.drawable.ic_location_red).noFade().into(imgCaptiveLoginStatusIcon);
      btnAskPermission.setVisibility(View.VISIBLE);
    }

    // Sent on every resume, whether or not permission was granted.
    mTracker.setScreenName("Dashboard Screen");
    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
  }

  @Override
  public void onPause() {
    super.onPause();
    // Unregisters the local receiver registered in onResume; if permission was not granted it was
    // never registered. The scan and network-state registrations on the context go too, as onResume
    // starts the connect flow again.
    LocalBroadcastManager.getInstance(mCtx).unregisterReceiver(wifiScanner);
    // Context registrations exist only while a scan result or network change is awaited;
    // unregisterReceiver throws IllegalArgumentException otherwise, which is swallowed.
    try {
      mCtx.unregisterReceiver(wifiScanner);
    } catch (Exception e) {
      // Do nothing
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Cleared so onButtonPressed stops forwarding to a detached activity.
    mListener = null;
  }

  /**
   * This interface must be implemented by activities that contain this
   * fragment to allow an interaction in this fragment to be communicated
   * to the activity and potentially other fragments contained in that
   * activity.
   */
  public interface OnDashboardFragmentInteractionListener {
    void onFragmentInteraction(Uri uri);
  }

  /**
   * Sends StartWiFiScanning locally; wifiScanner acts on it only while registered, which is
   * between a permitted onResume and onPause.
   */
  private void startAutoConnect() {
    LocalBroadcastManager.getInstance(mCtx).sendBroadcast(
        new Intent("StartWiFiScanning"));
  }

  /**
   * The argument must be non-null, since equalsIgnoreCase is called on it. Both forms are accepted
   * because WifiInfo.getSSID returns names in double quotes while ScanResult.SSID is bare: the two
   * texts "\"joispot-wifi\"" and "JOISPOT-WIFI" both give true, case aside.
   */
  public boolean isJoispotSSID(String ssid) {
    boolean result = false;
    if ((ssid.equalsIgnoreCase("\"Joispot-wifi\"")) || (ssid.equalsIgnoreCase("\"Joispot-Free-Wifi\""))
        || (ssid.equalsIgnoreCase("Joispot-wifi"))
        || (ssid.equalsIgnoreCase("Joispot-Free-Wifi"))) {
      result = true;
    }
    return result;
  }

  /**
   * Logs the tap, hides the button and restarts from scanning; wired to btnRetryLogin in
   * onCreateView.
   */
  public void retryLogin(View view) {
    dbHelper.insertCodeLog(new CodeLog(TAG, "Retry button clicked"));
    btnRetryLogin.setVisibility(View.INVISIBLE);
    LocalBroadcastManager.getInstance(mCtx).sendBroadcast(
        new Intent("StartWiFiScanning"));
  }

  /**
   * Like retryLogin, but hides every action button before restarting from scanning.
   */
  public void retryCaptiveLogin(View view) {
    dbHelper.insertCodeLog(new CodeLog(TAG, "Retry button clicked"));
    btnRetryLogin.setVisibility(View.INVISIBLE);
    btnSearchJoispot.setVisibility(View.INVISIBLE);
    btnFix.setVisibility(View.INVISIBLE);
    btnSearchAndConnect.setVisibility(View.INVISIBLE);
    btnAskPermission.setVisibility(View.INVISIBLE);
    btnEnableLocation.setVisibility(View.INVISIBLE);
    btnDisableMobileData.setVisibility(View.INVISIBLE);
    LocalBroadcastManager.getInstance(mCtx).sendBroadcast(
        new Intent("StartWiFiScanning"));
  }

  /**
   * Starts the FAQ screen from the host activity.
   */
  public void showFAQ(View view) {
    Intent intent = new Intent(mCtx, FaqAutoWifiLoginActivity.class);
    mCtx.startActivity(intent);
  }

  /**
   * Chooses the first screen when resuming without a pending connect: a Joispot SSID triggers the
   * online check, no network or Wi-Fi off offers search-and-connect, any other network offers the
   * fix button. Requires wifiManager, so it runs only after permission was granted.
   */
  public void checkWifiStatus() {

    prgBarConnectionProgress.setVisibility(View.GONE);
    btnRetryLogin.setVisibility(View.INVISIBLE);
    btnSearchJoispot.setVisibility(View.INVISIBLE);
    btnFix.setVisibility(View.INVISIBLE);
    btnSearchAndConnect.setVisibility(View.INVISIBLE);
    btnAskPermission.setVisibility(View.INVISIBLE);
    btnEnableLocation.setVisibility(View.INVISIBLE);
    btnDisableMobileData.setVisibility(View.INVISIBLE);

    picassoObj.load(R.drawable.ic_timer_cyan).noFade().into(imgCaptiveLoginStatusIcon);
    lblCaptiveLoginStatusHeader.setText(R.string.str_checking_joispot_status);
    lblCaptiveLoginStatusText.setText(R.string.str_checking_whether_logged_in_to_joispot);

    // Every branch below replaces the checking text just set, except the Joispot branch, which
    // leaves it until the HTTP check answers.
    if (wifiManager.isWifiEnabled()) {
      // WiFi is on
      String ssid = wifiManager.getConnectionInfo().getSSID();
      if (isJoispotSSID(ssid)) {
        // Joispot
        UserDetail userDetail = dbHelper.getUserDetail();
        // The user row and the product code stored under key "3" are read and handed to the online
        // check.
        String productCode = dbHelper.getProductCode("3");
        checkCaptiveLoginStatus(userDetail, productCode);
      } else if ((wifiManager.getConnectionInfo().getSSID().equalsIgnoreCase("0x"))
          || (wifiManager.getConnectionInfo().getSSID().equalsIgnoreCase(""))) {
        // Not connected to any network
        prgBarConnectionProgress.setVisibility(View.GONE);
        // Reached when the SSID is "0x" or empty, which this code treats as Wi-Fi on with no
        // network joined.
        btnSearchJoispot.setVisibility(View.INVISIBLE);
        btnRetryLogin.setVisibility(View.INVISIBLE);
        btnFix.setVisibility(View.INVISIBLE);
        btnAskPermission.setVisibility(View.INVISIBLE);
        btnEnableLocation.setVisibility(View.INVISIBLE);
        btnDisableMobileData.setVisibility(View.INVISIBLE);

        lblCaptiveLoginStatusHeader.setText(R.string.str_search_and_connect);
        lblCaptiveLoginStatusText.setText(R.string.str_search_and_connect_joispot);

        picassoObj.load(R.drawable.ic_search_cyan).noFade().into(imgCaptiveLoginStatusIcon);
        btnSearchAndConnect.setVisibility(View.VISIBLE);
        dbHelper.insertCodeLog(new CodeLog(TAG,
            "WiFi is on, but not connected to any network. Showing button to search and connect"));
      } else {
        // Other wifi
        prgBarConnectionProgress.setVisibility(View.GONE);
        // Any other network: connecting to Joispot is not attempted, and btnFix leads to the FAQ.
        btnSearchJoispot.setVisibility(View.INVISIBLE);
        btnRetryLogin.setVisibility(View.INVISIBLE);
        btnSearchAndConnect.setVisibility(View.INVISIBLE);
        btnAskPermission.setVisibility(View.INVISIBLE);
        btnEnableLocation.setVisibility(View.INVISIBLE);
        btnDisableMobileData.setVisibility(View.INVISIBLE);

        lblCaptiveLoginStatusHeader.setText(R.string.str_unable_to_connect);
        lblCaptiveLoginStatusText.setText(R.string.str_connected_to_other_wifi);

        picassoObj.load(R.drawable.ic_ques_mark_red).noFade().into(imgCaptiveLoginStatusIcon);
        btnFix.setVisibility(View.VISIBLE);
        dbHelper.insertCodeLog(new CodeLog(TAG, "Connected to other wifi, showing how to fix"));
      }
    } else {
      // WiFi is off
      prgBarConnectionProgress.setVisibility(View.GONE);
      // Wi-Fi off gives the same search-and-connect screen as no network; the SearchJoispot step
      // is the one that can switch Wi-Fi on.
      btnSearchJoispot.setVisibility(View.INVISIBLE);
      btnRetryLogin.setVisibility(View.INVISIBLE);
      btnFix.setVisibility(View.INVISIBLE);
      btnAskPermission.setVisibility(View.INVISIBLE);
      btnEnableLocation.setVisibility(View.INVISIBLE);
      btnDisableMobileData.setVisibility(View.INVISIBLE);

      lblCaptiveLoginStatusHeader.setText(R.string.str_search_and_connect);
      lblCaptiveLoginStatusText.setText(R.string.str_search_and_connect_joispot);

      picassoObj.load(R.drawable.ic_search_cyan).noFade().into(imgCaptiveLoginStatusIcon);
      btnSearchAndConnect.setVisibility(View.VISIBLE);
      dbHelper.insertCodeLog(new CodeLog(TAG, "WiFi is off, showing button to search and connect"));
    }
  }

  /**
   * Decides whether the current Joispot connection is already logged in by fetching a public page
   * with a 5 second timeout: any successful response shows the connected screen, any failure or
   * timeout restarts the connect flow through startAutoConnect.
   */
  private void checkCaptiveLoginStatus(UserDetail userDetail, String productCode) {
    AsyncHttpClient client = new AsyncHttpClient();
    String url = "https://www.google.com/";
    int connectionTimeout = 5000;
    client.setTimeout(connectionTimeout);
    // Which overload runs depends on how JsonHttpResponseHandler parses the body; the three
    // success overloads set the same connected screen and the three failure overloads do the same
    // restart.
    client.get(mCtx, url, new JsonHttpResponseHandler() {
      // If JSON array
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONArray arrCheckStatusReturnedResponse) {
        picassoObj.load(R.drawable.ic_cirlce_tick_cyan).noFade().into(imgCaptiveLoginStatusIcon);
        prgBarConnectionProgress.setVisibility(View.GONE);
        dbHelper.insertCodeLog(new CodeLog(TAG, "Checked status returned online"));

        lblCaptiveLoginStatusHeader.setText(R.string.str_connected);

        int joispotCount = dbHelper.getLocationsCount();
        // The resource string is a format whose single argument is the number of locations in the
        // database.
        String connectedMessage = String.format(mCtx.getString(R.string.str_stay_connected_to_joispot), joispotCount);
        lblCaptiveLoginStatusText.setText(connectedMessage);

      }

      // If JSON object
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        picassoObj.load(R.drawable.ic_cirlce_tick_cyan).noFade().into(imgCaptiveLoginStatusIcon);
        prgBarConnectionProgress.setVisibility(View.GONE);
        dbHelper.insertCodeLog(new CodeLog(TAG, "Checked status returned online"));

        lblCaptiveLoginStatusHeader.setText(R.string.str_connected);

        int joispotCount = dbHelper.getLocationsCount();
        String connectedMessage = String.format(mCtx.getString(R.string.str_stay_connected_to_joispot), joispotCount);
        lblCaptiveLoginStatusText.setText(connectedMessage);

      }

      @Override
      public void onSuccess(int statusCode, Header[] headers, String response) {
        picassoObj.load(R.drawable.ic_cirlce_tick_cyan).noFade().into(imgCaptiveLoginStatusIcon);
        prgBarConnectionProgress.setVisibility(View.GONE);
        dbHelper.insertCodeLog(new CodeLog(TAG, "Checked status returned online"));

        lblCaptiveLoginStatusHeader.setText(R.string.str_connected);

        int joispotCount = dbHelper.getLocationsCount();
        String connectedMessage = String.format(mCtx.getString(R.string.str_stay_connected_to_joispot), joispotCount);
        lblCaptiveLoginStatusText.setText(connectedMessage);

      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        // A failed fetch is read as not logged in, so scanning and login start over.
        startAutoConnect();
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
        startAutoConnect();
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        startAutoConnect();
      }
    });
  }

  // Broadcast receiver for wifi scanning, connection and captive login events
  private BroadcastReceiver wifiScanner = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // One receiver serves both local app broadcasts and the system scan and network broadcasts
      // registered on the context; actions are matched case-insensitively and each branch updates
      // the screen and starts the next step.
      String action = intent.getAction();

      if (action.equalsIgnoreCase("StartWiFiScanning")) {
        //Start Wifi scanning
        picassoObj.load(R.drawable.ic_wifi_cyan).noFade().into(imgCaptiveLoginStatusIcon);
        prgBarConnectionProgress.setVisibility(View.VISIBLE);
        prgBarConnectionProgress.setProgress(30);
        lblCaptiveLoginStatusHeader.setText(R.string.str_searching);
        lblCaptiveLoginStatusText.setText(R.string.str_will_automatically_connect_to_joispot);

        mCtx.startService(new Intent(mCtx, WifiScannerService.class)
            .setAction("StartWiFiScanning"));
      } else if (action.equalsIgnoreCase("ObtainingIPAddress")) {
        // Obtaining IP address
        picassoObj.load(R.drawable.ic_wifi_cyan).noFade().into(imgCaptiveLoginStatusIcon);
        prgBarConnectionProgress.setVisibility(View.VISIBLE);
        prgBarConnectionProgress.setProgress(60);
        lblCaptiveLoginStatusHeader.setText(R.string.str_obtaining_ip);
        lblCaptiveLoginStatusText.setText(R.string.str_will_automatically_connect_to_joispot);

        mCtx.startService(new Intent(mCtx, WifiScannerService.class)
            .setAction("StartWiFiScanning"));
      } else if (action.equalsIgnoreCase("CaptiveLogin")) {
        // Captive Login
        if (isConnectedMobile()) {
          // An active mobile-data connection makes login stop here with a button to the data
          // settings, since the login request could leave over mobile data instead of the Joispot
          // Wi-Fi.
          prgBarConnectionProgress.setVisibility(View.GONE);
          btnSearchJoispot.setVisibility(View.INVISIBLE);
          btnRetryLogin.setVisibility(View.INVISIBLE);
          btnFix.setVisibility(View.INVISIBLE);
          btnAskPermission.setVisibility(View.INVISIBLE);
          btnEnableLocation.setVisibility(View.INVISIBLE);
          btnSearchAndConnect.setVisibility(View.INVISIBLE);

          lblCaptiveLoginStatusHeader.setText(R.string.str_mobile_data);
          lblCaptiveLoginStatusText.setText(R.string.str_turn_off_data);

          picassoObj.load(R.drawable.ic_exclamation_yellow).noFade().into(imgCaptiveLoginStatusIcon);
          btnRetryLogin.setVisibility(View.INVISIBLE);
          btnDisableMobileData.setVisibility(View.VISIBLE);
          dbHelper.insertCodeLog(new CodeLog(TAG, "Mobile data is on, showing button to turn it off"));
        } else {
          // Login stage shows 90% and forwards the address details to the service under the
          // CaptiveLogin action.
          picassoObj.load(R.drawable.ic_wifi_cyan).noFade().into(imgCaptiveLoginStatusIcon);
          prgBarConnectionProgress.setVisibility(View.VISIBLE);
          prgBarConnectionProgress.setProgress(90);
          lblCaptiveLoginStatusHeader.setText(R.string.str_logging_in);
          lblCaptiveLoginStatusText.setText(R.string.str_will_automatically_connect_to_joispot);

          // ipAddress falls back to 0 when the extra is absent; the two strings become null.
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
        // Search Joispot
        picassoObj.load(R.drawable.ic_wifi_cyan).noFade().into(imgCaptiveLoginStatusIcon);
        // Search stage; the scan-results listener is registered on the context before startScan so
        // the result broadcast cannot be missed.
        prgBarConnectionProgress.setVisibility(View.VISIBLE);
        prgBarConnectionProgress.setProgress(30);
        lblCaptiveLoginStatusHeader.setText(R.string.str_searching);
        lblCaptiveLoginStatusText.setText(R.string.str_will_automatically_connect_to_joispot);

        mCtx.registerReceiver(wifiScanner, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        // When Wi-Fi was off, that fact is stored before enabling it; commit writes synchronously,
        // so the flag exists before the radio changes state.
        if (!wifiManager.isWifiEnabled()) {

          // Remember that Wifi was initially off
          SharedPreferences sharedPrefs = mCtx.getSharedPreferences("sharedPrefWasWifiOff", Context.MODE_PRIVATE);
          SharedPreferences.Editor editor = sharedPrefs.edit();
          editor.putBoolean("keyWasWifiOff", true);
          editor.commit();

          wifiManager.setWifiEnabled(true);
        }
        // The scan result arrives later as SCAN_RESULTS_AVAILABLE_ACTION on the same receiver.
        wifiManager.startScan();
      } else if (action.equalsIgnoreCase(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
        // Got the scan results
        // Unregister scanner; it may not be registered
        try {
          mCtx.unregisterReceiver(wifiScanner);
        } catch (Exception e) {
          // Do nothing
        }

        dbHelper.insertCodeLog(new CodeLog(TAG, "In SCAN_RESULTS_AVAILABLE"));

        // SSID is read from the current connection; null or a non-Joispot name means a network
        // must still be found.
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String ssid = wifiInfo.getSSID();
        if (ssid == null || !isJoispotSSID(ssid)) {
          boolean isJoispotFound = false;
          // Counts this scan toward the limit of five before the results are examined.
          scanRetryCount++;
          List<ScanResult> listScanResults = null;
          dbHelper.insertCodeLog(new CodeLog(TAG, "Iterating scan results"));

          scanResults:
          {
            // Results are walked in the order the platform returns them; the first Joispot entry
            // that yields a usable network id wins.
            listScanResults = wifiManager.getScanResults();
            for (ScanResult result: listScanResults) {
              String resultSSID = result.SSID;
              if (isJoispotSSID(resultSSID)) {
                isJoispotFound = true;

                // Listen to state changed event on networks which can be connected to
                mCtx.registerReceiver(wifiScanner, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));

                // Open-network configuration; WifiConfiguration needs the SSID wrapped in double
                // quotes, unlike the bare ScanResult.SSID.
                WifiConfiguration conf = new WifiConfiguration();
                conf.SSID = '"' + result.SSID + '"';
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

                // Raises this network's standing against other saved networks when the platform
                // picks one to join.
                conf.priority = 40;
                // addNetwork returns -1 when the configuration is refused, typically because the
                // platform already holds one for this SSID, so the existing entry is looked up
                // instead.
                int netId = wifiManager.addNetwork(conf);
                if (netId ==  -1) {
                  // Network could not be added, look for an existing configuration
                  netId = getExistingNetworkId();

                }
                if (netId != -1) {
                  // Passing true disables the other configured networks so the device joins this
                  // one, and reconnect starts the attempt.
                  wifiManager.enableNetwork(netId, true);
                  wifiManager.reconnect();
                  dbHelper.insertCodeLog(new CodeLog(TAG, "SSID found, connecting and listening to state changed event"));
                  // Leaves the labelled block at once, so only the first usable Joispot entry is
                  // tried; NETWORK_STATE_CHANGED_ACTION continues the flow.
                  break scanResults;
                } else {
                  // Without a network id this entry counts as not found and the loop moves on to
                  // the next result.
                  isJoispotFound = false;
                }
              }
            }
          }

          // If found, the state changed event continues with the captive login
          if (!isJoispotFound) {
            // If not found, scan again
            if (scanRetryCount < 5) {
              // Trace: misses 1 to 4 leave scanRetryCount below 5 and scan again; the fifth miss
              // falls through to the not-found screens below.
              dbHelper.insertCodeLog(new CodeLog(TAG, "Joispot-wifi not found, scanning again..."));

              mCtx.startService(new Intent(mCtx, WifiScannerService.class)
                  .setAction("StartWiFiScanning"));
            } else {
              // From here on no further scan is started until the user taps a button.
              dbHelper.insertCodeLog(new CodeLog(TAG, "Joispot-wifi not found after 5 scans"));

              // Retried 5 times - unable to find Joispot

              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From Android 6.0 scan results need location services on, so a disabled setting
                // is reported before a not-found message.
                dbHelper.insertCodeLog(new CodeLog(TAG, "Device is running Marshmallow or above"));

                // If device is on Marshmallow or above
                LocationHelper locationHelper = new LocationHelper(mCtx);
                if (!locationHelper.isLocationEnabled()) {
                  // Location is disabled
                  dbHelper.insertCodeLog(new CodeLog(TAG, "Device location is NOT enabled"));

                  // Every other button is hidden; btnEnableLocation opens the settings and marks
                  // the next resume to restart scanning.
                  prgBarConnectionProgress.setVisibility(View.GONE);
                  btnSearchJoispot.setVisibility(View.INVISIBLE);
                  btnFix.setVisibility(View.INVISIBLE);
                  btnSearchAndConnect.setVisibility(View.INVISIBLE);
                  btnAskPermission.setVisibility(View.INVISIBLE);
                  btnRetryLogin.setVisibility(View.INVISIBLE);
                  btnDisableMobileData.setVisibility(View.INVISIBLE);

                  lblCaptiveLoginStatusHeader.setText(R.string.str_location_services);
                  lblCaptiveLoginStatusText.setText(R.string.str_need_to_turn_on_location_to_connect_to_joispot);

                  picassoObj.load(R.drawable.ic_location_cyan).noFade().into(imgCaptiveLoginStatusIcon);
                  btnEnableLocation.setVisibility(View.VISIBLE);
                  dbHelper.insertCodeLog(new CodeLog(TAG, "Turn ON location services"));

                } else {
                  // Location is enabled
                  prgBarConnectionProgress.setVisibility(View.GONE);
                  // Location is on, so the not-found screen is shown with btnSearchJoispot.
                  btnSearchJoispot.setVisibility(View.INVISIBLE);
                  btnFix.setVisibility(View.INVISIBLE);
                  btnRetryLogin.setVisibility(View.INVISIBLE);
                  btnSearchAndConnect.setVisibility(View.INVISIBLE);
                  btnAskPermission.setVisibility(View.INVISIBLE);
                  btnEnableLocation.setVisibility(View.INVISIBLE);
                  btnDisableMobileData.setVisibility(View.INVISIBLE);

                  // Location is checked again before reading the current position.
                  LocationHelper locationHelper1 = new LocationHelper(mCtx);
                  if (locationHelper1.isLocationEnabled()) {
                    Location mCurrentLocation = locationHelper1.getLocation();
                    Location joispotLocation = new Location("");
                    try {
                      // Double.parseDouble throws on null or malformed text; the catch places the
                      // target at 0.0, 0.0 instead.
                      joispotLocation.setLatitude(Double.parseDouble(latitudeStr));
                      joispotLocation.setLongitude(Double.parseDouble(longitudeStr));
                    } catch (Exception e) {
                      joispotLocation.setLatitude(0.0d);
                      joispotLocation.setLongitude(0.0d);
                    }
                    // distanceTo is in metres; the 50 metre test only changes the log line, and
                    // both outcomes show the not-found screen and return.
                    if ((mCurrentLocation != null) && (mCurrentLocation.distanceTo(joispotLocation) < 50)) {
                      dbHelper.insertCodeLog(new CodeLog(TAG, "User within 50m of Joispot location"));

                      lblCaptiveLoginStatusHeader.setText(R.string.str_not_found);
                      lblCaptiveLoginStatusText.setText(R.string.str_no_joispot_nearby);

                      picassoObj.load(R.drawable.ic_exclamation_red).noFade().into(imgCaptiveLoginStatusIcon);
                      btnSearchJoispot.setVisibility(View.VISIBLE);
                      return;
                    } else {
                      dbHelper.insertCodeLog(new CodeLog(TAG, "User out of 50m radius of Joispot location"));

                      lblCaptiveLoginStatusHeader.setText(R.string.str_not_found);
                      lblCaptiveLoginStatusText.setText(R.string.str_no_joispot_nearby);

                      picassoObj.load(R.drawable.ic_exclamation_red).noFade().into(imgCaptiveLoginStatusIcon);
                      btnSearchJoispot.setVisibility(View.VISIBLE);
                      return;
                    }
                  } else {
                    // Without location the position check is skipped and the user is logged as
                    // outside the 50 metre radius.
                    dbHelper.insertCodeLog(new CodeLog(TAG, "Location disabled so assuming user is out of 50m radius of" +
                        " Joispot location"));

                    lblCaptiveLoginStatusHeader.setText(R.string.str_not_found);
                    lblCaptiveLoginStatusText.setText(R.string.str_no_joispot_nearby);

                    picassoObj.load(R.drawable.ic_exclamation_red).noFade().into(imgCaptiveLoginStatusIcon);
                    btnSearchJoispot.setVisibility(View.VISIBLE);
                  }
                }
              } else {
                // Before Android 6.0 location services are not needed for scanning, so the same
                // not-found handling runs without the enable-location prompt.
                prgBarConnectionProgress.setVisibility(View.GONE);
                btnSearchJoispot.setVisibility(View.INVISIBLE);
                btnFix.setVisibility(View.INVISIBLE);
                btnRetryLogin.setVisibility(View.INVISIBLE);
                btnSearchAndConnect.setVisibility(View.INVISIBLE);
                btnAskPermission.setVisibility(View.INVISIBLE);
                btnEnableLocation.setVisibility(View.INVISIBLE);
                btnDisableMobileData.setVisibility(View.INVISIBLE);

                LocationHelper locationHelper2 = new LocationHelper(mCtx);
                if (locationHelper2.isLocationEnabled()) {
                  Location mCurrentLocation = locationHelper2.getLocation();
                  Location joispotLocation = new Location("");
                  try {
                    joispotLocation.setLatitude(Double.parseDouble(latitudeStr));
                    joispotLocation.setLongitude(Double.parseDouble(longitudeStr));
                  } catch (Exception e) {
                    joispotLocation.setLatitude(0.0d);
                    joispotLocation.setLongitude(0.0d);
                  }
                  if ((mCurrentLocation != null) && (mCurrentLocation.distanceTo(joispotLocation) < 50)) {
                    dbHelper.insertCodeLog(new CodeLog(TAG, "User within 50m of Joispot location"));

                    lblCaptiveLoginStatusHeader.setText(R.string.str_not_found);
                    lblCaptiveLoginStatusText.setText(R.string.str_no_joispot_nearby);

                    picassoObj.load(R.drawable.ic_exclamation_red).noFade().into(imgCaptiveLoginStatusIcon);
                    btnSearchJoispot.setVisibility(View.VISIBLE);
                    return;
                  } else {
                    dbHelper.insertCodeLog(new CodeLog(TAG, "User out of 50m radius of Joispot location"));

                    lblCaptiveLoginStatusHeader.setText(R.string.str_not_found);
                    lblCaptiveLoginStatusText.setText(R.string.str_no_joispot_nearby);

                    picassoObj.load(R.drawable.ic_exclamation_red).noFade().into(imgCaptiveLoginStatusIcon);
                    btnSearchJoispot.setVisibility(View.VISIBLE);
                    return;
                  }
                } else {
                  dbHelper.insertCodeLog(new CodeLog(TAG, "Location disabled so assuming user is out of 50m radius of" +
                      " Joispot location"));

                  lblCaptiveLoginStatusHeader.setText(R.string.str_not_found);
                  lblCaptiveLoginStatusText.setText(R.string.str_no_joispot_nearby);

                  picassoObj.load(R.drawable.ic_exclamation_red).noFade().into(imgCaptiveLoginStatusIcon);
                  btnSearchJoispot.setVisibility(View.VISIBLE);
                }
              }
            }
          }
        } else {
          // Already connected to joispot
          dbHelper.insertCodeLog(new CodeLog(TAG, "Already connected to Joispot-wifi"));

          // Already joined to Joispot; WifiInfo reports an IP address of 0 while none has been
          // assigned.
          int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
          String macAddress = MacAddressUtil.getMacAddress(mCtx);
          String bssid = wifiManager.getConnectionInfo().getBSSID();
          // An unassigned address restarts scanning, which returns here until DHCP has finished.
          if (ipAddress == 0) {
            // Not assigned IP yet so scan again
            dbHelper.insertCodeLog(new CodeLog(TAG, "But IP[" +ipAddress+ "] not assigned so scanning again"));

            mCtx.startService(new Intent(mCtx, WifiScannerService.class)
                .setAction("StartWiFiScanning"));
          } else {
            // Sent locally so the CaptiveLogin branch above performs the mobile-data check before
            // calling the service.
            Intent captiveLoginIntent = new Intent("CaptiveLogin");
            captiveLoginIntent.putExtra("ipAddress", ipAddress);
            captiveLoginIntent.putExtra("macAddress", macAddress);
            captiveLoginIntent.putExtra("bssid", bssid);

            LocalBroadcastManager.getInstance(mCtx).sendBroadcast(captiveLoginIntent);
          }
        }

      } else if (action.equalsIgnoreCase(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
        // Network state changed
        try {
          // Unregistered straight away so only the first network change after enableNetwork is
          // handled; a later join elsewhere does not re-enter this branch.
          mCtx.unregisterReceiver(wifiScanner);
        } catch (Exception e) {
          // Do nothing
        }
        dbHelper.insertCodeLog(new CodeLog(TAG, "In STATE_CHANGED"));

        ConnectivityManager connManager;
        connManager = (ConnectivityManager) mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        // Only an active Wi-Fi network counts; a null network info or any other type leads to
        // another scan.
        if ((networkInfo != null) && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)) {
          dbHelper.insertCodeLog(new CodeLog(TAG, "Connected to WiFi"));

          String ssid = wifiManager.getConnectionInfo().getSSID();
          // The SSID here comes quoted from WifiInfo, which isJoispotSSID accepts.
          if ((ssid != null) && (isJoispotSSID(ssid))) {
            dbHelper.insertCodeLog(new CodeLog(TAG, "Connected to joispot-wifi"));

            int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
            String macAddress = MacAddressUtil.getMacAddress(mCtx);
            String bssid = wifiManager.getConnectionInfo().getBSSID();
            // Same IP check as for an existing connection: 0 means scan again, otherwise the login
            // broadcast is sent.
            if (ipAddress == 0) {
              // Not assigned IP yet so scan again
              dbHelper.insertCodeLog(new CodeLog(TAG, "But IP[" +ipAddress+ "] not assigned so scanning again"));

              mCtx.startService(new Intent(mCtx, WifiScannerService.class)
                  .setAction("StartWiFiScanning"));
            } else {
              Intent captiveLoginIntent = new Intent("CaptiveLogin");
              captiveLoginIntent.putExtra("ipAddress", ipAddress);
              captiveLoginIntent.putExtra("macAddress", macAddress);
              captiveLoginIntent.putExtra("bssid", bssid);

              LocalBroadcastManager.getInstance(mCtx).sendBroadcast(captiveLoginIntent);
            }
          } else {
            // The device joined a different Wi-Fi network, so the fix screen is shown through a
            // local broadcast.
            dbHelper.insertCodeLog(new CodeLog(TAG, "Connected to some other ssid"));

            LocalBroadcastManager.getInstance(mCtx).sendBroadcast(
                new Intent("ConnectedToOtherWifi"));
          }
        } else {
          // The scan counter is not advanced here, so these rescans do not count toward the
          // five-scan limit.
          dbHelper.insertCodeLog(new CodeLog(TAG, "Not connected to any wifi, scanning again"));

          // Not connected to any wifi
          mCtx.startService(new Intent(mCtx, WifiScannerService.class)
              .setAction("StartWiFiScanning"));
        }
      } else if (action.equalsIgnoreCase("CaptiveLoginResult")) {
        // Captive login result
        dbHelper.insertCodeLog(new CodeLog(TAG, "In captive log in result"));
        // Compared without regard to case; any value other than "success" counts as a failed
        // login.
        String result = intent.getStringExtra("result");

        if (result.equalsIgnoreCase("success")) {
          picassoObj.load(R.drawable.ic_cirlce_tick_cyan).noFade().into(imgCaptiveLoginStatusIcon);
          prgBarConnectionProgress.setVisibility(View.GONE);
          dbHelper.insertCodeLog(new CodeLog(TAG, "Login successful, opening sponsor screen"));

          lblCaptiveLoginStatusHeader.setText(R.string.str_connected);

          // Same connected text as the online check: the format receives the stored location
          // count.
          int joispotCount = dbHelper.getLocationsCount();
          String connectedMessage = String.format(getString(R.string.str_stay_connected_to_joispot), joispotCount);
          lblCaptiveLoginStatusText.setText(connectedMessage);

          // Login successful
          Intent sponsorActivityIntent = new Intent(mCtx, SponsorActivity.class);
          // Passes the values of getC and getK from the user row and the current BSSID to
          // SponsorActivity.
          sponsorActivityIntent.putExtra("c", dbHelper.getUserDetail().getC());
          sponsorActivityIntent.putExtra("k", dbHelper.getUserDetail().getK());
          sponsorActivityIntent.putExtra("bssid", wifiManager.getConnectionInfo().getBSSID());
          mCtx.startActivity(sponsorActivityIntent);
        } else {
          // Trace: the first failure makes the counter 1, which is below 2, so login is sent once
          // more; the second failure makes it 2 and shows the retry screen.
          loginRetryCount++;
          if (loginRetryCount < 2) {
            dbHelper.insertCodeLog(new CodeLog(TAG, "Login failed, retry attempt #" +loginRetryCount));

            // Address details are taken from the result intent and sent back to the service
            // unchanged.
            int ipAddress = intent.getIntExtra("ipAddress", 0);
            String macAddress = intent.getStringExtra("macAddress");
            String bssid = intent.getStringExtra("bssid");

            Intent captiveLoginIntent = new Intent(mCtx, WifiScannerService.class);
            captiveLoginIntent.setAction("CaptiveLogin");
            captiveLoginIntent.putExtra("ipAddress", ipAddress);
            captiveLoginIntent.putExtra("macAddress", macAddress);
            captiveLoginIntent.putExtra("bssid", bssid);

            mCtx.startService(captiveLoginIntent);
          }  else {
            // A message supplied with the result is shown as is; without one the generic failure
            // text is used.
            String message = intent.getStringExtra("message");
            prgBarConnectionProgress.setVisibility(View.GONE);
            btnSearchJoispot.setVisibility(View.INVISIBLE);
            btnFix.setVisibility(View.INVISIBLE);
            btnSearchAndConnect.setVisibility(View.INVISIBLE);
            btnAskPermission.setVisibility(View.INVISIBLE);
            btnEnableLocation.setVisibility(View.INVISIBLE);
            btnDisableMobileData.setVisibility(View.INVISIBLE);

            lblCaptiveLoginStatusHeader.setText(R.string.str_problem_logging_in);

            if (message != null) {
              lblCaptiveLoginStatusText.setText(message);
            } else {
              lblCaptiveLoginStatusText.setText(R.string.str_captive_login_failed);
            }

            picassoObj.load(R.drawable.ic_exclamation_red).noFade().into(imgCaptiveLoginStatusIcon);
            // Retry restarts from scanning; onResume has not run, so loginRetryCount keeps its
            // value.
            btnRetryLogin.setVisibility(View.VISIBLE);
            dbHelper.insertCodeLog(new CodeLog(TAG, "Login failed after 3 attempts, showing retry button"));
          }
        }
      } else if (action.equalsIgnoreCase("ConnectedToOtherWifi")) {
        // Connected to other wifi

        prgBarConnectionProgress.setVisibility(View.GONE);
        // Same screen as checkWifiStatus shows for another network; btnFix stays visible.
        btnSearchJoispot.setVisibility(View.INVISIBLE);
        btnRetryLogin.setVisibility(View.INVISIBLE);
        btnSearchAndConnect.setVisibility(View.INVISIBLE);
        btnAskPermission.setVisibility(View.INVISIBLE);
        btnEnableLocation.setVisibility(View.INVISIBLE);
        btnDisableMobileData.setVisibility(View.INVISIBLE);

        lblCaptiveLoginStatusHeader.setText(R.string.str_unable_to_connect);
        lblCaptiveLoginStatusText.setText(R.string.str_connected_to_other_wifi);

        picassoObj.load(R.drawable.ic_ques_mark_red).noFade().into(imgCaptiveLoginStatusIcon);
        btnFix.setVisibility(View.VISIBLE);
        dbHelper.insertCodeLog(new CodeLog(TAG, "Connected to other wifi, showing how to fix"));
      }
    }
  };

  // Dialog asking to allow the location permission
  private void showAllowLocationAlertDialog(final  PermissionToken token, String title, String content,
                                            String buttonText) {

    // Builds the dialog from the shared alert_dialog_ok layout and fills in title, body and button
    // text.
    AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
    final View view = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_ok, null);
    // Not cancelable, so the button is the only way out and the permission request always
    // continues.
    builder.setView(view)
        .setCancelable(false);
    // Create the AlertDialog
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
        // The token is null-checked before continuing the Dexter request.
        if (token != null) {
          token.continuePermissionRequest();
        }
      }
    });

    alertDialog.show();
  }

  // Dialog leading to the app settings to allow location
  private void showLocationHelpAlertDialog(String title, String content, String buttonText) {

    AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
    final View view = getActivity().getLayoutInflater().inflate(R.layout.alert_dialog_ok, null);
    // Cancelable by default, so back or an outside tap closes it without opening settings.
    builder.setView(view);
    // Create the AlertDialog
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
        // Opening app details from settings
        Intent intent = new Intent();
        // The package: URI makes the settings app open this application's details page, where the
        // permission can be switched on.
        intent.setAction(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package",
            mCtx.getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
      }
    });

    alertDialog.show();
  }

  /**
   * True only when the active network exists, is connected and is of mobile type; false when there
   * is no active network.
   */
  public boolean isConnectedMobile() {
    ConnectivityManager connManager;
    connManager = (ConnectivityManager) mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
    if ((networkInfo != null) && (networkInfo.isConnected())
        && (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)) {
      return true;
    }
    return false;
  }

  /**
   * Returns the network id of the first saved configuration whose SSID passes isJoispotSSID, or -1
   * when none matches or the platform returns no list.
   */
  private int getExistingNetworkId() {
    List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
    if (configuredNetworks != null) {
      for (WifiConfiguration existingConfig : configuredNetworks) {
        if(isJoispotSSID(existingConfig.SSID)) {
          return existingConfig.networkId;
        }
      }
    }
    return -1;
  }

}
