/*
 * Counts how many rows in several local tables refer to one contact, and hands the total to the
 * callback passed to the base class. The constructor stores the contact id and context, and
 * doInBackground delegates to countRelatedItems. That method loads the contact, then queries each
 * table through its own DAO and adds each cursor's row count. The queries that need the contact
 * object or its email list run only after that load returns a contact.
 */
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
     * Local id of the contact to count for. It is set once in the constructor and used for both
     * the contact load and the id-based queries.
     */
    private Long contactId;
    private Context context;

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
     * Returns the sum of the row counts. It returns 0 when the task is already cancelled or when
     * no contact has this id. Cancellation is checked only here at the start, so cancelling during
     * the queries still lets every query run.
     */
    protected Long countRelatedItems(Void... params){
        if (isCancelled())
            return 0L;

        ContactDataStore contactDS = new ContactDataStore(this.context);
        Contact contact = contactDS.loadContactById(this.contactId);
        if (contact == null)
            return 0L;
        // Worked example: 2 invalid emails, 1 unresolved duplicate and 3 pending emails, with all
        // other queries empty, give 0 + 2 + 1 + 3 = 6.
        long count = 0;
        if (contact.isPerson()){
            // query the invalid emails table
            InvalidEmailDao invalidEmailDao  = new InvalidEmailDao(this.context);
            Cursor invalidEmails = invalidEmailDao.queryByContactId(this.contactId);
            // A null cursor adds nothing. Each non-null cursor is closed right after its count is
            // read, so no cursor stays open across later queries.
            if (invalidEmails!=null){
                count += invalidEmails.getCount();
                invalidEmails.close();
            }
            // query the duplicates table
            DuplicateContactsDao duplicateContactsDao = new DuplicateContactsDao(this.context);
            Cursor dups = duplicateContactsDao.queryUnresolvedByContactId(this.contactId);
            if (dups!=null){
                count += dups.getCount();
                dups.close();
            }
            // query the followup table
            CallPoolDao callPoolDao = new CallPoolDao(this.context);
            Cursor followups = callPoolDao.queryByContact(contact);
            if (followups!=null){
                count += followups.getCount();
                followups.close();
            }
            // query the pending emails table
            EmailMessageDao emailMessageDao = new EmailMessageDao(this.context);
            Cursor pendingEmails = emailMessageDao.queryPendingByContact(contact);
            if (pendingEmails!=null){
                count += pendingEmails.getCount();
                pendingEmails.close();
            }
            // query the calendar events table
            CalendarEventDao calendarEventDao = new CalendarEventDao(this.context);
            Cursor calendarEvents = calendarEventDao.queryEventsForContact(contact, 1);
            if (calendarEvents!=null){
                count += calendarEvents.getCount();
                calendarEvents.close();
            }
            // query the calendar multi requests table
            CalendarMultiRequestDao multiRequestDao = new CalendarMultiRequestDao(this.context);
            // Multi requests are fetched by two separate queries on the contact's email list, one
            // for unsynced and one for synced rows, and both counts are added.
            Cursor multiRequests = multiRequestDao.queryUnsyncedForEmails(contact.getEmails());
            if (multiRequests!=null){
                count += multiRequests.getCount();
                multiRequests.close();
            }
            // Reuses the multiRequests variable; the earlier cursor is already closed above, so
            // overwriting the reference leaves nothing open.
            multiRequests = new CalendarMultiRequestDao(this.context).querySyncedForEmails(contact.getEmails());
            if (multiRequests!=null){
                count += multiRequests.getCount();
                multiRequests.close();
            }
            // query the calendar single requests table
            CalendarSingleRequestDao singleRequestDao = new CalendarSingleRequestDao(this.context);
            Cursor singleRequests = singleRequestDao.queryForEmails(contact.getEmails());
            if (singleRequests!=null){
                count += singleRequests.getCount();
                singleRequests.close();
            }
        }
        return count;
    }
}
