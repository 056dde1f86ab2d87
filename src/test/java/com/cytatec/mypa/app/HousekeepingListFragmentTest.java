/*
 * Robolectric tests for the housekeeping section of MainActivity, which lists duplicate-contact
 * pairs and flagged email addresses as swipeable cards. setUp starts the test backend and the fake
 * device, seeds two duplicate pairs and two flagged addresses, opens MainActivity on the
 * "housekeeping" section, and waits until all four rows are laid out. Each test finds rows with
 * card, answers them by a button click or by the synthetic swipe, and then checks two things: the
 * JSON body the DevServer recorded last, and the state of the device contacts. Each test reads the
 * DevServer count before acting, so its waits compare against its own baseline.
 */
package com.cytatec.mypa.app;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cytatec.mypa.Await;
import com.cytatec.mypa.Device;
import com.cytatec.mypa.R;
import com.cytatec.mypa.TestBackend;
import com.cytatec.mypa.content.bean.DuplicateContacts;
import com.cytatec.mypa.content.bean.InvalidEmail;
import com.cytatec.mypa.content.dao.ContactDataStore;
import com.cytatec.mypa.content.dao.DuplicateContactsDao;
import com.cytatec.mypa.content.dao.InvalidEmailDao;
import com.cytatec.mypa.devserver.DevServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The housekeeping section: duplicate-contact cards and invalid-address cards, and their answers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HousekeepingListFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ListView list;
    private MainActivity activity;
    /**
     * Row ids returned by Device.addContact. ann/ann2 and bob/bob2 form the two duplicate pairs,
     * and carl and dana own the flagged addresses.
     */
    private long ann, ann2, bob, bob2, carl, dana;

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
        Device.install();
        // Committed before the activity is built. Without WizardCompleted, MainActivity finishes
        // and starts the email setting activity instead, as StartTest checks.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("WizardCompleted", true).putBoolean("ShowcaseShown7", true).commit();
        ann = Device.addContact("Ann", "Lee", null, null);
        ann2 = Device.addContact("Ann", "Lee", "555 0101", null);
        bob = Device.addContact("Bob", "Ray", null, null);
        bob2 = Device.addContact("Robert", "Ray", null, null);
        // The pairs and address entries are stored before MainActivity is created, so its first
        // load already contains them.
        duplicate(ann, ann2, 1000);
        duplicate(bob, bob2, 2000);
        carl = Device.addContact("Carl", "Diaz", null, "carl@bad.example");
        dana = Device.addContact("Dana", "Fox", null, "dana@bad.example");
        // Carl's entry has no server message and Dana's has one; the second test relies on this
        // difference for the "more" button and the reason dialog.
        invalid(carl, "carl@bad.example", null);
        invalid(dana, "dana@bad.example", "Mailbox does not exist");

        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra(MainActivity.fragmentExtraKey, "housekeeping")).setup().get();
        list = (ListView) activity.findViewById(R.id.list);
        // A count of 4 means two pair rows plus two address rows. The extra card check waits until
        // rows are actually laid out as children, since the adapter count alone does not show
        // that.
        Await.until(() -> list.getAdapter().getCount() == 4 && card("Ann Lee") != null);
    }

    /**
     * Builds a DuplicateContacts record that links two contacts by local id and by the lookup key
     * read back through ContactDataStore. It uses a fixed accuracy of 0.8, marks the pair as not
     * entities, and inserts it through the DAO.
     */
    private void duplicate(long id1, long id2, long createdAt) {
        ContactDataStore store = new ContactDataStore(app);
        DuplicateContacts pair = new DuplicateContacts();
        pair.setContact1LocalId(id1);
        pair.setContact1LookupKey(store.loadContactById(id1).getLookupKey());
        pair.setContact2LocalId(id2);
        pair.setContact2LookupKey(store.loadContactById(id2).getLookupKey());
        pair.setAccuracy(0.8f);
        pair.setAreEntities(false);
        pair.setCreatedAt(createdAt);
        new DuplicateContactsDao(app).insert(pair);
    }

    /**
     * Builds an InvalidEmail record from the contact's id, lookup key and display name, the
     * address text, and the id of the contact's email data row. A null serverMessage is passed
     * through unchanged.
     */
    private void invalid(long contactId, String address, String serverMessage) {
        InvalidEmail entry = new InvalidEmail();
        entry.setContactLocalId(contactId);
        entry.setContactLookupKey(new ContactDataStore(app).loadContactById(contactId).getLookupKey());
        entry.setContactDisplayName(new ContactDataStore(app).loadContactById(contactId).getDisplayName());
        entry.setAddress(address);
        entry.setAddressLocalId(emailRow(contactId));
        entry.setServerMessage(serverMessage);
        new InvalidEmailDao(app).insert(entry);
    }

    /**
     * Returns the _ID of the contact's first Email data row, or -1 when it has none; the
     * invalid-address test uses -1 to prove the row was deleted. The cursor is closed before
     * returning.
     */
    private long emailRow(long contactId) {
        Cursor c = app.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[]{ContactsContract.Data._ID}, ContactsContract.Data.CONTACT_ID + " = ?",
                new String[]{String.valueOf(contactId)}, null);
        long id = c.moveToFirst() ? c.getLong(0) : -1;
        c.close();
        return id;
    }

    /** The list row showing this name (first contact of a pair, or the address's contact). */
    private View card(String name) {
        // Selecting the last position scrolls it into view. Idling the main looper for 50 ms then
        // lets the list lay out the new children before they are scanned.
        if (name.startsWith("Dana")) { // the last row, below the fold on this screen
            list.setSelection(list.getAdapter().getCount() - 1);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Only attached children are scanned. A row that was removed and a row that is off screen
        // both give null, so the removal waits are only meaningful for rows already on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Pair rows carry name_contact1 for their first contact, and address rows carry
            // contact_name.
            TextView title = (TextView) row.findViewById(row.findViewById(R.id.name_contact1) != null ? R.id.name_contact1 : R.id.contact_name);
            // An attached row that is not VISIBLE counts as absent.
            if (row.getVisibility() == View.VISIBLE && name.contentEquals(title.getText()))
                return row;
        }
        return null;
    }

    /** A finger dragging the row most of its width to the right. */
    private void swipe(View row) {
        // All events share downTime t; the moves land at t+40 to t+160 and the up event at t+200.
        // At w360dp and xhdpi (2x) the screen is 720 px wide, so x runs from 20 to 600 px, most of
        // the width, at the row's vertical middle.
        long t = SystemClock.uptimeMillis();
        float y = row.getHeight() / 2f;
        float[] xs = {20, 60, 200, 400, 600};
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xs[0], y, 0));
        for (int i = 1; i < xs.length; i++)
            row.dispatchTouchEvent(MotionEvent.obtain(t, t + 40 * i, MotionEvent.ACTION_MOVE, xs[i], y, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, xs[xs.length - 1], y, 0));
        // Idling 500 ms lets the dismissal and the work it triggers finish before the caller
        // checks.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Callers only use this after waiting for the DevServer count to grow, so the list is never
     * empty here.
     */
    private static String last(List<String> bodies) {
        return bodies.get(bodies.size() - 1);
    }

    @Test
    public void duplicatePairIsMergedOrDismissedAndReported() throws Exception {
        // Contacts without a photo show their initials in place of the round photo button.
        View annCard = card("Ann Lee");
        // "AL" is the initials of the first and last name Ann Lee.
        assertEquals("AL", ((TextView) annCard.findViewById(R.id.letters_contact1)).getText().toString());
        assertEquals(View.GONE, annCard.findViewById(R.id.image_contact1).getVisibility());
        // That card reused for a pair whose first contact has a photo shows the photo again.
        ContentValues photo = new ContentValues();
        photo.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
        photo.put(ContactsContract.CommonDataKinds.Photo.PHOTO, app.getResources().openRawResource(R.mipmap.calendar_january).readAllBytes());
        // Bob is the first contact of his pair, so his pair's card is the one that should now show
        // a photo.
        CallPoolTest.addData(bob, photo);
        // A null convertView creates a fresh row bound to Ann's pair, and the wait confirms that
        // its photo stays hidden.
        View reused = list.getAdapter().getView(list.getPositionForView(annCard), null, list);
        Await.until(() -> reused.findViewById(R.id.image_contact1).getVisibility() == View.GONE);
        // Rebinding that same view to Bob's pair must turn the photo back on. This proves that the
        // hidden state from the previous binding is not carried over.
        list.getAdapter().getView(list.getPositionForView(card("Bob Ray")), reused, list);
        Await.until(() -> reused.findViewById(R.id.image_contact1).getVisibility() == View.VISIBLE);

        int sent = DevServer.received("/contact/duplicate").size();
        annCard.findViewById(R.id.button_merge).performClick();
        // The test waits for both the report and the row's removal, because they need not happen
        // at the same moment.
        Await.until(() -> DevServer.received("/contact/duplicate").size() == sent + 1 && card("Ann Lee") == null);
        assertTrue(last(DevServer.received("/contact/duplicate")).contains("\"response\":true"));
        ContactDataStore store = new ContactDataStore(app);
        // Each contact was created with one raw contact, and Bob's still has one after no merge.
        // After merging, one of Ann's ids holds both raw contacts; Math.max avoids depending on
        // which id survives.
        assertEquals(2, Math.max(store.getRawContactIds(ann).size(), store.getRawContactIds(ann2).size()));

        // Swiping the other pair away answers "not the same person" and merges nothing.
        swipe(card("Bob Ray"));
        Await.until(() -> DevServer.received("/contact/duplicate").size() == sent + 2 && card("Bob Ray") == null);
        assertTrue(last(DevServer.received("/contact/duplicate")).contains("\"response\":false"));
        assertEquals(1, store.getRawContactIds(bob).size());
        // Both pairs have now been answered, so no unresolved pair is left in the DAO.
        Cursor c = new DuplicateContactsDao(app).queryUnresolved();
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void invalidAddressIsRemovedExplainedOrDismissedAndReported() throws Exception {
        int sent = DevServer.received("/contact/invalid-email").size();
        // Carl's entry was stored with a null server message, so his card hides the button that
        // explains the reason.
        assertEquals(View.GONE, card("Carl Diaz").findViewById(R.id.more).getVisibility());
        card("Carl Diaz").findViewById(R.id.update).performClick();
        Await.until(() -> DevServer.received("/contact/invalid-email").size() == sent + 1 && card("Carl Diaz") == null);
        assertTrue(last(DevServer.received("/contact/invalid-email")).contains("\"response\":true"));
        // Accepting the suggestion deletes Carl's email data row, so emailRow falls back to -1.
        assertEquals(-1, emailRow(carl));

        // The server's reason is explained in a dialog; swiping the card keeps the address.
        card("Dana Fox").findViewById(R.id.more).performClick();
        // Runs the pending main-thread work so that the dialog exists before it is read.
        shadowOf(getMainLooper()).idle();
        TextView reason = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text);
        assertEquals("Mailbox does not exist", reason.getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        swipe(card("Dana Fox"));
        // The duplicate pairs are untouched in this test, so once both address cards are gone the
        // list holds exactly those 2 rows.
        Await.until(() -> DevServer.received("/contact/invalid-email").size() == sent + 2 && list.getAdapter().getCount() == 2);
        assertTrue(last(DevServer.received("/contact/invalid-email")).contains("\"response\":false"));
        // A positive id means Dana's email data row still exists after the "false" answer.
        assertTrue(emailRow(dana) > 0);
    }
}
