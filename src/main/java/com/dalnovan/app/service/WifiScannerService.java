/*
 * Runs as a started service that handles three intent actions. Starting a scan checks whether the
 * current Wi-Fi SSID is one of the configured hotspot names and then, depending on whether an IP
 * is assigned, broadcasts an obtaining-IP, captive-login or search event. Stopping a scan may
 * switch Wi-Fi off again. Captive login posts the stored user credentials to the mobile API and
 * reports the outcome. Results leave the service only as local broadcasts, so other components
 * must register for these action strings. Control parameters read from the database are cached in
 * a field shared by the SSID and IP-prefix checks, with hard-coded fallbacks when they are missing
 * or unreadable.
 */
package com.dalnovan.app.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.Formatter;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dalnovan.app.R;
import com.dalnovan.app.application.Dalnovan;
import com.dalnovan.app.helper.DatabaseHelper;
import com.dalnovan.app.helper.PersistLangHelper;
import com.dalnovan.app.model.CodeLog;
import com.dalnovan.app.model.UserDetail;
import com.dalnovan.app.network.AndroidAsyncHttp;
import com.dalnovan.app.util.Constants;
import com.dalnovan.app.util.MacAddressUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Binding is not supported, so callers reach this service only through startService intents, and
 * every intent's work ends in a local broadcast or a Wi-Fi state change.
 */
public class WifiScannerService extends Service {

    /**
     * Concatenating with "" leaves just the fully qualified class name, which tags every CodeLog
     * row written here.
     */
    private final String TAG = "" + WifiScannerService.class.getName();

    private DatabaseHelper dbHelper;
    /**
     * Parsed control parameters, shared by both checks below; this stays at its previous value,
     * which is null before the first good parse, when the stored JSON cannot be parsed.
     */
    private JSONObject controlParams;
    /**
     * Assigned only inside invokeCaptiveLogin before the request is sent, so the async callbacks
     * below always find it set.
     */
    private Tracker mTracker;
    /**
     * Refreshed on every start command from the application context, as the platform expects for
     * WifiManager.
     */
    private WifiManager wifiManager;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        dbHelper = DatabaseHelper.getHelper(this);
        String controlParamJson = dbHelper.getControlParams();
        // Parse errors are swallowed; isJoispotSSID and isIPWhitelisted reload from the database
        // themselves when the field is still null.
        try { controlParams = new JSONObject(controlParamJson); } catch(JSONException e) {}

        wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

        // Actions are matched case-insensitively; an action that matches none of the three
        // branches does nothing.
        String action = intent.getAction();
        if (action.equalsIgnoreCase("StartWiFiScanning")) {
            dbHelper.insertCodeLog(new CodeLog(TAG, "In START_SCANNING"));

            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // WifiInfo usually returns the SSID wrapped in double quotes, which is why
            // isJoispotSSID compares both quoted and unquoted forms.
            String ssid = wifiInfo.getSSID();

            // Already connected to a Joispot SSID?
            if (ssid != null && isJoispotSSID(ssid)) {
                dbHelper.insertCodeLog(new CodeLog(TAG, "Already connected to Joispot-wifi"));

                // WifiInfo reports the IPv4 address as an int, and 0 means no address has been
                // assigned yet.
                int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
                String macAddress = MacAddressUtil.getMacAddress(this);
                String bssid = wifiManager.getConnectionInfo().getBSSID();

                // But IP is not yet assigned so scan again.
                if (ipAddress == 0) {
                    dbHelper.insertCodeLog(new CodeLog(TAG, "But IP["+ ipAddress +"] not assigned so scanning again"));

                    // The broadcast carries no extras; whatever listens for it decides how to wait
                    // or retry.
                    LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
                    Intent obtainIPIntent = new Intent("ObtainingIPAddress");
                    broadcaster.sendBroadcast(obtainIPIntent);
                }
                // Good! Invoke captive-login intent.
                else {
                    // The IP travels as the raw int, under the same extra keys that this service's
                    // own CaptiveLogin action reads further down.
                    Intent newIntent = new Intent("CaptiveLogin");
                    newIntent.putExtra("ipAddress", ipAddress);
                    newIntent.putExtra("macAddress", macAddress);
                    newIntent.putExtra("bssid", bssid);

                    LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
                    broadcaster.sendBroadcast(newIntent);
                }
            }
            // Not a Joispot SSID so start searching.
            else {
                dbHelper.insertCodeLog(
                    new CodeLog(TAG,
                        "Starting scan and listening to scan results available event as well as state changed event")
                );

                LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
                // Sent whenever the current SSID is null or not in the configured list, including
                // when Wi-Fi is not connected at all.
                Intent newIntent = new Intent("SearchJoispot");
                broadcaster.sendBroadcast(newIntent);
            }
        }
        else if (intent.getAction().equalsIgnoreCase("StopWiFiScanning")) {
            dbHelper.insertCodeLog(new CodeLog(TAG, "In STOP_SCANNING"));

            // A missing extra defaults to 0, so a stop request without a counter is treated like a
            // zero count and may switch Wi-Fi off.
            int currentNotifiedCounter = intent.getIntExtra("keyCurrentNotifiedCounter", 0);
            dbHelper.insertCodeLog(new CodeLog(TAG, "CURRENT_NOTIFIED_COUNT: "+ currentNotifiedCounter));
            if (currentNotifiedCounter == 0) {
                // Turn off WiFi if it was off before.
                SharedPreferences sharedPrefs = getSharedPreferences("sharedPrefWasWifiOff", MODE_PRIVATE);
                // Defaults to false, so Wi-Fi is left alone unless some earlier step recorded that
                // it had been off.
                boolean wasWifiOff = sharedPrefs.getBoolean("keyWasWifiOff", false);
                if (wasWifiOff) {
                    dbHelper.insertCodeLog(new CodeLog(TAG, "WiFi was off so switching off"));

                    // Reset!
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    // The flag is cleared before Wi-Fi is disabled, so a later stop does not
                    // switch it off again unless the flag is set anew; commit writes
                    // synchronously.
                    editor.putBoolean("keyWasWifiOff", false);
                    editor.commit();

                    wifiManager.setWifiEnabled(false);
                }
            }
        }
        else if (action.equalsIgnoreCase("CaptiveLogin")) {
            // A missing ipAddress extra reads as 0 and takes the rescan path.
            int ipAddress = intent.getIntExtra("ipAddress", 0);
            String macAddress = intent.getStringExtra("macAddress");
            String bssid = intent.getStringExtra("bssid");

            // IP not yet assigned so scan again.
            if (ipAddress == 0) {
                LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
                // This is a local broadcast, not a new start command, so it reaches only receivers
                // registered with LocalBroadcastManager.
                Intent newIntent = new Intent("StartWiFiScanning");
                broadcaster.sendBroadcast(newIntent);
            }
            // IP assigned so its a good time for captive_login.
            else {
                invokeCaptiveLogin(ipAddress, macAddress, bssid);
            }
        }

        // The system will not recreate the service after killing it, so a captive login still in
        // flight at that moment is never reported.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Formats the IP, records an analytics event with value 100, then posts the stored credentials
     * asynchronously. The outcome comes back as a broadcast from a callback: value 200 on success,
     * 300 on a rejected login and 400 on an HTTP failure. The raw int IP, not the formatted
     * string, goes into every result broadcast.
     */
    private void invokeCaptiveLogin(final int ip, final String macAddress, final String bssid) {
        UserDetail userDetail = dbHelper.getUserDetail();
        // A captive-login call needs the locally persisted user detail.
        if (userDetail != null) {
            final String ipAddress = Formatter.formatIpAddress(ip);

            final PersistLangHelper persistLangHelper = new PersistLangHelper(this);
            Dalnovan application = (Dalnovan) getApplication();
            mTracker = application.getDefaultTracker();
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("API call")
                    .setAction("captivelogin - connectedToJoispotWifi")
                    .setLabel("A0055")
                    .setValue(100)
                    .build());
            RequestParams params = new RequestParams();
            // Keys and values are passed to the server exactly as listed; the two "3" values are
            // fixed for every call from this service.
            params.put("c", userDetail.getC());
            params.put("k", userDetail.getK());
            params.put("user_name", userDetail.getUsername());
            params.put("ip_addr", ipAddress);
            params.put("bssid", bssid);
            params.put("op", "captivelogin");
            params.put("called_from", "3");
            params.put("request_from", "3");
            params.put("lang", persistLangHelper.getCurrentPersistLang());

            String captiveLoginUrl = getString(R.string.mobile_api_url);
            int timeout = 15000;
            // The handler calls onSuccess for a JSON object body and one of the two onFailure
            // overloads otherwise, depending on whether the error body could be parsed as JSON.
            AndroidAsyncHttp.post(this, captiveLoginUrl, timeout, params, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // Defaults are empty so the finally block can put every extra even when
                    // parsing stops early.
                    String result = "";
                    String message = "";
                    String vendorRedirectURL = "";
                    String sponsorRedirectURL = "";
                    boolean isSessionExpired = false;
                    try {
                        // getString throws when a key is missing, which jumps to the catch and
                        // leaves message as "" if it was never read.
                        result = response.getString("result");
                        message = response.getString("message");

                        if (result.equalsIgnoreCase("success")) { // Login success-case.
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("API call")
                                    .setAction("captivelogin - connectedToJoispotWifi")
                                    .setLabel("A0055")
                                    .setValue(200)
                                    .build());

                            dbHelper.insertCodeLog(new CodeLog(TAG, "Login successful"));

                            String connectedMessage = "You are now connected and logged in to Joispot-wifi. Enjoy!\nIP: "+ ipAddress;

                            // Check to see if we have any vendor-sponsor data.
                            JSONObject dataObj = response.optJSONObject("data");
                            // optJSONObject yields null when "data" or the nested key is absent or
                            // not an object, so neither case throws.
                            JSONObject vendorSponsorDataObj = dataObj != null ? dataObj.optJSONObject("vendor_sponsor_data") : null;
                            // A missing or empty vendor_sponsor_data object leaves both redirect URLs as "".
                            // A missing link is left as "".
                            if (vendorSponsorDataObj != null && vendorSponsorDataObj.length() > 0) {
                                vendorRedirectURL = vendorSponsorDataObj.optString("vendor_link");
                                sponsorRedirectURL = vendorSponsorDataObj.optString("sponsor_link");
                            }
                        }
                        // Session has expired.
                        else if (response.has("error")
                                && response.getJSONObject("data").getString("result").equalsIgnoreCase("timeout")) {
                            isSessionExpired = true;
                        }
                        else { // Login failed.
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("API call")
                                    .setAction("captivelogin - connectedToJoispotWifi")
                                    .setLabel("A0055")
                                    .setValue(300)
                                    .build());

                            dbHelper.insertCodeLog(new CodeLog(TAG, "Login failed"));

                            String connectedMessage = "You are now connected to Joispot-wifi. Enjoy!\nIP: "+ ipAddress;
                        }
                    }
                    catch (JSONException e) {
                        dbHelper.insertCodeLog(new CodeLog(TAG, "JSON exception"));
                        // This overrides any "success" already read.
                        result = "failure";
                    }
                    finally {
                        // The finally block runs after the success, expired, failed and exception
                        // paths alike, so onSuccess always ends with one broadcast.
                        Intent newIntent;
                        if (isSessionExpired) {
                            // Uses the same "3000" action as the no-user-detail path at the end of
                            // this method, so receivers see both cases identically.
                            newIntent = new Intent(String.valueOf(3000));
                        }
                        else {
                            newIntent = new Intent("CaptiveLoginResult");
                        }
                        newIntent.putExtra("result", result);
                        newIntent.putExtra("message", message);
                        // Sends the raw int IP back, matching what the CaptiveLogin action expects
                        // as input.
                        newIntent.putExtra("ipAddress", ip);
                        newIntent.putExtra("macAddress", macAddress);
                        newIntent.putExtra("bssid", bssid);
                        newIntent.putExtra("vendorRedirectUrl", vendorRedirectURL);
                        newIntent.putExtra("sponsorRedirectUrl", sponsorRedirectURL);

                        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(getApplicationContext());
                        broadcaster.sendBroadcast(newIntent);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // A JSON error body lands here; the broadcast carries only result, ipAddress
                    // and macAddress, so a receiver reading message, bssid or the redirect URLs
                    // gets nothing for them.
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("API call")
                            .setAction("captivelogin - connectedToJoispotWifi")
                            .setLabel("A0055")
                            .setValue(400)
                            .build());

                    dbHelper.insertCodeLog(new CodeLog(TAG, "Failed: statusCode: "+ statusCode +
                            ", content: "+ (errorResponse != null ? errorResponse.toString() : "null")));

                    Intent newIntent = new Intent("CaptiveLoginResult");
                    newIntent.putExtra("result", "failure");
                    newIntent.putExtra("ipAddress", ip);
                    newIntent.putExtra("macAddress", macAddress);

                    LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(getApplicationContext());
                    broadcaster.sendBroadcast(newIntent);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String string, Throwable throwable) {
                    // Same broadcast as the JSON-body overload, for failures whose body is plain
                    // text or absent.
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("API call")
                            .setAction("captivelogin - connectedToJoispotWifi")
                            .setLabel("A0055")
                            .setValue(400)
                            .build());

                    dbHelper.insertCodeLog(new CodeLog(TAG, "Failed: statusCode: "+ statusCode +
                            ", content: "+ (string != null ? string.toString() : "null")));

                    Intent newIntent = new Intent("CaptiveLoginResult");
                    newIntent.putExtra("result", "failure");
                    newIntent.putExtra("ipAddress", ip);
                    newIntent.putExtra("macAddress", macAddress);

                    LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(getApplicationContext());
                    broadcaster.sendBroadcast(newIntent);
                }
            });
        }
        // No user detail persisted; report an expired session.
        else {
            // Reached when no user detail is stored; the broadcast has no extras, so no request is
            // sent.
            Intent newIntent = new Intent(String.valueOf(3000));

            LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(getApplicationContext());
            broadcaster.sendBroadcast(newIntent);
        }
    }

    /**
     * Builds a fresh candidate list on each call and compares the given SSID against it
     * case-insensitively, with or without surrounding quotes.
     */
    public boolean isJoispotSSID(String ssid) {
        ArrayList<String> joispotSsids = new ArrayList<>();

        // When the field is null the stored JSON is parsed and cached for later calls; only a
        // parse failure adds the two default names here.
        if (controlParams == null) {
            String controlParamJson = dbHelper.getControlParams();
            try {
                controlParams = new JSONObject(controlParamJson);
            }
            catch (Exception e) {
                joispotSsids.add("Joispot-wifi");
                joispotSsids.add("Joispot-Free-Wifi");
            }
        }
        else {
            try {
                // getJSONArray throws when the key is missing or not an array, which leads to the
                // defaults in the catch.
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
            }
            catch (JSONException e) {
                // Clearing first drops any names copied before a bad element, so the defaults
                // never mix with a partial list.
                joispotSsids.clear();
                joispotSsids.add("Joispot-wifi");
                joispotSsids.add("Joispot-Free-Wifi");
            }
        }

        boolean result = false;
        for (String joispotSsid : joispotSsids) {
            // E.g. a connection SSID of "\"mynet\"" matches a configured entry MyNet through the
            // quoted comparison, and "mynet" matches it through the plain one.
            if (ssid.equalsIgnoreCase("\""+ joispotSsid +"\"") ||
                    ssid.equalsIgnoreCase(joispotSsid)) {
                result = true;
                break;
            }
        }

        return result;
    }

    public boolean isIPWhitelisted(String ipAddress) {
        ArrayList<String> whitelistedIpAddresses = new ArrayList<>();

        boolean result = false;
        // The two branches differ only in that this one first reloads and caches the control
        // parameters; the list building and prefix loop are the same.
        if (controlParams == null) {
            String controlParamJson = dbHelper.getControlParams();
            try {
                controlParams = new JSONObject(controlParamJson);
                JSONArray whitelistedIpAddressesArr =
                        controlParams.getJSONArray(Constants.ControlParamKeys.ipAddress);
                if (whitelistedIpAddressesArr.length() > 0) {
                    for (int i = 0; i < whitelistedIpAddressesArr.length(); i++) {
                        whitelistedIpAddresses.add(whitelistedIpAddressesArr.getString(i));
                    }
                }
                else {
                    // An empty configured array falls back to the two default prefixes, the same
                    // as a missing one.
                    whitelistedIpAddresses.add("10.100.");
                    whitelistedIpAddresses.add("10.200.");
                }
            }
            catch (Exception e) {
                whitelistedIpAddresses.add("10.100.");
                whitelistedIpAddresses.add("10.200.");
            }

            for (String currIpAddress : whitelistedIpAddresses) {
                if (ipAddress.startsWith(currIpAddress)) {
                    result = true;
                    break;
                }
            }
        }
        else {
            try {
                JSONArray whitelistedIpAddressesArr =
                        controlParams.getJSONArray(Constants.ControlParamKeys.ipAddress);
                if (whitelistedIpAddressesArr.length() > 0) {
                    for (int i = 0; i < whitelistedIpAddressesArr.length(); i++) {
                        whitelistedIpAddresses.add(whitelistedIpAddressesArr.getString(i));
                    }
                }
                else {
                    whitelistedIpAddresses.add("10.100.");
                    whitelistedIpAddresses.add("10.200.");
                }
            }
            catch (Exception e) {
                whitelistedIpAddresses.add("10.100.");
                whitelistedIpAddresses.add("10.200.");
            }

            for (String currIpAddress : whitelistedIpAddresses) {
                if (ipAddress.startsWith(currIpAddress)) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }
}
