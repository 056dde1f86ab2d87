/*
 * Checks how the contact timeline adapter renders stored meeting requests and how each row reacts.
 * Every test stores a request through its DAO, queries that contact's rows and hands the cursor to
 * a ContactDetailAdapter on a ListView, so the first child is the rendered row. The test then taps
 * the row, clicks accept or swipes it, and checks the intent started on the activity, the dialog
 * raised and whether the stored request is gone. The backend and device are prepared in setUp
 * before the host activity is built.
 */
package com.cytatec.mypa.calendar;

import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.view.*;
import android.widget.*;
import com.cytatec.mypa.*;
import com.cytatec.mypa.app.CalendarTryScheduleActivity;
import com.cytatec.mypa.app.ContactDetailAdapter;
import com.cytatec.mypa.content.bean.CalendarSingleRequest;
import com.cytatec.mypa.content.contact.Contact;
import com.cytatec.mypa.content.dao.*;
import com.cytatec.mypa.devserver.DevServer;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Meeting requests as rows of a contact's timeline (ContactDetailAdapter): a single proposal
 * (CalendarProposalViewBinder) and a multi-slot request (TryScheduleRowBinder).
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingRequestRowsTest {

    /**
     * Host activity whose content view is the list; the intents a row starts are read from its
     * shadow.
     */
    private Activity activity;
    private ListView list;

    @Before
    public void setUp() {
        TestBackend.start();
        Device.install();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new ListView(activity);
        activity.setContentView(list);
    }

    /** The contact whose timeline shows the requests. */
    private Contact ana() {
        // Ana's e-mail is the same contact e-mail set on every stored request, which is what lets
        // the per-contact queries return the rows.
        return new ContactDataStore(activity).loadContactById(Device.addContact("Ana", "Lopez", null, "ana@example.com"));
    }

    /** Shows the rows as the timeline does and returns the first. */
    private View show(Cursor rows) {
        list.setAdapter(new ContactDetailAdapter(activity.getLayoutInflater(), false, activity, rows, 0));
        // Running the main looper lets the ListView lay out its children, so getChildAt(0) returns
        // a rendered row.
        shadowOf(getMainLooper()).idle();
        return list.getChildAt(0);
    }

    private static void swipe(View row) {
        // A horizontal drag from x=10 to five pixels short of the row's right edge, with y moving
        // only from 10 to 12, spread over 150 ms of event time; the move to x=200 gives the
        // gesture an intermediate step.
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, 12, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, row.getWidth() - 5, 12, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, row.getWidth() - 5, 12, 0));
        // Advancing the main looper by one second lets delayed work posted by the swipe run before
        // the test checks the DAO or the dialog.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private long storeProposal(String title) {
        CalendarSingleRequest r = new CalendarSingleRequest();
        r.setContactEmail("ana@example.com");
        r.setEventType(CalendarSingleRequest.CALENDAR_EVENT_PHYSICAL);
        r.setEventTitle(title);
        r.setEventDescription("About the budget");
        r.setEventLocation("Main Street 1");
        // Start and end are 5,400,000 ms apart, which the row renders as ", 01h 30m".
        r.setDtstart(1900000000000L);
        r.setDtend(1900005400000L);
        // The insert returns a content URI whose last path segment is the new row id.
        return Long.parseLong(new CalendarSingleRequestDao(activity).insert(r).getLastPathSegment());
    }

    @Test
    public void singleProposalIsAcceptedIntoTheCalendarApp() throws Exception {
        // Registers an app for ACTION_INSERT on calendar content URIs, so the accept click has an
        // activity to resolve to.
        TryScheduleTest.installApp(activity, Intent.ACTION_INSERT, null);
        long id = storeProposal("Lunch with Ana");
        CalendarSingleRequestDao dao = new CalendarSingleRequestDao(activity);

        View row = show(dao.queryForContact(ana()));
        assertEquals("Lunch with Ana", ((TextView) row.findViewById(R.id.calendar_title)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.calendar_date)).getText().toString().contains(", 01h 30m"));
        // Accepting starts the calendar insert with the proposal's start and location, and deletes
        // the stored proposal.
        row.findViewById(R.id.accept).performClick();
        Intent insert = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(1900000000000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals("Main Street 1", insert.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        assertNull(dao.findById(id));
    }

    @Test
    public void singleProposalSwipedAwayOffersToWriteToTheRequester() {
        long id = storeProposal("Lunch with Ana");
        CalendarSingleRequestDao dao = new CalendarSingleRequestDao(activity);
        // Swiping deletes the proposal and raises a dialog whose message names the requester's
        // e-mail.
        swipe(show(dao.queryForContact(ana())));
        assertNull(dao.findById(id));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("ana@example.com"));
    }

    @Test
    public void multiSlotRequestOpensAndASwipeRejectsItEvenWhenAlreadyGone() throws Exception {
        Context ctx = activity;
        // false means the request is stored only locally and never posted, so the server holds no
        // proposal with this server id.
        long id = TryScheduleTest.storeRequest(ctx, "never-sent", false);
        CalendarMultiRequestDao dao = new CalendarMultiRequestDao(ctx);
        View row = show(dao.querySyncedForContact(ana()));
        // The row shows the request's plain-text availability, not its parsed slots.
        assertEquals("friday 10-11", ((TextView) row.findViewById(R.id.calendar_date)).getText().toString());

        // A tap opens the schedule screen for this request, passing its local id in
        // extra_calendar_request_id.
        row.performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(CalendarTryScheduleActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(id, open.getLongExtra("extra_calendar_request_id", -1));

        // The stand-in answers 404 for a proposal it does not hold; that counts as rejected.
        swipe(row);
        // Await.until polls until the dialog appears; only then are the reject body and the
        // deletion checked.
        Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(DevServer.received("/calendar/schedule/reject").contains("never-sent"));
        assertNull(dao.findById(id));
    }
}
