/*
 * Tests for reading one calendar event with its attendees through CalendarEventDao, and for how
 * CalendarDetailActivity shows that event. setUp installs the fake device, clears the
 * AccountEmails static field by reflection, and fixes the event start at noon two days ahead.
 * budgetReview registers a Google account and the EmailAccountAddress preference so that two
 * attendees are the user's own addresses. It then adds an event with five attendee entries and
 * updates its location, description, colour and one attendee's name. The DAO test checks the raw
 * data, and the activity test checks the rows, the attendee list, and where each click leads.
 */
package com.cytatec.mypa.calendar;

import android.accounts.*;
import android.app.Application;
import android.content.*;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.provider.*;
import android.widget.*;
import com.cytatec.mypa.*;
import com.cytatec.mypa.app.CalendarDetailActivity;
import com.cytatec.mypa.app.ContactDetailActivity;
import com.cytatec.mypa.content.bean.*;
import com.cytatec.mypa.content.dao.CalendarEventDao;
import com.cytatec.mypa.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import java.lang.reflect.Field;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Event detail (CalendarDetailActivity) and the event reading it rests on (CalendarEventDao).
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarDetailTest {

    private Application app;
    private long start;

    @Before
    public void setUp() throws Exception {
        Device.install();
        app = RuntimeEnvironment.getApplication();
        // AccountEmails keeps the first application it was given; each test has a new one.
        Field instance = AccountEmails.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static field means the next use of AccountEmails is set up again with this
        // test's application.
        instance.set(null, null);
        // Noon two days ahead keeps the event in the future; the detail test compares its time row
        // against FormatUtils.formatTime of this start.
        start = CalendarTabTest.day(2);
    }

    /** An event with location, description, colour and attendees: a contact, a stranger and the user's own addresses. */
    private long budgetReview() {
        // The account and the preference supply the two "me" addresses among the attendees, and
        // the detail screen later leaves both of them out.
        shadowOf(AccountManager.get(app)).addAccount(new Account("me@gmail.example", "com.google"));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("EmailAccountAddress", "me@work.example").commit();
        long id = Device.addCalendarEvent("Budget review", start, start + 3600000,
                "ana@example.com", "bob@example.com", "me@gmail.example", "me@work.example", "no address");
        ContentValues v = new ContentValues();
        v.put(CalendarContract.Events.EVENT_LOCATION, "Main Street 1");
        v.put(CalendarContract.Events.DESCRIPTION, "Numbers for Q1");
        // An opaque ARGB colour. It is read back both by the DAO and from the detail header's
        // background.
        v.put(CalendarContract.Events.EVENT_COLOR, 0xff009688);
        app.getContentResolver().update(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id), v, null, null);
        v = new ContentValues();
        v.put(CalendarContract.Attendees.ATTENDEE_NAME, "Bob Stone");
        // The selection on the email restricts the name change to Bob's attendee row.
        app.getContentResolver().update(CalendarContract.Attendees.CONTENT_URI, v,
                CalendarContract.Attendees.ATTENDEE_EMAIL + " = ?", new String[]{"bob@example.com"});
        return id;
    }

    @Test
    public void eventIsReadWithItsAttendees() {
        long id = budgetReview();
        long plain = Device.addCalendarEvent("Alone", start, start + 60000);
        CalendarEventDao dao = new CalendarEventDao(app);

        CalendarEventEntry event = dao.findById(id);
        // The hex literal fits 32 bits with the high bit set, so as a Java int it is negative.
        // Casting the stored colour to int compares the same 32-bit value.
        assertEquals(0xff009688, (int) event.getColor());
        // The DAO returns all five attendee entries, including the user's own addresses and the
        // entry without an address.
        assertEquals(5, event.getCalendarAttendeeEntries().size());
        // Index 1 is Bob, matching the order in which budgetReview passed the emails to
        // addCalendarEvent.
        CalendarAttendeeEntry bob = event.getCalendarAttendeeEntries().get(1);
        assertEquals("bob@example.com", bob.getEmail());
        assertEquals("Bob Stone", bob.getName());
        assertTrue(dao.findById(plain).getCalendarAttendeeEntries().isEmpty());
        // An id that matches no event gives null rather than an empty entry.
        assertNull(dao.findById(-1L));
    }

    @Test
    public void detailShowsRowsAndOtherAttendeesAndOpensContactsAndTheCalendarApp() throws Exception {
        // Ana exists as a device contact and Bob does not, so clicking each of them leads to a
        // different intent below.
        final long anaId = Device.addContact("Ana", "Lopez", null, "ana@example.com");
        long id = budgetReview();
        ActivityController<CalendarDetailActivity> controller = Robolectric.buildActivity(CalendarDetailActivity.class,
                new Intent(app, CalendarDetailActivity.class).putExtra(CalendarDetailActivity.EXTRA_EVENT_ID, id)).setup();
        CalendarDetailActivity a = controller.get();

        assertEquals(0xff009688, ((ColorDrawable) a.findViewById(R.id.header).getBackground()).getColor());
        assertEquals("Budget review", ((TextView) a.findViewById(R.id.title)).getText().toString());
        final LinearLayout rows = (LinearLayout) a.findViewById(R.id.list);
        // Four rows: time, location, description and attendees, in that order.
        assertEquals(4, rows.getChildCount());
        // The time row ends with the start and end times joined by " - ", so only its end is
        // compared.
        assertTrue(((TextView) rows.getChildAt(0).findViewById(R.id.text)).getText().toString()
                .endsWith(FormatUtils.formatTime(start) + " - " + FormatUtils.formatTime(start + 3600000)));
        assertEquals("Main Street 1", ((TextView) rows.getChildAt(1).findViewById(R.id.text)).getText().toString());
        assertEquals("Numbers for Q1", ((TextView) rows.getChildAt(2).findViewById(R.id.text)).getText().toString());
        LinearLayout attendees = (LinearLayout) rows.getChildAt(3).findViewById(R.id.attendees_list);
        // Only Ana and Bob are listed; the two own addresses and "no address" are left out of the
        // five.
        assertEquals(2, attendees.getChildCount());
        final TextView ana = (TextView) attendees.getChildAt(0).findViewById(R.id.attendee_name);
        TextView bob = (TextView) attendees.getChildAt(1).findViewById(R.id.attendee_name);
        // Ana's name comes from her contact record, which appears only after a wait; Bob shows the
        // stored attendee name straight away.
        Await.until(() -> "Ana Lopez".equals(ana.getText().toString()));
        assertEquals("Bob Stone", bob.getText().toString());

        // The known contact opens ContactDetailActivity with her contact id in EXTRA_UID. The
        // unknown attendee opens an ACTION_INSERT intent with his email prefilled.
        ana.performClick();
        Intent contact = shadowOf(app).getNextStartedActivity();
        assertEquals(ContactDetailActivity.class.getName(), contact.getComponent().getClassName());
        assertEquals(anaId, contact.getLongExtra(Intent.EXTRA_UID, -1));
        bob.performClick();
        Intent insert = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("bob@example.com", insert.getStringExtra(ContactsContract.Intents.Insert.EMAIL));

        // Registers an app that handles ACTION_EDIT, so the fab's intent resolves and is recorded
        // with the event's URI as its data.
        TryScheduleTest.installApp(app, Intent.ACTION_EDIT, null);
        a.findViewById(R.id.fab).performClick();
        assertEquals(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id),
                shadowOf(app).getNextStartedActivity().getData());

        // Pausing and resuming must not add rows a second time; the count stays at 4.
        controller.pause().resume();
        assertEquals(4, rows.getChildCount());
    }
}
