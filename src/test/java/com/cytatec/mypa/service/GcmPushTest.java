/*
 * Simulates push messages from end to end. push builds the broadcast the app's receiver expects,
 * optionally compressing and Base64-encoding the message. It then takes the service the receiver
 * started and runs it under Robolectric until the service stops itself. Each test sends pushes in
 * sequence and checks their effects through the DAOs, the contacts provider, the notification
 * manager's shadow, the request bodies DevServer records and the progress events the subscriber
 * collects. Later assertions in a test rely on state left by its earlier pushes, such as stored
 * rows, accumulated notifications, and server bodies counted from a recorded starting point.
 */
package com.cytatec.mypa.service;

import android.app.Application;
import android.app.Notification;
import android.app.ProgressDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.util.Base64;

import com.cytatec.mypa.Await;
import com.cytatec.mypa.Device;
import com.cytatec.mypa.R;
import com.cytatec.mypa.TestBackend;
import com.cytatec.mypa.app.MainActivity;
import com.cytatec.mypa.content.bean.EmailMessage;
import com.cytatec.mypa.content.dao.CalendarMultiRequestDao;
import com.cytatec.mypa.content.dao.CalendarSingleRequestDao;
import com.cytatec.mypa.content.dao.ContactDataStore;
import com.cytatec.mypa.content.dao.DuplicateContactsDao;
import com.cytatec.mypa.content.dao.EmailMessageDao;
import com.cytatec.mypa.content.dao.InvalidEmailDao;
import com.cytatec.mypa.devserver.DevServer;
import com.cytatec.mypa.event.ProgressEvent;
import com.cytatec.mypa.util.AppUtils;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Pushes sent as the broadcast GCM would deliver, handled by the service the receiver starts. */
@RunWith(RobolectricTestRunner.class)
public class GcmPushTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds progress events as "TYPE STATE" strings, e.g. "READ_EMAILS ITEM_PROCESSED"; the tests
     * only check membership, so order and duplicates do not matter.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * EventBus finds onEvent by its name and its ProgressEvent parameter, so the method must stay
     * public with this signature; the class is an inner one so it reaches the events list of the
     * current test instance.
     */
    public class Subscriber {
        public void onEvent(ProgressEvent e) {
            // Adds under the list's own lock because events may be posted from a thread other than
            // the test's.
            synchronized (events) {
                events.add(e.type + " " + e.state);
            }
        }
    }

    private final Subscriber subscriber = new Subscriber();

    @Before
    public void setUp() {
        TestBackend.start();
        // Registering on all three buses catches a progress event whichever of them the code posts
        // it on.
        EventBus.getDefault().register(subscriber);
        com.cytatec.mypa.app.Application.verboseEventBus.register(subscriber);
        com.cytatec.mypa.app.Application.quietEventBus.register(subscriber);
    }

    @After
    public void tearDown() {
        // The two application buses are static and outlive the test instance, so without these
        // calls an earlier test's subscriber would keep receiving events.
        EventBus.getDefault().unregister(subscriber);
        com.cytatec.mypa.app.Application.verboseEventBus.unregister(subscriber);
        com.cytatec.mypa.app.Application.quietEventBus.unregister(subscriber);
    }

    /** Sends the push broadcast and runs the service GcmBroadcastReceiver starts until it stops. */
    public static void push(Context ctx, String type, String message, boolean gzip) throws Exception {
        // Together, the action, category and package aim the broadcast at this app's own push
        // receiver; a null message, as the progress pushes send, is put as a null extra.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(ctx.getPackageName()).setPackage(ctx.getPackageName())
                .putExtra("type", type).putExtra("message", message);
        // For gzip, the "gzip" extra is the string "true" and the message is replaced by the
        // Base64 text of the compressed bytes, which the service must decode and unpack before
        // parsing.
        if (gzip)
            intent.putExtra("gzip", "true").putExtra("message",
                    Base64.encodeToString(AppUtils.compress(message), Base64.DEFAULT));
        ctx.sendBroadcast(intent);
        // Idling the main looper runs the receiver's onReceive, which records the service start
        // read next.
        shadowOf(getMainLooper()).idle();
        Intent started; // other libraries (the ad-id lookup of the analytics SDKs) start services too
        // Takes recorded starts in order, discarding any without a component, until the first
        // explicit one, which must be the push service.
        do {
            started = shadowOf((Application) ctx.getApplicationContext()).getNextStartedService();
        } while (started.getComponent() == null);
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // startCommand(0, 1) delivers the received intent with no flags and start id 1; the work
        // finishes on its own schedule, so push polls until the service calls stopSelf, which lets
        // callers assert as soon as push returns.
        ServiceController<GcmIntentService> c = Robolectric.buildService(GcmIntentService.class, started)
                .create().startCommand(0, 1);
        Await.until(() -> shadowOf(c.get()).isStoppedBySelf());
        c.destroy();
    }

    /**
     * Builds one message with uid "u1" in INBOX; the subject is spliced in unescaped, so it must
     * hold no quote or backslash, is_read prints as true or false, and follow_up is left out when
     * null.
     */
    private static String email(String subject, boolean read, Integer followUp) {
        return "{\"uid\":\"u1\",\"mailbox\":\"INBOX\",\"subject\":\"" + subject + "\",\"date\":1700000000000,"
                + "\"from\":[{\"address\":\"ann@example.com\",\"display_name\":\"Ann\"}],"
                + "\"to\":[{\"address\":\"me@example.com\",\"display_name\":\"Me\"}],"
                + "\"cc\":[],\"bcc\":[],\"reply_to\":[],\"is_read\":" + read
                + (followUp != null ? ",\"follow_up\":" + followUp : "") + "}";
    }

    @Test
    public void emailPushesStoreUpdateFollowUpAndDisable() throws Exception {
        EmailMessageDao dao = new EmailMessageDao(app);
        // A new message, gzip-packed as the server sends large payloads, is inserted.
        push(app, "email_received", email("Hello", false, 42), true);
        // Finds the row by uid and mailbox, the pair the later pushes refer to.
        EmailMessage stored = dao.findByUid("u1", "INBOX");
        assertNotNull(stored);
        assertEquals("Hello", stored.getSubject());
        assertFalse(stored.getIsRead());

        push(app, "email_updated", email("Hello again", true, 42), false);
        EmailMessage updated = dao.findByUid("u1", "INBOX");
        // An update keeps the same row id, so the message is changed in place rather than inserted
        // again.
        assertEquals(stored.getId(), updated.getId());
        assertEquals("Hello again", updated.getSubject());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The follow-up push carries only the follow_up value given to email(), 42; afterwards the
        // stored follow-up is cleared and one notification shows the sender's display name and the
        // subject on two lines.
        push(app, "email_followup_received", "42", false);
        assertNull(dao.findByUid("u1", "INBOX").getFollowUp());
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertEquals("Ann\nHello again", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText().toString());

        push(app, "email_deleted", "{\"uid\":\"u1\",\"mailbox\":\"INBOX\"}", false);
        // Deletion only sets the disable flag: the row stays and can still be found.
        assertTrue(dao.findByUid("u1", "INBOX").getDisable());

        // A backfilled unread message counts as read-emails progress.
        push(app, "email_past", email("Old", false, null).replace("u1", "u2"), false);
        // replace swaps each "u1", which occurs only in the uid, so this is a second message, u2,
        // with no follow_up field.
        assertEquals("Old", dao.findByUid("u2", "INBOX").getSubject());
        assertTrue(events.contains("READ_EMAILS ITEM_PROCESSED"));
    }

    /**
     * Builds one duplicate pair; accuracy is copied as raw text, so "0.8" or "1" becomes a JSON
     * number, and both names are fixed.
     */
    private static String pair(long id1, String key1, long id2, String key2, String accuracy) {
        return "{\"contact1_local_id\":" + id1 + ",\"contact1_lookup_key\":\"" + key1 + "\",\"contact1_name\":\"One\","
                + "\"contact2_local_id\":" + id2 + ",\"contact2_lookup_key\":\"" + key2 + "\",\"contact2_name\":\"Two\","
                + "\"accuracy\":" + accuracy + "}";
    }

    /**
     * Returns the lookup key ContactDataStore holds for the contact, which the payloads send
     * alongside its id.
     */
    private String lookup(long contactId) {
        return new ContactDataStore(app).loadContactById(contactId).getLookupKey();
    }

    /**
     * Returns the first posted notification whose title text equals the given one, or null;
     * String.valueOf turns a missing title into "null", so it does not match a real title.
     */
    private static Notification titled(NotificationManager nm, String title) {
        for (Notification n : shadowOf(nm).getAllNotifications())
            if (title.equals(String.valueOf(shadowOf(n).getContentTitle())))
                return n;
        return null;
    }

    /**
     * Counts the raw contacts joined under one contact: 1 for a separate contact, 2 once two
     * single contacts are merged.
     */
    private int rawContacts(long contactId) {
        return new ContactDataStore(app).getRawContactIds(contactId).size();
    }

    @Test
    public void housekeepingPushesStorePairsAddressesAndCompanies() throws Exception {
        Device.install();
        long ann = Device.addContact("Ann", "Lee", null, "ann@acme.com");
        long bob = Device.addContact("Bob", "Ray", null, "bob@acme.com");
        // A single pair at accuracy 0.8 is stored as unresolved and counted as duplicates
        // progress.
        push(app, "house_keeping_duplicate_contact", "[" + pair(ann, lookup(ann), bob, lookup(bob), "0.8") + "]", false);
        Cursor c = new DuplicateContactsDao(app).queryUnresolved();
        assertEquals(1, c.getCount());
        c.close();
        assertTrue(events.contains("DUPLICATES ITEM_PROCESSED"));

        // This payload goes compressed, so the invalid-email path is also run through the gzip
        // branch.
        push(app, "house_keeping_invalid_email", "[{\"contact_local_id\":" + ann + ",\"contact_lookup_key\":\"" + lookup(ann)
                + "\",\"contact_display_name\":\"Ann Lee\",\"address\":\"ann@acme.com\",\"address_local_id\":70,"
                + "\"server_message\":\"Mailbox unknown\"}]", true);
        c = new InvalidEmailDao(app).queryUnanswered();
        assertEquals(1, c.getCount());
        c.close();
        assertTrue(events.contains("INVALID_EMAILS ITEM_PROCESSED"));

        // A detected company is created as an entity; a later push links its people to it.
        push(app, "house_keeping_company_detected", "{\"contact_type\":2,\"structured_names\":[{\"display_name\":\"Acme\"}]}", false);
        assertTrue(events.contains("FIND_ENTITIES ITEM_PROCESSED"));
        // Finds the created entity through the contacts provider by display name; exactly one
        // match shows the first push created it once.
        c = app.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts._ID},
                ContactsContract.Contacts.DISPLAY_NAME + " = ?", new String[]{"Acme"}, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        long acmeId = c.getLong(0);
        c.close();
        // The second push names the entity by its local id and lists both contacts as members,
        // which queryLinkedContacts then returns.
        push(app, "house_keeping_company_detected", "{\"contact_type\":2,\"local_id\":" + acmeId
                + ",\"members\":[{\"contact_local_id\":" + ann + "},{\"contact_local_id\":" + bob + "}]}", false);
        assertEquals(2, new ContactDataStore(app).queryLinkedContacts(acmeId).size());
    }

    @Test
    public void automaticMergeThresholdMergesAndReportsOnlyCertainPairs() throws Exception {
        Device.install();
        long a = Device.addContact("Ann", "Lee", null, null), b = Device.addContact("Ann", "Lee-Smith", null, null);
        long c1 = Device.addContact("Carl", "Diaz", null, null), d = Device.addContact("Carl", "Dias", null, null);
        // Counts the bodies already recorded for the endpoint first, since DevServer keeps them
        // across pushes; later checks index from this count.
        int sent = DevServer.received("/contact/duplicate").size();
        push(app, "house_keeping_duplicate_contact", "[" + pair(a, lookup(a), b, lookup(b), "0.99") + ","
                + pair(c1, lookup(c1), d, lookup(d), "1") + "]", false);
        // The report may reach the server after push returns, so the test waits for a new body
        // before counting.
        Await.until(() -> DevServer.received("/contact/duplicate").size() > sent);
        // The certain pair is merged, answered and reported at once; the other waits for the user.
        assertEquals(sent + 1, DevServer.received("/contact/duplicate").size());
        // With accuracies 0.99 and 1, only the pair at 1 is reported: exactly one new body, at
        // index sent, answering true.
        String body = DevServer.received("/contact/duplicate").get(sent);
        assertTrue(body, body.contains("\"response\":true"));
        // Which of the two merged ids ends up holding both raw contacts is not fixed, hence the
        // max; the 0.99 pair stays unmerged with one raw contact each.
        assertEquals(2, Math.max(rawContacts(c1), rawContacts(d)));
        assertEquals(1, rawContacts(a));
        Cursor unresolved = new DuplicateContactsDao(app).queryUnresolved();
        assertEquals(1, unresolved.getCount());
        unresolved.moveToFirst();
        // The remaining unresolved row is the 0.99 pair, kept in the order it was sent.
        assertEquals(a, unresolved.getLong(unresolved.getColumnIndex("contact1_local_id")));
        unresolved.close();

        // A pair already known, in either order, is neither stored again nor merged at once.
        push(app, "house_keeping_duplicate_contact", "[" + pair(b, lookup(b), a, lookup(a), "1") + "]", false);
        // The reversed ids still match the known pair: the table keeps its 2 rows and the contact
        // stays unmerged.
        Cursor all = new DuplicateContactsDao(app).queryAll();
        assertEquals(2, all.getCount());
        all.close();
        assertEquals(1, rawContacts(a));

        // A certain pair whose second contact is gone is answered and reported as not merged.
        push(app, "house_keeping_duplicate_contact", "[" + pair(a, lookup(a), 999, "999", "1") + "]", false);
        // Contact 999 does not exist, so this certain pair cannot merge; its report, the second
        // new body at sent + 1, answers false.
        Await.until(() -> DevServer.received("/contact/duplicate").size() == sent + 2);
        assertTrue(DevServer.received("/contact/duplicate").get(sent + 1).contains("\"response\":false"));
    }

    @Test
    public void calendarPushesStoreRemoveAndNotify() throws Exception {
        Device.install();
        long carl = Device.addContact("Carl", "Diaz", null, "carl@example.com");
        // Holds the contact fields shared by every calendar payload, with event_type 1.
        String who = "\"contact_lookup_key\":\"" + lookup(carl) + "\",\"contact_local_id\":" + carl
                + ",\"contact_email\":\"carl@example.com\",\"event_type\":1";
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        CalendarSingleRequestDao singles = new CalendarSingleRequestDao(app);
        CalendarMultiRequestDao multis = new CalendarMultiRequestDao(app);

        // A single-slot request without a title gets the default one, its virtual form for type 1.
        push(app, "calendar_single_request", "{" + who + ",\"dtstart\":1800000000000,\"dtend\":1800003600000}", false);
        Cursor c = singles.queryAll();
        assertEquals(1, c.getCount());
        c.moveToFirst();
        // With no title in the payload, the stored request gets the default "Call with" plus the
        // contact's display name.
        assertEquals("Call with Carl Diaz", singles.fromCursor(c).getEventTitle());
        c.close();
        // Each request posts a notification: one after the single request, five after the four
        // multiple requests.
        assertEquals(1, shadowOf(nm).size());

        for (String id : new String[]{"s1", "s2", "s3", "s4"})
            push(app, "calendar_multiple_request", "{" + who + ",\"server_id\":\"" + id + "\",\"event_title\":\"Lunch " + id + "\"}", false);
        // Multiple requests are stored by server_id, which the accepted, rejected and unavailable
        // pushes use to find them.
        assertNotNull(multis.findByServerId("s1"));
        assertEquals(5, shadowOf(nm).size());

        push(app, "calendar_accepted_request", "{" + who + ",\"server_id\":\"s1\",\"event_title\":\"Lunch\","
                + "\"dtstart\":1800007200000,\"dtend\":1800010800000}", false);
        // Acceptance removes the stored request s1 and posts a notification titled with the
        // contact's name, kept for its action below.
        assertNull(multis.findByServerId("s1"));
        Notification accepted = titled(nm, "Carl Diaz accepted the meeting");
        // A second acceptance leaves the first one's action working; its date a year back shows the year.
        Calendar lastYear = Calendar.getInstance();
        // A start one year back makes the date text include the year, so the content must hold a
        // space, that year, a line break and the title.
        lastYear.add(Calendar.YEAR, -1);
        push(app, "calendar_accepted_request", "{" + who + ",\"server_id\":\"s4\",\"event_title\":\"Tea\",\"dtstart\":"
                + lastYear.getTimeInMillis() + ",\"dtend\":" + (lastYear.getTimeInMillis() + 3600000) + "}", false);
        assertTrue(shadowOf(nm).getAllNotifications().stream().anyMatch(n ->
                String.valueOf(shadowOf(n).getContentText()).contains(" " + lastYear.get(Calendar.YEAR) + "\nTea")));

        // Its action adds the event through the calendar app and consumes the stored request.
        Intent insert = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI);
        ResolveInfo calendarApp = new ResolveInfo();
        calendarApp.activityInfo = new ActivityInfo();
        calendarApp.activityInfo.packageName = "com.example.calendar";
        calendarApp.activityInfo.name = "Edit";
        // Registering an activity for the insert intent lets the shadow package manager resolve
        // it, so the action can start it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(insert, calendarApp);
        // Sends the first acceptance's action after the second acceptance was posted, checking
        // that the action still carries its own event.
        accepted.actions[0].actionIntent.send();
        shadowOf(getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, started.getAction());
        // The title and the begin time, 1800007200000, come from the s1 acceptance, not from the
        // later one.
        assertEquals("Lunch", started.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals(1800007200000L, started.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        c = singles.queryAll();
        assertEquals(2, c.getCount());
        c.close();
        assertEquals(6, shadowOf(nm).size());

        // Rejection and unavailability carry only the server id; both remove their stored request
        // and each posts a notification, taking the count from 6 to 8.
        push(app, "calendar_rejected_request", "s2", false);
        push(app, "calendar_unavailable_request", "s3", false);
        assertNull(multis.findByServerId("s2"));
        assertNull(multis.findByServerId("s3"));
        assertEquals(8, shadowOf(nm).size());
        assertNotNull(titled(nm, "Carl Diaz rejected the meeting"));
    }

    @Test
    public void progressPushesShowADialogOnTheOpenAppAndUpdatePushesNotify() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("WizardCompleted", true).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The arrays are parallel: job i's started push must show a progress dialog with
        // messages[i].
        String[] jobs = {"email_past", "detect_duplicates", "find_entities", "invalid_emails"};
        int[] messages = {R.string.progress_read_emails, R.string.progress_duplicates, R.string.progress_find_entities,
                R.string.progress_invalid_emails};
        for (int i = 0; i < jobs.length; i++) {
            push(app, jobs[i] + "_started", null, false);
            // getLatestDialog is the dialog the started push opened; the matching ended push must
            // hide this same instance.
            ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(app.getString(messages[i]), shadowOf(dialog).getMessage().toString());
            push(app, jobs[i] + "_ended", null, false);
            assertFalse(dialog.isShowing());
        }

        push(app, "new_update_available", null, false);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The update notification is posted under id 2, and its content intent is a view intent.
        Notification update = shadowOf(nm).getNotification(2);
        assertEquals(app.getString(R.string.new_update_available_title), shadowOf(update).getContentTitle().toString());
        assertEquals(Intent.ACTION_VIEW, shadowOf(update.contentIntent).getSavedIntent().getAction());
    }

    @Test
    public void malformedPayloadsAreLoggedAndTheServiceCarriesOn() throws Exception {
        // Broken JSON and a "gzip" payload that is no gzip both end in the service's catch blocks:
        // nothing is stored, and the service still stops and releases the wake lock.
        push(app, "email_received", "{\"uid\":", false);
        // The payload fails inside the service, yet push still returns because the service stops
        // itself, and the latest wake lock is released.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // With gzip set, push compresses "not gzip" like any payload, so the service unpacks plain
        // text that is not JSON and stores no invalid-email row.
        push(app, "house_keeping_invalid_email", "not gzip", true);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        Cursor c = new InvalidEmailDao(app).queryUnanswered();
        assertEquals(0, c.getCount());
        c.close();
    }
}
