/*
 * Reacts to a refreshed Firebase instance ID token by saving it locally and sending it to the
 * app's mobile API with device, user and language details. onTokenRefresh fetches the token and
 * hands it to storeToken, which writes it to the "configVars" preferences, records an analytics
 * event, and posts a "persistMobileToken" request. The response handler sends a second analytics
 * event, with value 100 on success and 400 on either failure form.
 */
package com.dalnovan.app.service;

import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.dalnovan.app.R;
import com.dalnovan.app.application.Dalnovan;
import com.dalnovan.app.helper.DatabaseHelper;
import com.dalnovan.app.helper.PersistLangHelper;
import com.dalnovan.app.model.UserDetail;
import com.dalnovan.app.network.AndroidAsyncHttp;
import com.dalnovan.app.util.UniqueKeyUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    private static final String TAG = "MyFirebaseIIDService";
    /**
     * Kept as a field so the asynchronous response handler can send its result event after
     * storeToken returns.
     */
    private Tracker mTracker;
    private PersistLangHelper persistLangHelper;

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.e(TAG, "Refreshed token received");

        storeToken(refreshedToken);
    }

    private void storeToken(String token) {
        SharedPreferences sharedPreferences = getSharedPreferences("configVars", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("keyFirebaseToken", token);
        // apply writes in the background, so the token is saved without blocking the request that
        // follows.
        editor.apply();

        persistLangHelper = new PersistLangHelper(this);

        String device_id = UniqueKeyUtil.getUniqueKey(this);
        // Manufacturer, model and OS release joined by single spaces.
        String device_model = Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.RELEASE;

        DatabaseHelper dbHelper = DatabaseHelper.getHelper(this);
        UserDetail userDetail = dbHelper.getUserDetail();
        // Without a stored UserDetail the id stays empty and the user_id parameter is left out of
        // the request.
        String userId = "";
        if (userDetail != null)
            userId = userDetail.getK();

        // [START shared_tracker]
        // Obtain the shared Tracker instance.
        Dalnovan application = (Dalnovan) getApplication();
        // One event is sent here before the request, with the same category, action and label as
        // the result events below.
        mTracker = application.getDefaultTracker();
        // [END shared_tracker]
        // Event
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("API call")
                .setAction("persistMobileToken")
                .setLabel("A0054")
                .setValue(100)
                .build());

        RequestParams params = new RequestParams();
        params.put("token", token);
        params.put("app_version", "11.3.5");
        params.put("os_version", Build.VERSION.RELEASE);
        params.put("device_type", "Android");
        if (!userId.isEmpty()) {
            params.put("user_id", userId);
        }
        params.put("device_id", device_id);
        // The app name is sent in lower case.
        params.put("app_name", "Joispot".toLowerCase());
        params.put("device_model", device_model);
        params.put("op", "persistMobileToken");
        params.put("lang", persistLangHelper.getCurrentPersistLang());
        // The handler's two onFailure overloads cover an error body that parsed as JSON and one
        // that arrived as plain text; both report value 400.
        AndroidAsyncHttp.post(this, getString(R.string.mobile_api_url), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("API call")
                        .setAction("persistMobileToken")
                        .setLabel("A0054")
                        .setValue(100)
                        .build());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("API call")
                        .setAction("persistMobileToken")
                        .setLabel("A0054")
                        .setValue(400)
                        .build());
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("API call")
                        .setAction("persistMobileToken")
                        .setLabel("A0054")
                        .setValue(400)
                        .build());
            }
        });
    }
}
