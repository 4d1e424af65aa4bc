/*
 * Connects the device to an open Wi-Fi network whose SSID is on a configured list, then logs the
 * user in through a captive-login API call. Each intent carries an action: a start action
 * registers the shared receiver for scan results, switches Wi-Fi on if needed and starts a scan.
 * Scan results either pick a matching network, register for network-state changes and connect, or
 * rebroadcast a start action until five unmatched results trigger a stop. A state change waits two
 * seconds, checks the connection and calls invokeCaptiveLogin. Steps hand off through broadcasts
 * to WifiScannerBR, and progress goes to both Log and the code log table.
 */
package com.dalnovan.app.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.format.Formatter;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dalnovan.app.R;
import com.dalnovan.app.application.Dalnovan;
import com.dalnovan.app.helper.DatabaseHelper;
import com.dalnovan.app.helper.PersistLangHelper;
import com.dalnovan.app.model.CodeLog;
import com.dalnovan.app.model.UserDetail;
import com.dalnovan.app.network.AndroidAsyncHttp;
import com.dalnovan.app.receivers.WifiScannerBR;
import com.dalnovan.app.util.Constants;
import com.dalnovan.app.util.MacAddressUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiScannerBRIntentService extends IntentService
{
    /**
     * Used both as the Log tag and as the source name on every CodeLog row this class writes.
     */
    private final String TAG = WifiScannerBRIntentService.class.getName();
    /**
     * Static so that the object registered in one service instance is the same object a later
     * instance unregisters, since unregisterReceiver only removes the exact receiver that was
     * registered.
     */
    private static WifiScannerBR wifiScannerBR = new WifiScannerBR();
    /**
     * Assigned at the start of every onHandleIntent call and also read later from the asynchronous
     * login callbacks and from isJoispotSSID.
     */
    private DatabaseHelper dbHelper;
    private Tracker mTracker;
    /**
     * Parsed from the stored control-parameter JSON on each intent; if parsing throws, the
     * previous value stays, which is null on a fresh instance.
     */
    private JSONObject controlParams;
    /**
     * Refreshed on every intent; getExistingNetworkId and the scan branches rely on it being set
     * before they run.
     */
    private WifiManager wifiManager;
    private static int scanRetryCount = 0;

    /**
     * The name given to IntentService labels its worker thread.
     */
    public WifiScannerBRIntentService()
    {
        super("WifiScannerBRIntentService");
    }

    /**
     * Runs on the IntentService worker thread, one queued intent at a time, and dispatches on the
     * action string compared case-insensitively; an action matching no branch does nothing beyond
     * loading the control parameters.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        this.dbHelper = DatabaseHelper.getHelper(this);
        String controlParamJson = dbHelper.getControlParams();
        // A parse failure is swallowed here; isJoispotSSID tries the parse again when
        // controlParams is still null.
        try{ controlParams = new JSONObject(controlParamJson); } catch (JSONException e) {}
        String action = intent.getAction();
        wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Start branch: if a matching network is already connected it goes straight to login,
        // otherwise it arms the scan-results receiver and starts a scan.
        if(action.equalsIgnoreCase("StartWiFiScanning"))
        {
            Log.e(TAG, "In START_SCANNING");
            dbHelper.insertCodeLog(new CodeLog(TAG, "In START_SCANNING"));

            // WifiInfo usually returns the SSID wrapped in double quotes, which isJoispotSSID
            // accepts as well as the bare name.
            String connectedSSID = wifiManager.getConnectionInfo().getSSID();
            if (connectedSSID != null && isJoispotSSID(connectedSSID))
            {
                Log.e(TAG, "Already connected to Joispot-wifi");
                dbHelper.insertCodeLog(new CodeLog(TAG, "Already connected to Joispot-wifi"));

                int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
                String macAddress = MacAddressUtil.getMacAddress(this);
                String bssid = wifiManager.getConnectionInfo().getBSSID();

                // WifiInfo reports 0 while no address has been assigned, so the start action is
                // broadcast again and re-enters this branch until an address appears.
                if(ipAddress == 0)
                {
                    Log.e(TAG, "But IP["+ ipAddress +"] not assigned so scanning again");
                    dbHelper.insertCodeLog(new CodeLog(TAG, "But IP["+ ipAddress +"] not assigned so scanning again"));
                    Intent broadcastIntent = new Intent(this.getApplicationContext(), WifiScannerBR.class);
                    broadcastIntent.setAction("StartWiFiScanning");
                    this.getApplicationContext().sendBroadcast(broadcastIntent);
                }
                else
                    invokeCaptiveLogin(intent, ipAddress, macAddress, bssid);
            }
            else
            {
                Log.e(TAG, "Starting scan and listening to scan results available event as well as state changed event");
                dbHelper.insertCodeLog(new CodeLog(TAG, "Starting scan and listening to scan results available event as well as state changed event"));

                if(wifiScannerBR == null)
                {
                    Log.e(TAG, "wifiScannerBR was null, initialized");
                    dbHelper.insertCodeLog(new CodeLog(TAG, "wifiScannerBR was null, initialized"));
                    wifiScannerBR = new WifiScannerBR();
                }

                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
                // Registered on the application context so the registration outlives this service
                // instance, which may be gone before the scan finishes.
                this.getApplicationContext().registerReceiver(wifiScannerBR, intentFilter);

                // The flag records that Wi-Fi was switched on here, so the stop branch turns it
                // back off; commit writes it synchronously before Wi-Fi is enabled.
                if (!wifiManager.isWifiEnabled())
                {
                    SharedPreferences sharedPrefs = getSharedPreferences("sharedPrefWasWifiOff", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putBoolean("keyWasWifiOff", true);
                    editor.commit();
                    wifiManager.setWifiEnabled(true);
                }

                // startScan returns at once; the results come back later as a
                // SCAN_RESULTS_AVAILABLE_ACTION broadcast handled by the next branch.
                wifiManager.startScan();
            }
        }
        else if(action.equalsIgnoreCase(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        {
            // Scan-results branch: an existing connection to a matching network wins over the new
            // results, otherwise the results are searched for the first matching SSID.
            Log.e(TAG, "In SCAN_RESULTS_AVAILABLE");
            dbHelper.insertCodeLog(new CodeLog(TAG, "In SCAN_RESULTS_AVAILABLE"));

            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            String connectedSSID = connectionInfo.getSSID();

            if (connectedSSID != null && isJoispotSSID(connectedSSID))
            {
                Log.e(TAG, "Already connected to Joispot-wifi");
                dbHelper.insertCodeLog(new CodeLog(TAG, "Already connected to Joispot-wifi"));

                int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
                String macAddress = MacAddressUtil.getMacAddress(this);
                String bssid = wifiManager.getConnectionInfo().getBSSID();

                if(ipAddress == 0)
                {
                    Log.e(TAG, "But IP["+ ipAddress +"] not assigned so scanning again");
                    dbHelper.insertCodeLog(new CodeLog(TAG, "But IP["+ ipAddress +"] not assigned so scanning again"));
                    Intent broadcastIntent = new Intent(this.getApplicationContext(), WifiScannerBR.class);
                    broadcastIntent.setAction("StartWiFiScanning");
                    this.getApplicationContext().sendBroadcast(broadcastIntent);
                }
                else
                    invokeCaptiveLogin(intent, ipAddress, macAddress, bssid);


            }
            else
            {
                Log.e(TAG, "Iterating scan results");
                dbHelper.insertCodeLog(new CodeLog(TAG, "Iterating scan results"));
                // Set only when a matching result also yields a usable network id; it decides
                // between rescanning and stopping below.
                boolean ssidFound = false;

                // The counter is static, so it survives across service instances and counts
                // consecutive scan results that held no usable Joispot network. It is reset after
                // the fifth such result or when a network is found and connected.
                scanRetryCount++;

                List<ScanResult> scanResults = wifiManager.getScanResults(); //get a list of current networks
                for (ScanResult scanResult : scanResults)
                {
                    // The first matching result that yields a network id ends the loop through the
                    // break, so later matches are ignored.
                    if(isJoispotSSID(scanResult.SSID))
                    {
                        ssidFound = true;
                        // Registering for network-state changes before connecting means the state
                        // change caused by enableNetwork reaches the receiver.
                        IntentFilter intentFilter = new IntentFilter();
                        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                        this.getApplicationContext().registerReceiver(wifiScannerBR, intentFilter);

                        WifiConfiguration conf = new WifiConfiguration();
                        // WifiConfiguration expects an ASCII SSID wrapped in double quotes, unlike
                        // ScanResult.SSID, which is bare.
                        conf.SSID = "\"" + scanResult.SSID + "\"";
                        // KeyMgmt.NONE describes an open network with no password, so no key is
                        // set.
                        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                        conf.priority = 40;

                        // addNetwork returns -1 when the configuration is not added; the fallback
                        // looks for an already saved configuration with a matching SSID.
                        int netId = wifiManager.addNetwork(conf);
                        if(netId == -1)
                            netId = getExistingNetworkId();

                        // enableNetwork with true disables the other configured networks so the
                        // device joins this one. If both lookups gave -1, ssidFound is reset and
                        // the loop tries the next result.
                        if(netId != -1)
                        {
                            scanRetryCount = 0;
                            wifiManager.enableNetwork(netId, true);
                            wifiManager.reconnect();

                            Log.e(TAG, "SSID found, connecting and listening to state changed event");
                            dbHelper.insertCodeLog(new CodeLog(TAG, "SSID found, connecting and listening to state changed event"));
                            break;
                        }
                        else
                            ssidFound = false;
                    }
                }

                // Worked example: the counter is raised before the loop, so unmatched results 1
                // through 4 rebroadcast a start and scan again, while the fifth sees 5, resets it
                // to 0 and broadcasts a stop instead.
                if(!ssidFound)
                {
                    if(scanRetryCount < 5)
                    {
                        Log.e(TAG, "Joispot-wifi not found, scanning again...");
                        dbHelper.insertCodeLog(new CodeLog(TAG, "Joispot-wifi not found, scanning again..."));
                        Intent startScanIntent = new Intent(this.getApplicationContext(), WifiScannerBR.class);
                        startScanIntent.setAction("StartWiFiScanning");
                        this.getApplicationContext().sendBroadcast(startScanIntent);
                    }
                    else
                    {
                        scanRetryCount = 0;
                        Log.e(TAG, "Joispot-wifi not found after 5 scans");
                        dbHelper.insertCodeLog(new CodeLog(TAG, "Joispot-wifi not found after 5 scans"));

                        // The stop intent carries no keyCurrentNotifiedCounter extra, so the stop
                        // branch reads 0 and runs its full teardown.
                        Intent stopScanIntent = new Intent(this.getApplicationContext(), WifiScannerBR.class);
                        stopScanIntent.setAction("StopWiFiScanning");
                        this.getApplicationContext().sendBroadcast(stopScanIntent);
                    }
                }

            }
        }
        else if(action.equalsIgnoreCase("StopWiFiScanning"))
        {
            // Stop branch: tears down only when the counter is 0; any other counter value leaves
            // the receiver, Wi-Fi state and stored geofence ids untouched.
            Log.e(TAG, "In STOP_SCANNING");
            dbHelper.insertCodeLog(new CodeLog(TAG, "In STOP_SCANNING"));

            int counter = intent.getIntExtra("keyCurrentNotifiedCounter", 0);
            Log.e(TAG, "CURRENT_NOTIFIED_COUNT: "+ counter);
            dbHelper.insertCodeLog(new CodeLog(TAG, "CURRENT_NOTIFIED_COUNT: "+ counter));

            if(counter == 0)
            {
                                try{
                                    // unregisterReceiver throws IllegalArgumentException if the
                                    // receiver is not registered, for example after a login
                                    // already removed it; that is caught and logged so the
                                    // teardown still continues.
                                    this.getApplicationContext().unregisterReceiver(wifiScannerBR);
                                    Log.e(TAG, "Unregistered from events");
                                    dbHelper.insertCodeLog(new CodeLog(TAG, "Unregistered from events"));
                                } catch (Exception e){
                                    Log.e(TAG, "De-registration failed. Reason: "+ e.getMessage());
                                    dbHelper.insertCodeLog(new CodeLog(TAG, "De-registration failed. Reason: "+ e.getMessage()));
                                }

                // Wi-Fi is switched off only if the start branch switched it on, and the flag is
                // cleared first so a later stop does not repeat this.
                SharedPreferences sharedPrefs = getSharedPreferences("sharedPrefWasWifiOff", Context.MODE_PRIVATE);
                boolean wasWifiOff = sharedPrefs.getBoolean("keyWasWifiOff", false);
                if(wasWifiOff)
                {
                    Log.e(TAG, "WiFi was off so switching off");
                    dbHelper.insertCodeLog(new CodeLog(TAG, "WiFi was off so switching off"));
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putBoolean("keyWasWifiOff", false);
                    editor.commit();
                    wifiManager.setWifiEnabled(false);
                }

                // Now on STOP_SCAN complete
                dbHelper.clearGeofenceIdToBeNotified();
            }
        }
        else if(action.equalsIgnoreCase(WifiManager.NETWORK_STATE_CHANGED_ACTION))
        {
            // Network-state branch: reached after the scan branch connects, it decides between
            // login, doing nothing, and scanning again.
            Log.e(TAG, "In STATE_CHANGED");
            dbHelper.insertCodeLog(new CodeLog(TAG, "In STATE_CHANGED"));
            try{
                // Unregistering first stops further state-change broadcasts from queueing more
                // intents while this one waits; a later start action registers the receiver again.
                this.getApplicationContext().unregisterReceiver(wifiScannerBR);
                Log.e(TAG, "Unregistered from events");
                dbHelper.insertCodeLog(new CodeLog(TAG, "Unregistered from events"));
                try {
                    // Blocks the worker thread for two seconds so the connection can settle before
                    // it is checked; an interrupt only prints the stack trace and carries on.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                Log.e(TAG, "In STATE_CHANGED -> after 2 seconds");
                dbHelper.insertCodeLog(new CodeLog(TAG, "In STATE_CHANGED -> after 2 seconds"));

                ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                // getActiveNetworkInfo returns null when there is no active network, which falls
                // through to a rescan just like a non-Wi-Fi connection.
                NetworkInfo mWifi = connManager.getActiveNetworkInfo();

                if (mWifi != null && mWifi.getType() == ConnectivityManager.TYPE_WIFI)
                {
                    Log.e(TAG, "Connected to WiFi");
                    dbHelper.insertCodeLog(new CodeLog(TAG, "Connected to WiFi"));

                    WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                    String connectedSSID = connectionInfo.getSSID();

                    // A connection to some other SSID ends the cycle here: the receiver is already
                    // unregistered and no rescan is broadcast.
                    if (connectedSSID != null && isJoispotSSID(connectedSSID))
                    {
                        Log.e(TAG, "Connected to joispot-wifi");
                        dbHelper.insertCodeLog(new CodeLog(TAG, "Connected to joispot-wifi"));

                        int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
                        String macAddress = MacAddressUtil.getMacAddress(this.getApplicationContext());
                        String bssid = wifiManager.getConnectionInfo().getBSSID();

                        if(ipAddress == 0)
                        {
                            Log.e(TAG, "But IP["+ ipAddress +"] not assigned so scanning again");
                            dbHelper.insertCodeLog(new CodeLog(TAG, "But IP["+ ipAddress +"] not assigned so scanning again"));
                            Intent broadcastIntent = new Intent(this.getApplicationContext(), WifiScannerBR.class);
                            broadcastIntent.setAction("StartWiFiScanning");
                            this.getApplicationContext().sendBroadcast(broadcastIntent);
                        }
                        else
                            invokeCaptiveLogin(intent, ipAddress, macAddress, bssid);
                    }
                    else
                    {
                        Log.e(TAG, "Connected to some other ssid");
                        dbHelper.insertCodeLog(new CodeLog(TAG, "Connected to some other ssid"));
                    }

                }
                else
                {
                    // Neither Wi-Fi nor any connection is active yet, so the loop restarts from
                    // the start action.
                    dbHelper.insertCodeLog(new CodeLog(TAG, "Not connected to any wifi, scanning again"));
                    Intent startScanIntent = new Intent(this.getApplicationContext(), WifiScannerBR.class);
                    startScanIntent.setAction("StartWiFiScanning");
                    this.getApplicationContext().sendBroadcast(startScanIntent);
                }
            } catch (Exception e){
                // Catches an exception from any step in this branch, not only from
                // unregisterReceiver, and the branch then ends without a login or rescan.
                dbHelper.insertCodeLog(new CodeLog(TAG, "De-registration failed. Reason: "+ e.getMessage()));
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Posts a high-priority, auto-cancelling notification whose expanded form shows bigText, then
     * finishes the wakeful intent.
     */
    private void fireNotificationAndCompleteEvent(Intent intent, String title, String text, String bigText)
    {
        Notification notification = new NotificationCompat.Builder(this)
                                        .setSmallIcon(R.drawable.ic_notification_small)
                                        .setColor(ContextCompat.getColor(this, R.color.black))
                                        .setContentTitle(title)
                                        .setContentText(text)
                                        .setDefaults(Notification.DEFAULT_ALL)
                                        .setStyle(new NotificationCompat.BigTextStyle().bigText(bigText))
                                        .setPriority(1)
                                        .setAutoCancel(true)
                                        .build();
        NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 makes each new notification replace the previous one rather than stack.
        mNotificationManager.notify(0, notification);

        dbHelper.insertCodeLog(new CodeLog(TAG, "Notification fired"));
        // Must run once per wakeful intent. When login returns a non-success result or unparseable
        // JSON, it is called directly instead of through this method.
        WifiScannerBR.completeWakefulIntent(intent);
    }

    /**
     * Unregisters the receiver because the connection step is done, then posts the login request
     * asynchronously; this method returns before the response, and every callback path ends with
     * completeWakefulIntent on the same intent.
     */
    private void invokeCaptiveLogin(final Intent intent, final int ipAddressLong, final String macAddress, final String joispotIdentifierAddress)
    {
        try{
            this.getApplicationContext().unregisterReceiver(wifiScannerBR);
            dbHelper.insertCodeLog(new CodeLog(TAG, "Unregistered from events"));
        } catch (Exception e){
            e.printStackTrace();
            dbHelper.insertCodeLog(new CodeLog(TAG, "De-registration failed. Reason: "+ e.getMessage()));
        }

        UserDetail userDetail = dbHelper.getUserDetail();
        final String ip = Formatter.formatIpAddress(ipAddressLong);
        final PersistLangHelper persistLangHelper = new PersistLangHelper(this);

        Dalnovan application = (Dalnovan) getApplication();
        mTracker = application.getDefaultTracker();
        // The same event category, action and label are sent for each outcome, and only the value
        // differs: 100 before the call, 200 on success, 300 on a non-success result, 400 on HTTP
        // failure.
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("API call")
                .setAction("captivelogin")
                .setLabel("A0046")
                .setValue(100l)
                .build());

        // c, k and user_name come from the stored UserDetail, and bssid is the access point's
        // BSSID passed in as joispotIdentifierAddress.
        RequestParams params = new RequestParams();
        params.put("c", userDetail.getC());
        params.put("k", userDetail.getK());
        params.put("user_name", userDetail.getUsername());
        params.put("ip_addr", ip);
        params.put("bssid", joispotIdentifierAddress);
        params.put("op", "captivelogin");
        params.put("called_from", "3");
        params.put("request_from", "3");
        params.put("lang", persistLangHelper.getCurrentPersistLang());

        // The endpoint comes from the mobile_api_url string resource; the response is handled by
        // one of the three callbacks below.
        AndroidAsyncHttp.post(this, getString(R.string.mobile_api_url), 15000, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // getString throws JSONException when "result" is missing; that is caught
                    // below, logged, and the wake lock released.
                    if (response.getString("result").equalsIgnoreCase("success")) {
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("API call")
                                .setAction("captivelogin")
                                .setLabel("A0046")
                                .setValue(200l)
                                .build());

                        dbHelper.insertCodeLog(new CodeLog(TAG, "Login successful"));

                        String title = "Logged in to Joispot-wifi";
                        String text = "You are now logged in to Joispot-wifi. Enjoy!";
                        String bigText = "You are now connected and logged in to Joispot-wifi. Enjoy!" + "\nIP: " + ip;
                        // Only a "success" result leads to the "Logged in" notification; the other
                        // results end without any notification.
                        fireNotificationAndCompleteEvent(intent, title, text, bigText);

                    } else {
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("API call")
                                .setAction("captivelogin")
                                .setLabel("A0046")
                                .setValue(300l)
                                .build());

                        dbHelper.insertCodeLog(new CodeLog(TAG, "Login failed"));
                        // A non-success result completes the wakeful intent without a
                        // notification, so the user is not told the login failed.
                        WifiScannerBR.completeWakefulIntent(intent);
                    }
                } catch (JSONException e) {
                    dbHelper.insertCodeLog(new CodeLog(TAG, "JSON exception"));
                    WifiScannerBR.completeWakefulIntent(intent);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("API call")
                        .setAction("captivelogin")
                        .setLabel("A0046")
                        .setValue(400l)
                        .build());

                // On HTTP failure the device is still joined to the network, so a "Connected"
                // notification is posted instead of the "Logged in" one.
                dbHelper.insertCodeLog(new CodeLog(TAG, "Failed: statusCode: " + statusCode + ", content: " + (errorResponse != null ? errorResponse.toString() : "null")));

                String title = "Connected to Joispot-wifi";
                String text = "You are now connected to Joispot-wifi. Enjoy!";
                String bigText = "You are now connected to Joispot-wifi. Enjoy!" + "\nIP: " + ip;
                fireNotificationAndCompleteEvent(intent, title, text, bigText);
            }

            // The library calls this overload when the failing response body is not parseable
            // JSON; it ends the same way as the JSON overload above.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable)
            {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("API call")
                        .setAction("captivelogin")
                        .setLabel("A0046")
                        .setValue(400l)
                        .build());

                dbHelper.insertCodeLog(new CodeLog(TAG, "Failed: statusCode: " + statusCode + ", content: " + (responseString != null ? responseString.toString() : "null")));

                String title = "Connected to Joispot-wifi";
                String text = "You are now connected to Joispot-wifi. Enjoy!";
                String bigText = "You are now connected to Joispot-wifi. Enjoy!" + "\nIP: " + ip;
                fireNotificationAndCompleteEvent(intent, title, text, bigText);
            }
        });

    }

    /**
     * Builds the list of accepted SSIDs on every call from the control parameters' ssid array,
     * using the two built-in names when reading that array throws or when controlParams is null
     * and the stored JSON cannot be parsed. An empty array leaves the list empty, so nothing
     * matches.
     */
    public boolean isJoispotSSID(String thisSSID)
    {
        ArrayList<String> listOfJoispotSSIDs = new ArrayList<>();

        if(controlParams == null)
        {
            String controlParamJson = dbHelper.getControlParams();
            try{ controlParams = new JSONObject(controlParamJson); } catch (Exception e){ listOfJoispotSSIDs.add("Joispot-wifi"); listOfJoispotSSIDs.add("Joispot-Free-Wifi"); }
        }
        else
        {
            try
            {
                JSONArray ssidArr = controlParams.getJSONArray(Constants.ControlParamKeys.ssid);
                if(ssidArr.length() > 0)
                {
                    for(int iter = 0 ; iter < ssidArr.length() ; iter++)
                        listOfJoispotSSIDs.add(ssidArr.getString(iter));

                    if(listOfJoispotSSIDs.size() == 0){
                        listOfJoispotSSIDs.add("Joispot-wifi");
                        listOfJoispotSSIDs.add("Joispot-Free-Wifi");
                    }
                }
            } catch (JSONException e){
                // Clearing drops any names added before the failing getString, so the fallback
                // list is never mixed with partial data.
                listOfJoispotSSIDs.clear();
                listOfJoispotSSIDs.add("Joispot-wifi"); listOfJoispotSSIDs.add("Joispot-Free-Wifi");
            }
        }

        boolean isJoispotWiFi = false;

        for(String eachSSID : listOfJoispotSSIDs)
        {
            // Accepts both the quoted and bare forms case-insensitively, so a WifiInfo value of
            // "\"Name\"" and a ScanResult value of Name both match a list entry Name.
            if(thisSSID.equalsIgnoreCase("\"" + eachSSID +"\"") || thisSSID.equalsIgnoreCase(eachSSID))
            {
                isJoispotWiFi = true;
                break;
            }
        }

        return isJoispotWiFi;
    }

    /**
     * Returns the networkId of the first saved configuration whose quoted SSID matches the
     * accepted list, or -1 when none matches or the configured list is null.
     */
    private int getExistingNetworkId() {
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        if (configuredNetworks != null)
        {
            for (WifiConfiguration existingConfig : configuredNetworks)
            {
                if (isJoispotSSID(existingConfig.SSID))
                    return existingConfig.networkId;
            }
        }

        return -1;
    }
}
