/*
 * Recounts one category of pending items whenever observed content changes and writes the result
 * into a badge TextView. countType picks the query in a switch inside the labeled block
 * calendarPending. Single-cursor types end in a shared tail that shows a blank for zero and caps
 * at "99+"; types 30 and 41 combine two counts and show the plain result; unknown types show "-".
 * Breaking out of the label instead sums the pending single and multi calendar requests. Each
 * query builds a new DAO from the stored context and closes every cursor it opens.
 */
package com.cytatec.mypa.app;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.widget.TextView;

import com.cytatec.mypa.content.contact.Contact;
import com.cytatec.mypa.content.dao.CalendarEventDao;
import com.cytatec.mypa.content.dao.CalendarMultiRequestDao;
import com.cytatec.mypa.content.dao.CalendarSingleRequestDao;
import com.cytatec.mypa.content.dao.CallPoolDao;
import com.cytatec.mypa.content.dao.ContactDataStore;
import com.cytatec.mypa.content.dao.DuplicateContactsDao;
import com.cytatec.mypa.content.dao.EmailMessageDao;
import com.cytatec.mypa.content.dao.InvalidEmailDao;

import java.util.Collections;

public class CountBadgeObserver extends ContentObserver {

    private TextView badge;
    private Context context;
    /**
     * Only the values listed in the switch have meaning; any other shows "-".
     */
    private int countType;

    public CountBadgeObserver(TextView badge, Context context, int countType, Handler handler) {
        super(handler);
        this.badge = badge;
        this.context = context;
        this.countType = countType;
    }

    @Override
    public void onChange(boolean selfChange) {
        int count = 0;
        super.onChange(selfChange);

        // A "break calendarPending" jumps past the single-cursor tail to the calendar request sum
        // after the block, while a plain break out of the switch reaches the tail.
        calendarPending:
        {
            Cursor cursor;
            switch (countType) {
                // Cases 4, 10, 13 and 21 form a chain in which a null cursor falls into the next
                // query: type 4 with no call pool cursor shows the unread email count, and a null
                // at case 21 ends in the calendar request sum.
                case 4:
                    CallPoolDao callPoolDao = new CallPoolDao(context);
                    cursor = callPoolDao.queryAll();
                    if (cursor != null) {
                        break;
                    }
                    // no cursor: falls through to the next counter
                case 10:
                    EmailMessageDao emailMessageDao = new EmailMessageDao(context);
                    cursor = emailMessageDao.queryUnread();
                    if (cursor != null) {
                        break;
                    }
                    // no cursor: falls through to the next counter
                case 13:
                    EmailMessageDao followupDao = new EmailMessageDao(context);
                    cursor = followupDao.queryFollowUp();
                    if (cursor != null) {
                        break;
                    }
                    // no cursor: falls through to the next counter
                case 21:
                    CalendarEventDao calendarEventDao = new CalendarEventDao(context);
                    cursor = calendarEventDao.queryNonRecurringEvents(false);
                    if (cursor == null) {
                        break calendarPending;
                    }
                    break;
                // Skips every query in the switch and shows the calendar request sum directly.
                case 22:
                    break calendarPending;
                case 23:
                    // Has no null check, so a null cursor reaches the tail, which leaves the badge
                    // blank.
                    CalendarMultiRequestDao calendarMultiRequestDao = new CalendarMultiRequestDao(context);
                    cursor = calendarMultiRequestDao.queryAllSynced();
                    break;
                case 30:
                    InvalidEmailDao invalidEmailDao = new InvalidEmailDao(context);
                    Cursor c = invalidEmailDao.queryUnanswered();
                    if (c != null) {
                        count += c.getCount();
                        c.close();
                    }

                    DuplicateContactsDao duplicateContactsDao = new DuplicateContactsDao(context);
                    c = duplicateContactsDao.queryUnresolved();
                    if (c != null) {
                        count += c.getCount();
                        c.close();
                    }

                    // The sum of unanswered invalid emails and unresolved duplicates, shown
                    // uncapped and as "0" when both are empty; 3 and 120 show "123".
                    badge.setText(Integer.toString(count));
                    return;
                case 41:
                    ContactDataStore contactDataStore = new ContactDataStore(context);
                    Cursor contactCursor = contactDataStore.queryAllContacts();
                    if (contactCursor != null) {
                        // Contacts minus entities, e.g. 120 contacts and 15 entities show
                        // "105". No cap applies; a null entities cursor leaves the full count.
                        count += contactCursor.getCount();
                        contactCursor.close();
                    }

                    ContactDataStore entityStore = new ContactDataStore(context);
                    contactCursor = entityStore.queryContactsNotIn(Collections.<Contact>emptyList());
                    if (contactCursor != null) {
                        count -= contactCursor.getCount();
                        contactCursor.close();
                    }

                    badge.setText(Integer.toString(count));
                    return;
                case 42:
                    ContactDataStore store = new ContactDataStore(context);
                    // Same query, with an empty exclusion list, as the entities count that case 41
                    // subtracts; here it is shown on its own through the tail.
                    cursor = store.queryContactsNotIn(Collections.<Contact>emptyList());
                    break;
                default:
                    badge.setText("-");
                    return;
            }

            // Cleared first so that a zero count or a null cursor leaves an empty badge instead of
            // the previous number.
            badge.setText("");

            if (cursor != null) {
                count = cursor.getCount();
                if (count > 0) {
                    // 7 rows show "7", 100 rows show "99+", and 0 rows keep the blank.
                    String text = count > 99 ? "99+" : Integer.toString(count);
                    badge.setText(text);
                }
                cursor.close();
            }
            return;
        }

        // calendar requests still waiting
        CalendarSingleRequestDao calendarSingleRequestDao = new CalendarSingleRequestDao(context);
        // Summed as in case 30 and shown uncapped, with "0" when there are none.
        Cursor c = calendarSingleRequestDao.queryAll();
        if (c != null) {
            count += c.getCount();
            c.close();
        }

        CalendarMultiRequestDao calendarMultiRequestDao = new CalendarMultiRequestDao(context);
        c = calendarMultiRequestDao.queryAll();
        if (c != null) {
            count += c.getCount();
            c.close();
        }

        badge.setText(Integer.toString(count));
    }
}
