/*
 * Opens EmailMessageDetailActivity from a list tap, from a server uid plus mailbox, and from a
 * local row id, and checks the shown message, the not-found state and the reply menu. setUp reuses
 * EmailListFragmentTest.prepare and storeMessages, adds the sender of m1 as a phone contact and
 * keeps the row ids in ids. Each test goes through open, which builds the activity and waits until
 * the progress view is GONE before any view is read.
 */
package com.cytatec.mypa.app;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cytatec.mypa.Await;
import com.cytatec.mypa.Device;
import com.cytatec.mypa.R;
import com.cytatec.mypa.content.bean.EmailMessage;
import com.cytatec.mypa.content.dao.EmailMessageDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A tapped message: its detail with the body from the stand-in, the not-found text and the menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EmailMessageDetailActivityTest {

    /**
     * Maps uid to local row id, for EXTRA_UID intents and DAO lookups.
     */
    private Map<String, Long> ids;
    private EmailMessageDetailActivity activity;

    @Before
    public void setUp() {
        EmailListFragmentTest.prepare(false);
        Device.install();
        Device.addContact("Ann", "Lee", null, "ann@acme.example");
        ids = EmailListFragmentTest.storeMessages();
    }

    /**
     * The detail loads after setup returns, so reading views before progress turns GONE would see
     * an unfilled screen.
     */
    private void open(Intent intent) throws Exception {
        activity = Robolectric.buildActivity(EmailMessageDetailActivity.class, intent).setup().get();
        Await.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.progress).getVisibility() == View.GONE;
            }
        });
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void tapOpensDetailWithPeopleHtmlBodyAndMarksRead() throws Exception {
        // The unread section holds only m1, because m5 is disabled, so child 0 below is the Budget
        // review row.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra(MainActivity.fragmentExtraKey, "unread")).setup().get();
        Await.until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ListView) main.findViewById(R.id.list)).getChildCount() > 0;
            }
        });
        ((ListView) main.findViewById(R.id.list)).getChildAt(0).performClick();
        // The tap must start the detail activity, and its intent is replayed into open.
        Intent tap = shadowOf(main).getNextStartedActivity();
        assertEquals(EmailMessageDetailActivity.class.getName(), tap.getComponent().getClassName());

        open(tap);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.email).getVisibility());
        assertEquals("Budget review", text(R.id.subject));
        assertFalse(text(R.id.date).isEmpty());
        // Ann, Bob and Cy; the user's own address is left out.
        LinearLayout people = (LinearLayout) activity.findViewById(R.id.contacts_list);
        List<String> names = new ArrayList<>();
        // Each person row gives its name plus its letter view: initials for the contact, "+" for
        // addresses that are not contacts.
        for (int i = 0; i < people.getChildCount(); i++)
            names.add(((TextView) people.getChildAt(i).findViewById(R.id.contact_name)).getText().toString()
                    + " " + ((TextView) people.getChildAt(i).findViewById(R.id.contact_letter)).getText());
        assertEquals(Arrays.asList("Ann Lee AL", "Bob Roe +", "Cy Doe +"), names);
        // The HTML body, with its bold tag, differs from the stored body_short, so the body shown
        // comes from the server and not from the stored snippet.
        assertEquals("<p>Hi, the <b>budget</b> is attached.</p>",
                shadowOf((android.webkit.WebView) activity.findViewById(R.id.body)).getLastLoadData().data);
        // Opening the detail marks m1 read in the local table.
        assertTrue(((EmailMessage) new EmailMessageDao(activity).findById(ids.get("m1"))).getIsRead());
    }

    @Test
    public void plainBodyShownWhenNoHtml() throws Exception {
        // Opened by server uid and mailbox with no local id. The loaded data is trimmed before the
        // compare, so whitespace around the plain text does not matter.
        open(new Intent().putExtra(EmailMessageDetailActivity.EXTRA_SERVER_ID, "m2")
                .putExtra(EmailMessageDetailActivity.EXTRA_MAILBOX, "INBOX"));
        assertEquals("Lunch", text(R.id.subject));
        assertEquals("Lunch on Friday?", shadowOf((android.webkit.WebView) activity.findViewById(R.id.body)).getLastLoadData().data.trim());
    }

    @Test
    public void messageTheServerLacksShowsNotFound() throws Exception {
        // m3 is opened by its local row id, and the result must be the error text with the message
        // view hidden.
        open(new Intent().putExtra(Intent.EXTRA_UID, ids.get("m3")));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.error).getVisibility());
        assertEquals("The e-mail could not be found", text(R.id.error));
        assertEquals(View.GONE, activity.findViewById(R.id.email).getVisibility());
    }

    @Test
    public void menuRepliesRepliesAllAndForwardsWithQuotedBody() throws Exception {
        // Registers a compose activity that handles ACTION_SEND with type message/rfc822, so the
        // menu's send intents resolve to an activity.
        ComponentName mail = new ComponentName("org.mail", "org.mail.Compose");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("message/rfc822");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mail, filter);
        open(new Intent().putExtra(Intent.EXTRA_UID, ids.get("m1")));

        // Every action's text ends with the sender line followed by the body with its newline
        // flattened.
        String quote = "Ann Lee <ann@acme.example>: \n\nHi, the budget is attached.";
        shadowOf(activity).clickMenuItem(R.id.action_reply);
        Intent reply = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, reply.getAction());
        assertArrayEquals(new String[]{"ann@acme.example"}, reply.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Re: Budget review", reply.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(reply.getStringExtra(Intent.EXTRA_TEXT).endsWith(quote));
        // Reply and forward both carry this BCC address, but reply-all carries none.
        assertArrayEquals(new String[]{"followup@mail.example"}, reply.getStringArrayExtra(Intent.EXTRA_BCC));

        shadowOf(activity).clickMenuItem(R.id.action_reply_all);
        Intent all = shadowOf(activity).getNextStartedActivity();
        assertArrayEquals(new String[]{"ann@acme.example"}, all.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // Reply-all sends to the sender and copies m1's cc first, then its to list, keeping the
        // user's own address.
        assertArrayEquals(new String[]{"cy@acme.example", "me@mypa.example", "bob@acme.example"},
                all.getStringArrayExtra(Intent.EXTRA_CC));
        assertTrue(all.getStringExtra(Intent.EXTRA_TEXT).endsWith(quote));
        assertNull(all.getStringArrayExtra(Intent.EXTRA_BCC));

        shadowOf(activity).clickMenuItem(R.id.action_forward);
        Intent forward = shadowOf(activity).getNextStartedActivity();
        assertEquals("Fwd: Budget review", forward.getStringExtra(Intent.EXTRA_SUBJECT));
        // Forward has no recipient yet, which shows up as a one-element array holding null.
        assertArrayEquals(new String[]{null}, forward.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(forward.getStringExtra(Intent.EXTRA_TEXT).endsWith(quote));
        assertArrayEquals(new String[]{"followup@mail.example"}, forward.getStringArrayExtra(Intent.EXTRA_BCC));
    }
}
