/*
 * Checks the history page of ContactDetailActivity and how rows are reused. The first test seeds
 * one pending item of each kind and three past items for Ann. It opens her detail screen, reaches
 * the CursorAdapter behind the list's header wrapper, and asserts the sequence of item view types.
 * The second test binds a row for one item and then rebinds the same view for another, first for
 * e-mail cards in MainActivity and then for calendar rows in the timeline, and checks that nothing
 * from the previous item stays visible.
 */
package com.cytatec.mypa.app;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.provider.CalendarContract.Events;
import android.provider.CallLog;
import android.provider.Telephony;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cytatec.mypa.Await;
import com.cytatec.mypa.Device;
import com.cytatec.mypa.R;
import com.cytatec.mypa.TestBackend;
import com.cytatec.mypa.content.bean.CalendarSingleRequest;
import com.cytatec.mypa.content.bean.DuplicateContacts;
import com.cytatec.mypa.content.bean.EmailAddress;
import com.cytatec.mypa.content.bean.EmailMessage;
import com.cytatec.mypa.content.bean.InvalidEmail;
import com.cytatec.mypa.content.contact.Contact;
import com.cytatec.mypa.content.dao.CalendarSingleRequestDao;
import com.cytatec.mypa.content.dao.CallPoolDao;
import com.cytatec.mypa.content.dao.ContactDataStore;
import com.cytatec.mypa.content.dao.DuplicateContactsDao;
import com.cytatec.mypa.content.dao.EmailMessageDao;
import com.cytatec.mypa.content.dao.InvalidEmailDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Job 5 of issue 5: the history page of ContactDetailActivity, one merged timeline; rows recycled there and in the e-mail list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class ContactTimelineTest {

    /**
     * One hour in milliseconds; all seeded times are offsets from now in these units.
     */
    private static final long HOUR = 3600000L;
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void timelineMergesPendingAboveDividerThenHistory() throws Exception {
        TestBackend.start();
        Device.install();
        long now = System.currentTimeMillis();
        long ann = Device.addContact("Ann", "Zeller", "+34600111222", "ann@example.com");
        // Anne exists only as the other side of the duplicate record below.
        long anne = Device.addContact("Anne", "Zeller", null, null);
        Contact contact = new ContactDataStore(ctx).loadContactById(ann);

        // Pending: an upcoming meeting, a call to make, a meeting request, a duplicate, an invalid address, an unread e-mail.
        Device.addCalendarEvent("Review", now + 24 * HOUR, now + 25 * HOUR, "ann@example.com");
        new CallPoolDao(ctx).addPendingCall(contact.getPhones().iterator().next().getNormalizedNumber(), contact, ctx);
        CalendarSingleRequest request = new CalendarSingleRequest();
        request.setContactLocalId(ann);
        request.setContactEmail("ann@example.com");
        request.setContactDisplayName("Ann Zeller");
        request.setEventTitle("Lunch");
        request.setEventAvailabilityPlainText("next Monday at noon");
        // Creation times are staggered 1, 2, 3 and 4 hours back, so no two pending items share a
        // time.
        request.setCreatedAt(now - HOUR);
        new CalendarSingleRequestDao(ctx).insert(request);
        DuplicateContacts duplicate = new DuplicateContacts();
        duplicate.setContact1LocalId(ann);
        duplicate.setContact1Name("Ann Zeller");
        duplicate.setContact1LookupKey(contact.getLookupKey());
        duplicate.setContact2LookupKey(new ContactDataStore(ctx).loadContactById(anne).getLookupKey());
        duplicate.setContact2LocalId(anne);
        duplicate.setContact2Name("Anne Zeller");
        duplicate.setAccuracy(0.5f);
        duplicate.setCreatedAt(now - 2 * HOUR);
        new DuplicateContactsDao(ctx).addDuplicate(duplicate, ctx);
        InvalidEmail invalid = new InvalidEmail();
        invalid.setAddress("ann@old.example");
        invalid.setContactLocalId(ann);
        invalid.setCreatedAt(now - 3 * HOUR);
        new InvalidEmailDao(ctx).insert(invalid);
        EmailMessage email = new EmailMessage();
        email.setUid("1");
        email.setMailbox("INBOX");
        email.setFrom(Collections.singletonList(new EmailAddress("ann@example.com", "Ann")));
        email.setTo(Collections.singletonList(new EmailAddress("me@example.com", "Me")));
        email.setCc(Collections.<EmailAddress>emptyList());
        email.setBcc(Collections.<EmailAddress>emptyList());
        email.setReplyTo(Collections.<EmailAddress>emptyList());
        email.setSubject("Offer");
        email.setBodyShort("Our offer for May");
        email.setDate(now - 4 * HOUR);
        email.setIsRead(false);
        // This unread message from Ann's address shows up twice in the expected types: as 1 among
        // pending rows and as 0 first in the history.
        new EmailMessageDao(ctx).insert(email);
        // History: a call, a text and a past meeting.
        Device.addCall("+34600111222", CallLog.Calls.INCOMING_TYPE, now - 5 * HOUR, 60);
        // The call is 5 hours old, the text 6 hours and the meeting 48 hours, so the history reads
        // e-mail, call, text, meeting, newest first.
        Device.addSms("+34600111222", Telephony.Sms.MESSAGE_TYPE_INBOX, now - 6 * HOUR, "See you");
        Device.addCalendarEvent("Kick-off", now - 48 * HOUR, now - 47 * HOUR, "ann@example.com");

        ContactDetailActivity activity = Robolectric.buildActivity(ContactDetailActivity.class,
                new Intent(ctx, ContactDetailActivity.class).putExtra(Intent.EXTRA_UID, ann)).setup().get();
        final ListView list = activity.findViewById(R.id.fragment_contact_detail_scroll);
        // The list wraps its adapter in a HeaderViewListAdapter; the wrapped CursorAdapter gives
        // positions without the header.
        final CursorAdapter adapter = (CursorAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // Waits until the rows have loaded past a single row.
        Await.until(() -> adapter.getCount() > 1);

        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            types.add(adapter.getItemViewType(i));
            // A null convertView makes each binder create and fill a fresh row, so any binder that
            // throws fails the test.
            adapter.getView(i, null, list); // each row drawn by its binder
        }
        // 5 upcoming event, 3 call pool, 13 meeting request, 7 duplicate, 8 invalid address, 1 pending e-mail,
        // 10 divider, then the history by date: 0 the e-mail, 2 call, 6 SMS, 4 past event
        assertEquals(Arrays.asList(5, 3, 13, 7, 8, 1, 10, 0, 2, 6, 4), types);
    }

    @Test
    public void recycledRowsShowTheirOwnHeaderAvatarLocationAndAttendees() throws Exception {
        // E-mail list: Ann's unread follow-up (a contact without a photo), then Dan's read message (no contact).
        EmailListFragmentTest.prepare(false);
        Device.install();
        long ann = Device.addContact("Ann", "Lee", null, "ann@acme.example");
        EmailListFragmentTest.storeMessages();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(ctx, MainActivity.class).putExtra(MainActivity.fragmentExtraKey, "email")).setup().get();
        // The e-mail section's list of messages.
        ListView emails = main.findViewById(R.id.list);
        // Waits for at least the two stored messages.
        Await.until(() -> emails.getAdapter() != null && emails.getAdapter().getCount() >= 2);
        final View card = emails.getAdapter().getView(0, null, emails);
        assertEquals("Budget review", ((TextView) card.findViewById(R.id.email_subject)).getText().toString());
        // Ann has no photo, so once her card is bound the photo hides and the initials show.
        Await.until(() -> card.findViewById(R.id.contact_photo).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, card.findViewById(R.id.contact_letters).getVisibility());
        // Passing the card as convertView for position 1 returns the same object, so Dan's message
        // is bound into Ann's card.
        assertEquals(card, emails.getAdapter().getView(1, card, emails));
        assertEquals("Lunch", ((TextView) card.findViewById(R.id.email_subject)).getText().toString());
        // After rebinding, the header color, an empty title, no icon and a visible photo show that
        // Ann's card state was replaced.
        assertEquals(ctx.getResources().getColor(R.color.blue), ((ColorDrawable) card.findViewById(R.id.header).getBackground()).getColor());
        assertEquals("", ((TextView) card.findViewById(R.id.title)).getText().toString());
        assertNull(((ImageView) card.findViewById(R.id.icon)).getDrawable());
        assertEquals(View.VISIBLE, card.findViewById(R.id.contact_photo).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.contact_letters).getVisibility());

        // History: past events, every other one with a location; upcoming ones, every other one with two more guests.
        long now = System.currentTimeMillis();
        // i=1: "Past 1" 48 hours back with "Room 1", and "Next 1" 48 hours ahead with two extra
        // guests. i=2: "Past 2" 96 hours back, and continue skips its location and next event.
        // i=3: like i=1 at 144 hours.
        for (int i = 1; i <= 3; i++) {
            long past = Device.addCalendarEvent("Past " + i, now - i * 48 * HOUR, now - i * 48 * HOUR + HOUR, "ann@acme.example");
            if (i % 2 == 0) continue;
            ContentValues v = new ContentValues();
            v.put(Events.EVENT_LOCATION, "Room " + i);
            ctx.getContentResolver().update(ContentUris.withAppendedId(Events.CONTENT_URI, past), v, null, null);
            Device.addCalendarEvent("Next " + i, now + i * 48 * HOUR, now + i * 48 * HOUR + HOUR,
                    "ann@acme.example", "bo@acme.example", "cy@acme.example");
        }
        // "Next 2" is added here with Ann alone, so upcoming events alternate between two extra
        // guests and none.
        Device.addCalendarEvent("Next 2", now + 96 * HOUR, now + 97 * HOUR, "ann@acme.example");
        ContactDetailActivity detail = Robolectric.buildActivity(ContactDetailActivity.class,
                new Intent(ctx, ContactDetailActivity.class).putExtra(Intent.EXTRA_UID, ann)).setup().get();
        ListView list = detail.findViewById(R.id.fragment_contact_detail_scroll);
        CursorAdapter adapter = (CursorAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // Waits for more than six rows, since six events are expected.
        Await.until(() -> adapter.getCount() > 6);
        // Keeps the last row view of each type, so each event is bound into the view used for the
        // previous event of that type.
        Map<Integer, View> reused = new HashMap<>();
        Map<String, String> shown = new HashMap<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            int type = adapter.getItemViewType(i);
            // Only types 4 (past event) and 5 (upcoming event), the numbers the first test maps to
            // those rows.
            if (type != 4 && type != 5) continue;
            View row = adapter.getView(i, reused.get(type), list);
            reused.put(type, row);
            View attendees = row.findViewById(R.id.attendees);
            // Records title → "location|attendees", with a part left empty when hidden. The null
            // check covers a layout that has no attendees view.
            shown.put(((TextView) row.findViewById(R.id.title)).getText().toString(),
                    (row.findViewById(R.id.calendar_location_holder).getVisibility() == View.VISIBLE
                            ? ((TextView) row.findViewById(R.id.calendar_location)).getText() : "") + "|"
                            + (attendees != null && attendees.getVisibility() == View.VISIBLE ? ((TextView) attendees).getText() : ""));
        }
        Map<String, String> expected = new HashMap<>();
        for (int i = 1; i <= 3; i++) {
            // Odd i expects "Room i|" for the past event and "|+2" for the next event; even i
            // expects "|" for both. A reused row must therefore clear the previous event's
            // location and guests.
            expected.put("Past " + i, i % 2 == 0 ? "|" : "Room " + i + "|");
            expected.put("Next " + i, i % 2 == 0 ? "|" : "|+2");
        }
        assertEquals(expected, shown);
    }
}
