/*
 * Runs the app's main tabbed screen: five fragment pages in a ViewPager tied to a TabLayout, plus
 * the click handlers, notification routing, logout and data-sync flows those pages call into. On
 * creation it loads the stored user row. With no row, it wipes local data and sends the user to
 * login. Otherwise it may jump to a screen named in a notification extra, start a sync, and count
 * launches toward a rating prompt. A sync posts the user's k and c values with the last stored
 * sync date; a background task turns the JSON reply into model lists written through the shared
 * DatabaseHelper and into several SharedPreferences files, including the new sync date the next
 * request sends. Tab indexes 0 to 4 come from the order in setupViewPager and are hard-coded in
 * the navigation methods.
 */
package com.dalnovan.app.view;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;
import com.dalnovan.app.R;
import com.dalnovan.app.application.Dalnovan;
import com.dalnovan.app.geofencing.GeofenceController;
import com.dalnovan.app.helper.DatabaseHelper;
import com.dalnovan.app.helper.LocaleHelper;
import com.dalnovan.app.helper.PersistLangHelper;
import com.dalnovan.app.model.CodeLog;
import com.dalnovan.app.model.Invoices;
import com.dalnovan.app.model.Locations;
import com.dalnovan.app.model.Plans;
import com.dalnovan.app.model.Product;
import com.dalnovan.app.model.Services;
import com.dalnovan.app.model.Ticket;
import com.dalnovan.app.model.TicketSubject;
import com.dalnovan.app.model.UsageDetails;
import com.dalnovan.app.model.UsageSummary;
import com.dalnovan.app.model.UserDetail;
import com.dalnovan.app.network.AndroidAsyncHttp;
import com.dalnovan.app.receivers.Alarm;
import com.dalnovan.app.receivers.BackgroundLocationReceptor;
import com.dalnovan.app.receivers.NotifiedLocationCleaner;
import com.dalnovan.app.util.Constants;
import com.dalnovan.app.util.TrackEventsUtil;
import com.dalnovan.app.util.UniqueKeyUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The two fragment listener interfaces let the dashboard and deals pages call back into
 * onSwitchToLocationsTab and onSessionExpired, so those fragments can switch tabs or force a
 * logout without knowing this activity's internals.
 */
public class MainActivity extends AppCompatActivity implements DashboardWithChecklistFragment.OnDashboardFragmentInteractionListener,
        DealsFragment.OnDealsFragmentInteractionListener {
    /**
     * onActivityResult matches this request code and finishes this activity when the child screen
     * returns RESULT_OK or Constants.RESULT_SESSION_EXPIRED. Any other result code leaves this
     * activity open.
     */
    private static final int REQUEST_EXIT = 1;
    /**
     * Used only by onOpenSettings. When settings come back with RESULT_OK, onActivityResult
     * finishes this activity and restarts from LauncherActivity.
     */
    private static final int SETTINGS_REQUEST_EXIT = 3;
    private ViewPager viewPager;
    private TabLayout tabLayout;

    /**
     * A single non-cancellable dialog shared by onRefreshStatus and onFreeRenewal, which show it.
     * It is dismissed by the free-renewal sync callbacks on failure, or by
     * UpdateAfterFreeRenewal.onPostExecute once the reply is stored.
     */
    private ProgressDialog prgDialog;
    /**
     * Set to this activity in onCreate. It is the Context used for toasts, dialogs, intents, event
     * tracking and HTTP posts, including from network callbacks and the background tasks'
     * doInBackground.
     */
    private Context mCtx;
    /**
     * Obtained from DatabaseHelper.getHelper. Both background tasks write the parsed sync reply
     * through it, and the logout paths call DatabaseHelper.releaseInstance once application data
     * has been cleared.
     */
    private DatabaseHelper dbHelper;
    /**
     * The stored user row, reloaded in onCreate and in every onResume. Its k and c values go into
     * each sync request, and its k keys the stored wallet amount. A null value in onCreate
     * triggers a logout instead of any sync.
     */
    private UserDetail userDetailObj;
    /**
     * Parsed in onCreate from the JSON string the sync tasks store with insertControlParams. It
     * stays null when nothing is stored yet or when the stored text fails to parse. The tasks' own
     * local controlParams variables shadow this field.
     */
    private JSONObject controlParams;
    /**
     * Reassigned to whichever preferences file a method last opened (SyncDate, configVars or the
     * default file). Its target at any moment therefore depends on which method ran last, and each
     * reader here opens the file it needs first.
     */
    SharedPreferences sharedPrefs;

    /**
     * Added in onResume and removed in onPause, so the tab listener is only registered while this
     * activity is in the foreground and is never added twice.
     */
    private TabLayout.OnTabSelectedListener onTabSelectedListener;

    /**
     * Stamped onto CodeLog entries that geofence errors report, so logs stored by
     * geofenceControllerListener can be traced to this class.
     */
    private String TAG = MainActivity.class.getName();

    private Tracker mTracker;
    private PersistLangHelper persistLangHelper;
    /**
     * One drawable per tab, indexed in the same order that setupViewPager adds the pages;
     * setupTabIcons applies entry i to tab i.
     */
    private int[] tabIconsSelected = {R.drawable.ic_wifi_white, R.drawable.ic_location_white, R.drawable.ic_service_white, R.drawable.ic_menu_white, R.drawable.ic_deals_white};

    /**
     * Set by onOpenLocationsList and onOpenLocationsMap just before they select tab 1.
     * onPageSelected uses it and clears it, so a swipe to Locations by hand leaves that page's
     * sub-tab as it was.
     */
    private boolean buttonPressed = false;
    /**
     * The Locations sub-tab that onPageSelected applies when buttonPressed is set. It starts as
     * LIST and is overwritten by each Locations navigation method.
     */
    private LocationsFragment.LocationTabs selectedLocationTab = LocationsFragment.LocationTabs.LIST;


    /**
     * The order matters here. The pager and tabs are built first so that tab indexes exist before
     * any routing. The geofence controller and helpers come next. The user row is checked last,
     * and it decides whether this launch routes a notification, syncs and counts launches, or logs
     * out.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // setupViewPager must give the pager its adapter before setupWithViewPager, which creates
        // one tab per adapter page. setupTabIcons then relies on those five tabs existing.
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        setupViewPager(viewPager);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        setupTabIcons();
        onTabSelectedListener = new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if(tab.getPosition() == 2){
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        };

        // The geofence singleton is initialised with this activity before any logout path calls
        // removeAllGeofences on it.
        GeofenceController.getInstance().init(this);

        mCtx = this;

        // The application object supplies its default analytics tracker. Event tracking elsewhere
        // in this class goes through TrackEventsUtil with mCtx rather than through this field.
        Dalnovan application = (Dalnovan) getApplication();
        mTracker = application.getDefaultTracker();

        persistLangHelper = new PersistLangHelper(this);

        dbHelper = DatabaseHelper.getHelper(this);

        // Not cancellable, so back or an outside tap cannot close it. Only the network callbacks
        // and onPostExecute that follow a show() dismiss it.
        prgDialog = new ProgressDialog(mCtx);
        prgDialog.setCancelable(false);

        // An empty string means no control parameters have been stored yet, and parsing is
        // skipped. Malformed text only prints a stack trace and leaves controlParams null.
        String controlParamsJson = dbHelper.getControlParams();
        if(controlParamsJson.length() > 0){
            try {
                controlParams = new JSONObject(controlParamsJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The last sync date defaults to "" when no sync has completed. It is sent unchanged as
        // from_date.
        sharedPrefs = getSharedPreferences("SyncDate", MODE_PRIVATE);
        String lastSyncDate = sharedPrefs.getString("lastSyncDate", "");

        // With no user row there is nothing to sync or route to. The else branch clears data and
        // shows the session-expired dialog.
        userDetailObj = dbHelper.getUserDetail();
        if(userDetailObj != null) {
            Intent callingIntent = getIntent();
            if(callingIntent != null){
                // The notificationData extra is JSON whose screenKey holds a number as a string.
                // For example, {"screenKey":"12"} becomes 12, which openMentionedScreen maps to
                // the locations map. A missing screenKey throws JSONException, which is only
                // printed.
                String notificationDataString = callingIntent.getStringExtra("notificationData");

                if(notificationDataString != null && !notificationDataString.isEmpty()){
                    Log.e("Notification Test", notificationDataString);

                    try{
                        JSONObject obj = new JSONObject(notificationDataString);
                        String screenKey = obj.getString("screenKey");
                        final int screenKeyCode = Integer.parseInt(screenKey);
                        // Opened once the pager has made its pages, so that a Locations sub-tab
                        // can be chosen.
                        viewPager.post(new Runnable() {
                            @Override
                            public void run() {
                                openMentionedScreen(screenKeyCode);
                            }
                        });
                    }catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The callSync extra defaults to false, so a plain launch does not sync. When set,
                // invokeWS runs with the stored date and the user's k and c.
                boolean callSync = callingIntent.getBooleanExtra("callSync", false);
                if(callSync) {
                    invokeWS(lastSyncDate, userDetailObj.getK(), userDetailObj.getC());
                }
            }

            // Only a signed-in launch is counted toward the rating prompt.
            checkUserLaunchCount();
        }else{
            logoutUserAndShowAlertDialog();
        }
    }

    /**
     * The launch counter in the default preferences cycles through 0 to 4. Launches one to four
     * store 1 to 4. The fifth finds 4 and calls onRateUs, which writes 0 back, so the sixth stores
     * 1 again. Any exception is swallowed, so a preferences failure never blocks onCreate.
     */
    private void checkUserLaunchCount() {
        try{
            sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            int counter = sharedPrefs.getInt("keyAppUsedCount", 0);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            // Ask for a rating on every fifth launch; onRateUs resets the counter
            if(counter == 4) {
                onRateUs(null);
            }else{
                counter++;
                editor.putInt("keyAppUsedCount", counter);
                editor.apply();
            }
        }catch(Exception e){
        }
    }

    /**
     * Handles an intent delivered to this already-created activity. Unlike onCreate, it opens the
     * named screen at once instead of posting it to the pager. A sync here relies on userDetailObj
     * as last loaded by onCreate or onResume.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(intent != null){
            String notificationDataString = intent.getStringExtra("notificationData");

            if(notificationDataString != null && !notificationDataString.isEmpty()){
                try{
                    JSONObject obj = new JSONObject(notificationDataString);
                    String screenKey = obj.getString("screenKey");
                    int screenKeyCode = Integer.parseInt(screenKey);
                    openMentionedScreen(screenKeyCode);
                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            boolean callSync = intent.getBooleanExtra("callSync", false);
            if(callSync) {
                // The sync date is read fresh from SyncDate, so a sync stored since onCreate is
                // the one sent as from_date.
                sharedPrefs = getSharedPreferences("SyncDate", MODE_PRIVATE);
                String lastSyncDate = sharedPrefs.getString("lastSyncDate", "");
                invokeWS(lastSyncDate, userDetailObj.getK(), userDetailObj.getC());
            }
        }
    }

    /**
     * The base context passes through LocaleHelper.onAttach before being attached, so every
     * resource and string lookup in this activity goes through whatever context that helper
     * returns.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    /**
     * The user row is reloaded on every resume, so changes stored while another screen was on top
     * are seen by later syncs. The fullscreen-ad check reads configVars, which the sync tasks fill
     * from control_params; when a key is missing, the Constants defaults apply.
     */
    @Override
    protected void onResume() {
        super.onResume();
        tabLayout.addOnTabSelectedListener(onTabSelectedListener);
        userDetailObj = dbHelper.getUserDetail();

        sharedPrefs = getSharedPreferences("configVars", MODE_PRIVATE);


        int showFullscreenAd = sharedPrefs.getInt("keyShowFullscreenAd", Constants.DEFAULT_SHOW_FULLSCREEN_AD);
        // Only the value 1 enables the ad. Any other stored flag skips the timing check entirely.
        if (showFullscreenAd == 1) {
            long currentTs = System.currentTimeMillis();
            long fullscreenAdShownTs = sharedPrefs.getLong("keyFullscreenAdShownTs", 0);
            int fullscreenAdIntervalInMs = sharedPrefs.getInt("keyFullscreenAdIntervalInMs", Constants.DEFAULT_FULLSCREEN_AD_INTERVAL_IN_MS);

            // An ad is shown only when more than the interval has passed since the last one. For
            // example, with an interval of 60000, a last-shown time of 1000000 and a current time
            // of 1050000, the difference is 50000 and no ad is shown; at 1070000 it is shown.
            // Before any ad, the stored time is 0, so the first enabled resume shows one.
            if (currentTs - fullscreenAdShownTs > fullscreenAdIntervalInMs) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                // The timestamp is saved before the ad activity starts. When this activity resumes
                // again after the ad closes, it finds a fresh time and does not launch another ad
                // straight away.
                editor.putLong("keyFullscreenAdShownTs", currentTs);
                editor.apply();

                Intent fullscreenAdActivityIntent = new Intent(mCtx, FullscreenAdActivity.class);
                startActivity(fullscreenAdActivityIntent);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the listener here pairs with the add in onResume. Without it, each resume would
        // register another copy.
        tabLayout.removeOnTabSelectedListener(onTabSelectedListener);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Two request codes are handled; results for any other code are ignored apart from the super
     * call.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_EXIT) {
            if (resultCode == RESULT_OK || resultCode == Constants.RESULT_SESSION_EXPIRED) {
                // Finishing here closes the main screen when a child reports success or an expired
                // session under REQUEST_EXIT.
                finish();
            }
        } else if(requestCode == SETTINGS_REQUEST_EXIT) {
            if(resultCode == RESULT_OK) {
                // The launcher intent is built before finish() and started right after it, so the
                // app restarts from LauncherActivity with this instance gone.
                Intent intent = new Intent(mCtx, LauncherActivity.class);
                finish();
                startActivity(intent);
            }
        }
    }

    /**
     * Called by the dashboard page. It always lands on the Locations list sub-tab, never the map.
     */
    @Override
    public void onSwitchToLocationsTab() {
        onOpenLocationsList();
    }

    /**
     * A fragment-reported expired session goes through the same wipe-and-dialog path as a missing
     * user row.
     */
    @Override
    public void onSessionExpired() {
        logoutUserAndShowAlertDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * These launchers ignore their View argument, so openMentionedScreen can call them with null.
     * Profile, tickets, deals history and add-to-wallet start for a result with
     * Constants.REQUEST_EXIT; notifications and support use a plain startActivity and return no
     * result.
     */
    public void onOpenProfile(View view){
        Intent profileActivityIntent = new Intent(this, EditProfileActivity.class);
        startActivityForResult(profileActivityIntent, Constants.REQUEST_EXIT);
    }

    public void onOpenTickets(View view){
        Intent ticketsActivityIntent = new Intent(this, TicketListActivity.class);
        startActivityForResult(ticketsActivityIntent, Constants.REQUEST_EXIT);
    }

    public void onOpenDealsHistory(View view) {
        Intent intent = new Intent(mCtx, DealsBoughtActivity.class);
        startActivityForResult(intent, Constants.REQUEST_EXIT);
    }

    public void onOpenNotifications(View view){
        Intent notificationActivityIntent = new Intent(this, NotificationsActivity.class);
        startActivity(notificationActivityIntent);
    }

    public void onOpenSettings(View view){
        Intent settingsActivityIntent = new Intent(this, SettingsActivity.class);
        startActivityForResult(settingsActivityIntent, SETTINGS_REQUEST_EXIT);
    }

    public void onOpenSupport(View view){
        Intent supportActivityIntent = new Intent(this, SupportActivity.class);
        startActivity(supportActivityIntent);
    }

    /**
     * The order fragments are added in fixes the tab indexes used across this class: 0 Dashboard,
     * 1 Locations, 2 Services, 3 Menu, 4 Deals.
     */
    private void setupViewPager(ViewPager viewPager){
        // Declared final so the page-change listener below can reach it. Its list order fixes each
        // page's index.
        final ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        DashboardWithChecklistFragment dashboardFragment = DashboardWithChecklistFragment.newInstance("", "", true);
        adapter.addFragment(dashboardFragment, "Dashboard");
        adapter.addFragment(new LocationsFragment(), "Locations");
        adapter.addFragment(new TabServices(), "Services");
        adapter.addFragment(new MenuFragment(), "Menu");
        adapter.addFragment(DealsFragment.newInstance(), "Deals");
        // The adapter is set before the page listener is added. TabLayout's setupWithViewPager in
        // onCreate then builds the tabs from it.
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                Log.e("TEST", "onPageSelected() called");
                if(position == 1){
                    if(adapter != null && buttonPressed){
                        buttonPressed = false;
                        // getItem returns the instance stored by addFragment, so setSelectedTab is
                        // called on the same LocationsFragment object held in the adapter's list.
                        LocationsFragment locationsFragment = (LocationsFragment) adapter.getItem(position);
                        locationsFragment.setSelectedTab(selectedLocationTab);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

    }

    /**
     * getTabAt returns null for a missing index. Calling setIcon on it then throws
     * NullPointerException, which is swallowed, so any tabs after the first missing one keep no
     * icon.
     */
    private void setupTabIcons() {
        try {
            tabLayout.getTabAt(0).setIcon(tabIconsSelected[0]);
            tabLayout.getTabAt(1).setIcon(tabIconsSelected[1]);
            tabLayout.getTabAt(2).setIcon(tabIconsSelected[2]);
            tabLayout.getTabAt(3).setIcon(tabIconsSelected[3]);
            tabLayout.getTabAt(4).setIcon(tabIconsSelected[4]);
        }catch(NullPointerException e){

        }
    }

    /**
     * The flag and sub-tab are set before select(), because selecting tab 1 changes the pager page
     * and onPageSelected reads both values during that change.
     */
    public void onOpenLocationsMap(View view) {
        buttonPressed = true;
        selectedLocationTab = LocationsFragment.LocationTabs.MAP;
        TabLayout.Tab locationsTab = tabLayout.getTabAt(1);
        locationsTab.select();
        TrackEventsUtil.trackEvent(mCtx, "Button tap", "Find nearby locations tapped", "B0018", -1);
    }

    /**
     * Same as onOpenLocationsMap but with the LIST sub-tab and no tracked event.
     * onSwitchToLocationsTab and screen code 11 both land here.
     */
    public void onOpenLocationsList() {
        buttonPressed = true;
        selectedLocationTab = LocationsFragment.LocationTabs.LIST;
        TabLayout.Tab locationsTab = tabLayout.getTabAt(1);
        locationsTab.select();
    }

    /**
     * Index 2 is the services page, given the order in setupViewPager.
     */
    public void onOpenService() {
        TabLayout.Tab servicesTab = tabLayout.getTabAt(2);
        servicesTab.select();
    }

    /**
     * Index 3 is the menu page. The menu screen-load event is tracked each time, including when
     * openMentionedScreen selects the menu before opening a sub-screen.
     */
    public void onOpenMenu() {
        TabLayout.Tab menuTab = tabLayout.getTabAt(3);
        menuTab.select();
        TrackEventsUtil.trackEvent(mCtx, "Screen load", "Menu Screen", "P0015", -1);
    }

    /**
     * Posts a sync request: the user's k and c, the last sync date, the device key and stored push
     * token, app and OS fields, and the current persisted language. The device token falls back to
     * "" when none is stored. Only a JSONObject success is overridden here; every other outcome is
     * left to the library's handler.
     */
    public void invokeWS(String lastSyncDate, String k, String c) {
        String deviceId = UniqueKeyUtil.getUniqueKey(mCtx);

        String deviceToken = getSharedPreferences("configVars", MODE_PRIVATE).
                getString("keyFirebaseToken", "");

        RequestParams params = new RequestParams();
        params.put("k", k);
        params.put("c", c);
        params.put("from_date", lastSyncDate);
        params.put("node_type", "Joispot".toLowerCase());
        params.put("app_name", "Android");
        params.put("app_os", "android");
        params.put("device_key", deviceId);
        params.put("token", deviceToken);
        params.put("app_version", "11.3.5");
        // The language is read at request time, so a change persisted since onCreate is what the
        // server receives.
        params.put("lang", persistLangHelper.getCurrentPersistLang());

        AndroidAsyncHttp.post(mCtx, getString(R.string.sync_data_url), 300000, params, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // The reply means a timeout only when it has an error key and data.result
                    // equals "timeout", compared case-insensitively, so "TIMEOUT" also logs out.
                    // If data or result is missing, JSONException shows the invalid-response
                    // toast. Any other reply, including one with a different error result, goes to
                    // MasterDataSaver.
                    if(response.has("error") &&
                            response.getJSONObject("data").getString("result").equalsIgnoreCase("timeout")){
                        logoutUserAndShowAlertDialog();
                    }else {
                        // A new task is created per reply because an AsyncTask instance can be
                        // executed only once. The reply is passed as a string and parsed again on
                        // the worker thread.
                        MasterDataSaver masterDataSaver = new MasterDataSaver();
                        masterDataSaver.execute(response.toString());
                    }
                } catch (JSONException e) {
                    Toast.makeText(mCtx, "Error occurred. Invalid response from Server", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows the shared dialog and runs the free-renewal sync. That path dismisses it on failure,
     * on a timeout logout, or in UpdateAfterFreeRenewal.onPostExecute once the reply is stored.
     */
    public void onRefreshStatus(View view) {
        prgDialog.setMessage("Checking your service status. Please wait...");
        prgDialog.show();
        String lastSyncDate = getSharedPreferences("SyncDate", MODE_PRIVATE).getString("lastSyncDate", "");
        invokeWSAfterFreeRenewal(lastSyncDate, userDetailObj.getK(), userDetailObj.getC());
    }

    public void onOverlayClicked(View view){
    }

    /**
     * Sends the same request as invokeWS. The handler differs in closing prgDialog: a failure, a
     * JSONArray reply or a timeout dismisses it at once, while a normal reply keeps it showing
     * until UpdateAfterFreeRenewal finishes storing and refreshes the services tab.
     */
    public void invokeWSAfterFreeRenewal(String lastSyncDate, String k, String c){
        String deviceId = UniqueKeyUtil.getUniqueKey(mCtx);

        String deviceToken = getSharedPreferences("configVars", MODE_PRIVATE).
                getString("keyFirebaseToken", "");

        RequestParams params = new RequestParams();
        params.put("k", k);
        params.put("c", c);
        params.put("from_date", lastSyncDate);
        params.put("node_type", "Joispot".toLowerCase());
        params.put("app_name", "Android");
        params.put("app_os", "android");
        params.put("device_key", deviceId);
        params.put("token", deviceToken);
        params.put("app_version", "11.3.5");
        params.put("lang", persistLangHelper.getCurrentPersistLang());

        AndroidAsyncHttp.post(mCtx, getString(R.string.sync_data_url), 300000, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if(response.has("error") &&
                            response.getJSONObject("data").getString("result").equalsIgnoreCase("timeout")){
                        // The progress dialog is dismissed before the session-expired dialog
                        // appears, so the two never overlap.
                        prgDialog.dismiss();
                        logoutUserAndShowAlertDialog();
                    }else {
                        UpdateAfterFreeRenewal updateAfterFreeRenewal = new UpdateAfterFreeRenewal();
                        updateAfterFreeRenewal.execute(response.toString());
                    }
                } catch (JSONException e) {
                    prgDialog.dismiss();
                    Toast.makeText(mCtx, "Error occurred. Invalid response from Server", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

            // A top-level JSON array is not treated as sync data. Only the dialog is closed, and
            // nothing is stored.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                prgDialog.dismiss();
            }

            // Both failure variants only close the dialog; no message is shown and nothing is
            // stored.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                prgDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String str, Throwable throwable) {
                prgDialog.dismiss();
            }
        });
    }

    /**
     * Parses a sync reply on a worker thread in a fixed order: sync date, wallet, locations,
     * products, invoices, tickets, services, activation flag, usage, plans, ticket subjects, then
     * control parameters. A JSONException or NumberFormatException stops at that point and returns
     * false, and sections already written stay written. onPostExecute then refreshes the services
     * tab whatever the result.
     */
    private class UpdateAfterFreeRenewal extends AsyncTask<String, Integer, Boolean>{

        @Override
        protected Boolean doInBackground(String... params) {
            boolean result = true;
            SharedPreferences sharedPrefs;
            try {
                JSONObject obj = new JSONObject(params[0]);

                JSONArray arr;

                // The new sync date is stored before any other section is parsed. A failure
                // further down still leaves this date as the from_date for the next request.
                String lastSyncDate = obj.getString("sync_date");
                // Written to "SyncDate", where invokeWS's callers read it back as from_date.
                SharedPreferences.Editor editor = getSharedPreferences("SyncDate", MODE_PRIVATE).edit();
                editor.putString("lastSyncDate", lastSyncDate);
                editor.apply();

                // The wallet amount is stored as the raw string from the reply, keyed by the
                // user's k.
                String walletAmount = obj.getString("wallet_amount");
                dbHelper.insertWalletAmount(userDetailObj.getK(), walletAmount);

                // Each array section is skipped when empty. An empty locations array therefore
                // calls neither insertLocations nor removeInactiveLocations, and stored rows are
                // left untouched by this section.
                arr = obj.getJSONArray("locations");
                if(arr.length() > 0) {
                    ArrayList<Locations> locationsList = new ArrayList<>();
                    ArrayList<String> inactiveLocationsList = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject jsonObject = arr.getJSONObject(i);
                        Locations locationInfo = new Locations();
                        locationInfo.setAddress_one(jsonObject.getString("address_one"));
                        locationInfo.setAddress_two(jsonObject.getString("address_two"));
                        locationInfo.setAvailability_id(jsonObject.getString("availability_id"));
                        locationInfo.setAvailability_type(jsonObject.getString("availability_type"));
                        locationInfo.setCity(jsonObject.getString("city"));
                        locationInfo.setCountry(jsonObject.getString("country"));
                        locationInfo.setLandmark(jsonObject.getString("landmark"));
                        locationInfo.setLatitude(jsonObject.getString("latitude"));
                        locationInfo.setLongitude(jsonObject.getString("longitude"));
                        locationInfo.setNode_id(jsonObject.getString("node_id"));
                        locationInfo.setPincode(jsonObject.getString("pincode"));
                        locationInfo.setProduct_id(jsonObject.getString("product_id"));
                        locationInfo.setStates(jsonObject.getString("states"));
                        locationInfo.setUpdatedOn(jsonObject.getString("updated"));
                        locationInfo.setSponsoredBy(jsonObject.getString("sponsored_by"));
                        locationInfo.setSponsorMessage(jsonObject.getString("sponsored_message"));
                        locationInfo.setSponsorLogo(jsonObject.getString("sponsored_logo"));
                        locationInfo.setLocationStatus(jsonObject.getString("location_host_status"));
                        locationInfo.setLocationHostName(jsonObject.getString("location_host_name"));
                        locationInfo.setBssid(jsonObject.getString("bss_id"));
                        locationInfo.setAdminAreaId(jsonObject.getString("admin_area_id"));
                        locationInfo.setAdminAreaName(jsonObject.getString("admin_area_name"));
                        locationInfo.setSponsorLink(jsonObject.getString("sponsor_link"));
                        locationInfo.setVendorLink(jsonObject.getString("vendor_link"));
                        locationsList.add(locationInfo);

                        // Inactive entries are still added to locationsList and inserted. Only
                        // their availability ids are collected for removeInactiveLocations, which
                        // runs after the insert. For example, entries with is_active "1", "0" and
                        // "1" give three inserted rows and one id passed for removal.
                        String isActiveFlag = jsonObject.getString("is_active");
                        if(isActiveFlag.equalsIgnoreCase("0")){
                            inactiveLocationsList.add(locationInfo.getAvailability_id());
                        }
                    }

                    Log.e("LocationsList", "" + locationsList.size());
                    dbHelper.insertLocations(locationsList);
                    Log.e("InactiveLocationsList", "" + inactiveLocationsList.size());
                    dbHelper.removeInactiveLocations(inactiveLocationsList);
                }

                arr = obj.getJSONArray("product");
                if(arr.length() > 0) {
                    ArrayList<Product> productList = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject jsonObject = arr.getJSONObject(i);
                        Product productInfo = new Product();
                        productInfo.setProduct_code(jsonObject.getString("product_code"));
                        productInfo.setProduct_id(jsonObject.getString("product_id"));
                        productInfo.setProduct_name(jsonObject.getString("product_name"));
                        productInfo.setProduct_type(jsonObject.getString("product_type"));
                        productList.add(productInfo);
                    }

                    Log.e("ProductList", "" + productList.size());
                    dbHelper.insertProduct(productList);
                }

                // The tax percentage is read from the key tax_percentange exactly as spelled. It
                // must match the reply's key; the plans section reads tax_percentage instead.
                arr = obj.getJSONArray("invoices");
                if(arr.length() > 0) {
                    ArrayList<Invoices> invoicesList = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject jsonObject = arr.getJSONObject(i);
                        Invoices invoice = new Invoices();
                        invoice.setOrderId(jsonObject.getString("order_id"));
                        invoice.setPlanName(jsonObject.getString("plan_name"));
                        invoice.setBillingCycle(jsonObject.getString("billing_cycle"));
                        invoice.setProdAmt(jsonObject.getString("product_amount"));
                        invoice.setInstallationAmt(jsonObject.getString("installation_amount"));
                        invoice.setProdDiscountAmt(jsonObject.getString("product_discount_amount"));
                        invoice.setInstallationDiscountAmt(jsonObject.getString("installation_discount_amount"));
                        invoice.setTotalAmtBeforeTax(jsonObject.getString("total_amount_before_tax"));
                        invoice.setTaxAmt(jsonObject.getString("tax_amount"));
                        invoice.setTaxPercentage(jsonObject.getString("tax_percentange"));
                        invoice.setTotalAmt(jsonObject.getString("total_amount"));
                        invoice.setValidity(jsonObject.getString("validity"));
                        invoice.setProdId(jsonObject.getString("product_id"));
                        invoicesList.add(invoice);
                    }

                    Log.e("InvoiceList", "" + invoicesList.size());
                    dbHelper.insertInvoices(invoicesList);
                }

                // Each ticket's messages come from the billing_ticket_comment field, stored as a
                // raw string.
                arr = obj.getJSONArray("tickets");
                if(arr.length() > 0){
                    ArrayList<Ticket> ticketsList = new ArrayList<>();
                    for(int i = 0; i < arr.length(); i++){
                        JSONObject jsonObject = arr.getJSONObject(i);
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

                    Log.e("TicketList", "" + ticketsList.size());
                    dbHelper.insertTickets(ticketsList);
                }

                arr = obj.getJSONArray("services");
                if(arr.length() > 0){
                    ArrayList<Services> servicesList = new ArrayList<>();
                    for(int i = 0; i < arr.length(); i++){
                        JSONObject jsonObject = arr.getJSONObject(i);
                        Services serviceObject = new Services();
                        serviceObject.setServicesId(jsonObject.getString("services_id"));
                        serviceObject.setCurrentOrderInfo(jsonObject.getString("current_order_info"));
                        serviceObject.setNextOrderInfo(jsonObject.getString("next_order_info"));
                        serviceObject.setServiceStatus(jsonObject.getString("service_status"));
                        serviceObject.setServiceDueDate(jsonObject.getString("service_due_date"));
                        serviceObject.setProdId(jsonObject.getString("product_id"));
                        servicesList.add(serviceObject);
                    }

                    Log.e("ServicesList", "" + servicesList.size());
                    dbHelper.insertServices(servicesList);
                }

                // The activation flag is read as an int and kept in its own preferences file. A
                // missing key throws JSONException and skips every section after it.
                int activationInProgressFlag = obj.getInt("activation_in_progress");
                sharedPrefs = getSharedPreferences("activationInProgressFlag", MODE_PRIVATE);
                editor = sharedPrefs.edit();
                editor.putInt("keyActivationInProgressFlag", activationInProgressFlag);
                editor.apply();

                // Each usage entry covers one product. Its summary is stored only when the summary
                // object has at least one key. Its detail rows are collected into one list per
                // product and inserted with a single call, with the entry's product_id set on
                // every row.
                arr = obj.getJSONArray("usage");
                if(arr.length() > 0){
                    for(int i = 0; i < arr.length(); i++){
                        JSONObject jsonObject = arr.getJSONObject(i);
                        String productId = jsonObject.getString("product_id");
                        JSONObject summaryObj = jsonObject.getJSONObject("summary");
                        if(summaryObj.length() > 0) {
                            UsageSummary usageSummary = new UsageSummary();
                            usageSummary.setAccountId(summaryObj.getString("accountId"));
                            usageSummary.setDownloadData(summaryObj.getString("downloadData"));
                            usageSummary.setUploadData(summaryObj.getString("uploadData"));
                            usageSummary.setTotalData(summaryObj.getString("totalData"));
                            usageSummary.setProductId(productId);
                            usageSummary.setAllottedTotalDataTransfer(summaryObj.getString("allottedTotalDatatransfer"));
                            usageSummary.setPackageName(summaryObj.getString("packageName"));
                            dbHelper.insertUsageSummary(usageSummary);
                        }
                        JSONArray usageDetailArray = jsonObject.getJSONArray("usage");
                        if(usageDetailArray.length() > 0) {
                            ArrayList<UsageDetails> usageDetailsArrayList = new ArrayList<>();
                            for(int j = 0; j < usageDetailArray.length(); j++) {
                                JSONObject usageDetailObj = usageDetailArray.getJSONObject(j);
                                UsageDetails usageDetails = new UsageDetails();
                                usageDetails.setProductId(productId);
                                usageDetails.setStartTime(usageDetailObj.getString("startTime"));
                                usageDetails.setDownloadData(usageDetailObj.getString("downloadData"));
                                // Download and upload are kept as the reply's strings and summed
                                // on the next line with BigDecimal. A value such as "" or "n/a"
                                // makes the BigDecimal constructor throw NumberFormatException,
                                // which the outer catch turns into a false result, skipping every
                                // later section.
                                usageDetails.setUploadData(usageDetailObj.getString("uploadData"));
                                // The total is computed here from download plus upload rather than
                                // read from the response. For example, "1200" and "300" give
                                // "1500". Values with a fractional part are summed exactly as
                                // decimals.
                                usageDetails.setTotalData(new BigDecimal(usageDetails.getDownloadData()).add(new BigDecimal(usageDetails.getUploadData())).toPlainString());
                                usageDetails.setUsedTime(usageDetailObj.getString("usedTime"));
                                usageDetails.setMacAddress(usageDetailObj.getString("macAddress"));
                                usageDetailsArrayList.add(usageDetails);
                            }

                            Log.e("UsageDetailsList", "" + usageDetailsArrayList.size());
                            dbHelper.insertUsageDetails(usageDetailsArrayList);
                        }
                    }
                }

                // Plans keep every field as a raw string, including amounts and tax values. No
                // arithmetic is done on them here.
                arr = obj.getJSONArray("plans");
                if(arr.length() > 0) {
                    ArrayList<Plans> plansArrayList = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject jsonObject = arr.getJSONObject(i);
                        Plans planObj = new Plans();
                        planObj.setBillingCycle(jsonObject.getString("billing_cycle"));
                        planObj.setGroupName(jsonObject.getString("group_name"));
                        planObj.setPlanId(jsonObject.getString("plan_id"));
                        planObj.setCycleId(jsonObject.getString("cycle_id"));
                        planObj.setPlanName(jsonObject.getString("plan_name"));
                        planObj.setPlanType(jsonObject.getString("plan_type"));
                        planObj.setProductAmount(jsonObject.getString("product_amount"));
                        planObj.setProductId(jsonObject.getString("product_id"));
                        planObj.setSpeedName(jsonObject.getString("speed_name"));
                        planObj.setPlanStatus(jsonObject.getString("status"));
                        planObj.setTaxAmount(jsonObject.getString("tax_amount"));
                        planObj.setTaxPercentage(jsonObject.getString("tax_percentage"));
                        plansArrayList.add(planObj);
                    }

                    Log.e("PlansList", "" + plansArrayList.size());
                    dbHelper.insertPlans(plansArrayList);
                }

                arr = obj.getJSONArray("ticket_subjects");
                if(arr.length() > 0){
                    ArrayList<TicketSubject> ticketSubjectsList = new ArrayList<>();
                    for(int i = 0; i < arr.length(); i++){
                        JSONObject jsonObject = arr.getJSONObject(i);
                        TicketSubject ticketSubjectObject = new TicketSubject();
                        ticketSubjectObject.setTagId(jsonObject.getString("id"));
                        ticketSubjectObject.setTicketSubject(jsonObject.getString("ticket_subject"));
                        ticketSubjectsList.add(ticketSubjectObject);
                    }

                    Log.e("TicketSubjectsList", "" + ticketSubjectsList.size());
                    dbHelper.insertTicketSubjects(ticketSubjectsList);
                }

                // The whole control_params object is stored as text. onCreate reads this same
                // string back into the controlParams field on a later launch.
                JSONObject controlParams = obj.getJSONObject("control_params");

                dbHelper.insertControlParams(controlParams.toString());

                // The reset-sync flag and the reverify-OTP days are read as strings into their own
                // preferences files. If either key is missing, the outer catch ends the task.
                String resetSyncDataFlag = controlParams.getString(Constants.ControlParamKeys.resetSyncData);

                sharedPrefs = getSharedPreferences("resetSyncData", MODE_PRIVATE);
                editor = sharedPrefs.edit();
                editor.putString("keyResetSyncData", resetSyncDataFlag);
                editor.apply();

                String reverifyOtpDays = controlParams.getString(Constants.ControlParamKeys.reverifyOtpDays);
                sharedPrefs = getSharedPreferences("reverifyOtp", MODE_PRIVATE);
                editor = sharedPrefs.edit();
                editor.putString("keyReverifyOtp", reverifyOtpDays);
                editor.apply();

                // Optional keys sit in their own try, so a missing one only stops the steps after
                // it. Because the configVars editor applies once at the end, a missing
                // showBannerAd leaves the showFullscreenAd put unapplied, and all three ad values
                // keep their old stored values.
                try {
                    String checkMobileData = controlParams.getString(Constants.ControlParamKeys.checkMobileData);
                    sharedPrefs = getSharedPreferences("checkMobileData", MODE_PRIVATE);
                    editor = sharedPrefs.edit();
                    editor.putString("keyCheckMobileData", checkMobileData);
                    editor.apply();

                    int updateCheckDays = controlParams.getInt(Constants.ControlParamKeys.updateCheckDays);
                    sharedPrefs = getSharedPreferences("updateCheckDays", MODE_PRIVATE);
                    editor = sharedPrefs.edit();
                    editor.putInt("keyUpdateCheckDays", updateCheckDays);
                    editor.apply();

                    // onResume reads configVars for the fullscreen-ad flag and interval, so these
                    // values take effect on the next resume.
                    sharedPrefs = getSharedPreferences("configVars", MODE_PRIVATE);
                    editor = sharedPrefs.edit();

                    int showFullscreenAd = controlParams.getInt(Constants.ControlParamKeys.showFullscreenAd);
                    editor.putInt("keyShowFullscreenAd", showFullscreenAd);

                    int showBannerAd = controlParams.getInt(Constants.ControlParamKeys.showBannerAd);
                    editor.putInt("keyShowBannerAd", showBannerAd);

                    int fullscreenAdIntervalInMs = controlParams.getInt(Constants.ControlParamKeys.fullscreenAdIntervalInMs);
                    editor.putInt("keyFullscreenAdIntervalInMs", fullscreenAdIntervalInMs);
                    editor.apply();
                }catch(Exception e){

                }
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            prgDialog.dismiss();
            // The services tab redraws from what was just stored: its view anew, the rest in onResume.
            TabServices.isRefreshRequired = true;
            // Index 2 is the services page. getItem returns the instance held by the adapter, so
            // the refresh acts on that same object.
            Fragment tabServices = ((ViewPagerAdapter) viewPager.getAdapter()).getItem(2);
            if (tabServices.isAdded()) {
                // Detaching and re-attaching the same fragment rebuilds its view.
                // commitAllowingStateLoss avoids the IllegalStateException that a plain commit
                // throws when the task finishes after the activity's state has been saved. The
                // isAdded check skips the transaction when the page is not attached.
                getSupportFragmentManager().beginTransaction().detach(tabServices).attach(tabServices).commitAllowingStateLoss();
            }
        }
    }

    /**
     * Does the same parsing and storing as UpdateAfterFreeRenewal for replies from invokeWS. It
     * also tracks one event after the reverify-OTP days are stored. It defines no onPostExecute,
     * so it neither touches prgDialog (which invokeWS never shows) nor rebuilds the services tab.
     */
    private class MasterDataSaver extends AsyncTask<String, Integer, Boolean>{
        @Override
        protected Boolean doInBackground(String... params) {
            boolean result = true;
            SharedPreferences sharedPrefs;
            try {
                JSONObject obj = new JSONObject(params[0]);

                JSONArray arr;

                // As in the free-renewal task, the sync date is written first and survives a later
                // parse failure.
                String lastSyncDate = obj.getString("sync_date");
                // Written to "SyncDate", where invokeWS's callers read it back as from_date.
                SharedPreferences.Editor editor = getSharedPreferences("SyncDate", MODE_PRIVATE).edit();
                editor.putString("lastSyncDate", lastSyncDate);
                editor.apply();

                String walletAmount = obj.getString("wallet_amount");
                dbHelper.insertWalletAmount(userDetailObj.getK(), walletAmount);

                // Skipped when empty. Otherwise all entries are inserted, and then the ids of
                // entries with is_active "0" are passed to removeInactiveLocations.
                arr = obj.getJSONArray("locations");
                if(arr.length() > 0) {
                    ArrayList<Locations> locationsList = new ArrayList<>();
                    ArrayList<String> inactiveLocationsList = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject jsonObject = arr.getJSONObject(i);
                        Locations locationInfo = new Locations();
                        locationInfo.setAddress_one(jsonObject.getString("address_one"));
                        locationInfo.setAddress_two(jsonObject.getString("address_two"));
                        locationInfo.setAvailability_id(jsonObject.getString("availability_id"));
                        locationInfo.setAvailability_type(jsonObject.getString("availability_type"));
                        locationInfo.setCity(jsonObject.getString("city"));
                        locationInfo.setCountry(jsonObject.getString("country"));
                        locationInfo.setLandmark(jsonObject.getString("landmark"));
                        locationInfo.setLatitude(jsonObject.getString("latitude"));
                        locationInfo.setLongitude(jsonObject.getString("longitude"));
                        locationInfo.setNode_id(jsonObject.getString("node_id"));
                        locationInfo.setPincode(jsonObject.getString("pincode"));
                        locationInfo.setProduct_id(jsonObject.getString("product_id"));
                        locationInfo.setStates(jsonObject.getString("states"));
                        locationInfo.setUpdatedOn(jsonObject.getString("updated"));
                        locationInfo.setSponsoredBy(jsonObject.getString("sponsored_by"));
                        locationInfo.setSponsorMessage(jsonObject.getString("sponsored_message"));
                        locationInfo.setSponsorLogo(jsonObject.getString("sponsored_logo"));
                        locationInfo.setLocationStatus(jsonObject.getString("location_host_status"));
                        locationInfo.setLocationHostName(jsonObject.getString("location_host_name"));
                        locationInfo.setBssid(jsonObject.getString("bss_id"));
                        locationInfo.setAdminAreaId(jsonObject.getString("admin_area_id"));
                        locationInfo.setAdminAreaName(jsonObject.getString("admin_area_name"));
                        locationInfo.setSponsorLink(jsonObject.getString("sponsor_link"));
                        locationInfo.setVendorLink(jsonObject.getString("vendor_link"));
                        locationsList.add(locationInfo);

                        String isActiveFlag = jsonObject.getString("is_active");
                        if(isActiveFlag.equalsIgnoreCase("0")){
                            inactiveLocationsList.add(locationInfo.getAvailability_id());
                        }
                    }

                    Log.e("LocationsList", "" + locationsList.size());
                    dbHelper.insertLocations(locationsList);
                    Log.e("InactiveLocationsList", "" + inactiveLocationsList.size());
                    dbHelper.removeInactiveLocations(inactiveLocationsList);
                }

                arr = obj.getJSONArray("product");
                if(arr.length() > 0) {
                    ArrayList<Product> productList = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject jsonObject = arr.getJSONObject(i);
                        Product productInfo = new Product();
                        productInfo.setProduct_code(jsonObject.getString("product_code"));
                        productInfo.setProduct_id(jsonObject.getString("product_id"));
                        productInfo.setProduct_name(jsonObject.getString("product_name"));
                        productInfo.setProduct_type(jsonObject.getString("product_type"));
                        productList.add(productInfo);
                    }

                    Log.e("ProductList", "" + productList.size());
                    dbHelper.insertProduct(productList);
                }

                arr = obj.getJSONArray("invoices");
                if(arr.length() > 0) {
                    ArrayList<Invoices> invoicesList = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject jsonObject = arr.getJSONObject(i);
                        Invoices invoice = new Invoices();
                        invoice.setOrderId(jsonObject.getString("order_id"));
                        invoice.setPlanName(jsonObject.getString("plan_name"));
                        invoice.setBillingCycle(jsonObject.getString("billing_cycle"));
                        invoice.setProdAmt(jsonObject.getString("product_amount"));
                        invoice.setInstallationAmt(jsonObject.getString("installation_amount"));
                        invoice.setProdDiscountAmt(jsonObject.getString("product_discount_amount"));
                        invoice.setInstallationDiscountAmt(jsonObject.getString("installation_discount_amount"));
                        invoice.setTotalAmtBeforeTax(jsonObject.getString("total_amount_before_tax"));
                        invoice.setTaxAmt(jsonObject.getString("tax_amount"));
                        invoice.setTaxPercentage(jsonObject.getString("tax_percentange"));
                        invoice.setTotalAmt(jsonObject.getString("total_amount"));
                        invoice.setValidity(jsonObject.getString("validity"));
                        invoice.setProdId(jsonObject.getString("product_id"));
                        invoicesList.add(invoice);
                    }

                    Log.e("InvoiceList", "" + invoicesList.size());
                    dbHelper.insertInvoices(invoicesList);
                }

                arr = obj.getJSONArray("tickets");
                if(arr.length() > 0){
                    ArrayList<Ticket> ticketsList = new ArrayList<>();
                    for(int i = 0; i < arr.length(); i++){
                        JSONObject jsonObject = arr.getJSONObject(i);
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

                    Log.e("TicketList", "" + ticketsList.size());
                    dbHelper.insertTickets(ticketsList);
                }

                arr = obj.getJSONArray("services");
                if(arr.length() > 0){
                    ArrayList<Services> servicesList = new ArrayList<>();
                    for(int i = 0; i < arr.length(); i++){
                        JSONObject jsonObject = arr.getJSONObject(i);
                        Services serviceObject = new Services();
                        serviceObject.setServicesId(jsonObject.getString("services_id"));
                        serviceObject.setCurrentOrderInfo(jsonObject.getString("current_order_info"));
                        serviceObject.setNextOrderInfo(jsonObject.getString("next_order_info"));
                        serviceObject.setServiceStatus(jsonObject.getString("service_status"));
                        serviceObject.setServiceDueDate(jsonObject.getString("service_due_date"));
                        serviceObject.setProdId(jsonObject.getString("product_id"));
                        servicesList.add(serviceObject);
                    }

                    Log.e("ServicesList", "" + servicesList.size());
                    dbHelper.insertServices(servicesList);
                }

                int activationInProgressFlag = obj.getInt("activation_in_progress");
                sharedPrefs = getSharedPreferences("activationInProgressFlag", MODE_PRIVATE);
                editor = sharedPrefs.edit();
                editor.putInt("keyActivationInProgressFlag", activationInProgressFlag);
                editor.apply();

                // Per-product usage: a non-empty summary is inserted on its own, and detail rows
                // get a computed total of download plus upload. A non-numeric value ends the whole
                // task through NumberFormatException.
                arr = obj.getJSONArray("usage");
                if(arr.length() > 0){
                    for(int i = 0; i < arr.length(); i++){
                        JSONObject jsonObject = arr.getJSONObject(i);
                        String productId = jsonObject.getString("product_id");
                        JSONObject summaryObj = jsonObject.getJSONObject("summary");
                        if(summaryObj.length() > 0) {
                            UsageSummary usageSummary = new UsageSummary();
                            usageSummary.setAccountId(summaryObj.getString("accountId"));
                            usageSummary.setDownloadData(summaryObj.getString("downloadData"));
                            usageSummary.setUploadData(summaryObj.getString("uploadData"));
                            usageSummary.setTotalData(summaryObj.getString("totalData"));
                            usageSummary.setProductId(productId);
                            usageSummary.setAllottedTotalDataTransfer(summaryObj.getString("allottedTotalDatatransfer"));
                            usageSummary.setPackageName(summaryObj.getString("packageName"));
                            dbHelper.insertUsageSummary(usageSummary);
                        }
                        JSONArray usageDetailArray = jsonObject.getJSONArray("usage");
                        if(usageDetailArray.length() > 0) {
                            ArrayList<UsageDetails> usageDetailsArrayList = new ArrayList<>();
                            for(int j = 0; j < usageDetailArray.length(); j++) {
                                JSONObject usageDetailObj = usageDetailArray.getJSONObject(j);
                                UsageDetails usageDetails = new UsageDetails();
                                usageDetails.setProductId(productId);
                                usageDetails.setStartTime(usageDetailObj.getString("startTime"));
                                usageDetails.setDownloadData(usageDetailObj.getString("downloadData"));
                                usageDetails.setUploadData(usageDetailObj.getString("uploadData"));
                                // The total is computed here from download plus upload rather than
                                // read from the response. For example, "1200" and "300" give
                                // "1500". Values with a fractional part are summed exactly as
                                // decimals.
                                usageDetails.setTotalData(new BigDecimal(usageDetails.getDownloadData()).add(new BigDecimal(usageDetails.getUploadData())).toPlainString());
                                usageDetails.setUsedTime(usageDetailObj.getString("usedTime"));
                                usageDetails.setMacAddress(usageDetailObj.getString("macAddress"));
                                usageDetailsArrayList.add(usageDetails);
                            }

                            Log.e("UsageDetailsList", "" + usageDetailsArrayList.size());
                            dbHelper.insertUsageDetails(usageDetailsArrayList);
                        }
                    }
                }


                arr = obj.getJSONArray("plans");
                if(arr.length() > 0) {
                    ArrayList<Plans> plansArrayList = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject jsonObject = arr.getJSONObject(i);
                        Plans planObj = new Plans();
                        planObj.setBillingCycle(jsonObject.getString("billing_cycle"));
                        planObj.setGroupName(jsonObject.getString("group_name"));
                        planObj.setPlanId(jsonObject.getString("plan_id"));
                        planObj.setCycleId(jsonObject.getString("cycle_id"));
                        planObj.setPlanName(jsonObject.getString("plan_name"));
                        planObj.setPlanType(jsonObject.getString("plan_type"));
                        planObj.setProductAmount(jsonObject.getString("product_amount"));
                        planObj.setProductId(jsonObject.getString("product_id"));
                        planObj.setSpeedName(jsonObject.getString("speed_name"));
                        planObj.setPlanStatus(jsonObject.getString("status"));
                        planObj.setTaxAmount(jsonObject.getString("tax_amount"));
                        planObj.setTaxPercentage(jsonObject.getString("tax_percentage"));
                        plansArrayList.add(planObj);
                    }

                    Log.e("PlansList", "" + plansArrayList.size());
                    dbHelper.insertPlans(plansArrayList);
                }

                arr = obj.getJSONArray("ticket_subjects");
                if(arr.length() > 0){
                    ArrayList<TicketSubject> ticketSubjectsList = new ArrayList<>();
                    for(int i = 0; i < arr.length(); i++){
                        JSONObject jsonObject = arr.getJSONObject(i);
                        TicketSubject ticketSubjectObject = new TicketSubject();
                        ticketSubjectObject.setTagId(jsonObject.getString("id"));
                        ticketSubjectObject.setTicketSubject(jsonObject.getString("ticket_subject"));
                        ticketSubjectsList.add(ticketSubjectObject);
                    }

                    Log.e("TicketSubjectsList", "" + ticketSubjectsList.size());
                    dbHelper.insertTicketSubjects(ticketSubjectsList);
                }

                // The full control_params object is saved first, then individual values are copied
                // into their own preferences files for readers that use those files.
                JSONObject controlParams = obj.getJSONObject("control_params");

                dbHelper.insertControlParams(controlParams.toString());

                String resetSyncDataFlag = controlParams.getString(Constants.ControlParamKeys.resetSyncData);

                sharedPrefs = getSharedPreferences("resetSyncData", MODE_PRIVATE);
                editor = sharedPrefs.edit();
                editor.putString("keyResetSyncData", resetSyncDataFlag);
                editor.apply();

                String reverifyOtpDays = controlParams.getString(Constants.ControlParamKeys.reverifyOtpDays);
                sharedPrefs = getSharedPreferences("reverifyOtp", MODE_PRIVATE);
                editor = sharedPrefs.edit();
                editor.putString("keyReverifyOtp", reverifyOtpDays);
                editor.apply();

                // This event is sent only when parsing reached this point, and from the worker
                // thread. The free-renewal task sends no such event.
                TrackEventsUtil.trackEvent(mCtx, "Screen load", "reverify_otp_days passed", "P0041", -1);

                // Missing optional keys stop only this block. The configVars ad settings are
                // applied together at its end or not at all.
                try {
                    String checkMobileData = controlParams.getString(Constants.ControlParamKeys.checkMobileData);
                    sharedPrefs = getSharedPreferences("checkMobileData", MODE_PRIVATE);
                    editor = sharedPrefs.edit();
                    editor.putString("keyCheckMobileData", checkMobileData);
                    editor.apply();

                    int updateCheckDays = controlParams.getInt(Constants.ControlParamKeys.updateCheckDays);
                    sharedPrefs = getSharedPreferences("updateCheckDays", MODE_PRIVATE);
                    editor = sharedPrefs.edit();
                    editor.putInt("keyUpdateCheckDays", updateCheckDays);
                    editor.apply();

                    sharedPrefs = getSharedPreferences("configVars", MODE_PRIVATE);
                    editor = sharedPrefs.edit();

                    int showFullscreenAd = controlParams.getInt(Constants.ControlParamKeys.showFullscreenAd);
                    editor.putInt("keyShowFullscreenAd", showFullscreenAd);

                    int showBannerAd = controlParams.getInt(Constants.ControlParamKeys.showBannerAd);
                    editor.putInt("keyShowBannerAd", showBannerAd);

                    int fullscreenAdIntervalInMs = controlParams.getInt(Constants.ControlParamKeys.fullscreenAdIntervalInMs);
                    editor.putInt("keyFullscreenAdIntervalInMs", fullscreenAdIntervalInMs);
                    editor.apply();
                }catch(Exception e){

                }
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
                result = false;
            }
            return result;
        }
    }

    /**
     * Asks for confirmation before logging out. The View argument is unused, so code 50 in
     * openMentionedScreen calls this with null. Tracking calls run as soon as the dialog is
     * requested, before the user chooses.
     */
    public void onLogout(View v) {
        TrackEventsUtil.trackScreen(mCtx, "Logout");
        TrackEventsUtil.trackEvent(mCtx, "Screen load", "Send OTP screen", "P0035", -1);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.alert_dialog_yes_no, null);
        // Not cancellable, so only the Logout or Cancel button closes the dialog.
        builder.setView(view).setCancelable(false);

        final AlertDialog alertDialog = builder.create();

        TextView lblTitle = (TextView) view.findViewById(R.id.lblTitle);
        lblTitle.setText(R.string.str_confirm_logout);

        TextView lblContent = (TextView) view.findViewById(R.id.lblContent);
        lblContent.setText(R.string.str_sure_want_to_logout);

        Button btnPositive = (Button) view.findViewById(R.id.btnPositive);
        btnPositive.setText(R.string.str_logout);

        Button btnNegative = (Button) view.findViewById(R.id.btnNegative);
        btnNegative.setText(R.string.str_cancel);

        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                TrackEventsUtil.trackEvent(mCtx, "Button tap", "Logout tapped", "B0105", -1);
                Dalnovan appInstance = Dalnovan.getInstance();

                // Everything after depends on clearApplicationData returning true. On false,
                // nothing else is cleared and only a toast appears.
                boolean result = appInstance.clearApplicationData();
                if(result){
                    DatabaseHelper.releaseInstance();

                    BackgroundLocationReceptor backgroundLocationReceptor = new BackgroundLocationReceptor();
                    backgroundLocationReceptor.cancelAlarm(mCtx);

                    NotifiedLocationCleaner notifiedLocationCleaner = new NotifiedLocationCleaner();
                    notifiedLocationCleaner.cancelAlarm(mCtx);

                    // The same listener as the forced logout is passed, so a removal error is
                    // tagged and written as a CodeLog through dbHelper.
                    GeofenceController.getInstance().removeAllGeofences(geofenceControllerListener);

                    SharedPreferences sharedPrefs = getSharedPreferences("LastLocation", MODE_PRIVATE);
                    // commit() writes synchronously, so each of these files is empty before
                    // LoginActivity starts. This manual logout clears more files than
                    // logoutUserAndShowAlertDialog, including LastLocation, checkMobileData,
                    // mobileNumber and both deal files.
                    sharedPrefs.edit().clear().commit();

                    getSharedPreferences("SyncDate", MODE_PRIVATE).edit().clear().commit();
                    getSharedPreferences("loginComplete", MODE_PRIVATE).edit().clear().commit();
                    getSharedPreferences("resetSyncData", MODE_PRIVATE).edit().clear().commit();
                    getSharedPreferences("reverifyOtp", MODE_PRIVATE).edit().clear().commit();
                    getSharedPreferences("checkMobileData", MODE_PRIVATE).edit().clear().commit();
                    getSharedPreferences("lastLoginTs", MODE_PRIVATE).edit().clear().commit();
                    getSharedPreferences("otpLength", MODE_PRIVATE).edit().clear().commit();
                    getSharedPreferences("mobileNumber", MODE_PRIVATE).edit().clear().commit();
                    getSharedPreferences("dealStatus", MODE_PRIVATE).edit().clear().commit();
                    getSharedPreferences("dealsReleaseDate", MODE_PRIVATE).edit().clear().commit();
                    // Only the launch counter is removed from the default preferences, so the
                    // rating-prompt cycle starts from zero for the next user. Other default
                    // preference keys are kept.
                    PreferenceManager.getDefaultSharedPreferences(mCtx).edit().remove("keyAppUsedCount").commit();

                    // finish() comes before starting login, so back from the login screen does not
                    // return here.
                    finish();
                    Intent loginActivityIntent = new Intent(mCtx, LoginActivity.class);
                    startActivity(loginActivityIntent);
                }else{
                    Toast.makeText(mCtx, "Encountered some error while logging out", Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                TrackEventsUtil.trackEvent(mCtx, "Button tap", "Cancel tapped", "B0104", -1);
            }
        });

        alertDialog.show();
    }

    /**
     * The launch counter is reset to 0 as soon as the prompt opens, whatever the user then
     * chooses, so the next prompt comes five launches later. Screen code 47 also calls this with a
     * null View.
     */
    public void onRateUs(View v) {
        TrackEventsUtil.trackEvent(mCtx, "Screen load", "Rate Us", "P0031", -1);
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt("keyAppUsedCount", 0);
        editor.apply();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.alert_dialog_yes_no, null);
        // Not cancellable, so the prompt closes only through Rate or Not now.
        builder.setView(view).setCancelable(false);

        final AlertDialog alertDialog = builder.create();

        TextView lblTitle = (TextView) view.findViewById(R.id.lblTitle);
        lblTitle.setText(R.string.str_rate_us_title);

        TextView lblContent = (TextView) view.findViewById(R.id.lblContent);
        lblContent.setText(R.string.str_rate_us_msg);

        Button btnPositive = (Button) view.findViewById(R.id.btnPositive);
        btnPositive.setText(R.string.str_rate_app);

        Button btnNegative = (Button) view.findViewById(R.id.btnNegative);
        btnNegative.setText(R.string.str_not_now);

        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                // Code to launch play store
                final String appPackageName = getPackageName();
                try {
                    // Tries the store app's details page first. If no app handles that URI,
                    // ActivityNotFoundException falls back to the store's web page in a browser.
                    // The rate event is tracked only on the first path.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    TrackEventsUtil.trackEvent(mCtx, "Button tap", "Rate App tapped", "B0093", -1);
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });

        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                TrackEventsUtil.trackEvent(mCtx, "Button tap", "Not now tapped", "B0092", -1);
            }
        });

        alertDialog.show();
    }

    /**
     * Sends a fixed plain-text message through ACTION_SEND to any app that accepts text, then
     * tracks the share screen event.
     */
    public void onShareApp(View view){
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        String shareTxt = "Just discovered this amazing app! It connects me to superfast free wifi, automatically whenever " +
                "I am in range of any of Joispot locations. Download Joispot App from Playstore or click here: http://link.example/app";
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareTxt);
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
        TrackEventsUtil.trackEvent(mCtx, "Screen load", "Share App screen", "P0021", -1);
    }

    /**
     * Asks the server to renew the user's free service. The dialog is shown in onStart. On a
     * "success" result it chains into invokeWSAfterFreeRenewal, which keeps the dialog until the
     * refreshed data is stored, and toasts the server's message.
     */
    public void onFreeRenewal(View view){
        RequestParams params = new RequestParams();
        params.put("username", userDetailObj.getUsername());
        params.put("servicetype", "free_joispot_services");
        params.put("lang", persistLangHelper.getCurrentPersistLang());
        AndroidAsyncHttp.post(mCtx, getString(R.string.free_renewal_url), params, new JsonHttpResponseHandler(){
            @Override
            public void onStart() {
                super.onStart();
                prgDialog.setMessage(getString(R.string.str_processing_free_renewal));
                prgDialog.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // The result is compared case-insensitively. A reply without a result or
                    // message key throws JSONException and ends in the invalid-response toast.
                    if(response.getString("result").equalsIgnoreCase("success")){
                        sharedPrefs = getSharedPreferences("SyncDate", MODE_PRIVATE);
                        String lastSyncDate = sharedPrefs.getString("lastSyncDate", "");

                        invokeWSAfterFreeRenewal(lastSyncDate, userDetailObj.getK(), userDetailObj.getC());
                        Toast.makeText(mCtx, response.getString("message"), Toast.LENGTH_LONG).show();
                    } else {
                        // The dialog is closed before either branch below, so the session-expired
                        // dialog or the toast appears without it.
                        try {
                            prgDialog.dismiss();
                        } catch (Exception je) {}
                        // The same timeout check as the sync handlers: an error key plus
                        // data.result equal to "timeout" logs the user out; any other failure
                        // shows the server's message.
                        if(response.has("error") &&
                                response.getJSONObject("data").getString("result").equalsIgnoreCase("timeout")){
                            logoutUserAndShowAlertDialog();
                        }else {
                            Toast.makeText(mCtx,
                                    response.getString("message"), Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (JSONException e) {
                    try {
                        prgDialog.dismiss();
                    } catch (Exception je) {
                    }
                    Toast.makeText(mCtx,
                            getString(R.string.str_txt_invalid_response_from_server), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                try {
                    prgDialog.dismiss();
                } catch (Exception je) {
                    je.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // The default message is the throwable's message, a colon and the status code; for
                // status 503 that ends in ": 503". Status 0, 404 and 500 are replaced by their own
                // string resources.
                String errorMsg = throwable.getMessage() + ": " + statusCode;

                switch (statusCode) {
                    case 0: errorMsg = getString(R.string.str_error_0);
                        break;
                    case 404: errorMsg = getString(R.string.str_error_404);
                        break;
                    case 500: errorMsg = getString(R.string.str_error_500);
                        break;
                }

                try {
                    prgDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Show appropriate error message based on the error response status code
                Toast.makeText(mCtx, errorMsg, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String str, Throwable throwable) {
                // Same mapping for replies whose body is not JSON: 0, 404 and 500 get resource
                // strings, and any other status keeps the throwable's message followed by the
                // code.
                String errorMsg = throwable.getMessage() + ": " + statusCode;

                switch (statusCode) {
                    case 0:
                        errorMsg = getString(R.string.str_error_0);
                        break;
                    case 404:
                        errorMsg = getString(R.string.str_error_404);
                        break;
                    case 500:
                        errorMsg = getString(R.string.str_error_500);
                        break;
                }

                try {
                    prgDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Toast.makeText(mCtx, errorMsg, 1).show();
            }
        });
    }

    /**
     * Starts the add-to-wallet screen for a result. Screen code 45 calls it with a null View after
     * selecting the menu tab.
     */
    public void onAddToWallet(View view){
        Intent addtoWalletActivityIntent = new Intent(this, AddToWalletActivity.class);
        startActivityForResult(addtoWalletActivityIntent, Constants.REQUEST_EXIT);
    }

    /**
     * Maps a notification screen code to a destination. Codes 11 and 12 open the Locations list or
     * map, 3 the services tab and 4 the menu tab. Codes 41 to 50 select the menu tab first and
     * then open one of its screens or dialogs. Any other code matches no case and changes nothing.
     */
    public void openMentionedScreen(int screenKeyCode){
        switch(screenKeyCode){
            case 11:
                onOpenLocationsList();
                break;
            case 12:
                onOpenLocationsMap(null);
                break;
            case 3:
                onOpenService();
                break;
            case 4:
                onOpenMenu();
                break;
            // Each menu sub-screen case selects the menu tab before starting the screen, so
            // closing that screen returns to the menu page.
            case 41:
                onOpenMenu();
                onOpenProfile(null);
                break;
            case 42:
                onOpenMenu();
                onOpenTickets(null);
                break;
            case 43:
                onOpenMenu();
                onOpenDealsHistory(null);
                break;
            case 44:
                onOpenMenu();
                onShareApp(null);
                break;
            case 45:
                onOpenMenu();
                onAddToWallet(null);
                break;
            case 46:
                onOpenMenu();
                onOpenNotifications(null);
                break;
            case 47:
                onOpenMenu();
                onRateUs(null);
                break;
            case 48:
                onOpenMenu();
                onOpenSettings(null);
                break;
            case 49:
                onOpenMenu();
                onOpenSupport(null);
                break;
            case 50:
                onOpenMenu();
                onLogout(null);
        }
    }

    /**
     * Holds the page fragments in the order added and returns those same instances from getItem.
     * Titles are recorded, but getPageTitle returns null, so the tabs built from this adapter
     * carry no text and show only the icons that setupTabIcons sets.
     */
    private class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // A position outside the list throws IndexOutOfBoundsException. Callers here only use
            // the indexes 0 to 4 added in setupViewPager.
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        /**
         * Insertion order becomes the page index, so reordering these calls changes every
         * hard-coded tab index in this class.
         */
        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }
    }

    /**
     * Forced logout for an expired session or a missing user row. If clearApplicationData returns
     * false, nothing more happens and no dialog appears. Otherwise it cancels the service-expiry
     * alarm as well as the two location alarms, removes geofences, clears six preference files and
     * shows a non-cancellable OK dialog that finishes this activity and opens login.
     */
    private void logoutUserAndShowAlertDialog() {
        Dalnovan appInstance = Dalnovan.getInstance();

        boolean result = appInstance.clearApplicationData();
        if(result){
            DatabaseHelper.releaseInstance();

            Alarm serviceExpiryAlarm = new Alarm();
            serviceExpiryAlarm.cancelAlarm(mCtx);

            BackgroundLocationReceptor backgroundLocationReceptor = new BackgroundLocationReceptor();
            backgroundLocationReceptor.cancelAlarm(mCtx);

            NotifiedLocationCleaner notifiedLocationCleaner = new NotifiedLocationCleaner();
            notifiedLocationCleaner.cancelAlarm(mCtx);

            GeofenceController.getInstance().removeAllGeofences(geofenceControllerListener);

            // These commits are synchronous, so the files are empty before the dialog appears.
            // Unlike onLogout, this path keeps checkMobileData, LastLocation, the deal files and
            // the launch counter.
            SharedPreferences sharedPrefs = getSharedPreferences("SyncDate", MODE_PRIVATE);
            sharedPrefs.edit().clear().commit();
            getSharedPreferences("loginComplete", MODE_PRIVATE).edit().clear().commit();
            getSharedPreferences("resetSyncData", MODE_PRIVATE).edit().clear().commit();
            getSharedPreferences("lastLoginTs", MODE_PRIVATE).edit().clear().commit();
            getSharedPreferences("reverifyOtp", MODE_PRIVATE).edit().clear().commit();
            getSharedPreferences("otpLength", MODE_PRIVATE).edit().clear().commit();

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.alert_dialog_ok, null);
            builder.setView(view).setCancelable(false);

            final AlertDialog alertDialog = builder.create();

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
                    finish();
                    Intent loginActivityIntent = new Intent(mCtx, LoginActivity.class);
                    startActivity(loginActivityIntent);
                }
            });

            alertDialog.show();
        }
    }

    /**
     * onGeofencesAdded and onGeofencesRemoved do nothing. onError tags the reported CodeLog with
     * this class's name and stores it through dbHelper.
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
