/*
 * Drives MainActivity's e-mail section under Robolectric against TestBackend and checks what its
 * list, setup header, swipe gesture and started service do. The static prepare and storeMessages
 * helpers set up preferences, the backend and the stored messages, and
 * EmailMessageDetailActivityTest reuses both. Each test builds the activity with open, then calls
 * subjects, which idles the main looper and waits for the list's cursor before reading row views.
 * The row helper then picks one row by its exact subject, so subjects must run first for the rows
 * to exist.
 */
package com.cytatec.mypa.app;

import android.content.ContentUris;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cytatec.mypa.Await;
import com.cytatec.mypa.Device;
import com.cytatec.mypa.R;
import com.cytatec.mypa.TestBackend;
import com.cytatec.mypa.content.bean.EmailMessage;
import com.cytatec.mypa.content.dao.EmailMessageDao;
import com.cytatec.mypa.devserver.DevServer;
import com.cytatec.mypa.service.NonReadEmailService;
import com.cytatec.mypa.util.FormatUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The e-mail section: its five lists, the setup header, a swipe and the service it starts. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EmailListFragmentTest {

    /** Pushes as the server sends them (GcmIntentService stores each with EmailMessageDao.insert). */
    public static final String[] PUSHES = {
            "{uid:'m1',mailbox:'INBOX',from:[{address:'ann@acme.example',display_name:'Ann Lee'}],"
                    + "to:[{address:'me@mypa.example',display_name:'Me'},{address:'bob@acme.example',display_name:'Bob Roe'}],"
                    + "cc:[{address:'cy@acme.example',display_name:'Cy Doe'}],bcc:[],reply_to:[],subject:'Budget review',"
                    + "body_short:'Hi, the budget\\nis attached.',date:1797327000000,is_read:false,follow_up:7}",
            "{uid:'m2',mailbox:'INBOX',from:[{address:'dan@web.example',display_name:'Dan Poe'}],"
                    + "to:[{address:'me@mypa.example'}],subject:'Lunch',body_short:'Lunch on Friday?',"
                    + "date:1797240000000,is_read:true,need_reply:true}",
            "{uid:'m3',mailbox:'INBOX',from:[{address:'eve@web.example',display_name:'Eve Moe'}],"
                    + "to:[{address:'me@mypa.example'}],subject:'Urgent',body_short:'Call me',date:1797200000000,"
                    + "is_read:true,is_priority:true}",
            "{uid:'m4',mailbox:'Sent',from:[{address:'me@mypa.example',display_name:'Me'}],"
                    + "to:[{address:'fay@web.example',display_name:'Fay Roy'}],subject:'Offer',body_short:'Our offer',"
                    + "date:1797100000000,is_read:true,follow_up:8}",
            "{uid:'m5',mailbox:'INBOX',from:[{address:'gus@web.example',display_name:'Gus'}],"
                    + "to:[{address:'me@mypa.example'}],subject:'Gone',body_short:'Deleted later',date:1797000000000,is_read:false}",
    };

    /** Stores the pushes; the last one is then deleted as an email_deleted push does. */
    public static Map<String, Long> storeMessages() {
        // Returns a map from uid to local row id, parsed from the content URI that insert returns;
        // callers use the ids for findById and for the detail intent's EXTRA_UID.
        EmailMessageDao dao = new EmailMessageDao(RuntimeEnvironment.getApplication());
        Map<String, Long> ids = new HashMap<>();
        for (String push : PUSHES) {
            // The pushes use snake_case keys such as body_short and is_read, so each one is read
            // with the snake-case Gson from FormatUtils.
            EmailMessage message = FormatUtils.createSnakeCaseGson().fromJson(push, EmailMessage.class);
            ids.put(message.getUid(), ContentUris.parseId(dao.insert(message)));
        }
        // m5 stays in the table but disabled, and none of the expected lists in these tests
        // contains its subject, not even the unread list that its is_read:false would match.
        dao.disable(ids.get("m5"));
        return ids;
    }

    /**
     * WizardCompleted and the account address are set as after a finished wizard, and setupSkipped
     * goes to EmailSettingSkipped. commit rather than apply writes synchronously, so the values
     * are in place before any activity is built.
     */
    static void prepare(boolean setupSkipped) {
        TestBackend.start();
        System.setProperty("mypa.eml.dir", new File("src/test/resources/eml").getAbsolutePath());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("WizardCompleted", true).putBoolean("EmailSettingSkipped", setupSkipped)
                .putString("EmailAccountAddress", "me@mypa.example").commit();
    }

    /**
     * Set by open and read by list, subjects and row, so each test that uses those helpers must
     * call open first.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        // The skipped-setup test calls prepare(true) again, which overwrites EmailSettingSkipped
        // before it opens the activity.
        prepare(false);
    }

    /**
     * section is either a section name (String) or a section number (Integer), and any other type
     * fails the cast in the else branch. setup() runs the lifecycle through resume, so the
     * fragment is attached on return.
     */
    private MainActivity open(Object section) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (section instanceof String) intent.putExtra(MainActivity.fragmentExtraKey, (String) section);
        else intent.putExtra(MainActivity.fragmentExtraKey, (Integer) section);
        return activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Returns null while the fragment's view does not exist yet, which is why subjects checks for
     * null before using it.
     */
    private ListView list() {
        return (ListView) activity.findViewById(R.id.list);
    }

    /** Waits for the list's cursor and returns the subjects shown by the list's row views. */
    private List<String> subjects() throws Exception {
        // Idling first lets queued main-thread work run. The wait then polls until the adapter
        // holds a cursor.
        shadowOf(getMainLooper()).idle();
        Await.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListAdapter adapter = list() == null ? null : list().getAdapter();
                // With the configure header added, the list's adapter is a HeaderViewListAdapter,
                // and the cursor is on the adapter it wraps.
                if (adapter instanceof HeaderViewListAdapter) adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
                return adapter != null && ((CursorAdapter) adapter).getCursor() != null;
            }
        });
        List<String> subjects = new ArrayList<>();
        // Only child views that exist are read, and children without an email_subject view, such
        // as the header, are skipped.
        for (int i = 0; i < list().getChildCount(); i++) {
            TextView subject = (TextView) list().getChildAt(i).findViewById(R.id.email_subject);
            if (subject != null) subjects.add(subject.getText().toString());
        }
        return subjects;
    }

    /**
     * Returns the whole row view rather than the subject view, so callers can read the row's other
     * TextViews; a missing row throws AssertionError, which fails the test.
     */
    private View row(String subject) {
        for (int i = 0; i < list().getChildCount(); i++) {
            TextView view = (TextView) list().getChildAt(i).findViewById(R.id.email_subject);
            if (view != null && view.getText().toString().equals(subject)) return list().getChildAt(i);
        }
        throw new AssertionError("no row " + subject);
    }

    /**
     * id must name a TextView inside row, or the cast fails.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void eachFilterListsItsMessagesOrItsEmptyText() throws Exception {
        // First pass, before anything is stored: every filter must show no rows, its own empty
        // text and the visible empty view.
        open("email");
        String[] empty = {"No e-mails", "No unread e-mails", "No e-mails waiting for your reply",
                "No priority e-mails", "No e-mails to follow up"};
        // Section numbers start at 1, so index 0 of empty and lists maps to section 1, and both
        // arrays follow the same filter order.
        for (int filter = 0; filter < 5; filter++) {
            activity.showSection(filter + 1);
            assertEquals(Arrays.asList(), subjects());
            assertEquals(empty[filter], ((TextView) activity.findViewById(R.id.text)).getText().toString());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        }

        // Ann is a contact on the phone; the other people are not.
        Device.install();
        Device.addContact("Ann", "Lee", null, "ann@acme.example");
        // Messages are stored while the activity is already open, and each later showSection call
        // must load them.
        storeMessages();
        // Traced from PUSHES: the first filter holds m1 to m4, unread holds only m1 because m5 is
        // disabled, need-reply holds m2, priority holds m3, and follow-up holds m1 and m4,
        // including the sent one.
        String[][] lists = {{"Budget review", "Lunch", "Urgent", "Offer"}, {"Budget review"}, {"Lunch"},
                {"Urgent"}, {"Budget review", "Offer"}};
        for (int filter = 0; filter < 5; filter++) {
            activity.showSection(filter + 1);
            List<String> shown = subjects();
            // The comparison uses sets, so row order is not checked.
            assertEquals("filter " + filter, new java.util.HashSet<>(Arrays.asList(lists[filter])), new java.util.HashSet<>(shown));
            assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());
        }

        // An incoming row shows its sender, a sent row its first recipient; a contact without a
        // photo gets initials, an unknown address keeps the add-contact button.
        activity.showSection("followup");
        // This call waits for the follow-up cursor before row looks up rows by subject.
        subjects();
        final View received = row("Budget review");
        // Waits until the photo view of the contact's row is GONE, and only then checks its
        // initials.
        Await.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return received.findViewById(R.id.contact_photo).getVisibility() == View.GONE;
            }
        });
        assertEquals("Ann Lee", text(received, R.id.contact_name));
        assertEquals("AL", text(received, R.id.contact_letters));
        // body_short's newline is shown as a space in the description.
        assertEquals("Hi, the budget is attached.", text(received, R.id.email_description));
        assertFalse(text(received, R.id.email_date).isEmpty());
        View sent = row("Offer");
        assertEquals("Fay Roy", text(sent, R.id.contact_name));
        // A sent row shows its first recipient's address in angle brackets, and because that
        // address is not a contact, the photo view stays VISIBLE.
        assertEquals("<fay@web.example>", text(sent, R.id.entity_name));
        assertEquals(View.VISIBLE, sent.findViewById(R.id.contact_photo).getVisibility());
    }

    @Test
    public void skippedSetupShowsHeaderThatOpensTheSettings() throws Exception {
        // Overrides setUp's preferences with EmailSettingSkipped true before the activity exists,
        // so the list gets its configure header.
        prepare(true);
        open("email");
        subjects();
        View configure = activity.findViewById(R.id.configure_email_setting);
        assertNotNull(configure);
        configure.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EmailSettingActivity.class.getName(), started.getComponent().getClassName());
        // Building EmailSettingActivity from the started intent checks that EXTRA_FORCE opens the
        // mode that has a host field.
        assertTrue(started.getBooleanExtra(EmailSettingActivity.EXTRA_FORCE, false));
        EmailSettingActivity settings = Robolectric.buildActivity(EmailSettingActivity.class, started).setup().get();
        assertNotNull(settings.findViewById(R.id.host));
    }

    @Test
    public void swipeMarksReadUnfollowsOpensAndRemovesTheRow() throws Exception {
        // Stored before open, so the follow-up list loads m1 and m4 at once.
        Map<String, Long> ids = storeMessages();
        open("followup");
        assertTrue(subjects().contains("Budget review"));
        View row = row("Budget review");
        // One gesture moves right from x 10 to x 600 along the row's vertical middle within 150
        // ms. Idling the looper for a second then runs any delayed main-thread work the swipe
        // queued.
        long t = SystemClock.uptimeMillis();
        float y = row.getHeight() / 2f;
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 200, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 500, y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 600, y, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

        Await.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // 7 is m1's follow_up value, so the swipe both unfollows m1 and reports it opened.
                return DevServer.received("/email/unfollow").contains("7") && DevServer.received("/email/open").contains("m1");
            }
        });
        // Locally, m1 ends up read with no follow-up.
        EmailMessage stored = (EmailMessage) new EmailMessageDao(activity).findById(ids.get("m1"));
        assertTrue(stored.getIsRead());
        assertNull(stored.getFollowUp());
        // subjects idles the looper on each poll, so the list is re-read until only the sent
        // message m4 remains.
        Await.until(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return subjects().equals(Arrays.asList("Offer"));
            }
        });
    }

    @Test
    public void sectionStartsNonReadEmailServiceWhichStops() {
        // Opening the unread section starts NonReadEmailService. Building it from that intent and
        // sending one start command (startId 1) must make it stop itself.
        open("unread");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NonReadEmailService.class.getName(), started.getComponent().getClassName());
        ServiceController<NonReadEmailService> service = Robolectric.buildService(NonReadEmailService.class, started)
                .create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
