/*
 * Checks the upload of the user, the email account, the contacts and the calendar events.
 * requestSync marks a sync as pending and not completed, startSync or syncNow runs it, and last
 * parses the bodies DevServer records. setUp starts the backend, installs the device fixtures and
 * stores an email account whose address is the calendar owner and whose password is encrypted with
 * AppUtils.encrypt.
 */
package com.cytatec.mypa.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cytatec.mypa.Await;
import com.cytatec.mypa.R;
import com.cytatec.mypa.Device;
import com.cytatec.mypa.TestBackend;
import com.cytatec.mypa.content.bean.User;
import com.cytatec.mypa.devserver.DevServer;
import com.cytatec.mypa.util.AppUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.*;

/** The upload of the user, the IMAP setting, the contacts and the calendar to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UserSyncTest {

    private Context ctx;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        TestBackend.start();
        ctx = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        Device.install();
        // The account is the calendar's owner, so its events count as the user's.
        prefs.edit().putBoolean("EmailSettingSkipped", false).putString("EmailAccountAddress", Device.CALENDAR_OWNER)
                .putString("EmailAccountPassword", AppUtils.encrypt("s3cret", ctx))
                .putString("EmailAccountHost", "imap.example.org").putInt("EmailAccountPort", 993)
                .putBoolean("EmailAccountSSL", true).commit();
    }

    @Test
    public void requestedSyncUploadsEverythingOnStart() throws Exception {
        long now = System.currentTimeMillis();
        Device.addContact("Bob", "Jones", "+34 600 333 444", "bob@example.org");
        Device.addCalendarEvent("Project review", now + 3600000L, now + 7200000L, "bob@example.org");
        // Requesting clears the completed flag until a run succeeds.
        UserSync.requestSync(true, ctx);
        assertFalse(UserSync.isSyncCompleted(ctx));
        UserSync.startSync(ctx);
        // The run finishes asynchronously, so the test polls the completed flag.
        Await.until(() -> UserSync.isSyncCompleted(ctx));

        assertFalse(prefs.getBoolean("SyncRequested", true));
        JsonObject user = last("/user").getAsJsonObject();
        assertEquals(User.getDeviceId(ctx), user.get("device_id").getAsString());
        assertEquals(Device.CALENDAR_OWNER, user.get("email").getAsString());
        JsonObject imap = last("/user/email").getAsJsonObject();
        // The password was stored encrypted in setUp, so seeing "s3cret" shows the sync decrypts
        // it before upload.
        assertEquals("s3cret", imap.get("imap_password").getAsString());
        assertEquals(993, imap.get("imap_port").getAsInt());
        // The gzip bodies arrive and unpack to the serialized lists.
        String contacts = last("/contact/sync").toString(), events = last("/calendar/sync").toString();
        System.out.println(contacts + "\n" + events);
        assertTrue(contacts, contacts.contains("bob@example.org"));
        assertTrue(events, events.contains("Project review"));
    }

    /** With the backend down the sync stops at its first request and stays requested. */
    @Test
    public void syncStaysRequestedWhileBackendIsDown() throws Exception {
        // start returns the backend's port, kept so the server can be restarted on it in finally
        // for later tests.
        int port = TestBackend.start();
        UserSync.requestSync(true, ctx);
        DevServer.stop();
        try {
            UserSync.syncNow(ctx);
            // The toast is the sign that the run stopped at its failed request.
            Await.until(() -> ShadowToast.getTextOfLatestToast() != null);
        } finally {
            DevServer.start(port);
        }
        assertEquals(ctx.getString(R.string.mypa_server_down), ShadowToast.getTextOfLatestToast());
        assertFalse(UserSync.isSyncCompleted(ctx));
        // SyncRequested stays true, so the request is still pending after the failure.
        assertTrue(prefs.getBoolean("SyncRequested", false));
    }

    /**
     * Parses the latest body DevServer recorded for the endpoint, failing with the endpoint's name
     * if none arrived.
     */
    private static com.google.gson.JsonElement last(String endpoint) {
        List<String> bodies = DevServer.received(endpoint);
        assertFalse(endpoint, bodies.isEmpty());
        return JsonParser.parseString(bodies.get(bodies.size() - 1));
    }
}
