/*
 * Drives ContactDetailActivity under Robolectric against one seeded person and two companies, and
 * checks what the screen shows and which intents, dialogs and stored changes its taps produce. The
 * seed method gives Ann a phone, an e-mail, a postal address row and a link to Acme, and adds Beta
 * as an unlinked company. open builds the activity for one contact id and keeps its controller so
 * tests can pause and resume it later. The view helpers walk the view tree depth first, and each
 * dialog step idles the main looper before it reads the latest dialog, so posted work has already
 * run.
 */
package com.cytatec.mypa.app;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cytatec.mypa.Device;
import com.cytatec.mypa.R;
import com.cytatec.mypa.TestBackend;
import com.cytatec.mypa.content.contact.Contact;
import com.cytatec.mypa.content.dao.CallPoolDao;
import com.cytatec.mypa.content.dao.ContactDataStore;
import com.cytatec.mypa.util.EntityLinkDialogs;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionButton;
import com.oguzdev.circularfloatingactionmenu.library.SubActionButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 4 of issue 5: ContactDetailActivity's header, tabs, info page, menu and floating menu. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class ContactDetailTest {

    /**
     * The store and the direct content resolver inserts in seed both use this application context.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final ContactDataStore store = new ContactDataStore(ctx);
    /**
     * Contact ids returned while seeding; assertions compare them with the EXTRA_UID of started
     * intents.
     */
    private long ann, acme;
    private ActivityController<ContactDetailActivity> controller;
    private ContactDetailActivity activity;

    @Before
    public void seed() {
        TestBackend.start();
        Device.install();
        ann = Device.addContact("Ann", "Zeller", "+34600111222", "ann@example.com");
        ContentValues postal = new ContentValues();
        // The address goes in as a raw Data row on Ann's first raw contact, because
        // Device.addContact as called here takes no address. Its FORMATTED_ADDRESS is the text the
        // info page shows and the query of the navigation intent.
        postal.put(ContactsContract.Data.RAW_CONTACT_ID, store.getFirstRawContactId(ann));
        postal.put(ContactsContract.Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
        postal.put(StructuredPostal.FORMATTED_ADDRESS, "1 Main St, Springfield");
        ctx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, postal);
        acme = company(store, "Acme");
        // Beta is created but never linked in seed, so it is the only company the link dialog
        // offers later.
        company(store, "Beta");
        // This link is what puts "Works at" and "Acme" on Ann's info page, and Ann under Acme in
        // the company tests.
        store.addOrganizationLink(ann, acme);
    }

    /**
     * Builds a Contact with only a name and the group id from getOrCreateMypaGroupId, sets contact
     * type 2 (the type these tests use for companies), and returns the id from insertContact.
     * ContactListsTest reuses it.
     */
    static long company(ContactDataStore store, String name) {
        Contact company = new Contact(name, null, null, null, store.getOrCreateMypaGroupId());
        company.setContactType(2);
        return store.insertContact(company);
    }

    /**
     * The id travels as Intent.EXTRA_UID. setup() takes the activity through create, start and
     * resume, and idling the looper afterwards runs anything posted during startup. The controller
     * is kept so tests can pause and resume this same instance.
     */
    private void open(long id) {
        controller = Robolectric.buildActivity(ContactDetailActivity.class,
                new Intent(ctx, ContactDetailActivity.class).putExtra(Intent.EXTRA_UID, id)).setup();
        activity = controller.get();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Pre-order walk: a parent is added before its children, so results follow the order of the
     * tree. The caller's list is filled and returned so the call can be used inline. For example,
     * openFloatingMenu takes the last FloatingActionButton this finds.
     */
    static <T extends View> List<T> findAll(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) findAll(((ViewGroup) view).getChildAt(i), type, out);
        }
        return out;
    }

    /**
     * Texts keep tree order, which lets the tab assertion expect exactly "History" then "Info".
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        for (TextView t : findAll(view, TextView.class, new ArrayList<>())) out.add(t.getText().toString());
        return out;
    }

    /** Taps the row of the info page that shows the text. */
    private void tapInfo(String text) {
        // contentEquals compares characters only, so styled text on the row still matches a plain
        // String.
        for (TextView t : findAll(activity.findViewById(R.id.contact_detail_info), TextView.class, new ArrayList<>())) {
            if (text.contentEquals(t.getText())) {
                View v = t;
                while (!v.hasOnClickListeners()) v = (View) v.getParent();
                v.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // A missing row fails the test and names the text it looked for.
        throw new AssertionError("no row " + text);
    }

    /**
     * Idles first so that a dialog opened by posted work is shown before it is read. Because it
     * returns the latest dialog, call it right after the action that opens the dialog.
     */
    private static AlertDialog dialog() {
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void accept(AlertDialog dialog, String text) {
        // Types into the first EditText found in the dialog's window, then presses the positive
        // button and lets the resulting work run.
        findAll(dialog.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private Intent started() {
        // getNextStartedActivity removes the intent it returns, so each call consumes exactly one
        // started activity. Each tap below is followed by exactly one call.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Registers a fake handler for the intent with the shadow package manager, so a lookup of an
     * activity for an intent matching it finds one.
     */
    private static void resolvable(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "some.app";
        info.activityInfo.name = "some.app.Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** Header and tabs; the info page's rows and their actions; the note added then edited; edit, link and unlink. */
    @Test
    public void infoPageActionsNoteAndLinks() {
        // Both the e-mail and navigation intents are made resolvable before the activity opens.
        resolvable(new Intent(Intent.ACTION_SEND).setType("message/rfc822"));
        resolvable(new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=1 Main St, Springfield")));
        open(ann);
        assertEquals("Ann Zeller", ((TextView) activity.findViewById(R.id.activity_contact_detail_title)).getText().toString());
        assertEquals(Arrays.asList("History", "Info"), texts(activity.findViewById(R.id.activity_contact_detail_sliding_tabs)));
        ((ViewPager) activity.findViewById(R.id.activity_contact_detail_pager)).setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        List<String> info = texts(activity.findViewById(R.id.contact_detail_info));
        // containsAll ignores order and extra rows; the message prints the whole list when it
        // fails.
        assertTrue(info.toString(), info.containsAll(Arrays.asList("Add a note", "Works at", "Acme", "+34600111222", "ann@example.com", "1 Main St, Springfield")));

        tapInfo("+34600111222");
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The stored "+34600111222" is dialed as "tel:600111222": the plus sign and the 34 are not
        // in the dialed number.
        assertEquals("tel:600111222", call.getDataString());
        tapInfo("ann@example.com");
        assertEquals("ann@example.com", started().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        tapInfo("1 Main St, Springfield");
        assertEquals("google.navigation:q=1 Main St, Springfield", started().getDataString());
        tapInfo("Acme");
        // Tapping the company row opens a detail screen with Acme's id as EXTRA_UID.
        assertEquals(acme, started().getLongExtra(Intent.EXTRA_UID, -1));

        // The note: added, then edited at once; one note row, updated, shown again after a return.
        tapInfo("Add a note");
        // The first dialog adds the note. Tapping the new note row then opens a second dialog that
        // edits it.
        accept(dialog(), "Met at the fair");
        tapInfo("Met at the fair");
        accept(dialog(), "Met at the fair, call in May");
        Contact stored = store.loadContactById(ann);
        // A single note shows that the edit replaced the text rather than adding a second note.
        assertEquals(1, stored.getNotes().size());
        assertEquals("Met at the fair, call in May", stored.getNotes().get(0).getNote());
        // A pause and resume must show the stored note again, not only the text typed into the
        // dialog.
        controller.pause().resume();
        assertTrue(texts(activity.findViewById(R.id.contact_detail_info)).contains("Met at the fair, call in May"));

        shadowOf(activity).clickMenuItem(R.id.action_edit);
        // The editor is started for a result, so it sits in the for-result queue and not in the
        // one started() reads.
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        // The expected URI combines Ann's id with the lookup key read back from the store.
        assertEquals(ContactsContract.Contacts.getLookupUri(ann, stored.getLookupKey()), edit.getData());

        // Link offers only the companies not yet linked; unlink lists the linked ones.
        shadowOf(activity).clickMenuItem(R.id.action_tie_to_entity);
        AlertDialog link = dialog();
        // Acme is already linked, so only Beta is offered.
        assertEquals(Arrays.asList("Beta"), texts(link.getListView()));
        shadowOf(link).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        // getOrganizationNames joins linked company names with ", ".
        assertEquals("Acme, Beta", EntityLinkDialogs.getOrganizationNames(store.loadContactById(ann)));
        shadowOf(activity).clickMenuItem(R.id.action_untie_to_entity);
        AlertDialog unlink = dialog();
        assertEquals(Arrays.asList("Acme", "Beta"), texts(unlink.getListView()));
        // Item 0 is Acme, as the assertion above shows, so after unlinking only Beta remains.
        shadowOf(unlink).clickOnItem(0);
        ShadowLooper.idleMainLooper();
        assertEquals("Beta", EntityLinkDialogs.getOrganizationNames(store.loadContactById(ann)));
    }

    /**
     * Clicks the last FloatingActionButton in tree order and lets the click's work run.
     */
    private void openFloatingMenu() {
        List<FloatingActionButton> buttons = findAll(activity.getWindow().getDecorView(),
                FloatingActionButton.class, new ArrayList<>());
        buttons.get(buttons.size() - 1).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The floating menu shows the locked-features dialog until SharedWithFriends is set; then its call, e-mail and schedule buttons act. */
    @Test
    public void floatingMenuLockedThenChoosers() {
        resolvable(new Intent(Intent.ACTION_SEND).setType("message/rfc822"));
        open(ann);
        openFloatingMenu();
        AlertDialog locked = dialog();
        // While the feature is locked, the first tap shows a dialog titled with
        // locked_features_title.
        assertTrue(texts(locked.getWindow().getDecorView()).contains(ctx.getString(R.string.locked_features_title)));
        locked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // After the locked dialog is dismissed, no SubActionButton exists, so the menu did not
        // open.
        assertTrue(findAll(activity.getWindow().getDecorView(), SubActionButton.class,
                new ArrayList<>()).isEmpty());

        // commit() writes at once, so the flag is set before the resume below.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("SharedWithFriends", true).commit();
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        openFloatingMenu();
        List<SubActionButton> sub = findAll(activity.getWindow().getDecorView(),
                SubActionButton.class, new ArrayList<>());
        // Three sub-buttons in order: call, e-mail and schedule.
        assertEquals(3, sub.size());
        sub.get(0).performClick();
        // The call button adds one call-pool entry for Ann instead of starting an activity.
        assertEquals(1, new CallPoolDao(ctx).queryByContact(store.loadContactById(ann)).getCount());
        sub.get(1).performClick();
        Intent email = started();
        assertEquals("ann@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The e-mail intent carries Ann's address in EXTRA_EMAIL and a fixed address in EXTRA_BCC.
        assertEquals("followup@mail.example", email.getStringArrayExtra(Intent.EXTRA_BCC)[0]);
        sub.get(2).performClick();
        Intent schedule = started();
        assertEquals(CalendarTryScheduleActivity.class.getName(), schedule.getComponent().getClassName());
        // The schedule screen receives Ann's id under the key "extra_contact_id".
        assertEquals(ann, schedule.getLongExtra("extra_contact_id", -1));
    }

    /** A contact deleted while the screen is away ends it, and a later resume does not crash its info page. */
    @Test
    public void contactDeletedElsewhereEndsTheScreen() {
        open(ann);
        // Deletes Ann's aggregate contact row by id, the way another app could.
        ctx.getContentResolver().delete(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, ann), null, null);
        // The second pause and resume checks that resuming again after the first detection does
        // not crash.
        controller.pause().resume().pause().resume();
        assertTrue(activity.isFinishing());
    }

    /** A company's info page lists its people, a tap opening one; its menu offers neither link nor unlink. */
    @Test
    public void companyInfoListsItsPeople() {
        open(acme);
        ((ViewPager) activity.findViewById(R.id.activity_contact_detail_pager)).setCurrentItem(1, false);
        ShadowLooper.idleMainLooper();
        List<String> info = texts(activity.findViewById(R.id.contact_detail_info));
        assertTrue(info.toString(), info.containsAll(Arrays.asList("People in this entity", "Ann Zeller")));
        tapInfo("Ann Zeller");
        assertEquals(ann, started().getLongExtra(Intent.EXTRA_UID, -1));
        // The menu is read from the app bar Toolbar. The company's link and unlink items exist
        // there but are hidden.
        Menu menu = ((Toolbar) activity.findViewById(R.id.appbar)).getMenu();
        assertFalse(menu.findItem(R.id.action_tie_to_entity).isVisible());
        assertFalse(menu.findItem(R.id.action_untie_to_entity).isVisible());
    }
}
