/*
 * Robolectric tests of the branches behind start, sign-in and first sync: cached versus refreshed
 * version checks, forced updates, bad numbers and codes, resend limits, missed-call conditions,
 * form validation, photo scaling and refusal, and sync failures. Each test starts from
 * Screens.fresh() and keeps the BackendServer and its live catalogue JSON in fields. Tests change
 * what the app will be served by editing that catalogue, or write state straight into the database
 * and shared preferences, before building an activity. Screen steps shared with SignInJobsTest
 * come in through static imports.
 */
package com.dalnovan.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalnovan.app.model.AppVersionDataModel;
import com.dalnovan.app.model.UserDetail;
import com.dalnovan.app.view.ForceUpdateActivity;
import com.dalnovan.app.view.LauncherActivity;
import com.dalnovan.app.view.LoginActivity;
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
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import backend.UserRecord;

import static com.dalnovan.app.SignInJobsTest.answerPermission;
import static com.dalnovan.app.MainScreenSteps.app;
import static com.dalnovan.app.SignInJobsTest.db;
import static com.dalnovan.app.SignInJobsTest.picture;
import static com.dalnovan.app.SignInJobsTest.requestCode;
import static com.dalnovan.app.SignInJobsTest.signInScreen;
import static com.dalnovan.app.SignInJobsTest.signedUp;
import static com.dalnovan.app.Screens.tap;
import static com.dalnovan.app.SignInJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules, branches and error paths that start, sign-in and the first sync rest on. */
@RunWith(RobolectricTestRunner.class)
public class SignInRulesTest {
    /**
     * One day in seconds, because cached version timestamps and force-update dates are stored in
     * epoch seconds.
     */
    private static final long DAY = 24 * 60 * 60;

    private BackendServer backend;
    private JSONObject catalogue;

    @Before
    public void setUp() throws Exception {
        Screens.fresh();
        backend = Screens.backend();
        // This is the JSON the backend serves from; tests here edit it without putting it back,
        // apart from app_version in the retry test.
        catalogue = backend.catalogue.data;
    }

    @After
    public void tearDown() throws Exception {
        db().close();
    }

    /**
     * Writes a version row as if the check had run ageSeconds ago; e.g. ageSeconds 259200 (3 *
     * DAY) gives a row three days old. forceFrom is the epoch second from which a force update
     * applies.
     */
    private static void cacheVersion(String version, String isUpdate, String forceUpdate, long forceFrom, long ageSeconds) {
        AppVersionDataModel row = new AppVersionDataModel();
        row.setAppVersion(version);
        row.setIsUpdate(isUpdate);
        row.setForceUpdate(forceUpdate);
        row.setForceUpdateEffectiveDate(String.valueOf(forceFrom));
        row.setTimestamp(String.valueOf(System.currentTimeMillis() / 1000 - ageSeconds));
        db().insertAppVersionData(row);
    }

    private static String dialogText(int id) {
        // Reads a text view from whichever dialog the app showed most recently.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /**
     * Enables missed-call sign-in in the served catalogue, sets the SIM state and grants
     * CALL_PHONE; the flag is not reset afterwards.
     */
    private static void useMissedCallFlow(JSONObject catalogue, int simState) throws Exception {
        catalogue.getJSONObject("missed_call").put("enabled", 1);
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setSimState(simState);
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
    }

    private static LoginActivity completeSignUpScreen(String mobile) throws Exception {
        // The sign-in screen is opened before the user is created at the backend, then switched to
        // the finish-sign-up form directly.
        LoginActivity login = signInScreen();
        signedUp(mobile);
        login.showCompleteSignUp();
        Screens.runUntil(() -> login.findViewById(R.id.txtFirstName) != null, 10000);
        return login;
    }

    // ---- The version check ----

    @Test
    public void freshCachedVersionIsUsedWithoutAskingAndOffersTheUpdate() {
        // A 60-second-old row offering an update but no force update.
        cacheVersion("11.4.0", "1", "0", 0, 60);
        Robolectric.buildActivity(LauncherActivity.class).setup();
        Screens.runFor(300);

        assertEquals(app().getString(R.string.str_newer_version_is_available), dialogText(R.id.lblContent));
        // Nothing was started, so the launcher used the cached row and waited on the offer dialog
        // instead of moving on.
        assertNull(Screens.nextStarted());
        // Declining the offer lets the launcher go on to sign-in.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnNegative).performClick();
        Screens.open(LoginActivity.class, 5000);
    }

    @Test
    public void forceUpdateTakesOverOnlyFromItsDate() {
        long now = System.currentTimeMillis() / 1000;
        // The force date is one day ahead, so this start gets only the optional update offer.
        cacheVersion("11.4.0", "1", "1", now + DAY, 60);
        Robolectric.buildActivity(LauncherActivity.class).setup();
        assertEquals(app().getString(R.string.str_newer_version_is_available), dialogText(R.id.lblContent));
        assertNull(Screens.nextStarted());

        // With the force date 60 s in the past, the same version now sends the launcher straight
        // to the force-update screen.
        cacheVersion("11.4.0", "1", "1", now - 60, 60);
        Robolectric.buildActivity(LauncherActivity.class).setup();
        Screens.open(ForceUpdateActivity.class, 5000);
    }

    @Test
    public void cacheOlderThanUpdateCheckDaysIsRefreshed() throws Exception {
        // The backend will serve 11.4.0 with a force update effective from epoch 0, so any fresh
        // check forces an update.
        catalogue.put("app_version", new JSONObject().put("appVersion", "11.4.0").put("forceUpdate", "1")
                .put("forceUpdateEffectiveDate", "0"));
        cacheVersion("11.3.5", "0", "0", 0, 3 * DAY);
        // With the cache 3 days old and updateCheckDays 5, the cache is still fresh, so the served
        // force update is never fetched and sign-in opens.
        app().getSharedPreferences("updateCheckDays", Context.MODE_PRIVATE).edit().putInt("keyUpdateCheckDays", 5).apply();
        Robolectric.buildActivity(LauncherActivity.class).setup();
        Screens.open(LoginActivity.class, 5000);

        // Dropping updateCheckDays to 2 makes the same 3-day-old cache stale; the launcher asks
        // again, stores 11.4.0 and forces the update.
        app().getSharedPreferences("updateCheckDays", Context.MODE_PRIVATE).edit().putInt("keyUpdateCheckDays", 2).apply();
        Robolectric.buildActivity(LauncherActivity.class).setup();
        Screens.open(ForceUpdateActivity.class, 10000);
        assertEquals("11.4.0", db().getAppVersionData().getAppVersion());
    }

    @Test
    public void failedVersionCheckOffersRetry() throws Exception {
        // With app_version removed the version check cannot succeed, and nothing gets cached.
        Object served = catalogue.remove("app_version");
        Robolectric.buildActivity(LauncherActivity.class).setup();
        Screens.runUntil(() -> ShadowDialog.getLatestDialog() != null, 10000);
        assertEquals(app().getString(R.string.str_unable_to_process_request_do_you_want_to_retry), dialogText(R.id.lblContent));
        assertNull(db().getAppVersionData());

        catalogue.put("app_version", served);
        // The served entry is put back before Retry, so the second attempt succeeds and sign-in
        // opens.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        Screens.open(LoginActivity.class, 10000);
    }

    // ---- Sign in with an SMS code ----

    @Test
    public void numberOtherThanTenDigitsIsRefusedOnTheScreen() {
        LoginActivity login = signInScreen();
        // Five digits fail the ten-digit check on the device: the field shows an error, no OTP is
        // sent and the code screen never appears.
        type(login, R.id.txtMobileNumber, "98111");
        tap(login, R.string.str_signin_request_otp);
        Screens.runFor(300);

        assertEquals(login.getString(R.string.str_text_enter_valid_mobile_no),
                String.valueOf(((EditText) login.findViewById(R.id.txtMobileNumber)).getError()));
        assertNull(backend.lastOtp("98111"));
        assertNull(login.findViewById(R.id.txtVerificationCode));
    }

    @Test
    public void wrongCodeShowsTheServersMessageAndStoresNoUser() {
        LoginActivity login = signInScreen();
        requestCode(login, "9730000101");
        // Picks a code sure to differ from the real one: 111111 if the real code is 000000,
        // otherwise 000000.
        type(login, R.id.txtVerificationCode, backend.lastOtp("9730000101").equals("000000") ? "111111" : "000000");
        tap(login, R.string.str_signin_verify);
        Screens.runUntil(() -> ShadowToast.getLatestToast() != null
                && ShadowToast.getTextOfLatestToast().contains("wrong"), 10000);

        assertEquals("The verification code is wrong or has expired.", ShadowToast.getTextOfLatestToast());
        assertNull(db().getUserDetail());
        // A wrong code leaves no user on the device and none created at the backend.
        assertNull(backend.user("9730000101"));
    }

    @Test
    public void resendUpToTheLimitThenChangeNumber() throws Exception {
        // Only one resend is allowed for this test.
        catalogue.getJSONObject("otp").put("resend_otp_retries", 1);
        LoginActivity login = signInScreen();
        requestCode(login, "9730000102");
        String first = backend.lastOtp("9730000102");
        View resend = login.findViewById(R.id.lblRetryOtpFragment);
        // Resend starts disabled and is enabled once the main looper's clock moves 31 seconds
        // ahead.
        assertFalse(resend.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(resend.isEnabled());
        resend.performClick();
        // Resending rebuilds the code view, so the wait is for a different view instance under the
        // same id.
        Screens.runUntil(() -> login.findViewById(R.id.lblRetryOtpFragment) != resend, 10000);

        assertFalse(first.equals(backend.lastOtp("9730000102")));
        // With the single retry used, the resend area is hidden.
        assertEquals(View.INVISIBLE, login.findViewById(R.id.layResendOtpContainer).getVisibility());
        tap(login, R.string.str_signin_change_number);
        Screens.runUntil(() -> login.findViewById(R.id.txtMobileNumber) != null, 5000);
        assertNull(login.findViewById(R.id.txtVerificationCode));
        requestCode(login, "9730000103");
        // Changing the number and requesting again shows the resend area again for the new number.
        assertEquals(View.VISIBLE, login.findViewById(R.id.layResendOtpContainer).getVisibility());
    }

    @Test
    public void returningUserGoesToSplashOnlyOnceNamed() throws Exception {
        // The user exists at the backend but has no name yet, so verifying leads to the name form.
        UserRecord user = signedUp("9730000104");
        LoginActivity login = signInScreen();
        requestCode(login, "9730000104");
        type(login, R.id.txtVerificationCode, backend.lastOtp("9730000104"));
        tap(login, R.string.str_signin_verify);
        Screens.runUntil(() -> login.findViewById(R.id.txtFirstName) != null, 10000);

        Screens.post("api/profile", "op", "update_user_profile", "c", user.c, "k", user.k,
                "first_name", "Kiran", "last_name", "More");
        LoginActivity again = signInScreen();
        requestCode(again, "9730000104");
        type(again, R.id.txtVerificationCode, backend.lastOtp("9730000104"));
        tap(again, R.string.str_signin_verify);
        SplashActivity splash = Screens.open(SplashActivity.class, 10000);
        // Once named, verifying goes to the splash; the default true makes the check fail if the
        // extra is missing.
        assertFalse(splash.getIntent().getBooleanExtra("showMessage", true));
        assertEquals("Kiran More", db().getUserDetail().getDisplayName());
    }

    @Test
    public void signedInStartGoesOnBySyncStateAndLoginAge() throws Exception {
        signedUp("9730000105");
        // A completed login with a recent timestamp sends the sign-in screen straight on, asking
        // for a sync.
        app().getSharedPreferences("loginComplete", Context.MODE_PRIVATE).edit().putBoolean("keyLoginComplete", true).apply();
        app().getSharedPreferences("lastLoginTs", Context.MODE_PRIVATE).edit()
                .putLong("keyLastLoginTs", System.currentTimeMillis()).apply();
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertTrue(Screens.nextStarted().getBooleanExtra("callSync", false));

        // When sync data has already been fetched, the sign-in screen goes to the splash instead.
        app().getSharedPreferences("fetchSyncData", Context.MODE_PRIVATE).edit().putBoolean("keyFetchSyncData", true).apply();
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertEquals(SplashActivity.class.getName(), Screens.nextStarted().getComponent().getClassName());

        // A last login 31 days old makes the sign-in screen remove the stored user and stay on the
        // form, starting nothing.
        app().getSharedPreferences("lastLoginTs", Context.MODE_PRIVATE).edit()
                .putLong("keyLastLoginTs", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(31)).apply();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Screens.runUntil(() -> login.findViewById(R.id.txtMobileNumber) != null, 10000);
        assertNull(Screens.nextStarted());
        assertNull(db().getUserDetail());
    }

    // ---- Sign in by missed call ----

    @Test
    public void missedCallNeedsTheFlagAndAReadySim() throws Exception {
        // Missed call is enabled and permitted, but with no SIM the Proceed button is not built
        // and the SMS form is shown instead.
        useMissedCallFlow(catalogue, TelephonyManager.SIM_STATE_ABSENT);
        LoginActivity login = signInScreen();
        assertNull(login.findViewById(R.id.btnProceed));
    }

    @Test
    public void verifyBeforeTheCallRangRetriesThenOffersACode() throws Exception {
        useMissedCallFlow(catalogue, TelephonyManager.SIM_STATE_READY);
        LoginActivity login = signInScreen();
        type(login, R.id.txtMobileNumber, "9730000106");
        login.findViewById(R.id.btnProceed).performClick();
        answerPermission();
        Screens.runUntil(() -> login.findViewById(R.id.btnVerify).getVisibility() == View.VISIBLE, 10000);

        // Verify is tapped before backend.missedCall, so the backend has no call from this number
        // to match.
        login.findViewById(R.id.btnVerify).performClick();
        Screens.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.lblContent) != null, 10000);
        assertEquals(app().getString(R.string.str_sorry_your_verification_attempt_failed), dialogText(R.id.lblContent));
        assertNull(db().getUserDetail());
        // Accepting the failure dialog falls back to the SMS flow, and an OTP is sent for the same
        // number.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        Screens.runUntil(() -> login.findViewById(R.id.txtVerificationCode) != null, 10000);
        assertTrue(backend.lastOtp("9730000106") != null);
    }

    // ---- Complete the sign-up ----

    @Test
    public void emptyNameIsRefused() throws Exception {
        LoginActivity login = completeSignUpScreen("9730000107");
        // The first name is checked before the last name, so each tap reports only the first empty
        // field.
        tap(login, R.string.str_signin_finish);
        assertEquals(login.getString(R.string.str_enter_first_name),
                String.valueOf(((EditText) login.findViewById(R.id.txtFirstName)).getError()));

        type(login, R.id.txtFirstName, "Uma");
        tap(login, R.string.str_signin_finish);
        assertEquals(login.getString(R.string.str_enter_last_name),
                String.valueOf(((EditText) login.findViewById(R.id.txtLastName)).getError()));
        Screens.runFor(300);
        assertNull(Screens.nextStarted());
        // Nothing was started, and the backend's display name is still the mobile number it was
        // given at sign-up.
        assertEquals("9730000107", backend.user("9730000107").displayName);
    }

    @Test
    public void cameraPhotoIsScaledAndUploaded() throws Exception {
        LoginActivity login = completeSignUpScreen("9730000108");
        // Sets up a camera app so the capture request can be answered.
        Screens.cameraApp();
        login.findViewById(R.id.btnAddProfilePic).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        answerPermission();
        // Choosing the camera goes through two permission screens, one after the other.
        answerPermission();
        ShadowActivity.IntentForResult capture = shadowOf(login).getNextStartedActivityForResult();
        // The app names the output file in EXTRA_OUTPUT; the test writes the 4400x3000 picture
        // there before returning RESULT_OK with no data.
        File photo = new File(((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        picture(photo, 4400, 3000);
        shadowOf(login).receiveResult(capture.intent, Activity.RESULT_OK, null);
        Screens.runUntil(() -> login.findViewById(R.id.btnAddProfilePic).getVisibility() == View.GONE, 20000);

        byte[] uploaded = backend.user("9730000108").picture;
        Bitmap bitmap = BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length);
        // A 4400 px wide camera photo reaches the backend 1100 px wide, and the captured file is
        // deleted afterwards.
        assertEquals(1100, bitmap.getWidth());
        assertFalse(photo.exists());
    }

    @Test
    public void refusedUploadShowsTheServersMessage() throws Exception {
        LoginActivity login = completeSignUpScreen("9730000109");
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        login.findViewById(R.id.btnAddProfilePic).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        answerPermission();
        ShadowActivity.IntentForResult picker = shadowOf(login).getNextStartedActivityForResult();
        // A 200x200 picture saved under a .gif name is refused; the form stays usable and the
        // backend stores no picture.
        File image = picture(new File(app().getExternalFilesDir(null), "photo.gif"), 200, 200);
        shadowOf(login).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        Screens.runUntil(() -> "Only JPG and PNG pictures can be uploaded.".equals(ShadowToast.getTextOfLatestToast()), 20000);

        assertEquals(View.VISIBLE, login.findViewById(R.id.btnAddProfilePic).getVisibility());
        assertNull(backend.user("9730000109").picture);
    }

    // ---- The first sync ----

    @Test
    public void syncThatCannotBeReadLeavesTheUserOnTheSplash() throws Exception {
        Screens.signedIn("9730000110", "Neha", "Pawar");
        // Removing landmark from the first location makes the sync response unreadable to the app.
        catalogue.getJSONArray("locations").getJSONObject(0).remove("landmark");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent()).setup().get();
        // fetchSyncData still becomes true when the response cannot be read, so it marks when the
        // attempt ended, not success.
        Screens.runUntil(() -> app().getSharedPreferences("fetchSyncData", Context.MODE_PRIVATE)
                .getBoolean("keyFetchSyncData", false), 10000);

        TextView content = (TextView) ((android.widget.TextSwitcher) splash.findViewById(R.id.lblSplashContentText)).getCurrentView();
        assertEquals(splash.getString(R.string.str_err_occured), content.getText().toString());
        // The splash shows the error text, login is not marked complete and nothing is started, so
        // the user stays on the splash.
        assertFalse(app().getSharedPreferences("loginComplete", Context.MODE_PRIVATE).getBoolean("keyLoginComplete", true));
        assertNull(Screens.nextStarted());
    }

    @Test
    public void expiredSessionOnSyncLogsOut() throws Exception {
        UserRecord user = Screens.signedIn("9730000111", "Omkar", "Shinde");
        // Replacing the stored c value with expired makes the backend reject the sync as an
        // expired session.
        db().insertUserDetails(new UserDetail("expired", "Omkar Shinde", user.k, "", user.userName, "", user.userInfoId));
        Robolectric.buildActivity(SplashActivity.class, new Intent()).setup();
        Screens.runUntil(() -> ShadowDialog.getLatestDialog() != null, 10000);

        assertEquals(app().getString(R.string.str_session_expired), dialogText(R.id.lblTitle));
        // The stored user is removed before the dialog is answered; its positive button leads back
        // to sign-in.
        assertNull(db().getUserDetail());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        assertEquals(LoginActivity.class.getName(), Screens.nextStarted().getComponent().getClassName());
    }
}
