package com.cytatec.mypa.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Base64;

import com.cytatec.mypa.R;
import com.cytatec.mypa.TestBackend;
import com.cytatec.mypa.content.bean.EmailMessage;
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
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Pushes sent as the broadcast GCM would deliver, handled by the service the receiver starts. */
@RunWith(RobolectricTestRunner.class)
public class GcmPushTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();

    public class Subscriber {
        public void onEvent(ProgressEvent e) {
            synchronized (events) {
                events.add(e.type + " " + e.state);
            }
        }
    }

    private final Subscriber subscriber = new Subscriber();

    @Before
    public void setUp() {
        TestBackend.start();
        EventBus.getDefault().register(subscriber);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(subscriber);
    }

    /** Sends the push broadcast and runs the service GcmBroadcastReceiver starts until it stops. */
    static void push(Context ctx, String type, String message, boolean gzip) throws Exception {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(ctx.getPackageName()).setPackage(ctx.getPackageName())
                .putExtra("type", type).putExtra("message", message);
        if (gzip)
            intent.putExtra("gzip", "true").putExtra("message",
                    Base64.encodeToString(AppUtils.compress(message), Base64.DEFAULT));
        ctx.sendBroadcast(intent);
        shadowOf(getMainLooper()).idle();
        Intent started; // other libraries (the ad-id lookup of the analytics SDKs) start services too
        do {
            started = shadowOf((Application) ctx.getApplicationContext()).getNextStartedService();
        } while (started.getComponent() == null);
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        ServiceController<GcmIntentService> c = Robolectric.buildService(GcmIntentService.class, started)
                .create().startCommand(0, 1);
        await(() -> shadowOf(c.get()).isStoppedBySelf());
        c.destroy();
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void await(Check check) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!check.ok()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(getMainLooper()).idle();
    }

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
        EmailMessage stored = dao.findByUid("u1", "INBOX");
        assertNotNull(stored);
        assertEquals("Hello", stored.getSubject());
        assertFalse(stored.getIsRead());

        push(app, "email_updated", email("Hello again", true, 42), false);
        EmailMessage updated = dao.findByUid("u1", "INBOX");
        assertEquals(stored.getId(), updated.getId());
        assertEquals("Hello again", updated.getSubject());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        push(app, "email_followup_received", "42", false);
        assertNull(dao.findByUid("u1", "INBOX").getFollowUp());
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertEquals("Ann\nHello again", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText().toString());

        push(app, "email_deleted", "{\"uid\":\"u1\",\"mailbox\":\"INBOX\"}", false);
        assertTrue(dao.findByUid("u1", "INBOX").getDisable());

        // A backfilled unread message counts as read-emails progress.
        push(app, "email_past", email("Old", false, null).replace("u1", "u2"), false);
        assertEquals("Old", dao.findByUid("u2", "INBOX").getSubject());
        assertTrue(events.contains("READ_EMAILS ITEM_PROCESSED"));
    }

    @Test
    public void automaticMergeThresholdReportsOnlyCertainPairs() throws Exception {
        push(app, "house_keeping_duplicate_contact", "["
                + "{\"contact1_local_id\":1,\"contact1_lookup_key\":\"ka\",\"contact2_local_id\":2,\"contact2_lookup_key\":\"kb\",\"accuracy\":0.99},"
                + "{\"contact1_local_id\":3,\"contact1_lookup_key\":\"kc\",\"contact2_local_id\":4,\"contact2_lookup_key\":\"kd\",\"accuracy\":1}]", false);
        await(() -> DevServer.received("/contact/duplicate").size() > 0);
        // The certain pair is answered and reported at once; the other waits for the user.
        assertEquals(1, DevServer.received("/contact/duplicate").size());
        String body = DevServer.received("/contact/duplicate").get(0);
        assertTrue(body, body.contains("\"contact1_lookup_key\":\"kc\"") && body.contains("\"response\":true"));
        Cursor unresolved = new DuplicateContactsDao(app).queryUnresolved();
        assertEquals(1, unresolved.getCount());
        unresolved.moveToFirst();
        assertEquals("ka", unresolved.getString(unresolved.getColumnIndex("contact1_lookup_key")));
        unresolved.close();
        assertTrue(events.contains("DUPLICATES ITEM_PROCESSED"));
    }

    @Test
    public void progressAndUpdatePushesArePostedAndShown() throws Exception {
        for (String job : new String[]{"email_past", "detect_duplicates", "find_entities", "invalid_emails"}) {
            push(app, job + "_started", null, false);
            push(app, job + "_ended", null, false);
        }
        assertEquals(Arrays.asList("READ_EMAILS STARTED", "READ_EMAILS ENDED", "DUPLICATES STARTED", "DUPLICATES ENDED",
                "FIND_ENTITIES STARTED", "FIND_ENTITIES ENDED", "INVALID_EMAILS STARTED", "INVALID_EMAILS ENDED"), events);

        push(app, "new_update_available", null, false);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification update = shadowOf(nm).getNotification(2);
        assertEquals(app.getString(R.string.new_update_available_title), shadowOf(update).getContentTitle().toString());
        assertEquals(Intent.ACTION_VIEW, shadowOf(update.contentIntent).getSavedIntent().getAction());
    }

    @Test
    public void malformedPayloadsAreLoggedAndTheServiceCarriesOn() throws Exception {
        // Broken JSON and a "gzip" payload that is no gzip both end in the service's catch blocks:
        // nothing is stored, the wake lock is released, and the next push is handled.
        push(app, "email_received", "{\"uid\":", false);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        push(app, "house_keeping_invalid_email", "not gzip", true);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        Cursor c = new InvalidEmailDao(app).queryUnanswered();
        assertEquals(0, c.getCount());
        c.close();

        push(app, "house_keeping_invalid_email", "[{\"contact_local_id\":7,\"contact_lookup_key\":\"k7\","
                + "\"contact_display_name\":\"Ann\",\"address\":\"ann@bad\",\"address_local_id\":70,"
                + "\"server_message\":\"Mailbox unknown\"}]", true);
        c = new InvalidEmailDao(app).queryUnanswered();
        assertEquals(1, c.getCount());
        c.close();
        assertTrue(events.contains("INVALID_EMAILS ITEM_PROCESSED"));
    }
}
