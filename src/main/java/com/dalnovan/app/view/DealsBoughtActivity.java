/*
 * Shows the signed-in user's purchased deals, fetched from a web API and filtered by transaction
 * status, with a floating menu to switch between successful, pending and failed lists. onCreate
 * builds the views and immediately calls getDealsTransactionHistory. A successful response is
 * handed as a JSON string to DealsHistoryDataSaver, which parses it off the main thread and then
 * shows either the list or the error container. The searchStatus field is shared state: the
 * category menu sets it, the request sends it, each parsed deal is stamped with it, and it decides
 * whether the refresh action is visible. A response whose data result is "timeout" logs the user
 * out, clears stored data, alarms and geofences, and sends the user to LoginActivity.
 */
package com.dalnovan.app.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionMenu;
import com.dalnovan.app.R;
import com.dalnovan.app.adapters.PurchasedDealsListAdapter;
import com.dalnovan.app.application.Dalnovan;
import com.dalnovan.app.geofencing.GeofenceController;
import com.dalnovan.app.helper.DatabaseHelper;
import com.dalnovan.app.helper.PersistLangHelper;
import com.dalnovan.app.model.CodeLog;
import com.dalnovan.app.model.PurchasedMyDalaDeals;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One ProgressDialog is shared by every request: each request's onStart shows it, and each
 * terminal path (error branch, array response, failure, or the parser's onPostExecute) dismisses
 * it.
 */
public class DealsBoughtActivity extends AppCompatActivity {

    /**
     * Set to this activity in onCreate and used by the HTTP callbacks, the inner AsyncTask and the
     * logout dialog as their Context.
     */
    private Context mCtx;

    /**
     * Stamped onto CodeLog entries reported by the geofence listener, so stored error logs can be
     * traced to this screen.
     */
    private String TAG = DealsBoughtActivity.class.getName();

    private ListView listDealsBought;
    private LinearLayout layErrorContainer;
    /**
     * Created in onCreate before any request starts, because the first request's onStart shows it
     * immediately.
     */
    private ProgressDialog prgDialog;
    private DatabaseHelper dbHelper;
    /**
     * Supplies the k and c values sent with every request; it is reloaded from the database when
     * it is null.
     */
    private UserDetail userDetail;
    private PersistLangHelper persistLangHelper;
    private FloatingActionMenu menuCategory;
    /**
     * Assigned only in onCreateOptionsMenu; onDealsTransactionCategorySelected dereferences it, so
     * the options menu must already exist before a category is tapped.
     */
    private MenuItem menuItemRefresh;
    private TextView lblHeader;

    /**
     * Defaults to SUCCESS, so the first load asks for successful transactions and the refresh
     * action starts hidden.
     */
    private int searchStatus = DealsTransactionStatus.SUCCESS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById call below, or those lookups would
        // return null.
        setContentView(R.layout.activity_deals_bought);

        // Retrieve the toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);

        setSupportActionBar(toolbar);
        // The up arrow arrives in onOptionsItemSelected as android.R.id.home, where it closes the
        // screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_left_white);
        getSupportActionBar().setTitle(R.string.str_deals_bought);

        mCtx = this;

        // Initialised with this activity so that logoutUserAndShowAlertDialog can later call
        // removeAllGeofences on the same singleton.
        GeofenceController.getInstance().init(mCtx);

        // Initialize view objects
        listDealsBought = (ListView) findViewById(R.id.listDealsBought);
        layErrorContainer = (LinearLayout) findViewById(R.id.layErrorContainer);
        // Must be looked up before createCustomAnimation runs, because that method reads this
        // view's icon.
        menuCategory = (FloatingActionMenu) findViewById(R.id.menuCategory);
        lblHeader = (TextView) findViewById(R.id.lblHeader);

        createCustomAnimation();

        // Not cancelable, so the user cannot dismiss it while a request or a parse is running;
        // only the code paths below close it.
        prgDialog = new ProgressDialog(mCtx);
        // Set Cancelable as False
        prgDialog.setCancelable(false);

        dbHelper = DatabaseHelper.getHelper(mCtx);
        // May still be null here; both request methods reload it before they read k and c.
        userDetail = dbHelper.getUserDetail();

        // Initialize the persistLang helper
        persistLangHelper = new PersistLangHelper(mCtx);

        // The first fetch uses the default SUCCESS status and may run before onCreateOptionsMenu,
        // which is why the request path never touches menuItemRefresh.
        getDealsTransactionHistory();

        // Track deals bought screen load event
        TrackEventsUtil.trackEvent(mCtx, "Screen load", "Deals Bought Screen", "P0020", -1L);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_deals_bought, menu);

        menuItemRefresh = menu.findItem(R.id.action_refresh);

        // If search status is pending then make refresh option visible
        if (searchStatus == DealsTransactionStatus.PENDING) {
            menuItemRefresh.setVisible(true);
        } else {
            menuItemRefresh.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // finish() only schedules the close, so the tracking call after it still runs.
                finish();

                // Track back tapped event
                TrackEventsUtil.trackEvent(mCtx, "Button tap", "Back tapped", "B0056", -1L);
                break;

            case R.id.action_refresh:
                // Get the latest pending deals
                getDealsTransactionHistory();
                break;

            default:
                break;
        }
        // Returns true even for unknown items, so every selection is reported as handled here.
        return true;
    }

    /**
     * Method that performs RESTful webservice invocations
     */
    public void getDealsHistory() {
        // Loads the user record lazily in case it was missing at creation. The lines below
        // dereference userDetail, so a stored user record is a precondition.
        if (userDetail == null) {
            if (dbHelper == null) {
                dbHelper = DatabaseHelper.getHelper(mCtx);
            }
            userDetail = dbHelper.getUserDetail();
        }
        RequestParams params = new RequestParams();

        // Set the params
        params.put("k", userDetail.getK());
        params.put("c", userDetail.getC());
        // Unlike getDealsTransactionHistory, this asks for the offerZoneOrderHistory operation and
        // sends no status filter. Parsed items are still stamped with the current searchStatus.
        params.put("op", "offerZoneOrderHistory");
        params.put("lang", persistLangHelper.getCurrentPersistLang());

        // Trigger the post request
        AndroidAsyncHttp.post(mCtx, getString(R.string.mobile_api_url), 300000, params, new JsonHttpResponseHandler() {

            // Runs before the request is sent, so the shared dialog is visible for the whole
            // network round trip.
            @Override
            public void onStart() {
                // Called before request is started
                super.onStart();
                // Update the message
                prgDialog.setMessage(getString(R.string.str_loading_purchase_history));
                // Pop up the progress dialog
                prgDialog.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // I will need to handle the response as a JSON Object

                try {
                    // On success the dialog is deliberately left open;
                    // DealsHistoryDataSaver.onPostExecute dismisses it once parsing has finished.
                    if (response.getString("result").equalsIgnoreCase("success")) {
                        DealsHistoryDataSaver dealsDataSaver = new DealsHistoryDataSaver();
                        dealsDataSaver.execute(response.toString());
                    } else if (response.has("error")
                            && response.getJSONObject("data").getString("result").equalsIgnoreCase("timeout")) {
                        // Reached only when the body has an "error" key and data.result equals
                        // "timeout", ignoring case. If "result" or "data" is absent, a
                        // JSONException is printed by the catch below and the views are left
                        // unchanged.
                        prgDialog.dismiss();
                        logoutUserAndShowAlertDialog();
                    } else {
                        // Dismiss the progress bar
                        prgDialog.dismiss();
                        // Any other result hides the list and shows the error container instead.
                        listDealsBought.setVisibility(View.GONE);
                        layErrorContainer.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    prgDialog.dismiss();
                } catch (Exception e) {
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // If the response is JSONArray instead of expected JSONObject
                try {
                    // Dismiss the progress bar
                    prgDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Called when the request fails
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
                // Default message, for example "Read timed out: 403". Statuses 404, 500 and 0 are
                // replaced with localised strings, and 0 is the status used when no HTTP response
                // arrived.
                String errorMessage = e.getMessage() + ": " + statusCode;
                switch (statusCode) {
                    case 404:
                        errorMessage = getString(R.string.str_error_404);
                        break;
                    case 500:
                        errorMessage = getString(R.string.str_error_500);
                        break;
                    case 0:
                        errorMessage = getString(R.string.str_error_0);
                        break;
                }

                // Hide progress dialog
                try {
                    // Dismiss the progress bar
                    prgDialog.dismiss();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                // Show an error message
                Toast.makeText(mCtx, errorMessage, Toast.LENGTH_LONG).show();
            }

            // Called when the request fails
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {
                // Same handling as the JSON failure overload, for responses whose body could not
                // be parsed as JSON.
                String errorMessage = e.getMessage() + ": " + statusCode;
                switch (statusCode) {
                    case 404:
                        errorMessage = getString(R.string.str_error_404);
                        break;
                    case 500:
                        errorMessage = getString(R.string.str_error_500);
                        break;
                    case 0:
                        errorMessage = getString(R.string.str_error_0);
                        break;
                }

                // Hide progress dialog
                try {
                    // Dismiss the progress bar
                    prgDialog.dismiss();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                // Show an error message
                Toast.makeText(mCtx, errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Method that performs RESTful webservice invocations
     */
    public void getDealsTransactionHistory() {

        // Track offerOrder API call event
        TrackEventsUtil.trackEvent(mCtx, "API call", "offerOrder", "A0027", 100L);

        // Same lazy reload as in getDealsHistory; a stored user record is still required before
        // the parameters are built.
        if (userDetail == null) {
            if (dbHelper == null) {
                dbHelper = DatabaseHelper.getHelper(mCtx);
            }
            userDetail = dbHelper.getUserDetail();
        }
        // The tracking calls around this request pass 100 before sending, 200 on a success result,
        // 300 on any other result and 400 on transport failure.
        RequestParams params = new RequestParams();

        // Set the params
        params.put("k", userDetail.getK());
        params.put("c", userDetail.getC());
        params.put("op", "offerOrder");
        params.put("node_type", "Joispot");
        // The searched user id is the same k value that identifies the caller.
        params.put("searched_user_id", userDetail.getK());
        // Sends the integer constant of the selected category, for example 4 after the user picks
        // Pending.
        params.put("search_status", searchStatus);
        params.put("lang", persistLangHelper.getCurrentPersistLang());

        // Trigger the post request
        AndroidAsyncHttp.post(mCtx, getString(R.string.api_auth_url), params, new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
                // Called before request is started
                super.onStart();
                // Update the message
                prgDialog.setMessage(getString(R.string.str_loading_purchase_history));
                // Pop up the progress dialog
                prgDialog.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // I will need to handle the response as a JSON Object

                try {
                    // As in getDealsHistory, the dialog stays open on success until the background
                    // parse ends.
                    if (response.getString("result").equalsIgnoreCase("success")) {

                        // Track offerOrder API success event
                        TrackEventsUtil.trackEvent(mCtx, "API call", "offerOrder", "A0027", 200L);

                        DealsHistoryDataSaver dealsDataSaver = new DealsHistoryDataSaver();
                        dealsDataSaver.execute(response.toString());
                    } else if (response.has("error")
                            && response.getJSONObject("data").getString("result").equalsIgnoreCase("timeout")) {
                        // Session timeout detection needs both a top-level "error" key and
                        // data.result equal to "timeout".
                        // Dismiss the progress bar
                        prgDialog.dismiss();
                        logoutUserAndShowAlertDialog();
                    } else {
                        // Track offerOrder API failure event
                        TrackEventsUtil.trackEvent(mCtx, "API call", "offerOrder", "A0027", 300L);

                        // Dismiss the progress bar
                        prgDialog.dismiss();
                        // A non-success, non-timeout result replaces the list with the error
                        // container.
                        listDealsBought.setVisibility(View.GONE);
                        layErrorContainer.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Dismiss the progress bar
                    prgDialog.dismiss();
                } catch (Exception e) {
                }
            }

            // An unexpected array body only closes the dialog and leaves the list as it was.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // If the response is JSONArray instead of expected JSONObject
                try {
                    // Dismiss the progress bar
                    prgDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Called when the request fails
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {

                // Track offerOrder API failure event
                TrackEventsUtil.trackEvent(mCtx, "API call", "offerOrder", "A0027", 400L);
                // Same message derivation as getDealsHistory: exception text plus status, except
                // for 404, 500 and 0.
                String errorMessage = e.getMessage() + ": " + statusCode;
                switch (statusCode) {
                    case 404:
                        errorMessage = getString(R.string.str_error_404);
                        break;
                    case 500:
                        errorMessage = getString(R.string.str_error_500);
                        break;
                    case 0:
                        errorMessage = getString(R.string.str_error_0);
                        break;
                }

                // Hide progress dialog
                try {
                    // Dismiss the progress bar
                    prgDialog.dismiss();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                // Show an error message
                Toast.makeText(mCtx, errorMessage, Toast.LENGTH_LONG).show();
            }

            // Called when the request fails
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable e) {

                // Track offerOrder API failure event
                TrackEventsUtil.trackEvent(mCtx, "API call", "offerOrder", "A0027", 400L);
                // String-body failures are tracked and reported exactly like JSON-body failures.
                String errorMessage = e.getMessage() + ": " + statusCode;
                switch (statusCode) {
                    case 404:
                        errorMessage = getString(R.string.str_error_404);
                        break;
                    case 500:
                        errorMessage = getString(R.string.str_error_500);
                        break;
                    case 0:
                        errorMessage = getString(R.string.str_error_0);
                        break;
                }

                // Hide progress dialog
                try {
                    // Dismiss the progress bar
                    prgDialog.dismiss();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                // Show an error message
                Toast.makeText(mCtx, errorMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Creates custom animation for the floating action button.
     */
    private void createCustomAnimation() {
        // Shrinks the menu icon to 20% in 50 ms, then grows it back in 150 ms, so one toggle takes
        // about 200 ms.
        final AnimatorSet set = new AnimatorSet();

        final ObjectAnimator scaleOutX = ObjectAnimator.ofFloat(menuCategory.getMenuIconView(), "scaleX", 1.0f, 0.2f);
        final ObjectAnimator scaleOutY = ObjectAnimator.ofFloat(menuCategory.getMenuIconView(), "scaleY", 1.0f, 0.2f);

        final ObjectAnimator scaleInX = ObjectAnimator.ofFloat(menuCategory.getMenuIconView(), "scaleX", 0.2f, 1.0f);
        final ObjectAnimator scaleInY = ObjectAnimator.ofFloat(menuCategory.getMenuIconView(), "scaleY", 0.2f, 1.0f);

        scaleOutX.setDuration(50);
        scaleOutY.setDuration(50);

        scaleInX.setDuration(150);
        scaleInY.setDuration(150);

        scaleInX.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Swapping the image at the start of the grow phase means the change happens while
                // the icon is at its smallest. It shows the close icon when the menu reports
                // itself opened and the filter icon otherwise.
                menuCategory.getMenuIconView().setImageResource(menuCategory.isOpened()
                        ? R.drawable.ic_close_white : R.drawable.ic_filter_white_small);
            }
        });

        set.play(scaleOutX).with(scaleOutY);
        // after(scaleOutX) orders the two pairs, so growth begins only when shrinking ends; the X
        // and Y animators in each pair run together.
        set.play(scaleInX).with(scaleInY).after(scaleOutX);
        // The overshoot interpolator with tension 2 is applied to every child animator, so the
        // icon briefly grows past full size at the end of the grow phase.
        set.setInterpolator(new OvershootInterpolator(2));

        // From here the library plays this set on each menu toggle; the set is built once, not
        // once per tap.
        menuCategory.setIconToggleAnimatorSet(set);

        menuCategory.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                if (opened) {
                    // Track filter button tapped event
                    TrackEventsUtil.trackEvent(mCtx, "Button tap", "Filter button tapped", "B0057", -1L);
                }
            }
        });
    }

    /**
     * Takes the tapped view and branches on its id. It sets searchStatus, the header text and the
     * refresh visibility, then reloads the list and collapses the menu. An unrecognised id keeps
     * the previous status but still reloads and toggles the menu.
     */
    public void onDealsTransactionCategorySelected(View view) {

        switch (view.getId()) {
            case R.id.fabSuccessful:
                searchStatus = DealsTransactionStatus.SUCCESS;

                // Set the header text
                lblHeader.setText(R.string.str_successful);
                // Needs the options menu to exist already, since menuItemRefresh is null until
                // onCreateOptionsMenu runs.
                menuItemRefresh.setVisible(false);

                // Track successful button tapped event
                TrackEventsUtil.trackEvent(mCtx, "Button tap", "Successful button tapped", "B0058", -1L);
                break;
            case R.id.fabPending:
                searchStatus = DealsTransactionStatus.PENDING;

                // Set the header text
                lblHeader.setText(R.string.str_pending);
                // Pending is the only category that shows the refresh action, which matches the
                // rule in onCreateOptionsMenu.
                menuItemRefresh.setVisible(true);

                // Track pending button tapped event
                TrackEventsUtil.trackEvent(mCtx, "Button tap", "Pending button tapped", "B0059", -1L);
                break;
            case R.id.fabFailed:
                searchStatus = DealsTransactionStatus.FAILED;

                // Set the header text
                lblHeader.setText(R.string.str_failed);
                menuItemRefresh.setVisible(false);

                // Track failed button tapped event
                TrackEventsUtil.trackEvent(mCtx, "Button tap", "Failed button tapped", "B0060", -1L);
                break;
            default:
                break;
        }

        // Populate the list with get deals history result
        getDealsTransactionHistory();

        // Toggle the menu
        menuCategory.toggle(true);
    }

    /**
     * Log the user out and show an alert dialog when the session has expired
     */
    private void logoutUserAndShowAlertDialog() {
        // Reset all the important and essential app data and section from shared preferences and database
        Dalnovan appInstance = Dalnovan.getInstance();
        // Every step below depends on this result; if clearing fails, nothing is cancelled and no
        // dialog appears.
        boolean deleteStatus = appInstance.clearApplicationData();

        if (deleteStatus == true) {
            // Close the database connections
            DatabaseHelper.releaseInstance();

            // Stop the Alarm
            Alarm alarm = new Alarm();
            // Each receiver's cancelAlarm is called with this activity's context so its scheduled
            // work stops after logout.
            alarm.cancelAlarm(mCtx);

            // Stop the periodic location receiver
            BackgroundLocationReceptor backgroundLocationReceptor = new BackgroundLocationReceptor();
            // Stops the periodic location alarm alongside the general alarm above.
            backgroundLocationReceptor.cancelAlarm(mCtx);

            // Stop the notified location cleaner
            NotifiedLocationCleaner notifiedLocationCleaner = new NotifiedLocationCleaner();
            // Cancels the cleaner's alarm as well, so no scheduled receiver stays active for a
            // logged-out user.
            notifiedLocationCleaner.cancelAlarm(mCtx);

            // Remove all geofences
            GeofenceController.getInstance().removeAllGeofences(geofenceControllerListener);

            // Clear the SharedPreferences file with name "SyncDate"
            SharedPreferences syncDate = getSharedPreferences("SyncDate", 0);
            // commit() writes synchronously, so each preference file is already empty before the
            // dialog is shown and before LoginActivity starts.
            syncDate.edit().clear().commit();

            // Clearing shared preferences with name "loginComplete"
            SharedPreferences loginComplete = getSharedPreferences("loginComplete", 0);
            // Each preference file is opened by name with mode 0 and all of its keys are cleared.
            loginComplete.edit().clear().commit();

            // Clearing shared preferences with name "resetSyncData"
            SharedPreferences preferences = getSharedPreferences("resetSyncData", 0);
            preferences.edit().clear().commit();

            // Clearing shared preferences with name "lastLoginTs"
            preferences = getSharedPreferences("lastLoginTs", 0);
            preferences.edit().clear().commit();

            // Clearing shared preferences with name "reverifyOtp"
            preferences = getSharedPreferences("reverifyOtp", 0);
            preferences.edit().clear().commit();

            // Clearing shared preferences with name "otpLength"
            preferences = getSharedPreferences("otpLength", 0);
            preferences.edit().clear().commit();

            // Uses the activity rather than an application context, because a dialog needs a
            // window owner.
            AlertDialog.Builder builderSingle = new AlertDialog.Builder(DealsBoughtActivity.this);
            LayoutInflater inflater = getLayoutInflater();

            // Inflated with a null root, so the dialog builder supplies the layout parameters when
            // the view is attached.
            View alertLayout = inflater.inflate(R.layout.alert_dialog_ok, null);
            builderSingle.setView(alertLayout)
                    .setCancelable(false);

            // The text is set after create(), which works because the dialog holds the same
            // inflated view objects.
            final AlertDialog alertDialog = builderSingle.create();

            ((TextView)alertLayout.findViewById(R.id.lblTitle)).setText(R.string.str_session_expired);
            ((TextView)alertLayout.findViewById(R.id.lblContent)).setText(R.string.str_your_session_has_expired_please_login_again);

            Button btnPositive = (Button)alertLayout.findViewById(R.id.btnPositive);
            btnPositive.setText(R.string.str_ok);
            btnPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Order: close the dialog, set result code 3000 for the caller, finish this
                    // screen, then open LoginActivity.
                    alertDialog.dismiss();
                    setResult(Constants.RESULT_SESSION_EXPIRED);
                    finish();
                    Intent if_user_not_exists = new Intent(mCtx, LoginActivity.class);
                    startActivity(if_user_not_exists);
                }
            });

            alertDialog.show();
        }
    }

    /**
     * Geofences controller listener
     */
    private GeofenceController.GeofenceControllerListener geofenceControllerListener = new GeofenceController.GeofenceControllerListener() {
        @Override
        public void onGeofencesAdded() {

        }

        @Override
        public void onGeofencesRemoved() {

        }

        // Only errors are handled; the added and removed callbacks are intentionally empty.
        @Override
        public void onError(CodeLog codeLog) {
            // The tag is set before the insert so the stored log names this activity.
            codeLog.setTag(TAG);

            // Save error code to the database
            dbHelper.insertCodeLog(codeLog);
        }
    };

    /**
     * Parses the purchased deals in the background and updates the list view afterwards
     */
    private class DealsHistoryDataSaver extends AsyncTask<String, Integer, ArrayList<PurchasedMyDalaDeals>> {

        /**
         * Receives the full response body as a string. It returns an empty list when data.listing
         * is absent or empty, and onPostExecute shows the error container in that case.
         */
        @Override
        protected ArrayList<PurchasedMyDalaDeals> doInBackground(String... response) {
            ArrayList<PurchasedMyDalaDeals> myDalaDealsList = new ArrayList<PurchasedMyDalaDeals>();
            try {
                // Convert the string to a JSON object
                JSONObject obj = new JSONObject(response[0]);

                // Read the listing of purchased deals, if present
                JSONArray arr = null;
                try {
                    // A missing "data" object or "listing" array throws here, and the empty catch
                    // leaves arr null.
                    arr = obj.getJSONObject("data").getJSONArray("listing");
                } catch (JSONException e) {
                }
                if (arr != null && arr.length() > 0) {

                    // Every getString throws if its key is missing, and the catch sits outside the
                    // loop. If the third entry lacks "amount", for example, the first two parsed
                    // deals are still returned.
                    for (int index = 0; index < arr.length(); index++) {
                        JSONObject jsonObject = arr.getJSONObject(index);

                        PurchasedMyDalaDeals myDalaDeals = new PurchasedMyDalaDeals();
                        myDalaDeals.setProductId(jsonObject.getString("product_id"));
                        myDalaDeals.setCityName(jsonObject.getString("cityName"));
                        myDalaDeals.setEventId(jsonObject.getString("eventId"));
                        myDalaDeals.setDescription(jsonObject.getString("description"));
                        myDalaDeals.setTitle(jsonObject.getString("title"));
                        myDalaDeals.setImageUrl(jsonObject.getString("voucher_image"));
                        myDalaDeals.setAmount(jsonObject.getString("amount"));
                        myDalaDeals.setCategory(jsonObject.getString("categoryKey"));
                        myDalaDeals.setCategoryName(jsonObject.getString("categoryName"));
                        myDalaDeals.setLocation(jsonObject.getString("location"));
                        myDalaDeals.setTermsAndConditions(jsonObject.getString("termsAndConditions"));
                        myDalaDeals.setExpiryDate(jsonObject.getString("expiryDate"));
                        myDalaDeals.setTransactionId(jsonObject.getString("log_id"));
                        myDalaDeals.setPurchaseDate(jsonObject.getString("trans_created"));
                        myDalaDeals.setTax(jsonObject.getString("tax_amount"));
                        myDalaDeals.setTaxPercentage(jsonObject.getString("tax_percentange"));
                        myDalaDeals.setTotalAmount(jsonObject.getString("total_amount"));
                        myDalaDeals.setHighlights(jsonObject.getString("highlights"));
                        myDalaDeals.setInvoiceId(jsonObject.getString("invoiceid"));
                        myDalaDeals.setVoucherNumber(jsonObject.getString("voucher_number"));
                        myDalaDeals.setCouponDiscount(jsonObject.getString("couponDiscount"));
                        // Reads searchStatus when the task runs, not when the request was sent.
                        myDalaDeals.setTransactionType(searchStatus);
                        // Each entry is a normal row, not a section header, for the adapter.
                        myDalaDeals.setSectionHeader(false);

                        myDalaDealsList.add(myDalaDeals);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Never null, so onPostExecute can call size() without a check.
            return myDalaDealsList;
        }

        @Override
        protected void onPostExecute(ArrayList<PurchasedMyDalaDeals> myDalaDeals) {
            // Runs on the main thread, so the list view and dialog can be updated here.
            super.onPostExecute(myDalaDeals);
            // Populate the purchased deals into the list view
            if (myDalaDeals.size() > 0) {
                // A final reference is needed so the anonymous click listener can capture the
                // list.
                final ArrayList<PurchasedMyDalaDeals> myDalaDealsArrayList = myDalaDeals;
                // A new adapter replaces the previous one, so switching categories fully replaces
                // the rows shown.
                PurchasedDealsListAdapter dealsListAdapter = new PurchasedDealsListAdapter(mCtx, myDalaDeals);
                listDealsBought.setAdapter(dealsListAdapter);
                listDealsBought.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // The row position indexes straight into the parsed list, which matches
                        // the adapter's data.
                        PurchasedMyDalaDeals myDalaDeal = myDalaDealsArrayList.get(i);
                        Intent viewPurchasedDealIntent = new Intent(mCtx, PurchasedDealSummaryActivity.class);
                        // Compiles only because PurchasedMyDalaDeals fits one of Intent.putExtra's
                        // Serializable or Parcelable overloads, so the summary screen gets the
                        // whole deal.
                        viewPurchasedDealIntent.putExtra("dealObj", myDalaDeal);
                        startActivity(viewPurchasedDealIntent);
                    }
                });

                // Dismiss the progress bar
                prgDialog.dismiss();
                // The dialog is closed only now, after parsing, which completes the success path
                // begun in the request callbacks.
                listDealsBought.setVisibility(View.VISIBLE);
                layErrorContainer.setVisibility(View.GONE);
            } else {
                // Dismiss the progress bar
                prgDialog.dismiss();
                // An empty parse, including one caused by a JSON error, shows the error container.
                listDealsBought.setVisibility(View.GONE);
                layErrorContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Integer codes sent as search_status and stored on each deal: SUCCESS 1, FAILED 2 and PENDING
     * 4.
     */
    private static class DealsTransactionStatus {
        public static final int SUCCESS = 1;
        public static final int FAILED = 2;
        public static final int PENDING = 4;
    }
}
