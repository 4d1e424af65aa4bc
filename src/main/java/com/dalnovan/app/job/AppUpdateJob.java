/*
 * Checks on a schedule whether a newer app version is available and posts a store notification
 * when it is. onRunJob starts fetchAppVersion, then blocks on a one-count latch until a response
 * path, or checkAppVersion's not-stale branch, counts it down. A successful fetch stores the
 * server data and calls checkAppVersion. That method refetches when the stored row is missing or
 * stale, and otherwise may notify and reschedules seven days ahead at 08:00. Failed fetches
 * reschedule for the next day at 08:00. The static mCtx and dbHelper are shared with the static
 * scheduleJob.
 */
package com.dalnovan.app.job;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.google.gson.Gson;
import com.dalnovan.app.R;
import com.dalnovan.app.helper.DatabaseHelper;
import com.dalnovan.app.helper.PersistLangHelper;
import com.dalnovan.app.model.AppVersionDataModel;
import com.dalnovan.app.model.CodeLog;
import com.dalnovan.app.network.AndroidAsyncHttp;
import com.dalnovan.app.util.TrackEventsUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.Calendar;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUpdateJob extends Job {
    /**
     * Used as the job tag for JobRequest, as the key AutoWeeklyAppUpdation matches, and as the
     * source name in every CodeLog entry.
     */
    public static final String TAG = "appUpdateJob";
    /**
     * Static so that the static scheduleJob can use it; each instance method reassigns it from the
     * current context before use.
     */
    private static DatabaseHelper dbHelper;
    /**
     * Holds a count of one, so onRunJob resumes on the first countDown from any callback path or
     * from checkAppVersion.
     */
    private CountDownLatch countDownLatch;
    private PersistLangHelper persistLangHelper;
    /**
     * Static, and set by onRunJob, checkAppVersion and fetchAppVersion; scheduleJob reads whatever
     * value was stored last, so one of those must have run first in this process.
     */
    private static Context mCtx;

    @NonNull
    @Override
    protected Result onRunJob(@NonNull Params params){
        mCtx = getContext();
        dbHelper = DatabaseHelper.getHelper(mCtx);
        // Must be set before fetchAppVersion, which reads it for the lang request parameter.
        persistLangHelper = new PersistLangHelper(mCtx);
        // A fresh latch for each run, so a latch already counted down by an earlier run cannot
        // release this one.
        countDownLatch = new CountDownLatch(1);

        dbHelper.insertCodeLog(new CodeLog(TAG, "onRunJob() invoked"));
        TrackEventsUtil.trackEvent(mCtx, "Job execution", "onRunJob() invoked", "J0001", -1);
        // Only posts the request and returns; the outcome is handled in the response handler's
        // callbacks.
        fetchAppVersion();

        // Block until the asynchronous version request has finished
        try {
            // Without this wait the job would return before the response is handled. If
            // interrupted, the trace is printed and the job still returns SUCCESS.
            countDownLatch.await ();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        dbHelper.insertCodeLog(new CodeLog(TAG, "onRunJob() returned SUCCESS"));
        TrackEventsUtil.trackEvent(mCtx, "Job execution", "onRunJob() returned SUCCESS", "J0002", -1);
        // SUCCESS is returned whatever the response was; later runs come from the scheduleJob
        // calls in the handlers, not from a library retry.
        return Result.SUCCESS;
    }

    /**
     * The argument is a delay from now in milliseconds, not a wall-clock time; callers pass a
     * target time minus the current time. The creator builds a new AppUpdateJob for this tag when
     * the job fires.
     */
    public static void scheduleJob(long scheduledTimeInMs){
        dbHelper = DatabaseHelper.getHelper(mCtx);

        dbHelper.insertCodeLog(new CodeLog(TAG, "scheduleJob"));

        new JobRequest.Builder(TAG)
                .setExact(scheduledTimeInMs)
                .build()
                .schedule();
        TrackEventsUtil.trackEvent(mCtx, "Job execution", "scheduleJob() invoked", "J0003", -1);
    }

    public void checkAppVersion() {
        mCtx = getContext();
        dbHelper = DatabaseHelper.getHelper(mCtx);

        dbHelper.insertCodeLog(new CodeLog(TAG, "checkAppVersion requested"));
        TrackEventsUtil.trackEvent(mCtx, "Job execution", "checkAppVersion() invoked", "J0005", -1);

        // The stored server row decides between refetching and comparing versions.
        AppVersionDataModel appVersionDataModel = dbHelper.getAppVersionData();

        // With no stored row, it fetches; a successful fetch calls this method again.
        if (appVersionDataModel == null) {
            dbHelper.insertCodeLog(new CodeLog(TAG, "checkAppVersion appVersionDataModel is null"));
            fetchAppVersion();
        } else {
            SharedPreferences sharedPreferences = mCtx.getSharedPreferences("updateCheckDays", 0);
            // Threshold in days from the "updateCheckDays" preferences file, 2 when the key is
            // unset.
            int updateCheckDays = sharedPreferences.getInt("keyUpdateCheckDays", 2);

            // The stored timestamp is in seconds; non-numeric text throws NumberFormatException.
            long dbTimestamp = Long.parseLong(appVersionDataModel.getTimestamp());
            Calendar calendar = Calendar.getInstance();
            long currentTimestamp = calendar.getTimeInMillis() / 1000;

            // Seconds are turned back into milliseconds and divided by a day, which truncates: 47
            // hours gives 169,200,000 / 86,400,000 = 1 day, below the default of 2, so no refetch.
            long differenceInMillis = (currentTimestamp - dbTimestamp) * 1000;
            long secondsInMilli = 1000;
            long daysInMilli = secondsInMilli * 60 * 60 * 24;
            long differenceInDays = differenceInMillis / daysInMilli;

            if (differenceInDays >= updateCheckDays) {
                dbHelper.insertCodeLog(new CodeLog(TAG, "checkAppVersion differenceInDays >= updateCheckDays"));
                fetchAppVersion();
            } else {
                // Compares the built-in version string with the stored server version; -1 means
                // the built-in one is older.
                int versionCheckResult = versionCompare("11.3.5", appVersionDataModel.getAppVersion());
                String isUpdate = appVersionDataModel.getIsUpdate();

                // Notifies only when the app is older and the server's update flag is "1",
                // compared ignoring case.
                if (versionCheckResult == -1 && isUpdate.equalsIgnoreCase("1")) {
                    persistLangHelper = new PersistLangHelper(mCtx);
                    dbHelper.insertCodeLog(new CodeLog(TAG, "checkAppVersion version is outdated"));

                    mCtx = getContext();
                    String appPackageName = mCtx.getPackageName();

                    PendingIntent pi;
                    // Tapping the notification opens the store page for this package name through
                    // this intent.
                    pi = PendingIntent.getActivity(
                            mCtx, 0,
                            new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)),
                            0
                    );

                    NotificationManager notificationManager = (NotificationManager) mCtx.getSystemService(mCtx.NOTIFICATION_SERVICE);
                    final String NOTIFICATION_CHANNEL_ID = "appUpdateJobChannelId";

                    // Notification channels exist only from API 26; on older releases
                    // NotificationCompat ignores the channel id given to the builder.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel notificationChannel = new NotificationChannel(
                                NOTIFICATION_CHANNEL_ID, "App Update Notification", NotificationManager.IMPORTANCE_HIGH
                        );
                        notificationManager.createNotificationChannel(notificationChannel);

                        dbHelper.insertCodeLog(new CodeLog(TAG, "checkAppVersion Build.VERSION.SDK_INT >= Build.VERSION_CODES.O"));
                        TrackEventsUtil.trackEvent(mCtx, "Job execution", "checkAppVersion()checkAppVersion sdk > oreo", "J0006", -1);
                    }

                    String appName = mCtx.getString(R.string.app_name);
                    String newVersionAvailable = mCtx.getString(R.string.str_new_version_update_available);
                    // Auto-cancel removes the notification when tapped; local-only keeps it off
                    // bridged devices.
                    Notification notification = new NotificationCompat.Builder(mCtx, NOTIFICATION_CHANNEL_ID)
                            .setContentTitle(appName)
                            .setContentText(newVersionAvailable)
                            .setAutoCancel(true)
                            .setContentIntent(pi)
                            .setShowWhen(true)
                            .setSmallIcon(R.drawable.ic_notification_small)
                            .setLocalOnly(true)
                            .build();

                    // A random id means a new notification does not replace an earlier one, unless
                    // the ids happen to match.
                    NotificationManagerCompat.from(getContext())
                            .notify(new Random().nextInt(), notification);

                    dbHelper.insertCodeLog(new CodeLog(TAG, "checkAppVersion notification is fired"));
                    TrackEventsUtil.trackEvent(mCtx, "Job execution", "checkAppVersion notification is fired sucessfully", "J0007", -1);
                }

                // Releases onRunJob in this branch whether or not a notification was posted.
                countDownLatch.countDown();
                // Example: run on Monday at 20:00 gives next Monday at 08:00:00.000, a delay of
                // 6.5 days, 561,600,000 ms.
                calendar.add(Calendar.DATE, 7);
                calendar.set(Calendar.HOUR_OF_DAY, 8);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);

                long afterSevenDays = calendar.getTimeInMillis();
                long currentTs = System.currentTimeMillis();
                long scheduleJobForSevenDay = afterSevenDays - currentTs;

                scheduleJob(scheduleJobForSevenDay);

                dbHelper.insertCodeLog(new CodeLog(TAG, "checkAppVersion scheduleJob after 7 days"));
                TrackEventsUtil.trackEvent(mCtx, "Job execution", "checkAppVersion scheduleJob after 7 days", "J0008", -1);
            }
        }
    }

    /**
     * Posts the version query and routes each outcome to a store-and-check path or a next-day
     * reschedule, counting down the latch on each failure path.
     */
    public void fetchAppVersion() {
        mCtx = getContext();
        dbHelper = DatabaseHelper.getHelper(mCtx);

        dbHelper.insertCodeLog(new CodeLog(TAG, "fetchAppVersion invoked"));
        TrackEventsUtil.trackEvent(mCtx, "Job execution", "fetchAppVersion() invoked", "J0004", -1);

        RequestParams params = new RequestParams();
        // The same literal version string that checkAppVersion passes to versionCompare.
        params.put("app_version", "11.3.5");
        params.put("os_version", "Android");
        params.put("app_name", "Joispot".toLowerCase());
        params.put("op", "checkAppVersion");
        // Requires persistLangHelper to be set, which onRunJob does before calling this method.
        params.put("lang", persistLangHelper.getCurrentPersistLang());

        // The endpoint URL comes from a string resource; the callbacks run when the response is
        // complete.
        AndroidAsyncHttp.post(mCtx, mCtx.getString(R.string.mobile_api_url), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    String result = response.getString("result");

                    if (result.equals("success")) {
                        JSONObject data = response.getJSONObject("data");
                        Gson gson = new Gson();
                        // Gson maps the "data" object onto the model fields.
                        AppVersionDataModel appVersionDataModel = gson.fromJson(data.toString(), AppVersionDataModel.class);

                        dbHelper.insertAppVersionData(appVersionDataModel);

                        dbHelper.insertCodeLog(new CodeLog(TAG, "fetchAppVersion success"));
                        TrackEventsUtil.trackEvent(mCtx, "API call", "checkAppVersion for launcher", "A0060", 200);
                        // checkAppVersion then either fetches again or counts down the latch and
                        // reschedules.
                        checkAppVersion();
                    } else {
                        dbHelper.insertCodeLog(new CodeLog(TAG, "fetchAppVersion error"));
                        TrackEventsUtil.trackEvent(mCtx, "API call", "checkAppVersion for launcher", "A0060", 300);

                        // Example: at 20:00 the target is tomorrow at 08:00:00, about 12 hours,
                        // 43,200,000 ms ahead.
                        Calendar calendar = Calendar.getInstance();
                        calendar.add(Calendar.DATE, 1);
                        calendar.set(Calendar.HOUR_OF_DAY, 8);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);

                        long calInTs = calendar.getTimeInMillis();
                        long currentTs = System.currentTimeMillis();
                        long scheduleJobForOneDay = calInTs - currentTs;

                        // Counted down before scheduling, so onRunJob may return while the new
                        // request is being built.
                        countDownLatch.countDown();
                        scheduleJob(scheduleJobForOneDay);

                        dbHelper.insertCodeLog(new CodeLog(TAG, "fetchAppVersion error scheduleJob after 1 day"));
                        TrackEventsUtil.trackEvent(mCtx, "Job execution", "fetchAppVersion failure", "J0009", -1);
                    }
                } catch (JSONException | RuntimeException e) {
                    e.printStackTrace();

                    dbHelper.insertCodeLog(new CodeLog(TAG, "fetchAppVersion JSONException"));

                    countDownLatch.countDown();
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.DATE, 1);
                    calendar.set(Calendar.HOUR_OF_DAY, 8);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    long currentTs = System.currentTimeMillis();

                    long afterOneDay = calendar.getTimeInMillis();
                    long scheduleJobForOneDay = afterOneDay - currentTs;

                    scheduleJob(scheduleJobForOneDay);

                    dbHelper.insertCodeLog(new CodeLog(TAG, "fetchAppVersion JSONException scheduleJob after 1 day"));
                }
            }

            // Runs when the request fails with a JSON error body; tracking records 400 whatever
            // statusCode was.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                dbHelper.insertCodeLog(new CodeLog(TAG, "fetchAppVersion failure"));

                countDownLatch.countDown();
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DATE, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 8);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                long currentTs = System.currentTimeMillis();

                long afterOneDay = calendar.getTimeInMillis();
                long scheduleJobForOneDay = afterOneDay - currentTs;

                scheduleJob(scheduleJobForOneDay);
                dbHelper.insertCodeLog(new CodeLog(TAG, "fetchAppVersion failure scheduleJob after 1 day"));
                TrackEventsUtil.trackEvent(mCtx, "Job execution", "fetchAppVersion failure", "J0009", -1);
                TrackEventsUtil.trackEvent(mCtx, "API call", "checkAppVersion for launcher", "A0060", 400);
            }

            // Runs when the request fails with a non-JSON body or no body; the handling matches
            // the JSON failure path.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                dbHelper.insertCodeLog(new CodeLog(TAG, "fetchAppVersion failure"));

                countDownLatch.countDown();
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.DATE, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 8);
                calendar.set(Calendar.MINUTE, 0);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                long currentTs = System.currentTimeMillis();

                long afterOneDay = calendar.getTimeInMillis();
                long scheduleJobForOneDay = afterOneDay - currentTs;

                scheduleJob(scheduleJobForOneDay);
                dbHelper.insertCodeLog(new CodeLog(TAG, "fetchAppVersion failure scheduleJob after 1 day"));
                TrackEventsUtil.trackEvent(mCtx, "Job execution", "fetchAppVersion failure", "J0009", -1);
                TrackEventsUtil.trackEvent(mCtx, "API call", "checkAppVersion for launcher", "A0060", 400);
            }
        });
    }

    /**
     * Returns -1, 0 or 1 as str1 is older than, equal to or newer than str2, comparing
     * dot-separated parts numerically.
     */
    public int versionCompare(String str1, String str2) {
        String[] vals1 = str1.split("\\.");
        String[] vals2 = str2.split("\\.");

        int i = 0;

        // Skip the leading parts that are equal in both versions
        while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i])) {
            i++;
        }

        // Example: "11.3.5" against "11.4" stops at index 1, and 3 compared with 4 gives -1.
        if (i < vals1.length && i < vals2.length) {
            // A non-numeric part at the first differing index throws NumberFormatException.
            int diff = Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]));
            return Integer.signum(diff);
        } else {
            // Reached when one version is a prefix of the other: "11.3" against "11.3.0" gives
            // signum(2 - 3) = -1, so the longer one counts as newer.
            return Integer.signum(vals1.length - vals2.length);
        }
    }
}
