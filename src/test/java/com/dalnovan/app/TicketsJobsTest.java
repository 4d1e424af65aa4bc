/*
 * Drives the ticket and help screens end to end under Robolectric, against an in-process backend
 * whose user records the tests read back. Robolectric only records the intents an app starts, so
 * each step waits for the intent the app sent (started/open) and builds the next activity from it.
 * Where one screen returns a result to another, the test hands it over itself with receiveResult.
 * Assertions check both what the screens show and what the backend stored, such as a ticket's
 * subject and its comment thread.
 */
package com.dalnovan.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalnovan.app.helper.DatabaseHelper;
import com.dalnovan.app.model.CodeLog;
import com.dalnovan.app.view.CreateTicketActivity;
import com.dalnovan.app.view.FaqAutoWifiLoginActivity;
import com.dalnovan.app.view.MainActivity;
import com.dalnovan.app.view.SupportActivity;
import com.dalnovan.app.view.TagLocationActivity;
import com.dalnovan.app.view.TicketListActivity;
import com.dalnovan.app.view.ViewTicketActivity;
import com.karumi.dexter.DexterActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import backend.UserRecord;

import static com.dalnovan.app.TicketsSteps.laidOut;
import static com.dalnovan.app.TicketsSteps.open;
import static com.dalnovan.app.TicketsSteps.signedInAt;
import static com.dalnovan.app.TicketsSteps.started;
import static com.dalnovan.app.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The qualifier fixes phone-sized resources, so layouts and the rows laidOut measures come out as
 * on a handset.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class TicketsJobsTest {

    @Before
    public void freshApplication() throws Exception {
        // Every test starts from Screens.fresh(), so no test depends on tickets, logs or
        // preferences left by another.
        Screens.fresh();
    }

    @Test
    public void ticketIsRaisedWithATaggedHotspotAndAnswered() {
        // signedInAt grants location and sets the last known position, so the tag-location picker
        // later has a place to measure hotspot distances from.
        MainActivity main = signedInAt("9800000201", 18.5196, 73.8553);
        // This is the backend's live record for the same mobile, so tickets the app creates appear
        // in it without a refetch.
        UserRecord user = Screens.backend().user("9800000201");
        main.onOpenMenu();
        tap(main, R.string.str_tickets);
        // The controller is kept rather than just the activity, because the list is paused and
        // resumed later to reload it.
        ActivityController<TicketListActivity> tickets = open(TicketListActivity.class, 5000);
        // A user with no tickets gets the empty-state text inside the fragment container instead
        // of rows.
        assertTrue(Screens.visibleTexts(tickets.get().findViewById(R.id.fragment_container_tickets))
                .contains(main.getString(R.string.str_tickets_no_tickets)));

        tickets.get().findViewById(R.id.fabAddTicket).performClick();
        CreateTicketActivity create = open(CreateTicketActivity.class, 5000).get();
        ((Spinner) create.findViewById(R.id.cmbTicketSubjects)).setSelection(2);
        tap(create, R.string.str_tickets_tag_location);
        // The picker is built from the exact intent the create screen sent, so the later
        // receiveResult matches that request.
        Intent tagIntent = started(TagLocationActivity.class, 5000);
        TagLocationActivity picker = Robolectric.buildActivity(TagLocationActivity.class, tagIntent).setup().get();
        // Opening the picker also starts Dexter's permission screen; started builds it so the
        // permission flow can complete.
        started(DexterActivity.class, 5000);
        ListView rows = picker.findViewById(R.id.listLocations);
        // The test treats a set click listener as the sign that the picker has filled its rows.
        Screens.runUntil(() -> rows.getOnItemClickListener() != null, 5000);
        // Rows exist as views only after layout. The first row is the "Suggested locations"
        // header, and a "Greater than 10 km" bucket must appear for the coordinates set above.
        List<String> buckets = Screens.visibleTexts(laidOut(rows));
        assertEquals("Suggested locations", buckets.get(0));
        assertTrue(buckets.toString(), buckets.contains("Greater than 10 km"));
        ((EditText) picker.findViewById(R.id.txtLocationFilter)).setText("futala");
        Screens.runFor(100);
        // Filtering on "futala" leaves two adapter entries; the second row is clicked, which picks
        // it and finishes the picker.
        assertEquals(2, rows.getAdapter().getCount());
        laidOut(rows).getChildAt(1).performClick();
        assertTrue(picker.isFinishing());
        // The picker's result intent is handed to the create screen by hand with RESULT_OK, as
        // Robolectric does not pass results between activities.
        shadowOf(create).receiveResult(tagIntent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        ((EditText) create.findViewById(R.id.txtTicketContent)).setText("No internet since morning");
        tap(create, R.string.str_tickets_create_ticket);
        started(DexterActivity.class, 5000);
        // The create screen finishes only after the backend call returns, so the success toast is
        // checked after this wait.
        Screens.runUntil(create::isFinishing, 10000);
        assertEquals(create.getString(R.string.str_ticket_created_sucessfully), ShadowToast.getTextOfLatestToast());
        // One ticket is stored, with the subject at spinner position 2 and the availabilityId of
        // the row picked above; only the start of the first comment is compared with the typed
        // text.
        assertEquals(1, user.tickets.size());
        UserRecord.Ticket raised = user.tickets.get(0);
        assertEquals("Slow speed", raised.subject);
        assertEquals("1004", raised.availabilityId);
        assertTrue(raised.comments.get(0).message.startsWith("No internet since morning"));

        // Pausing and resuming the kept list screen makes it reload, so the new ticket now shows
        // as one row.
        tickets.pause().resume();
        ListView list = tickets.get().findViewById(R.id.listTickets);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(Screens.visibleTexts(laidOut(list)).contains("Slow speed"));
        shadowOf(list).performItemClick(0);

        // A new ticket's thread holds one message, its first comment, with status "Open".
        ViewTicketActivity thread = open(ViewTicketActivity.class, 5000).get();
        ListView messages = thread.findViewById(R.id.listTicketMessages);
        assertEquals(1, messages.getAdapter().getCount());
        assertEquals("Open", ((TextView) thread.findViewById(R.id.lblTicketStatus)).getText().toString());
        ((EditText) thread.findViewById(R.id.txtMessage)).setText("Still down");
        tap(thread, R.string.str_tickets_send);
        // The reply counts as sent once the thread shows two rows; the backend must hold the same
        // second comment.
        Screens.runUntil(() -> messages.getAdapter().getCount() == 2, 10000);
        assertEquals(2, raised.comments.size());
        assertEquals("Still down", raised.comments.get(1).message);
    }

    @Test
    public void fetchedTicketsCloseTheFetchingDialogAndTakeAFirstReply() {
        // The ticket is made straight through the backend API, not through the screens, and its
        // comments are then cleared so the thread starts empty.
        UserRecord user = Screens.signedIn("9800000202", "Ravi", "Kale");
        Screens.post("api/reseller", "op", "create_user_ticket", "k", user.k, "c", user.c, "sub", "Payment issue",
                "msg", "Charged twice", "did", "5", "sid", "1");
        user.tickets.get(0).comments.clear();
        Context context = RuntimeEnvironment.getApplication();
        // commit writes the flag synchronously, before the list screen reads it during setup; a
        // true flag makes the list fetch tickets from the server.
        context.getSharedPreferences("fetchTickets", 0).edit().putBoolean("keyFetchTickets", true).commit();

        TicketListActivity tickets = Robolectric.buildActivity(TicketListActivity.class).setup().get();
        ListView list = tickets.findViewById(R.id.listTickets);
        Screens.runUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 10000);
        // The latest dialog is the one shown while fetching; it must be dismissed once the single
        // row has arrived.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The read defaults to true, so this passes only if the screen wrote the flag back as
        // false, not if it merely removed it.
        assertFalse(context.getSharedPreferences("fetchTickets", 0).getBoolean("keyFetchTickets", true));

        shadowOf(list).performItemClick(0);
        ViewTicketActivity thread = open(ViewTicketActivity.class, 5000).get();
        ListView messages = thread.findViewById(R.id.listTicketMessages);
        // A thread with no comments sets no adapter at all, so the first reply has to create one.
        assertNull(messages.getAdapter());
        ((EditText) thread.findViewById(R.id.txtMessage)).setText("Please refund one payment");
        tap(thread, R.string.str_tickets_send);
        Screens.runUntil(() -> messages.getAdapter() != null && messages.getAdapter().getCount() == 1, 10000);
        // A successful send empties the message box as well as adding the row.
        assertEquals("", ((EditText) thread.findViewById(R.id.txtMessage)).getText().toString());
        assertEquals("Please refund one payment", user.tickets.get(0).comments.get(0).message);
    }

    @Test
    public void ticketsWithoutSubjectOrMessageAreRefused() {
        UserRecord user = Screens.signedIn("9800000203", "Meera", "Joshi");
        // Location permissions are granted up front; each create tap still starts Dexter's screen,
        // which started consumes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        CreateTicketActivity create = Robolectric.buildActivity(CreateTicketActivity.class).setup().get();
        tap(create, R.string.str_tickets_create_ticket);
        started(DexterActivity.class, 5000);
        // With the spinner left at position 0, the screen counts no subject as chosen and refuses
        // with a toast.
        assertEquals(create.getString(R.string.str_select_ticket_subject), ShadowToast.getTextOfLatestToast());
        ((Spinner) create.findViewById(R.id.cmbTicketSubjects)).setSelection(1);
        // The short run lets the spinner's new selection reach its listener before the second tap.
        Screens.runFor(50);
        tap(create, R.string.str_tickets_create_ticket);
        started(DexterActivity.class, 5000);
        // With a subject but no content, the content field gets an error instead of a toast.
        assertNotNull(((EditText) create.findViewById(R.id.txtTicketContent)).getError());

        // The thread is opened directly with a ticketId extra; an empty reply is refused with an
        // error on the message box.
        ViewTicketActivity thread = Robolectric.buildActivity(ViewTicketActivity.class,
                new Intent().putExtra("ticketId", "1")).setup().get();
        tap(thread, R.string.str_tickets_send);
        assertEquals(thread.getString(R.string.str_please_enter_your_message),
                ((EditText) thread.findViewById(R.id.txtMessage)).getError().toString());
        Screens.runFor(300);
        // Nothing reached the backend; the null check covers the case where no dialog was ever
        // created.
        assertTrue(user.tickets.isEmpty());
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void supportShowsTheAnswersTheContactLineAndMailsTheLogs() throws Exception {
        MainActivity main = signedInAt("9800000204", 21.1466, 79.0849);
        // A known log line is stored so the mailed report can be searched for it.
        DatabaseHelper.getHelper(main).insertCodeLog(new CodeLog("WifiScannerService", "Captive login failed"));
        main.onOpenMenu();
        tap(main, R.string.str_help_and_support);
        SupportActivity support = open(SupportActivity.class, 5000).get();
        TextView contactUs = support.findViewById(R.id.lblContactUs);
        assertTrue(contactUs.isShown());
        assertEquals("Write to support from the Tickets screen, 9 am to 9 pm.", contactUs.getText().toString());

        tap(support, R.string.str_tickets_faq_auto_wifi_login);
        assertNotNull(started(FaqAutoWifiLoginActivity.class, 1000));

        tap(support, R.string.str_tickets_send_log_report);
        // The log report goes out as a chooser wrapping an ACTION_SENDTO mail intent, whose body
        // is a JSON array of the stored code logs.
        Intent chooser = Screens.nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("support@vendor.example", email.getData().getSchemeSpecificPart());
        String logs = email.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(logs, logs.contains("Captive login failed"));
        // The array length must equal the number of stored logs, so every code log is mailed and
        // none twice.
        assertEquals(DatabaseHelper.getHelper(main).getCodeLogs().size(), new JSONArray(logs).length());
    }

    @Test
    public void contactLineStaysHiddenUnlessTheControlParamsAskForIt() throws Exception {
        Screens.signedIn("9800000205", "Kiran", "Patil");
        // show_contact_us set to "0" hides the contact line even though a contact string is given.
        DatabaseHelper.getHelper(RuntimeEnvironment.getApplication()).insertControlParams(new JSONObject()
                .put("show_contact_us", "0").put("contact_us_string", "Call us").toString());
        SupportActivity support = Robolectric.buildActivity(SupportActivity.class).setup().get();
        assertFalse(support.findViewById(R.id.lblContactUs).isShown());

        DatabaseHelper.getHelper(support).insertControlParams(new JSONObject()
                .put("show_contact_us", "1").put("contact_us_string", "").toString());
        // The screen is rebuilt so it reads the new params during setup; with show_contact_us "1"
        // but an empty string the line still stays hidden, so both conditions are needed to show
        // it.
        support = Robolectric.buildActivity(SupportActivity.class).setup().get();
        assertFalse(support.findViewById(R.id.lblContactUs).isShown());
    }
}
