/*
 * Builds one contact's timeline as a single cursor merged from many sources and feeds it into a
 * CursorAdapter. An anonymous CursorLoader first gathers a pending section (pending email,
 * calendar requests and calendar events, plus extra sources chosen by loader id). It then adds a
 * divider row, then history (calls, SMS, historic email and more events), and passes everything to
 * SortedMergeCursor in descending order. Loader id 0 adds the contact's first note, while id 1
 * adds call pool, duplicate and invalid email rows. A shared ForceLoadContentObserver on the
 * source cursors reloads the whole timeline when any of them changes.
 */
package com.cytatec.mypa.app;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.cytatec.mypa.content.contact.Contact;
import com.cytatec.mypa.content.dao.CalendarEventDao;
import com.cytatec.mypa.content.dao.CalendarMultiRequestDao;
import com.cytatec.mypa.content.dao.CalendarSingleRequestDao;
import com.cytatec.mypa.content.dao.CallLogDao;
import com.cytatec.mypa.content.dao.CallPoolDao;
import com.cytatec.mypa.content.dao.DuplicateContactsDao;
import com.cytatec.mypa.content.dao.EmailMessageDao;
import com.cytatec.mypa.content.dao.InvalidEmailDao;
import com.cytatec.mypa.content.dao.SmsDao;
import com.cytatec.mypa.util.SortedMergeCursor;

import java.util.ArrayList;
import java.util.List;

public class TimelineLoaderCallbacks implements android.support.v4.app.LoaderManager.LoaderCallbacks<Cursor> {

    private Contact contact;
    private Context context;
    /**
     * Receives each merged cursor through swapCursor, which does not close the previous one;
     * closing is left to the loader.
     */
    private android.support.v4.widget.CursorAdapter adapter;

    public TimelineLoaderCallbacks(Contact contact, Context context, android.support.v4.widget.CursorAdapter adapter) {
        this.adapter = adapter;
        this.contact = contact;
        this.context = context;
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(final int id, Bundle args) {
        return new android.support.v4.content.CursorLoader(context, null, null, null, null, null) {
            // One observer is shared by every DAO cursor, so a change in any of them forces a
            // reload of the whole merged timeline.
            ForceLoadContentObserver observer = new ForceLoadContentObserver();

            @Override
            public Cursor loadInBackground() {
                // The three lists are index-aligned: entry i of sortColumns and sortWeights names
                // the sort and weight columns of cursor i, so every source must push to all three
                // together.
                List<Cursor> cursors = new ArrayList<Cursor>();
                List<String> sortColumns = new ArrayList<String>();
                List<String> sortWeights = new ArrayList<String>();
                // Counts only the pending sources before the divider; the note and the history
                // sources are left out.
                int cnt = 0;

                // notes
                if (id == 0 && contact.getNotes().size() > 0 && !TextUtils.isEmpty(contact.getNotes().get(0).getNote())) {
                    MatrixCursor cursor = new MatrixCursor(new String[]{BaseColumns._ID, "sort", "weight", "note_description"});
                    cursor.addRow(new Object[]{0, 0, 10, contact.getNotes().get(0).getNote()});
                    cursors.add(cursor);
                    sortColumns.add("sort");
                    sortWeights.add("weight");
                }

                // email messages
                EmailMessageDao messageDao = new EmailMessageDao(getContext());
                Cursor messageCursor = messageDao.queryPendingByContact(contact);
                if (messageCursor != null) {
                    cnt += messageCursor.getCount();
                    cursors.add(messageCursor);
                    sortColumns.add("date");
                    sortWeights.add("weight");
                    messageCursor.registerContentObserver(observer);
                }

                // call pool
                if (id == 1) {
                    // Unlike the other DAOs here, CallPoolDao is built from the content resolver
                    // rather than the context.
                    CallPoolDao poolDao = new CallPoolDao(getContext().getContentResolver());
                    Cursor callPoolCursor = poolDao.queryByContact(contact);
                    if (callPoolCursor != null) {
                        cnt += callPoolCursor.getCount();
                        cursors.add(callPoolCursor);
                        sortColumns.add("date");
                        sortWeights.add("weight");
                        callPoolCursor.registerContentObserver(observer);
                    }
                }

                //  calendar data pool rows
                CalendarMultiRequestDao dao = new CalendarMultiRequestDao(getContext());
                Cursor dataCursor = dao.querySyncedForContact(contact);
                if (dataCursor != null) {
                    cnt += dataCursor.getCount();
                    cursors.add(dataCursor);
                    sortColumns.add("created_at");
                    sortWeights.add("weight");
                    dataCursor.registerContentObserver(observer);
                }
                
                // calendar meeting pool rows
                CalendarSingleRequestDao singleRequestDao = new CalendarSingleRequestDao(getContext());
                Cursor singleRequestCursor = singleRequestDao.queryForContact(contact);
                if (singleRequestCursor != null) {
                    cnt += singleRequestCursor.getCount();
                    cursors.add(singleRequestCursor);
                    sortColumns.add("created_at");
                    sortWeights.add("weight");
                    singleRequestCursor.registerContentObserver(observer);
                }

                // calendar events
                CalendarEventDao eventDao = new CalendarEventDao(getContext());
                Cursor eventCursor = eventDao.queryEventsForContact(contact, 1);
                if (eventCursor != null) {
                    cnt += eventCursor.getCount();
                    cursors.add(eventCursor);
                    sortColumns.add("dtstart");
                    sortWeights.add("weight");
                    eventCursor.registerContentObserver(observer);
                }

                // duplicates
                if (id == 1) {
                    DuplicateContactsDao duplicatesDao = new DuplicateContactsDao(getContext());
                    Cursor duplicateCursor = duplicatesDao.queryByContact(contact);
                    if (duplicateCursor != null) {
                        cnt += duplicateCursor.getCount();
                        cursors.add(duplicateCursor);
                        sortColumns.add("created_at");
                        sortWeights.add("weight");
                        duplicateCursor.registerContentObserver(observer);
                    }
                }

                // invalid emails
                if (id == 1) {
                    InvalidEmailDao invalidEmailDao = new InvalidEmailDao(getContext());
                    Cursor invalidEmailCursor = invalidEmailDao.queryByContact(contact);
                    if (invalidEmailCursor != null) {
                        cnt += invalidEmailCursor.getCount();
                        cursors.add(invalidEmailCursor);
                        sortColumns.add("created_at");
                        sortWeights.add("weight");
                        invalidEmailCursor.registerContentObserver(observer);
                    }
                }

                // dummy row if nothing matching
                if (cnt == 0) {
                    MatrixCursor cursor = new MatrixCursor(new String[]{BaseColumns._ID, "sort", "weight", "empty_pending_type"});
                    cursor.addRow(new Object[]{0, 0, 1, null});
                    cursors.add(cursor);
                    sortColumns.add("sort");
                    sortWeights.add("weight");
                }

                // divider
                MatrixCursor cursor = new MatrixCursor(new String[]{BaseColumns._ID, "sort", "weight", "divider_type"});
                cursor.addRow(new Object[]{0, 0, 0, null});
                cursors.add(cursor);
                sortColumns.add("sort");
                sortWeights.add("weight");

                // calls
                CallLogDao callLogDao = new CallLogDao(getContext().getContentResolver());
                Cursor callCursor = callLogDao.queryByContact(contact);
                if (callCursor != null) {
                    // History sources after the divider do not add to cnt, so they never suppress
                    // the empty marker.
                    cursors.add(callCursor);
                    sortColumns.add("date");
                    callCursor.registerContentObserver(observer);
                    // The call log passes a null weight column name, unlike every other source.
                    sortWeights.add(null);
                }

                // sms
                SmsDao smsDao = new SmsDao(getContext());
                Cursor smsCursor = smsDao.queryByContact(contact);
                if (smsCursor != null) {
                    cursors.add(smsCursor);
                    sortColumns.add("date");
                    sortWeights.add("weight");
                    smsCursor.registerContentObserver(observer);
                }

                // emails
                EmailMessageDao emailMessageDao = new EmailMessageDao(getContext());
                Cursor emailMessageCursor = emailMessageDao.queryHistoricByContact(contact);
                if (emailMessageCursor != null) {
                    cursors.add(emailMessageCursor);
                    sortColumns.add("date");
                    sortWeights.add("weight");
                    emailMessageCursor.registerContentObserver(observer);
                }

                // events
                CalendarEventDao eventHistoryDao = new CalendarEventDao(getContext());
                Cursor eventHistoryCursor = eventHistoryDao.queryEventsForContact(contact, 0);
                if (eventHistoryCursor != null) {
                    cursors.add(eventHistoryCursor);
                    sortColumns.add("dtstart");
                    sortWeights.add("weight");
                    eventHistoryCursor.registerContentObserver(observer);
                }

                // Converts the three aligned lists into equal-length arrays and merges them with
                // SortOrder.DESC.
                return new SortedMergeCursor(cursors.toArray(new Cursor[cursors.size()]), sortColumns.toArray(new String[sortColumns.size()]), sortWeights.toArray(new String[sortWeights.size()]), SortedMergeCursor.SortOrder.DESC);
            }
        };
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
        // The previous cursor is not closed here; the loader takes care of it.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }
}
