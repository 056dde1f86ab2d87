package com.cytatec.mypa.content.async;

import android.content.Context;
import android.database.Cursor;

import com.cytatec.mypa.content.contact.Contact;
import com.cytatec.mypa.content.dao.CalendarEventDao;
import com.cytatec.mypa.content.dao.CalendarMultiRequestDao;
import com.cytatec.mypa.content.dao.CalendarSingleRequestDao;
import com.cytatec.mypa.content.dao.CallPoolDao;
import com.cytatec.mypa.content.dao.ContactDataStore;
import com.cytatec.mypa.content.dao.DuplicateContactsDao;
import com.cytatec.mypa.content.dao.EmailMessageDao;
import com.cytatec.mypa.content.dao.InvalidEmailDao;

import egle.android.util.CallbackAsyncTask;

/**
 * Counts the records related to a person contact across the local tables.
 * Contacts that are not persons count as zero.
 */
public class ContactItemCountTask extends CallbackAsyncTask<Long> {

    /**
     * Boxed only to hold the value; the constructor takes a primitive long, so this is never null.
     */
    private Long contactId;
    private Context context;

    /**
     * Runs off the main thread. The count goes to the callback given at construction.
     */
    @Override
    protected Long doInBackground(Void... params) {
        return countRelatedItems(params);
    }

    public ContactItemCountTask(long contactId, Context context, ResultCallback<Long> callback) {
        super(callback);
        this.contactId = contactId;
        this.context = context;
    }

    /**
     * Cancellation is checked only here, before any query. A cancel that arrives later does not
     * stop the remaining queries.
     */
    protected Long countRelatedItems(Void... params){
        if (isCancelled())
            return 0L;

        ContactDataStore contactDS = new ContactDataStore(this.context);
        Contact contact = contactDS.loadContactById(this.contactId);
        // The contact may have been deleted since the task was created. It then counts as zero
        // rather than failing.
        if (contact == null)
            return 0L;
        long ctr = 0;
        // Only person contacts have related rows counted. Any other contact returns 0 even if rows
        // exist.
        if (contact.isPerson()){
            // query the invalid emails table
            InvalidEmailDao dao1  = new InvalidEmailDao(this.context);
            // Each query below is used only for its row count. A null cursor adds nothing, and
            // every non-null cursor is closed straight after counting so none is left open. For
            // example, 2 invalid emails, 1 unresolved duplicate and 3 follow-ups give 6 before the
            // calendar tables are added.
            Cursor invalidEmails = dao1.queryByContactId(this.contactId);
            if (invalidEmails!=null){
                ctr += invalidEmails.getCount();
                invalidEmails.close();
            }
            // query the duplicates table
            DuplicateContactsDao dao2 = new DuplicateContactsDao(this.context);
            Cursor dups = dao2.queryUnresolvedByContactId(this.contactId);
            if (dups!=null){
                ctr += dups.getCount();
                dups.close();
            }
            // query the followup table
            CallPoolDao dao3 = new CallPoolDao(this.context);
            Cursor followups = dao3.queryByContact(contact);
            if (followups!=null){
                ctr += followups.getCount();
                followups.close();
            }
            // query the pending emails table
            EmailMessageDao dao4 = new EmailMessageDao(this.context);
            Cursor pendingEmails = dao4.queryPendingByContact(contact);
            if (pendingEmails!=null){
                ctr += pendingEmails.getCount();
                pendingEmails.close();
            }
            // query the calendar events table
            CalendarEventDao dao5 = new CalendarEventDao(this.context);
            Cursor calendarEvents = dao5.queryEventsForContact(contact, 1);
            if (calendarEvents!=null){
                ctr += calendarEvents.getCount();
                calendarEvents.close();
            }
            // query the calendar multi requests table
            CalendarMultiRequestDao dao6 = new CalendarMultiRequestDao(this.context);
            // Multi requests are matched by the contact's email addresses, not by its id.
            Cursor multiRequests = dao6.queryUnsyncedForEmails(contact.getEmails());
            if (multiRequests!=null){
                ctr += multiRequests.getCount();
                multiRequests.close();
            }
            // Unsynced and synced multi requests come from two separate queries, and both counts
            // are added to the total.
            multiRequests = new CalendarMultiRequestDao(this.context).querySyncedForEmails(contact.getEmails());
            if (multiRequests!=null){
                ctr += multiRequests.getCount();
                multiRequests.close();
            }
            // query the calendar single requests table
            CalendarSingleRequestDao dao7 = new CalendarSingleRequestDao(this.context);
            // Single requests are also matched by email address, in one query.
            Cursor singleRequests = dao7.queryForEmails(contact.getEmails());
            if (singleRequests!=null){
                ctr += singleRequests.getCount();
                singleRequests.close();
            }
        }
        return ctr;
    }
}
