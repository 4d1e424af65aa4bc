/*
 * Robolectric tests that drive the app's real activities through whole sign-in journeys against
 * the in-process BackendServer, using Screens to wait on the main looper and to read the
 * activities the app starts. Every test begins from Screens.fresh() and ends by closing and
 * releasing the database helper and setting the default locale back to US. The static steps below
 * (db, signInScreen, type, requestCode, answerPermission, started, signedUp, picture, lang) are
 * also used by SignInRulesTest through static imports. Changes to their behaviour therefore affect
 * both classes. The tests cover the launcher's version check, SMS and missed-call sign-in,
 * finishing sign-up with a photo, the first sync and switching language.
 */
package com.dalnovan.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnovan.app.helper.DatabaseHelper;
import com.dalnovan.app.helper.LocaleHelper;
import com.dalnovan.app.model.Locations;
import com.dalnovan.app.model.UserDetail;
import com.dalnovan.app.view.AppLanguagePreferenceActivity;
import com.dalnovan.app.view.LauncherActivity;
import com.dalnovan.app.view.LoginActivity;
import com.dalnovan.app.view.MainActivity;
import com.dalnovan.app.view.SettingsActivity;
import com.dalnovan.app.view.SplashActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import backend.BackendServer;
import backend.UserRecord;

import static com.dalnovan.app.MainScreenSteps.app;
import static com.dalnovan.app.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, sign-in, first sync and language, each run as its user runs it. */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

    @Before
    public void setUp() throws Exception {
        Screens.fresh();
    }

    @After
    public void tearDown() {
        // The helper is closed through db() before its instance is released, because calling db()
        // after the release would go through getHelper again rather than reach the helper this
        // test used.
        db().close();
        DatabaseHelper.releaseInstance();
        // The language tests switch the app to Hindi or Marathi; resetting the default here keeps
        // that choice from carrying into the next test.
        Locale.setDefault(Locale.US);
    }

    // ---- Steps shared with SignInRulesTest ----

    static DatabaseHelper db() {
        // Steps and assertions reach the database through the same application context the screens
        // use, so they read exactly the rows the app wrote.
        return DatabaseHelper.getHelper(app());
    }

    /** The sign-in screen as the app opens it when no one is signed in. */
    static LoginActivity signInScreen() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // setup() returns before the form may be built, so this waits up to 10000 ms for the
        // number field; returning earlier would let callers look up views that are not there yet.
        Screens.runUntil(() -> login.findViewById(R.id.txtMobileNumber) != null, 10000);
        return login;
    }

    /**
     * Sets the text directly rather than sending key presses, so callers must tap the screen's
     * button themselves for anything to happen.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Types the number and taps Request OTP; returns once the code screen shows. */
    static void requestCode(LoginActivity login, String mobile) {
        type(login, R.id.txtMobileNumber, mobile);
        tap(login, R.string.str_signin_request_otp);
        // The code field appears inside the same activity, so its presence is how the step knows
        // the request reached the backend and the screen switched.
        Screens.runUntil(() -> login.findViewById(R.id.txtVerificationCode) != null, 10000);
    }

    /** Lets Dexter's own screen come up and answer, as it does on a device. */
    static void answerPermission() {
        // A one-slot array lets the waiting lambda keep the intent it took, since nextStarted
        // hands each started intent out once.
        Intent[] started = new Intent[1];
        Screens.runUntil(() -> (started[0] = Screens.nextStarted()) != null, 5000);
        Intent dexter = started[0];
        assertEquals("com.karumi.dexter.DexterActivity", dexter.getComponent().getClassName());
        // Building DexterActivity from the app's own intent lets the permission flow finish on its
        // own; callers grant the permission beforehand so it is answered as granted.
        Robolectric.buildActivity(com.karumi.dexter.DexterActivity.class, dexter).setup();
    }

    /** Waits for the app to start this activity, passing over what the main screen starts on its own (ads, permissions). */
    static Intent started(Class<? extends Activity> type) {
        Intent[] found = new Intent[1];
        Screens.runUntil(() -> {
            // Drains started intents until one names the wanted class; each non-matching one (an
            // ad or permission screen) is consumed and dropped, so it is not seen again by later
            // waits.
            for (Intent next; found[0] == null && (next = Screens.nextStarted()) != null; ) {
                found[0] = type.getName().equals(next.getComponent().getClassName()) ? next : null;
            }
            return found[0] != null;
        }, 10000);
        return found[0];
    }

    /** A user signed up at the backend by code, stored on the device as sign-in leaves it. */
    static UserRecord signedUp(String mobile) throws Exception {
        BackendServer backend = BackendServer.get();
        // The OTP must be requested first, because the signup call below passes the code the
        // backend recorded for this number in that request.
        Screens.post("api/auth", "op", "send_otp", "country_code", "91", "mobile_number", mobile);
        JSONObject data = Screens.post("api/auth", "op", "signup", "country_code", "91", "mobile_number", mobile,
                "verification_code", backend.lastOtp(mobile)).getJSONObject("data");
        // Fields are stored in the order UserDetail's constructor takes them, with an empty sixth
        // value, matching what a real sign-in leaves; the test user then counts as signed in
        // without going through the screens.
        db().insertUserDetails(new UserDetail(data.getString("c"), data.getString("profile_display_name"),
                data.getString("k"), data.getString("profile_pic_url"), data.getString("user_name"), "",
                data.getString("joispot_users_info_id")));
        return backend.user(mobile);
    }

    /** A picture file of this size, as a camera or gallery leaves it. */
    static File picture(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        // The bytes are always JPEG at quality 90 whatever the file is named, so a file called
        // party.gif still holds JPEG data.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    static String lang(String op) {
        // Reads the lang parameter of the last request the backend received for this op, so it
        // only reflects requests already made.
        return BackendServer.get().lastParams(op).get("lang");
    }

    // ---- The jobs ----

    @Test
    public void startAsksTheVersionCachesItAndOpensSignIn() {
        Robolectric.buildActivity(LauncherActivity.class).setup();
        LoginActivity login = Screens.open(LoginActivity.class, 10000);

        // The launcher cached the version the backend served; the timestamp is in seconds, and an
        // age under 60 s shows the row was written during this run rather than left over.
        assertEquals("11.3.5", db().getAppVersionData().getAppVersion());
        long age = System.currentTimeMillis() / 1000 - Long.parseLong(db().getAppVersionData().getTimestamp());
        assertTrue(age >= 0 && age < 60);
        // With no language chosen the version check is sent as english.
        assertEquals("english", lang("checkAppVersion"));
        Screens.runUntil(() -> login.findViewById(R.id.txtMobileNumber) != null, 10000);
        assertTrue(Screens.visibleTexts(Screens.root(login))
                .contains(login.getString(R.string.str_signin_request_otp)));
    }

    @Test
    public void smsCodeSignsInANewUserAndAsksForTheName() {
        LoginActivity login = signInScreen();
        requestCode(login, "9730000001");

        // The code screen shows the number with the +91 prefix, while the preference below keeps
        // only the ten digits.
        assertEquals("+91 9730000001", ((TextView) login.findViewById(R.id.lblMobileNumber)).getText().toString());
        type(login, R.id.txtVerificationCode, BackendServer.get().lastOtp("9730000001"));
        tap(login, R.string.str_signin_verify);
        Screens.runUntil(() -> login.findViewById(R.id.txtFirstName) != null, 10000);

        UserRecord user = BackendServer.get().user("9730000001");
        UserDetail stored = db().getUserDetail();
        assertEquals(user.k, stored.getK());
        assertEquals(user.c, stored.getC());
        // The 10 numeric suffix of the number is stored on its own under keyMobileNumber, with no
        // country code.
        assertEquals("9730000001", app().getSharedPreferences("mobileNumber", Context.MODE_PRIVATE)
                .getString("keyMobileNumber", ""));
    }

    @Test
    public void missedCallSignsIn() throws Exception {
        BackendServer backend = BackendServer.get();
        // missed_call is the backend's live catalogue entry, so setting enabled changes what the
        // app is served on its next request.
        JSONObject missedCall = backend.catalogue.data.getJSONObject("missed_call");
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE))
                .setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        // The flag is on only while the screen is built and is reset in finally, even if setup
        // throws, so later tests get the default SMS flow; the screen has already decided to offer
        // missed call by then.
        missedCall.put("enabled", 1);
        LoginActivity login;
        try {
            login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            Screens.runUntil(() -> login.findViewById(R.id.btnProceed) != null, 10000);
        } finally {
            missedCall.put("enabled", 0);
        }

        type(login, R.id.txtMobileNumber, "9730000002");
        login.findViewById(R.id.btnProceed).performClick();
        answerPermission();
        Screens.runUntil(() -> login.findViewById(R.id.btnVerify).getVisibility() == View.VISIBLE, 10000);
        // After the permission answer the app dials the backend's callback number itself, e.g.
        // tel: followed by callback_number.
        Intent call = Screens.nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + missedCall.getString("callback_number"), call.getDataString());

        // The backend records the call from this number; only after that does Verify sign the user
        // in.
        backend.missedCall("9730000002");
        login.findViewById(R.id.btnVerify).performClick();
        Screens.runUntil(() -> login.findViewById(R.id.txtFirstName) != null, 10000);
        assertEquals(backend.user("9730000002").c, db().getUserDetail().getC());
    }

    /** On the finish-sign-up form, picks this picture from the gallery. */
    static void pickFromGallery(LoginActivity login, File image) {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        login.findViewById(R.id.btnAddProfilePic).performClick();
        // Item 1 of the photo choice is checked against the second entry of str_arr_photo_options
        // before it is clicked, so a reordered list fails here rather than opening the wrong
        // source.
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        ListView options = choice.getListView();
        assertEquals(login.getResources().getStringArray(R.array.str_arr_photo_options)[1],
                options.getAdapter().getItem(1).toString());
        options.performItemClick(null, 1, 1);
        answerPermission();
        ShadowActivity.IntentForResult picker = shadowOf(login).getNextStartedActivityForResult();
        // The app starts a chooser; the gallery request is the GET_CONTENT intent wrapped in its
        // EXTRA_INTENT.
        Intent pick = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The result is delivered against the chooser intent, since that is the request the
        // activity is waiting on.
        shadowOf(login).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
    }

    @Test
    public void completeSignUpSetsThePhotoAndTheName() throws Exception {
        LoginActivity login = signInScreen();
        UserRecord user = signedUp("9730000003");
        login.showCompleteSignUp();
        Screens.runUntil(() -> login.findViewById(R.id.txtFirstName) != null, 10000);

        pickFromGallery(login, picture(new File(app().getExternalFilesDir(null), "my photo.jpg"), 3000, 2000));
        // The add-photo button disappears once the upload finishes; 20000 ms allows for scaling a
        // 3000x2000 picture.
        Screens.runUntil(() -> login.findViewById(R.id.btnAddProfilePic).getVisibility() == View.GONE, 20000);

        Bitmap uploaded = BitmapFactory.decodeByteArray(user.picture, 0, user.picture.length);
        // A 3000 px wide picture reaches the backend 1500 px wide.
        assertEquals(1500, uploaded.getWidth());
        type(login, R.id.txtFirstName, "Asha");
        type(login, R.id.txtLastName, "Patil");
        tap(login, R.string.str_signin_finish);
        // Finishing the form opens the splash screen, and the name is saved both on the device and
        // at the backend as first and last name joined by a space.
        Screens.open(SplashActivity.class, 10000);
        assertEquals("Asha Patil", db().getUserDetail().getDisplayName());
        assertEquals("Asha Patil", user.displayName);
    }

    /** A picture the server refuses is reported, and the form is free again for another. */
    @Test
    public void refusedPhotoLeavesTheFormUsable() throws Exception {
        LoginActivity login = signInScreen();
        signedUp("9730000007");
        login.showCompleteSignUp();
        Screens.runUntil(() -> login.findViewById(R.id.txtFirstName) != null, 10000);

        // The file is named .gif although picture() writes JPEG bytes, and this upload is refused.
        pickFromGallery(login, picture(new File(app().getExternalFilesDir(null), "party.gif"), 800, 600));
        Screens.runUntil(() -> "Only JPG and PNG pictures can be uploaded.".equals(ShadowToast.getTextOfLatestToast()), 20000);
        // After the refusal the progress dialog is gone and the add-photo button is shown again,
        // so the user can pick another picture.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, login.findViewById(R.id.btnAddProfilePic).getVisibility());
    }

    @Test
    public void firstSyncStoresEverySectionRemovesInactiveLocationsAndOpensMain() throws Exception {
        Screens.signedIn("9730000004", "Ravi", "Kale");
        // Location at index 3 is marked inactive only for this sync and restored in finally, so
        // other tests see it active.
        JSONObject closed = BackendServer.get().catalogue.data.getJSONArray("locations").getJSONObject(3);
        closed.put("is_active", "0");
        MainActivity main;
        try {
            main = Screens.synced();
        } finally {
            closed.put("is_active", "1");
        }

        List<String> stored = new ArrayList<>();
        for (Locations location : db().getLocationsForTicket(0, 0)) {
            stored.add(location.getAvailability_id());
        }
        // The active locations 1001 to 1003 were stored, and the inactive one was left out.
        assertTrue(stored.containsAll(List.of("1001", "1002", "1003")));
        assertFalse(stored.contains(closed.getString("availability_id")));
        assertEquals("JOISPOT", db().getProductCode("3"));
        assertEquals(1, db().getServices().size());
        assertEquals("Slow speed", db().getTicketSubjects().get(2).getTicketSubject());
        assertEquals("0.00", db().getWalletAmount());
        assertFalse(db().getControlParams().isEmpty());
        assertTrue(app().getSharedPreferences("loginComplete", Context.MODE_PRIVATE).getBoolean("keyLoginComplete", false));
        assertFalse(app().getSharedPreferences("SyncDate", Context.MODE_PRIVATE).getString("lastSyncDate", "").isEmpty());
        // Completing the first sync leaves three alarms scheduled.
        assertEquals(3, shadowOf(app().getSystemService(android.app.AlarmManager.class)).getScheduledAlarms().size());
        assertFalse(main.isFinishing());
    }

    @Test
    public void languageToggleOnSignInRestartsInHindi() {
        LoginActivity login = signInScreen();
        // Choosing Hindi on the sign-in screen saves hi, switches the app's locale and finishes
        // the screen so it can be rebuilt.
        login.findViewById(R.id.rdoLanguageHindi).performClick();

        assertTrue(login.isFinishing());
        assertEquals("hi", LocaleHelper.getLanguage(app()));
        assertEquals("hi", app().getResources().getConfiguration().locale.getLanguage());
        // The launcher is restarted from the intent the finished screen started, as a device would
        // relaunch it.
        Robolectric.buildActivity(LauncherActivity.class, Screens.nextStarted()).setup();
        LoginActivity again = Screens.open(LoginActivity.class, 10000);
        assertEquals("hindi", lang("checkAppVersion"));
        Screens.runUntil(() -> again.findViewById(R.id.txtMobileNumber) != null, 10000);
        assertTrue(((android.widget.RadioButton) again.findViewById(R.id.rdoLanguageHindi)).isChecked());
        assertEquals("hi", again.getResources().getConfiguration().locale.getLanguage());
        // The visible text is now the Hindi Request OTP label, and both later requests carry
        // hindi.
        assertNotNull(Screens.withText(Screens.root(again), "OTP मंगाएँ"));
        requestCode(again, "9730000005");
        assertEquals("hindi", lang("send_otp"));
    }

    @Test
    public void languageInSettingsRestartsInMarathi() {
        Screens.signedIn("9730000006", "Meera", "Joshi");
        MainActivity main = Screens.synced();
        main.onOpenSettings(null);
        ShadowActivity.IntentForResult settingsRequest = shadowOf(main).getNextStartedActivityForResult();
        org.robolectric.android.controller.ActivityController<SettingsActivity> settings =
                Robolectric.buildActivity(SettingsActivity.class, settingsRequest.intent).setup();
        ListView list = settings.get().findViewById(android.R.id.list);
        // The settings list fills asynchronously; item 3 of its four rows opens the language
        // screen.
        Screens.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4, 5000);
        list.performItemClick(null, 3, 3);
        AppLanguagePreferenceActivity language = Robolectric.buildActivity(AppLanguagePreferenceActivity.class,
                started(AppLanguagePreferenceActivity.class)).setup().get();
        language.findViewById(R.id.layMarathiContainer).performClick();

        assertTrue(language.isFinishing());
        assertEquals("mr", LocaleHelper.getLanguage(app()));
        // Pausing and resuming settings makes it notice the new language and finish, handing its
        // result code back to the main screen.
        settings.pause().resume();
        assertTrue(settings.get().isFinishing());
        // Passing that result code to the main screen makes it finish and restart the app from the
        // launcher, which goes through sign-in to the main screen in Marathi.
        shadowOf(main).receiveResult(settingsRequest.intent, shadowOf(settings.get()).getResultCode(), null);
        assertTrue(main.isFinishing());
        Robolectric.buildActivity(LauncherActivity.class, started(LauncherActivity.class)).setup();
        Robolectric.buildActivity(LoginActivity.class, started(LoginActivity.class)).setup();
        assertEquals("marathi", lang("checkAppVersion"));
        MainActivity again = Screens.open(MainActivity.class, 10000);
        Screens.runUntil(() -> Screens.withText(Screens.root(again), "जवळची ठिकाणे शोधा") != null, 10000);
    }
}
