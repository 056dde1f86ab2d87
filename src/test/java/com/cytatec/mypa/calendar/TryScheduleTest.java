/*
 * Drives the try-to-schedule screen under Robolectric against the test backend, both for new
 * requests and for stored ones. A new request starts from the intent that the contact screen's
 * schedule e-mail chooser fires for Ana. The form is then filled and its availability text parsed
 * into slots, after which the request is sent to the server or handed to a calendar app, or the
 * text is refused with a pattern error. Stored requests are built by storeRequest, which can post
 * them first, and are opened by local id; the screen shows them read-only and its cancel rejects
 * them on the server. MeetingRequestRowsTest also uses installApp and storeRequest.
 */
package com.cytatec.mypa.calendar;

import android.app.Activity;
import android.content.*;
import android.database.Cursor;
import android.provider.*;
import android.view.*;
import android.widget.*;
import com.cytatec.mypa.*;
import com.cytatec.mypa.api.CalendarRequestRequest;
import com.cytatec.mypa.app.CalendarTryScheduleActivity;
import com.cytatec.mypa.app.PreviewTimeTableActivity;
import com.cytatec.mypa.content.bean.*;
import com.cytatec.mypa.content.dao.*;
import com.cytatec.mypa.devserver.DevServer;
import com.cytatec.mypa.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;
import java.util.*;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Try to schedule (CalendarTryScheduleActivity) against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TryScheduleTest {

    /**
     * The application context; every DAO, content resolver and installed app in these tests goes
     * through it.
     */
    private Context ctx;

    @Before
    public void setUp() {
        TestBackend.start();
        Device.install();
        ctx = RuntimeEnvironment.getApplication();
    }

    /** An app on the phone for the action: on the calendar's content URIs, or on a MIME type. */
    static void installApp(Context ctx, String action, String type) throws Exception {
        // The component's class name embeds the action, so each action gets its own activity;
        // addActivityIfNotPresent leaves an already registered one alone.
        ComponentName app = new ComponentName("com.example", "com.example." + action);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // With a MIME type the filter matches on that type; otherwise it matches content: URIs
        // under the calendar provider's authority, which is the form a calendar event insert uses.
        if (type != null) {
            filter.addDataType(type);
        } else {
            filter.addDataScheme("content");
            filter.addDataAuthority(CalendarContract.AUTHORITY, null);
        }
        // The activity and its filter must both be registered before PackageManager resolution can
        // find the app.
        shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    private CalendarTryScheduleActivity open(Intent intent) {
        // Forces the target to the schedule screen, whatever component the incoming intent named.
        intent.setClass(ctx, CalendarTryScheduleActivity.class);
        return Robolectric.buildActivity(CalendarTryScheduleActivity.class, intent).setup().get();
    }

    private static EditText text(CalendarTryScheduleActivity a, int id) {
        return (EditText) a.findViewById(id);
    }

    /** Ana, with one e-mail and two postal addresses, opened from her schedule chooser. */
    private CalendarTryScheduleActivity openForAna() {
        long anaId = Device.addContact("Ana", "Lopez", null, "ana@example.com");
        // Postal data rows belong to a raw contact, so Ana's raw contact id is looked up from her
        // contact id, and the first match is taken.
        Cursor raw = ctx.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.RawContacts._ID}, ContactsContract.RawContacts.CONTACT_ID + " = ?",
                new String[]{String.valueOf(anaId)}, null);
        raw.moveToFirst();
        // Two addresses give the location field a default, which is the first one, and give the
        // filter a second one to narrow down to.
        for (String address : new String[]{"Main Street 1, Springfield", "Harbour Road 7, Portsmouth"}) {
            ContentValues v = new ContentValues();
            v.put(ContactsContract.Data.RAW_CONTACT_ID, raw.getLong(0));
            v.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
            v.put(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, address);
            ctx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
        }
        raw.close();
        // A plain activity hosts the chooser, and the intent the chooser starts is replayed into
        // the schedule screen.
        Activity contactScreen = Robolectric.buildActivity(Activity.class).setup().get();
        ContactDialogs.showScheduleEmailChooser(contactScreen, new ContactDataStore(ctx).loadContactById(anaId));
        return open(shadowOf(contactScreen).getNextStartedActivity());
    }

    @Test
    public void formFollowsTheMeetingTypeSuggestsPlacesAndSendsTheParsedSlots() throws Exception {
        final CalendarTryScheduleActivity a = openForAna();
        EditText title = text(a, R.id.try_schedule_title);
        final AutoCompleteTextView location = (AutoCompleteTextView) a.findViewById(R.id.try_schedule_location);
        // A new request starts as a call, titled from the contact's display name.
        assertEquals("Call with Ana Lopez", title.getText().toString());
        ((Spinner) a.findViewById(R.id.try_schedule_type)).setSelection(1);
        shadowOf(getMainLooper()).idle();
        assertEquals("Meeting with Ana Lopez", title.getText().toString());
        assertEquals("Main Street 1, Springfield", location.getText().toString());
        ((Filterable) location.getAdapter()).getFilter().filter("harb");
        Await.until(() -> location.getAdapter().getCount() == 1);
        assertEquals("Harbour Road 7, Portsmouth", location.getAdapter().getItem(0));

        ((Spinner) a.findViewById(R.id.try_schedule_duration)).setSelection(1); // 30 min
        // With 30-minute slots, 10 to 12 tomorrow gives four slots, starting 10:00, 10:30, 11:00
        // and 11:30, which matches the four preview rows and the four stored availabilities.
        text(a, R.id.try_schedule_date).setText("tomorrow 10-12");
        // check_dates parses the text, and the send button is enabled only after parsing succeeds,
        // which the test waits for.
        a.findViewById(R.id.check_dates).performClick();
        Await.until(() -> a.findViewById(R.id.button_mypa_handle).isEnabled());
        a.findViewById(R.id.see_dates).performClick();
        // The preview intent carries the slots as a snake_case JSON array in EXTRA_TEXT; its list
        // is the first child of the preview's content view.
        Intent preview = shadowOf(a).getNextStartedActivity();
        ViewGroup content = Robolectric.buildActivity(PreviewTimeTableActivity.class, preview)
                .setup().get().findViewById(android.R.id.content);
        ListView times = (ListView) content.getChildAt(0);
        assertEquals(4, times.getAdapter().getCount());
        CalendarSlot first = FormatUtils.createSnakeCaseGson().fromJson(preview.getStringExtra(Intent.EXTRA_TEXT), CalendarSlot[].class)[0];
        // Each preview row ends with its slot's start time in the FormatUtils time format.
        assertTrue(times.getAdapter().getItem(0).toString().endsWith(FormatUtils.formatTime(first.getDtstart())));

        text(a, R.id.try_schedule_description).setText("Budget");
        a.findViewById(R.id.button_mypa_handle).performClick();
        // Sending finishes the screen, and the last body posted to /calendar/request is the one
        // just sent.
        Await.until(a::isFinishing);
        List<String> bodies = DevServer.received("/calendar/request");
        String sent = bodies.get(bodies.size() - 1);
        assertTrue(sent, sent.contains("\"contact_email\":\"ana@example.com\""));
        CalendarMultiRequest kept = new CalendarMultiRequestDao(ctx)
                .findByServerId(sent.replaceAll(".*\"server_id\":\"([^\"]+)\".*", "$1"));
        assertEquals(4, kept.getEventAvailability().size());
        assertEquals(1800000L, (long) kept.getEventDuration());
        assertEquals(CalendarMultiRequest.CALENDAR_EVENT_PHYSICAL, (int) kept.getEventType());
    }

    @Test
    public void acceptHandsTheMeetingToTheCalendarApp() throws Exception {
        final CalendarTryScheduleActivity a = openForAna();
        text(a, R.id.try_schedule_date).setText("tomorrow 10-11");
        a.findViewById(R.id.check_dates).performClick();
        // Accept also needs parsed dates, so the test waits for the same enabled state as for
        // send.
        Await.until(() -> a.findViewById(R.id.button_mypa_handle).isEnabled());
        // Accept starts an insert intent with the title, the contact's e-mail and a begin time,
        // then finishes the screen.
        a.findViewById(R.id.button_accept).performClick();
        Intent insert = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("Call with Ana Lopez", insert.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("ana@example.com", insert.getStringExtra(Intent.EXTRA_EMAIL));
        assertEquals(CalendarTabTest.day(1) - 2 * 3600000, insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertTrue(a.isFinishing());
    }

    @Test
    public void unparsableAvailabilityShowsThePatternErrorAndKeepsSendOff() throws Exception {
        // An empty intent opens a blank new request with no contact.
        final CalendarTryScheduleActivity a = open(new Intent());
        final EditText date = text(a, R.id.try_schedule_date);
        date.setText("whenever suits");
        a.findViewById(R.id.check_dates).performClick();
        Await.until(() -> date.getError() != null);
        assertEquals(a.getString(R.string.try_schedule_date_pattern_error), date.getError().toString());
        // The send button stays disabled while the text cannot be parsed.
        assertFalse(a.findViewById(R.id.button_mypa_handle).isEnabled());
    }

    /** A request stored locally (as a push or an earlier send keeps it); posted to the stand-in when known there. */
    static long storeRequest(Context ctx, String serverId, boolean knownToServer) throws Exception {
        // The two slots are back to back: each lasts 1,800,000 ms, the same as the event duration,
        // and the second starts where the first ends.
        CalendarMultiRequest r = new CalendarMultiRequest();
        r.setServerId(serverId);
        r.setContactEmail("ana@example.com");
        r.setEventType(CalendarMultiRequest.CALENDAR_EVENT_PHYSICAL);
        r.setEventTitle("Meeting with Ana");
        r.setEventLocation("Main Street 1");
        r.setEventDescription("Budget review");
        r.setEventDuration(1800000L);
        r.setEventAvailabilityPlainText("friday 10-11");
        r.setEventAvailability(Arrays.asList(FormatUtils.createSnakeCaseGson().fromJson(
                "[{\"dtstart\":1900000000000,\"dtend\":1900001800000},{\"dtstart\":1900001800000,\"dtend\":1900003600000}]",
                CalendarSlot[].class)));
        if (knownToServer) {
            // The count is taken before posting, so the wait ends when this request's body arrives
            // and not on an earlier one.
            final int before = DevServer.received("/calendar/request").size();
            // Posts the request through CalendarRequestRequest, so the server then holds a
            // proposal under this server id.
            CalendarRequestRequest.create(r, ctx, null).execute();
            Await.until(() -> DevServer.received("/calendar/request").size() > before);
        }
        // The request is stored locally in both cases, and the returned id is the last path
        // segment of the insert URI.
        return Long.parseLong(new CalendarMultiRequestDao(ctx).insert(r).getLastPathSegment());
    }

    @Test
    public void storedRequestIsReadOnlyAndItsCancelRejectsAndRemovesIt() throws Exception {
        long id = storeRequest(ctx, "proposal-1", true);
        // Opening with a local id loads the stored request instead of a blank form.
        final CalendarTryScheduleActivity a = open(new Intent().putExtra("extra_calendar_request_id", id));
        EditText title = text(a, R.id.try_schedule_title);
        assertEquals("Meeting with Ana", title.getText().toString());
        // A stored request is shown read-only.
        assertFalse(title.isEnabled());
        // Both spinners show the stored values: position 1 is the physical type and also the
        // 30-minute duration.
        assertEquals(1, ((Spinner) a.findViewById(R.id.try_schedule_type)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) a.findViewById(R.id.try_schedule_duration)).getSelectedItemPosition());
        a.findViewById(R.id.see_dates).performClick();
        // The second slot's start, 1900001800000, appearing in the preview shows that the stored
        // slots were passed on.
        assertTrue(shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains("1900001800000"));

        // Cancel posts a reject for proposal-1, deletes the local row and then raises the dialog.
        a.findViewById(R.id.button_cancel).performClick();
        Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(DevServer.received("/calendar/schedule/reject").contains("proposal-1"));
        assertNull(new CalendarMultiRequestDao(ctx).findById(id));
        // The e-mail app is registered before the dialog's positive button is clicked, so the mail
        // intent has an activity to resolve to.
        installApp(ctx, Intent.ACTION_SEND, "message/rfc822");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent mail = shadowOf(a).getNextStartedActivity();
        assertArrayEquals(new String[]{"ana@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(a.isFinishing());
    }
}
