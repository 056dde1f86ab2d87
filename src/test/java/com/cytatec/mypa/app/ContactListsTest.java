/*
 * Opens MainActivity on its contacts section and checks the contacts and companies tabs as drawn:
 * sections, pending counters, sort order, search, taps and the add button. The seed method adds
 * four people (Dora with a photo), the company Acme linked to Ann, and three invalid-address
 * records, two for Bob and one for Carl, which show as pending items. rows flattens each visible
 * list child into a short string. waitForRows polls with Await.until until the strings match, then
 * asserts, because the lists are not filled the moment the activity starts.
 */
package com.cytatec.mypa.app;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cytatec.mypa.Await;
import com.cytatec.mypa.Device;
import com.cytatec.mypa.R;
import com.cytatec.mypa.TestBackend;
import com.cytatec.mypa.adapter.ContactSearchRowBinder;
import com.cytatec.mypa.content.bean.EmailAddress;
import com.cytatec.mypa.content.bean.InvalidEmail;
import com.cytatec.mypa.content.contact.Contact;
import com.cytatec.mypa.content.dao.CallPoolDao;
import com.cytatec.mypa.content.dao.ContactDataStore;
import com.cytatec.mypa.content.dao.InvalidEmailDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1, 2, 3 and 6 of issue 5: the contacts and companies tabs of MainActivity's contacts section. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class ContactListsTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Contact ids from seeding, compared later with intent extras.
     */
    private long ann, bob, acme;
    private MainActivity activity;

    @Before
    public void seed() {
        TestBackend.start();
        Device.install();
        ann = Device.addContact("Ann", "Zeller", "+34600111222", "ann@example.com");
        bob = Device.addContact("Bob", "Young", null, null);
        long carl = Device.addContact("Carl", "Xu", null, null);
        long dora = Device.addContact("Dora", "Webb", null, null);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Compresses an 8×8 bitmap to PNG bytes and stores them as a Photo data row on Dora's
        // first raw contact, so her row shows "photo" instead of initials.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ContentValues photo = new ContentValues();
        photo.put(ContactsContract.Data.RAW_CONTACT_ID, new ContactDataStore(ctx).getFirstRawContactId(dora));
        photo.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
        photo.put(ContactsContract.CommonDataKinds.Photo.PHOTO, png.toByteArray());
        ctx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, photo);
        ContactDataStore store = new ContactDataStore(ctx);
        // Reuses the company helper from ContactDetailTest; the link below gives Acme the
        // description "Ann Zeller" and Ann the description "Acme".
        acme = ContactDetailTest.company(store, "Acme");
        store.addOrganizationLink(ann, acme);
        // Pending items: two unanswered invalid addresses for Bob, one for Carl.
        invalidEmail(bob);
        invalidEmail(bob);
        invalidEmail(carl);
        // The preference is committed before any activity is built in the tests.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("WizardCompleted", true).commit();
    }

    private void invalidEmail(long contactId) {
        InvalidEmail e = new InvalidEmail();
        e.setAddress("old" + contactId + "@example.com");
        e.setContactLocalId(contactId);
        e.setCreatedAt(System.currentTimeMillis());
        new InvalidEmailDao(ctx).insert(e);
    }

    /**
     * Assumes the pager's child at index page holds that page's list; startContactsSection waits
     * until both children exist.
     */
    private ListView list(int page) {
        ViewPager pager = activity.findViewById(R.id.pager);
        return (ListView) ((ViewGroup) pager.getChildAt(page)).findViewById(R.id.list);
    }

    /** The list as shown: "[section]" rows and "name|description|counter|photo or initials" rows. */
    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView section = row.findViewById(R.id.section_title);
            if (section != null) {
                out.add("[" + section.getText() + "]");
            } else {
                TextView counter = row.findViewById(R.id.contact_pending_counter);
                out.add(((TextView) row.findViewById(R.id.contact_name)).getText() + "|"
                        + ((TextView) row.findViewById(R.id.contact_description)).getText()
                        + (counter.getVisibility() == View.VISIBLE ? "|" + counter.getText() : "")
                        + (row.findViewById(R.id.contact_photo).getVisibility() == View.VISIBLE ? "|photo"
                        : "|" + ((TextView) row.findViewById(R.id.contact_letter)).getText()));
            }
        }
        return out;
    }

    private void waitForRows(final int page, String... expected) throws Exception {
        List<String> want = Arrays.asList(expected);
        // Polls until the shown rows equal the expected list. The assertion after it gives a
        // readable diff if the wait ends without a match.
        Await.until(() -> rows(list(page)).equals(want));
        assertEquals(want, rows(list(page)));
    }

    private Menu menu() {
        // The first Toolbar in tree order holds the section's menu.
        return ContactDetailTest.findAll(activity.getWindow().getDecorView(), Toolbar.class, new ArrayList<>()).get(0).getMenu();
    }

    private void startContactsSection() throws Exception {
        Intent intent = new Intent(ctx, MainActivity.class).putExtra(MainActivity.fragmentExtraKey, "contacts");
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Waits until the pager exists and has both pages as children, so list(0) and list(1) can
        // be used.
        Await.until(() -> activity.findViewById(R.id.pager) != null && ((ViewPager) activity.findViewById(R.id.pager)).getChildCount() == 2);
    }

    /** Contacts tab: people only; pending first under their section with counts (job 6); by name or surname; search; tap. */
    @Test
    public void contactsTabSectionsPendingSortSearchAndTap() throws Exception {
        startContactsSection();
        // Bob (2) comes before Carl (1) under pending tasks; the other people follow under
        // first-name letters: Ann under A, Dora under D.
        waitForRows(0, "[Pending tasks]", "Bob Young||2|BY", "Carl Xu||1|CX", "[A]", "Ann Zeller|Acme|AZ", "[D]", "Dora Webb||photo");

        // performIdentifierAction returns true only when the item was handled.
        assertTrue(menu().performIdentifierAction(R.id.order_by_surname, 0));
        // Ordering by surname moves Dora under W and Ann under Z; the pending section keeps its
        // order.
        waitForRows(0, "[Pending tasks]", "Bob Young||2|BY", "Carl Xu||1|CX", "[W]", "Dora Webb||photo", "[Z]", "Ann Zeller|Acme|AZ");
        // The chosen order is saved as "SURNAME" under ContactListOrder.
        assertEquals("SURNAME", PreferenceManager.getDefaultSharedPreferences(ctx).getString("ContactListOrder", null));

        ((SearchView) menu().findItem(R.id.search).getActionView()).setQuery("ann", false);
        // "ann" matches only Ann, so the pending section disappears, and she stays under Z because
        // the surname order persists.
        waitForRows(0, "[Z]", "Ann Zeller|Acme|AZ");

        // Position 1 is Ann's row, since position 0 is the "[Z]" section header.
        list(0).performItemClick(list(0).getChildAt(1), 1, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(ann, next.getLongExtra(Intent.EXTRA_UID, -1));
    }

    private AlertDialog clickFabForDialog(int page) {
        ShadowLooper.idleMainLooper(); // the first-run hint comes first
        ((View) list(page).getParent()).findViewById(R.id.fab).performClick();
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Companies tab: companies only, with their people; search; the button creates a company in the group and opens it. */
    @Test
    public void companiesTabListsSearchesAndCreatesCompany() throws Exception {
        startContactsSection();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        // A one-word company shows a single initial, "A", and its linked person as its
        // description.
        waitForRows(1, "[A]", "Acme|Ann Zeller|A");

        AlertDialog dialog = clickFabForDialog(1);
        ((EditText) dialog.findViewById(R.id.contact_name)).setText("Beta Ltd");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactDetailActivity.class.getName(), next.getComponent().getClassName());
        Contact beta = new ContactDataStore(ctx).loadContactById(next.getLongExtra(Intent.EXTRA_UID, -1));
        assertEquals("Beta Ltd", beta.getDisplayName());
        // The company created through the dialog comes back from the store as an entity.
        assertTrue(beta.isEntity());
        // Beta Ltd has no people, so its description is empty, and its initials are BL.
        waitForRows(1, "[A]", "Acme|Ann Zeller|A", "[B]", "Beta Ltd||BL");

        ((SearchView) menu().findItem(R.id.search).getActionView()).setQuery("bet", false);
        // "bet" keeps only Beta Ltd.
        waitForRows(1, "[B]", "Beta Ltd||BL");
    }

    /** New contact: the contacts tab's button hands the typed name to the system contact editor. */
    @Test
    public void newContactOpensSystemEditorWithName() throws Exception {
        startContactsSection();
        AlertDialog dialog = clickFabForDialog(0);
        ((EditText) dialog.findViewById(R.id.contact_name)).setText("Eve North");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The system editor is started for a result, so it is read from the for-result queue.
        Intent editor = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_INSERT, editor.getAction());
        assertEquals(ContactsContract.RawContacts.CONTENT_TYPE, editor.getType());
        assertEquals("Eve North", editor.getStringExtra(ContactsContract.Intents.Insert.NAME));
    }

    /** Job 6: a person's pending items (invalid address, call to make, upcoming meeting) counted alike in the
     *  contacts list and by ContactItemCountTask in a contact row. */
    @Test
    public void pendingCountsShownInTheLists() throws Exception {
        invalidEmail(ann);
        Contact contact = new ContactDataStore(ctx).loadContactById(ann);
        // Ann's pending call uses the normalized number of her first phone.
        new CallPoolDao(ctx).addPendingCall(contact.getPhones().iterator().next().getNormalizedNumber(), contact, ctx);
        long now = System.currentTimeMillis();
        // 86400000 ms is 24 hours and 90000000 ms is 25 hours, so this is a meeting tomorrow with
        // Ann's address as a guest.
        Device.addCalendarEvent("Review", now + 86400000L, now + 90000000L, "ann@example.com");
        startContactsSection();
        // With an invalid address, a call and a meeting, Ann has 3 pending items. She moves to the
        // top of the pending section, and her "[A]" section disappears.
        waitForRows(0, "[Pending tasks]", "Ann Zeller|Acme|3|AZ", "Bob Young||2|BY", "Carl Xu||1|CX", "[D]", "Dora Webb||photo");

        // A search row for Ann's address is built directly. Its counter fills in later, so the
        // test waits for it before checking that it also shows 3.
        final TextView counter = ContactSearchRowBinder.createView(activity, new EmailAddress("ann@example.com", "Ann"), list(0))
                .findViewById(R.id.contact_pending_counter);
        Await.until(() -> counter.getVisibility() == View.VISIBLE);
        assertEquals("3", counter.getText().toString());
    }
}
