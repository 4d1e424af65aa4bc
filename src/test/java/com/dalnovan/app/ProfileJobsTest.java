/*
 * Drives the profile screen end to end under Robolectric against the test backend. Each test signs
 * a user in through Screens, builds or opens EditProfileActivity, and types and taps as a user
 * would. It then checks the form, toasts, the backend's UserRecord and the local DatabaseHelper.
 * Replies arrive on other threads, so every check after a request waits in Screens.runUntil, which
 * idles the main looper until a condition holds or the timeout passes. Building a second
 * EditProfileActivity after a save shows what was stored rather than what the first form still
 * holds.
 */
package com.dalnovan.app;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalnovan.app.helper.DatabaseHelper;
import com.dalnovan.app.view.EditProfileActivity;
import com.dalnovan.app.view.LauncherActivity;
import com.dalnovan.app.view.LoginActivity;
import com.dalnovan.app.view.MainActivity;
import com.dalnovan.app.view.TabTickets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import backend.BackendServer;
import backend.UserRecord;

import static com.dalnovan.app.SignInJobsTest.picture;
import static com.dalnovan.app.SignInJobsTest.type;
import static com.dalnovan.app.TicketsSteps.open;
import static com.dalnovan.app.TicketsSteps.signedInAt;
import static com.dalnovan.app.TicketsSteps.started;
import static com.dalnovan.app.TicketsSteps.startedAction;
import static com.dalnovan.app.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ProfileJobsTest {

    /**
     * Every test starts from Screens.fresh, which clears the static singletons kept from an
     * earlier test's application and restarts the backend with no users, so one test's sign-in
     * cannot leak into the next.
     */
    @Before
    public void freshApplication() throws Exception {
        Screens.fresh();
    }

    /** The profile screen once the profile details have been loaded into its form. */
    static EditProfileActivity loaded(EditProfileActivity profile) {
        // The current mobile field is filled only once the profile details have arrived, so a
        // non-empty value marks the form as loaded; after ten seconds runUntil throws an
        // AssertionError instead.
        Screens.runUntil(() -> text(profile, R.id.txtCurrentMobile).length() > 0, 10000);
        return profile;
    }

    static String text(EditProfileActivity profile, int id) {
        return ((TextView) profile.findViewById(id)).getText().toString();
    }

    @Test
    public void editedProfileIsSavedAndShownAgain() {
        MainActivity main = signedInAt("9800000301", 18.5167, 73.8410);
        // The test keeps this backend record and reads its fields after the save to see what the
        // server stored.
        UserRecord user = Screens.backend().user("9800000301");
        main.onOpenMenu();
        tap(main, R.string.str_profile);
        EditProfileActivity profile = loaded(open(EditProfileActivity.class, 5000).get());
        assertEquals("Asha", text(profile, R.id.txtFirstName));
        assertEquals("Rao", text(profile, R.id.txtLastName));

        type(profile, R.id.txtFirstName, "Ashwini");
        type(profile, R.id.txtLastName, "Deshmukh");
        // The display name follows the two name fields as they are typed, before anything is
        // saved.
        assertEquals("Ashwini Deshmukh", text(profile, R.id.txtDisplayName));
        profile.findViewById(R.id.txtBirthDate).performClick();
        // Gives the date picker time to show before it is fetched as the latest dialog.
        Screens.runFor(50);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month index 2 shows as 03 in the day/month/year
        // text checked below.
        picker.updateDate(1990, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.runFor(50);
        assertEquals("05/03/1990", text(profile, R.id.txtBirthDate));
        profile.findViewById(R.id.rdoFemale).performClick();
        profile.findViewById(R.id.rdoMarried).performClick();
        tap(profile, R.string.str_signin_save_profile);
        // The toast is the sign that the save round trip finished; only after it can the backend
        // record and the local database be compared.
        Screens.runUntil(() -> "Your profile has been updated.".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals("Ashwini", user.firstName);
        assertEquals("Ashwini Deshmukh", DatabaseHelper.getHelper(profile).getUserDetail().getDisplayName());

        // A newly built activity reloads everything, so each value checked here must have been
        // saved, not just left in the first form.
        EditProfileActivity again = loaded(Robolectric.buildActivity(EditProfileActivity.class).setup().get());
        assertEquals("Ashwini", text(again, R.id.txtFirstName));
        assertEquals("Deshmukh", text(again, R.id.txtLastName));
        assertEquals("05/03/1990", text(again, R.id.txtBirthDate));
        assertTrue(((RadioButton) again.findViewById(R.id.rdoFemale)).isChecked());
        assertTrue(((RadioButton) again.findViewById(R.id.rdoMarried)).isChecked());
    }

    @Test
    public void profileWithoutFirstNameIsRefusedAndANewPasswordSignsOut() {
        UserRecord user = Screens.signedIn("9800000302", "Nikhil", "More");
        EditProfileActivity profile = loaded(Robolectric.buildActivity(EditProfileActivity.class).setup().get());
        type(profile, R.id.txtFirstName, "");
        tap(profile, R.string.str_signin_save_profile);
        // A blank first name is refused on the spot with an error on the field itself.
        assertEquals(profile.getString(R.string.str_enter_first_name),
                ((EditText) profile.findViewById(R.id.txtFirstName)).getError().toString());
        // Waits long enough for any request to reach the backend; the unchanged first name
        // afterwards shows that none was sent.
        Screens.runFor(300);
        assertEquals("Nikhil", user.firstName);

        type(profile, R.id.txtFirstName, "Nikhil");
        type(profile, R.id.txtNewPassword, "s3cret-pass");
        tap(profile, R.string.str_signin_save_profile);
        // Saving with a new password closes the screen, and the stored user detail is gone,
        // meaning the device is signed out.
        Screens.runUntil(profile::isFinishing, 10000);
        assertEquals("s3cret-pass", user.password);
        assertNull(DatabaseHelper.getHelper(profile).getUserDetail());
        // The launcher is built from the intent the app started, and with nobody stored it is
        // expected to go on to LoginActivity.
        Robolectric.buildActivity(LauncherActivity.class, started(LauncherActivity.class, 1000)).setup();
        assertNotNull(started(LoginActivity.class, 5000));
    }

    @Test
    public void expiredSessionSignsOutToSignInAgain() {
        UserRecord user = Screens.signedIn("9800000306", "Anil", "Shinde");
        // The backend's c no longer matches the one stored on the device, so the profile request
        // is expected to be refused as an expired session.
        user.c = "signed-in-elsewhere";
        EditProfileActivity profile = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        // Waits for a dialog that has btnPositive, so that only the session-expired dialog, and
        // not some other dialog, ends the wait.
        Screens.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive) != null, 10000);
        Dialog expired = ShadowDialog.getLatestDialog();
        assertEquals(profile.getString(R.string.str_session_expired),
                ((TextView) expired.findViewById(R.id.lblTitle)).getText().toString());
        // The stored user is already removed while the dialog is still showing, before the button
        // is tapped.
        assertNull(DatabaseHelper.getHelper(profile).getUserDetail());
        expired.findViewById(R.id.btnPositive).performClick();
        assertEquals(3000, shadowOf(profile).getResultCode());
        assertTrue(profile.isFinishing());
        assertNotNull(started(LoginActivity.class, 1000));
    }

    @Test
    public void newEmailAwaitsConfirmationUntilCancelled() {
        UserRecord user = Screens.signedIn("9800000303", "Pooja", "Kulkarni");
        EditProfileActivity profile = loaded(Robolectric.buildActivity(EditProfileActivity.class).setup().get());
        type(profile, R.id.txtNewEmail, "pooja@example.com");
        tap(profile, R.string.str_signin_save_email);
        // The verification label appearing marks the end of the email request.
        Screens.runUntil(() -> profile.findViewById(R.id.lblVerificationEmailSent).isShown(), 10000);
        assertEquals("A verification link has been sent to pooja@example.com.", ShadowToast.getTextOfLatestToast());
        assertEquals("pooja@example.com", user.unverifiedEmail);

        // A second screen shows the pending address as the current email, marked unverified, while
        // the backend keeps it as unverifiedEmail.
        EditProfileActivity again = loaded(Robolectric.buildActivity(EditProfileActivity.class).setup().get());
        assertEquals("pooja@example.com", text(again, R.id.txtCurrentEmail));
        assertEquals(again.getString(R.string.str_unverified), text(again, R.id.lblEmailStatus));

        // Cancelling from the first screen, which still shows the verification label, is expected
        // to clear the pending address at the backend.
        tap(profile, R.string.str_signin_cancel_email_change);
        Screens.runUntil(() -> !profile.findViewById(R.id.lblVerificationEmailSent).isShown(), 10000);
        assertNull(user.unverifiedEmail);
    }

    @Test
    public void newMobileNumberTakesTheRightCodeAndCancelPutsItBack() {
        UserRecord user = Screens.signedIn("9800000304", "Sagar", "Pawar");
        BackendServer backend = Screens.backend();
        EditProfileActivity profile = loaded(Robolectric.buildActivity(EditProfileActivity.class).setup().get());
        EditText mobile = profile.findViewById(R.id.txtCurrentMobile);
        View codeArea = profile.findViewById(R.id.layNewMobileVerificationCodeContainer);
        EditText code = profile.findViewById(R.id.txtNewMobileVerificationCode);
        // A five-digit number is rejected before any request, with the error shown on the field.
        mobile.setText("98765");
        tap(profile, R.string.str_signin_verify);
        assertEquals(profile.getString(R.string.str_text_enter_valid_mobile_no), mobile.getError().toString());

        mobile.setText("9800000394");
        tap(profile, R.string.str_signin_verify);
        // Once a valid number is sent, the code area shows and the number field is locked until
        // the change is saved or cancelled.
        Screens.runUntil(codeArea::isShown, 10000);
        assertFalse(mobile.isEnabled());
        String first = backend.lastOtp("9800000394");
        // Picks a code that cannot match the one just sent: all ones if the sent code is all
        // zeros, otherwise all zeros.
        code.setText(first.equals("000000") ? "111111" : "000000");
        tap(profile, R.string.str_signin_save);
        Screens.runUntil(() -> code.getError() != null, 10000);
        assertEquals("The verification code is wrong or has expired.", code.getError().toString());

        // Moves the main looper's clock on 61 seconds, so the resend countdown has run out and the
        // retry link is enabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(profile.findViewById(R.id.lblRetry).isEnabled());
        assertFalse(profile.findViewById(R.id.lblCountdownTimer).isShown());
        tap(profile, R.string.str_signin_resend_code);
        Screens.runUntil(() -> profile.getString(R.string.str_new_verification_code_has_been_sent)
                .equals(ShadowToast.getTextOfLatestToast()), 10000);
        // Resending issues a new code, so the backend's latest code for the number is the one that
        // must now work.
        code.setText(backend.lastOtp("9800000394"));
        tap(profile, R.string.str_signin_save);
        // A right code hides the code area, sets the backend's mobile, unlocks the field and hides
        // the verify button.
        Screens.runUntil(() -> !codeArea.isShown(), 10000);
        assertEquals("9800000394", user.mobile);
        assertTrue(mobile.isEnabled());
        assertFalse(profile.findViewById(R.id.layVerifyMobileButtonContainer).isShown());

        mobile.setText("9800000395");
        tap(profile, R.string.str_signin_verify);
        Screens.runUntil(codeArea::isShown, 10000);
        // Cancelling a second change puts the confirmed number back in the field and leaves
        // nothing pending at the backend.
        tap(profile, R.string.str_cancel);
        Screens.runUntil(() -> !codeArea.isShown(), 10000);
        assertEquals("9800000394", mobile.getText().toString());
        assertNull(user.pendingMobile);
        assertEquals("9800000394", user.mobile);
    }

    static Bitmap shownPhoto(EditProfileActivity profile) {
        Drawable drawable = ((ImageView) profile.findViewById(R.id.imgProfilePic)).getDrawable();
        // Null when the image view holds no bitmap drawable, such as before any picture has
        // arrived.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    /**
     * Waits until the profile picture shows a picture this wide. Picasso hands its results over
     * after a delay on its own thread, so the clock moves on meanwhile.
     */
    static void shown(EditProfileActivity profile, int width) {
        Screens.runUntil(() -> {
            // Each check moves the main looper's clock on 100 ms so that Picasso's delayed
            // hand-over can run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Matching the width tells the new picture apart from the one shown before it.
            return shownPhoto(profile) != null && shownPhoto(profile).getWidth() == width;
        }, 10000);
    }

    /**
     * Native graphics mode makes bitmap decoding and scaling work on real pixels, so the uploaded
     * size can be measured.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoFromTheCameraOrTheGalleryIsScaledUploadedAndShown() throws Exception {
        UserRecord user = Screens.signedIn("9800000305", "Rohit", "Jadhav");
        Application app = RuntimeEnvironment.getApplication();
        // Registers a camera activity for image capture, grants its permissions and installs the
        // media scanner provider the capture flow queries.
        Screens.cameraApp();
        EditProfileActivity profile = loaded(Robolectric.buildActivity(EditProfileActivity.class).setup().get());

        tap(profile, R.string.str_signin_change_photo);
        // The first choice in the photo dialog is the camera; further down, the second is the
        // gallery.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent capture = startedAction(MediaStore.ACTION_IMAGE_CAPTURE, 5000);
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes the photo into the file the app asked the camera to fill, then returns an empty
        // result intent, so the app must read from its own output URI.
        picture(new File(output.getPath()), 3000, 1500);
        shadowOf(profile).receiveResult(capture, Activity.RESULT_OK, new Intent());
        Screens.runUntil(() -> user.picture != null, 10000);
        BufferedImage uploaded = ImageIO.read(new ByteArrayInputStream(user.picture));
        // The 3000 by 1500 capture is uploaded at 1500 by 750: half size, with the 2:1 shape kept.
        assertEquals(1500, uploaded.getWidth());
        assertEquals(750, uploaded.getHeight());
        shown(profile, 1500);
        // The tickets tab's static flag is set so that it reloads the profile picture.
        assertTrue(TabTickets.isProfilePicRefreshRequired);

        tap(profile, R.string.str_signin_change_photo);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent chooser = startedAction(Intent.ACTION_CHOOSER, 5000);
        // The gallery choice is wrapped in a chooser around a GET_CONTENT intent.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        File picked = picture(new File(app.getCacheDir(), "My Photo 1.jpg"), 800, 600);
        shadowOf(profile).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // An 800 by 600 picture is shown at its own width and uploaded at its own height.
        shown(profile, 800);
        assertEquals(600, ImageIO.read(new ByteArrayInputStream(user.picture)).getHeight());
    }
}
