package com.dalnovan.app;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalnovan.app.helper.DatabaseHelper;
import com.evernote.android.job.JobApi;
import com.evernote.android.job.JobManager;
import com.karumi.dexter.Dexter;
import android.support.v4.content.LocalBroadcastManager;
import com.dalnovan.app.model.UserDetail;
import com.dalnovan.app.view.MainActivity;
import com.dalnovan.app.view.SplashActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import backend.UserRecord;

import static org.robolectric.Shadows.shadowOf;

/** What the tests and the start share: the backend, the main looper, the screens that open. */
public final class Screens {
    private Screens() {
    }

    public static BackendServer backend() {
        return BackendServer.start();
    }

    /**
     * Each test has an application of its own, but Dexter 2, android-job, LocalBroadcastManager and
     * the database helper keep the first one's in static fields: they are cleared and the app started again on this
     * one. The backend starts afresh too, with the catalogue as its file has it and no users.
     */
    public static void fresh() {
        DatabaseHelper.releaseInstance();
        for (JobApi api : JobApi.values()) {
            api.invalidateCachedProxy();
        }
        try {
            for (Field instance : new Field[]{Dexter.class.getDeclaredField("instance"),
                    JobManager.class.getDeclaredField("instance"), LocalBroadcastManager.class.getDeclaredField("mInstance")}) {
                instance.setAccessible(true);
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        RuntimeEnvironment.getApplication().onCreate();
        BackendServer.stop();
        BackendServer.start();
    }

    /** Posts a form to the backend as the app would, and returns its JSON reply. */
    public static JSONObject post(String path, String... namesAndValues) {
        try {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i < namesAndValues.length; i += 2) {
                form.append(i == 0 ? "" : "&").append(namesAndValues[i]).append('=')
                        .append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
            }
            return new JSONObject(postForm(path, form.toString()));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Posts this form body to the backend, as the app or a WebView's page would, and returns the reply. */
    public static String postForm(String path, String body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(BackendServer.BASE_URL + path).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                in.transferTo(reply);
            }
            return reply.toString("UTF-8");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A user signed up at the backend by code and named, and signed in on this device as
     * LoginActivity leaves it after a right code: the user stored, the login time kept.
     */
    public static UserRecord signedIn(String mobile, String firstName, String lastName) {
        BackendServer backend = backend();
        post("api/auth", "op", "send_otp", "country_code", "91", "mobile_number", mobile, "type", "register");
        JSONObject data = post("api/auth", "op", "signup", "country_code", "91", "mobile_number", mobile,
                "verification_code", backend.lastOtp(mobile)).optJSONObject("data");
        UserRecord user = backend.user(mobile);
        post("api/profile", "op", "update_user_profile", "c", user.c, "k", user.k,
                "first_name", firstName, "last_name", lastName);
        Context context = RuntimeEnvironment.getApplication();
        DatabaseHelper.getHelper(context).insertUserDetails(new UserDetail(user.c, firstName + " " + lastName,
                user.k, data.optString("profile_pic_url"), user.userName, "", user.userInfoId));
        context.getSharedPreferences("lastLoginTs", Context.MODE_PRIVATE).edit()
                .putLong("keyLastLoginTs", System.currentTimeMillis()).apply();
        context.getSharedPreferences("mobileNumber", Context.MODE_PRIVATE).edit()
                .putString("keyMobileNumber", mobile).apply();
        return user;
    }

    /** Runs the splash screen's first sync, as after sign-in, and opens the main screen it leads to. */
    public static MainActivity synced() {
        Robolectric.buildActivity(SplashActivity.class, new Intent().putExtra("showMessage", false)
                .putExtra("message", "")).setup();
        return open(MainActivity.class, 30000);
    }

    /** Runs the main looper, as Android would, until the condition holds (the server's replies arrive on other threads). */
    public static void runUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMs + " ms");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for this long. */
    public static void runFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        runUntil(() -> System.currentTimeMillis() >= end, ms + 1000);
    }

    /** The next activity the app started, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Waits for the app to start one of its activities (passing over what it hands to other apps,
     * such as a chooser) and creates it as Android would.
     */
    public static <T extends Activity> T open(Class<T> expected, long timeoutMs) {
        Intent[] started = new Intent[1];
        runUntil(() -> (started[0] = nextStarted()) != null && started[0].getComponent() != null, timeoutMs);
        if (!started[0].getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("started " + started[0].getComponent().getClassName() + ", not " + expected.getName());
        }
        return Robolectric.buildActivity(expected, started[0]).setup().get();
    }

    /** The shown view in this tree that reads this text, or null. */
    public static View withText(View root, String text) {
        if (!root.isShown()) {
            return null;
        }
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps what shows this text as the user does: the innermost clickable view around it. */
    public static void tap(View root, String text) {
        View view = withText(root, text);
        if (view == null) {
            throw new AssertionError("no " + text + " in " + visibleTexts(root));
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** Taps what shows this string in the activity's window, as the user does. */
    public static void tap(Activity activity, int textId) {
        tap(root(activity), activity.getString(textId));
    }

    /** The activity's whole window, where the user sees its views and dialogs' owners. */
    public static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /**
     * A camera app on the device, with the permissions it needs granted. The app targets SDK 23, so
     * Android has its media scanner look at the file:// target first: here the scanner answers
     * with the file itself.
     */
    public static void cameraApp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "CaptureActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
    }

    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The texts a user sees in this view tree, in order. */
    public static List<String> visibleTexts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
