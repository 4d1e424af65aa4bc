/*
 * Decides at launch whether the user goes on to login, is offered an update, or is forced to
 * update, using version data cached in the database and refreshed from the server when it is
 * missing or stale. onCreate and onNewIntent store any notificationData extra and call
 * checkAppVersion. When the cache is absent or too old, fetchAppVersion posts to the API, saves
 * the reply and calls checkAppVersion again, so the decision is always made from the stored row.
 * Network or parse failures show a retry dialog that reissues the fetch, and every exit path
 * finishes this activity before starting the next screen.
 */
package com.dalnovan.app.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.dalnovan.app.R;
import com.dalnovan.app.helper.DatabaseHelper;
import com.dalnovan.app.helper.PersistLangHelper;
import com.dalnovan.app.model.AppVersionDataModel;
import com.dalnovan.app.network.AndroidAsyncHttp;
import com.dalnovan.app.util.TrackEventsUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class LauncherActivity extends AppCompatActivity {
    /**
     * Holds this activity as the Context for the helpers, dialogs, intents and tracking calls,
     * including those made from the async HTTP callbacks.
     */
    private Context mCtx;
    private DatabaseHelper dbHelper;
    private PersistLangHelper persistLangHelper;
    /**
     * Raw notificationData extra, forwarded unchanged to LoginActivity. It stays null when the
     * extra is absent and is replaced each time onNewIntent delivers an intent.
     */
    private String notificationDataString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);

        mCtx = this;
        // Obtained through the static getHelper accessor rather than constructed here; it supplies
        // and stores the cached version row.
        dbHelper = DatabaseHelper.getHelper(mCtx);
        persistLangHelper = new PersistLangHelper(mCtx);

        // Get notification data from intent
        Intent intent = getIntent();
        // getStringExtra returns null for a missing key, so the payload forwarded later can be
        // null.
        if(intent != null) {
            notificationDataString = intent.getStringExtra("notificationData");
        }

        // The decision starts at once: it may finish this activity before onCreate returns, or
        // start an async fetch whose result arrives later.
        checkAppVersion();

        // Track event
        TrackEventsUtil.trackEvent(mCtx, "Screen load", "Launcher screen", "P0000", -1);
    }


    /**
     * Runs when an intent reaches this existing instance. The check is rerun so the new payload is
     * routed; an intent without the extra resets the stored payload to null.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // Get notification data from intent
            notificationDataString = intent.getStringExtra("notificationData");
            checkAppVersion();
        }
    }


    /**
     * Called from onCreate, onNewIntent and after a successful fetch. With no cached row, or one
     * at least updateCheckDays old, it fetches instead of deciding. Otherwise it offers or forces
     * an update only when the cached version is newer than 11.3.5 and isUpdate is 1; every other
     * case goes to LoginActivity.
     */
    public void checkAppVersion() {
        AppVersionDataModel appVersionDataModel = dbHelper.getAppVersionData();
        if(appVersionDataModel == null) {
            fetchAppVersion();
        } else {
            SharedPreferences prefsUpdateCheckDays = getSharedPreferences("updateCheckDays", MODE_PRIVATE);
            // Number of days between server checks, defaulting to 2 when the preference has never
            // been written.
            int updateCheckDays = prefsUpdateCheckDays.getInt("keyUpdateCheckDays", 2);
            // The stored timestamp is read as epoch seconds to match currentTimestamp; a
            // non-numeric value throws NumberFormatException, which this method does not catch.
            long dbTimestamp = Long.parseLong(appVersionDataModel.getTimestamp());
            Calendar c = Calendar.getInstance();
            long currentTimestamp = c.getTimeInMillis() / 1000;

            long differenceInSeconds = currentTimestamp - dbTimestamp;

            // Integer division truncates: a gap of 172799 s is 1 day and stays under the default
            // limit of 2, while 172800 s is exactly 2 and triggers a refetch.
            long differenceInDays = (differenceInSeconds/(24 * 60 * 60));
            if(differenceInDays >= updateCheckDays) {
                fetchAppVersion();
            } else {
                // A result of -1 means 11.3.5 is older than the cached version. For example, a
                // cached 11.4 gives -1, while a cached 11.3.5 gives 0 and leads to login.
                int versionCompareResult = versionCompare("11.3.5", appVersionDataModel.getAppVersion());
                String isUpdate = appVersionDataModel.getIsUpdate();
                // Both flags are compared case-insensitively with 1; if the cached row returns
                // null for either, this call throws.
                if (versionCompareResult == -1 && isUpdate.equalsIgnoreCase("1")) {
                    String isForceUpdate = appVersionDataModel.getForceUpdate();
                    if(isForceUpdate.equalsIgnoreCase("1")) {
                        String forceUpdateEffectiveDate = appVersionDataModel.getForceUpdateEffectiveDate();
                        // The effective date is also in epoch seconds. Before it arrives the user
                        // only gets the optional dialog; from then on ForceUpdateActivity replaces
                        // this screen.
                        long dbForceUpdateEffectiveDate = Long.parseLong(forceUpdateEffectiveDate);
                        Calendar calendar = Calendar.getInstance();
                        long currentAppTimestamp = calendar.getTimeInMillis() / 1000;
                        if (currentAppTimestamp >= dbForceUpdateEffectiveDate) {
                            Intent intent = new Intent(mCtx, ForceUpdateActivity.class);
                            // finish removes the launcher from the back stack, so Back from the
                            // next screen does not return to it.
                            finish();
                            startActivity(intent);
                        } else {
                            showAlertDialog(getString(R.string.str_joispot_app_update), getString(R.string.str_newer_version_is_available), getString(R.string.str_update), getString(R.string.str_cancel));
                        }
                    } else {
                        showAlertDialog(getString(R.string.str_joispot_app_update), getString(R.string.str_newer_version_is_available), getString(R.string.str_update), getString(R.string.str_cancel));
                    }
                } else {
                    Intent intent = new Intent(mCtx, LoginActivity.class);
                    // The payload is passed on under the same notificationData key.
                    intent.putExtra("notificationData", notificationDataString);
                    finish();
                    startActivity(intent);
                }
            }

        }
    }


    /* Compare version name s 1 and s 2
   Returns 1 if s 1 > s 2
   Returns 0 if s 1 = s 2
   Returns -1 if s 1 < s 2
   */
    public int versionCompare(String s1, String s2) {
        // split takes a regex, so the dot is escaped. The first differing component must parse as
        // an int, or Integer.valueOf throws NumberFormatException.
        String[] vals1 = s1.split("\\.");
        String[] vals2 = s2.split("\\.");
        int i = 0;
        // set index to first non-equal ordinal or length of shortest version string
        while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i])) {
            i++;
        }
        // compare first non-equal ordinal number
        if (i < vals1.length && i < vals2.length) {
            // Components are compared as numbers, not text, so 11.10 is greater than 11.9: at
            // index 1, 10 against 9 gives signum 1.
            int diff = Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]));
            return Integer.signum(diff);
        } else {
            // the strings are equal or one string is a substring of the other
            // e.g. "1.2.3" = "1.2.3" or "1.2.3" < "1.2.3.4"
            return Integer.signum(vals1.length - vals2.length);
        }
    }


    /**
     * Posts the version-check form to the mobile_api_url resource and returns before any reply. A
     * success result stores the data object and reruns checkAppVersion, which now finds a fresh
     * row. Any other result, a JSON error or either failure overload shows the retry dialog.
     */
    public void fetchAppVersion() {
        RequestParams params = new RequestParams();
        params.put("app_version", "11.3.5");
        params.put("os_version", "Android");
        params.put("app_name", "Joispot".toLowerCase());
        params.put("op", "checkAppVersion");
        // The language code persisted by PersistLangHelper is sent with the request.
        params.put("lang", persistLangHelper.getCurrentPersistLang());

        // Track event
        TrackEventsUtil.trackEvent(mCtx, "API call", "verify_otp", "A0059", 100);

        AndroidAsyncHttp.post(mCtx, getString(R.string.mobile_api_url), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    if (response.getString("result").equals("success")) {
                        JSONObject data = response.getJSONObject("data");

                        AppVersionDataModel appVersionDataModel = new Gson().fromJson(data.toString(), AppVersionDataModel.class);
                        // The model is saved before checkAppVersion runs, because that method
                        // reads only from the database, never from this response.
                        dbHelper.insertAppVersionData(appVersionDataModel);

                        checkAppVersion();

                        TrackEventsUtil.trackEvent(mCtx, "API call", "verify_otp", "A0059", 200);

                    } else {
                        // A well-formed reply whose result is not success is treated the same as a
                        // transport failure.
                        showRetryAlertDialog(getString(R.string.str_error), getString(R.string.str_unable_to_process_request_do_you_want_to_retry), getString(R.string.str_retry));

                        TrackEventsUtil.trackEvent(mCtx, "API call", "verify_otp", "A0059", 300);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showRetryAlertDialog(getString(R.string.str_error), getString(R.string.str_unable_to_process_request_do_you_want_to_retry), getString(R.string.str_retry));

                    TrackEventsUtil.trackEvent(mCtx, "API call", "verify_otp", "A0059", 300);
                }
            }

            // Both failure overloads are overridden because the handler calls one or the other
            // depending on whether the error body parsed as JSON. Each shows the same retry
            // dialog.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                showRetryAlertDialog(getString(R.string.str_error), getString(R.string.str_unable_to_process_request_do_you_want_to_retry), getString(R.string.str_retry));

                // The last tracking argument separates the outcomes of this call: 100 on request,
                // 200 on success, 300 on a bad result or parse error, 400 on transport failure.
                TrackEventsUtil.trackEvent(mCtx, "API call", "verify_otp", "A0059", 400);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                showRetryAlertDialog(getString(R.string.str_error), getString(R.string.str_unable_to_process_request_do_you_want_to_retry), getString(R.string.str_retry));

                TrackEventsUtil.trackEvent(mCtx, "API call", "verify_otp", "A0059", 400);
            }
        });
    }


    /**
     * Builds the optional update prompt from the yes/no layout; setCancelable(false) means only
     * its two buttons close it. Update opens the store page for this package and finishes. Cancel
     * continues to LoginActivity with the stored payload.
     */
    private void showAlertDialog(String title, String content, String positiveButtonText, String negativeButtonText) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
        LayoutInflater inflater = this.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.alert_dialog_yes_no, null);
        builder.setView(dialogView)
                .setCancelable(false);
        final AlertDialog alertDialog = builder.create();

        TextView lblTitle = (TextView) dialogView.findViewById(R.id.lblTitle);
        lblTitle.setText(title);
        TextView lblContent = (TextView) dialogView.findViewById(R.id.lblContent);
        lblContent.setText(content);

        Button btnPositive = (Button) dialogView.findViewById(R.id.btnPositive);
        btnPositive.setText(positiveButtonText);
        Button btnNegative = (Button) dialogView.findViewById(R.id.btnNegative);
        btnNegative.setText(negativeButtonText);

        // Set listener for buttons
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                finish();
                try {
                    // Track event
                    TrackEventsUtil.trackEvent(mCtx, "Button tap", "Update tapped", "B0132", -1);

                    // The market scheme is tried first. If no installed app handles it,
                    // ActivityNotFoundException falls back to the store's web page.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });
        btnNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                Intent intent = new Intent(mCtx, LoginActivity.class);
                intent.putExtra("notificationData", notificationDataString);
                finish();
                startActivity(intent);

                // Track event
                TrackEventsUtil.trackEvent(mCtx, "Button tap", "Cancel tapped", "B0133", -1);
            }
        });

        // Showing a dialog on a finishing activity can fail with a window token error, so it is
        // skipped then. The screen-load event below is tracked either way.
        if (!isFinishing()) {
            alertDialog.show();
        }

        // Track event
        TrackEventsUtil.trackEvent(mCtx, "Screen load", "App update dialog", "P0091", -1);
    }


    /**
     * A single-button error dialog that cannot be cancelled. Its button dismisses it and calls
     * fetchAppVersion again, so retrying is the only action it offers.
     */
    private void showRetryAlertDialog(String title, String content, String buttonText) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
        LayoutInflater inflater = this.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.alert_dialog_ok, null);
        builder.setView(dialogView)
                .setCancelable(false);
        final AlertDialog alertDialog = builder.create();

        TextView lblTitle = (TextView) dialogView.findViewById(R.id.lblTitle);
        lblTitle.setText(title);
        TextView lblContent = (TextView) dialogView.findViewById(R.id.lblContent);
        lblContent.setText(content);

        Button btnPositive = (Button) dialogView.findViewById(R.id.btnPositive);
        btnPositive.setText(buttonText);

        // Set listener for buttons
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                fetchAppVersion();
            }
        });

        if (!isFinishing())
            alertDialog.show();
    }

}
