/*
 * Checks the calls section's pool through MainActivity, with the device seeded through the
 * platform providers. setUp marks the wizard done, installs empty providers and clears toasts
 * queued by earlier tests. addAnn and addData write a contact that is linked to an organization
 * and has a photo. Each test then opens the activity and waits with Await until the list's rows
 * have loaded asynchronously, before it clicks, swipes or picks a phone.
 */
package com.cytatec.mypa.app;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cytatec.mypa.Await;
import com.cytatec.mypa.Device;
import com.cytatec.mypa.R;
import com.cytatec.mypa.content.contact.Contact;
import com.cytatec.mypa.content.dao.CallPoolDao;
import com.cytatec.mypa.content.dao.ContactDataStore;
import com.cytatec.mypa.util.ContactDialogs;
import com.github.johnpersano.supertoasts.SuperToast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1 and 2: the calls section's pool, fed by missed calls, and a pending call added from a contact.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CallPoolTest {

    /**
     * Set again for each test in setUp, because every test runs in a fresh sandbox.
     */
    private Application app;

    @Before
    public void setUp() {
        app = (Application) RuntimeEnvironment.getApplication();
        // Marks the wizard done, so MainActivity stays on its own screen and does not hand over to
        // the wizard as it does on a first run.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("WizardCompleted", true).commit();
        // Registers the empty contacts, calendar, call log and SMS providers that every following
        // Device call writes to.
        Device.install();
        // SuperToast queues its toasts in a static manager: an earlier test's would hold this one's back.
        SuperToast.cancelAllSuperToasts();
    }

    /**
     * Ann Lee (5550401), a person working for the entity Acme, with a photo; returns her id.
     */
    public static long addAnn() {
        Application app = (Application) RuntimeEnvironment.getApplication();
        long ann = Device.addContact("Ann", "Lee", "5550401", null);
        ContactDataStore contacts = new ContactDataStore(app);
        // Acme is stored as a contact of its own and then linked to Ann as her organization;
        // assertTrue fails the test at once if the link is not made.
        Contact acme = new Contact("Acme", null, null, null, contacts.getOrCreateMypaGroupId());
        acme.setContactType(2);
        assertTrue(contacts.addOrganizationLink(ann, contacts.insertContact(acme)));

        // A 96 by 96 single-colour PNG is stored as Ann's photo data row; photoShown waits for the
        // row to show it.
        Bitmap photo = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xff2e7d32);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        ContentValues v = new ContentValues();
        v.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
        v.put(ContactsContract.CommonDataKinds.Photo.PHOTO, png.toByteArray());
        addData(ann, v);
        return ann;
    }

    /** Adds a data row to a contact's raw contact. */
    static void addData(long contactId, ContentValues v) {
        // Device.addContact returns the contact id, while data rows need the raw contact id, so it
        // is looked up here. The contact must have a raw contact, or the empty cursor makes
        // getLong fail.
        Cursor raw = RuntimeEnvironment.getApplication().getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                new String[] {ContactsContract.RawContacts._ID}, ContactsContract.RawContacts.CONTACT_ID + " = ?",
                new String[] {Long.toString(contactId)}, null);
        raw.moveToFirst();
        v.put(ContactsContract.Data.RAW_CONTACT_ID, raw.getLong(0));
        raw.close();
        RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, v);
    }

    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Both the organization name and the photo arrive after the row first appears, so a row counts
     * as Ann's fully loaded row only when both are shown.
     */
    private static boolean photoShown(View row) {
        return text(row, R.id.entities).equals("Acme") && row.findViewById(R.id.image).getVisibility() == View.VISIBLE;
    }

    /**
     * All events stay at y 10, so the move is purely sideways. The move to a quarter of the width
     * passes the slop and starts the swipe, and the release at 0.7 of the width is past half, so
     * SwipeDismissTouchListener dismisses on distance alone, whatever the speed.
     */
    private static void swipe(View row) {
        long t = SystemClock.uptimeMillis();
        float w = row.getWidth();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10 + w / 4, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, 10 + w * 0.7f, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 10 + w * 0.7f, 10, 0));
    }

    @Test
    public void thePoolShowsItsCallsWhichCallBackOpenTheEditorAndSwipeAway() throws Exception {
        long ann = addAnn();
        // Calls that ring and are not answered reach the pool through the phone's broadcasts; a
        // number missed twice becomes a priority.
        Device.call("5550401", CallLog.Calls.MISSED_TYPE, 0);
        Device.call("5550402", CallLog.Calls.MISSED_TYPE, 0);
        Device.call("5550402", CallLog.Calls.MISSED_TYPE, 0);
        // The activity is built after the calls, so the pool already holds both numbers when it
        // first loads.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.list);
        // Ann's row shows her name, company and photo once her lookup and photo have arrived.
        Await.until(() -> list.getChildCount() == 2 && (photoShown(list.getChildAt(0)) || photoShown(list.getChildAt(1))));

        // The row order is not fixed, so the two rows are swapped when Ann's row comes first,
        // leaving priority for 5550402 and missed for Ann.
        View priority = list.getChildAt(0), missed = list.getChildAt(1);
        if (text(priority, R.id.person).equals("Ann Lee")) {
            View t = priority; priority = missed; missed = t;
        }
        assertEquals(app.getString(R.string.call_priority), text(priority, R.id.title));
        assertEquals(app.getString(R.string.call_missed), text(missed, R.id.title));
        assertEquals("Ann Lee", text(missed, R.id.person));
        // An unknown number has no name, so the number itself fills the person field.
        assertEquals("5550402", text(priority, R.id.person));

        // A tap calls the number back; a known caller's name opens the contact, an unknown
        // caller's number the contact editor.
        missed.performClick();
        // getNextStartedActivity consumes each intent, so each assertion reads the intent started
        // by the click just before it.
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550401", call.getDataString());
        missed.findViewById(R.id.person).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(ann, detail.getLongExtra(Intent.EXTRA_UID, 0));
        priority.findViewById(R.id.person).performClick();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, editor.getAction());
        assertEquals("5550402", editor.getStringExtra(ContactsContract.Intents.Insert.PHONE));

        // Swiping removes the entry; an empty pool shows the empty text.
        swipe(missed);
        // Dismissal only starts the row's removal, so Await idles the main looper until the
        // adapter holds one row.
        Await.until(() -> list.getCount() == 1);
        // After the reload, the remaining priority row is the list's only child.
        swipe(list.getChildAt(0));
        Await.until(() -> list.getCount() == 0);
        View empty = activity.findViewById(R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(app.getString(R.string.call_default_empty_list), text(empty, R.id.text));
    }

    @Test
    public void aPendingCallAddedFromAContactShowsInThePoolWithItsToast() throws Exception {
        // No calls are made here, so the pool first loads empty and the empty view shows.
        long ann = addAnn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.list);
        Await.until(() -> activity.findViewById(R.id.empty).getVisibility() == View.VISIBLE);

        // One phone is queued at once; for several, the chooser lists them.
        ContactDialogs.showPhoneChooser(activity, new ContactDataStore(app).loadContactById(ann));
        // Ann has a single phone, so it is queued without a chooser and a toast confirms it.
        Await.until(() -> list.getChildCount() == 1 && text(list.getChildAt(0), R.id.person).equals("Ann Lee"));
        assertEquals(app.getString(R.string.call_pending), text(list.getChildAt(0), R.id.title));
        assertTrue(toastShown(app.getString(R.string.call_added_pending)));

        // Bob gets a second phone through a data row, so showPhoneChooser opens a dialog listing
        // both numbers.
        long bob = Device.addContact("Bob", "Ray", "5550501", null);
        ContentValues work = new ContentValues();
        work.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        work.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "5550502");
        addData(bob, work);
        ContactDialogs.showPhoneChooser(activity, new ContactDataStore(app).loadContactById(bob));
        Dialog chooser = ShadowDialog.getLatestDialog();
        ArrayList<View> buttons = new ArrayList<>();
        // Finds the button for the second number by its text within the dialog's phone list.
        chooser.findViewById(R.id.phone_list).findViewsWithText(buttons, "5550502", View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
        // Picking a number closes the chooser.
        assertFalse(chooser.isShowing());
        Await.until(() -> list.getChildCount() == 2);
        // Only the chosen number is queued: findByNumber finds 5550502 and returns null for Bob's
        // other number.
        assertEquals("5550502", new CallPoolDao(app).findByNumber("5550502").getNormalizedNumber());
        assertNull(new CallPoolDao(app).findByNumber("5550501"));
    }

    /** True when a SuperToast with this text is on screen. */
    private static boolean toastShown(String text) {
        // Searches every view added to the window manager, where the on-screen SuperToasts are
        // found, and returns on the first view containing the text.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            ArrayList<View> found = new ArrayList<>();
            view.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) return true;
        }
        return false;
    }
}
