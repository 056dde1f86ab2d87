/*
 * Lists rows of several kinds in one CursorAdapter, choosing each row's kind by which marker
 * column its cursor exposes and handing creation and binding to a per-kind binder. getItemType is
 * asked separately for recycling, newView and bindView, so all three see the same kind for a row
 * as long as its columns and, for events, the clock agree. The compact flag changes only how some
 * kinds are bound, never which view is created.
 */
package com.cytatec.mypa.app;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cytatec.mypa.R;
import com.cytatec.mypa.adapter.AddressRowView;
import com.cytatec.mypa.adapter.CalendarEventViewBinder;
import com.cytatec.mypa.adapter.CalendarProposalViewBinder;
import com.cytatec.mypa.adapter.CallLogRowBinder;
import com.cytatec.mypa.adapter.CallPoolRowBinder;
import com.cytatec.mypa.adapter.DuplicateContactsAdapter;
import com.cytatec.mypa.adapter.EmailMessageLogAdapter;
import com.cytatec.mypa.adapter.EmailMessagePoolAdapter;
import com.cytatec.mypa.adapter.NoteView;
import com.cytatec.mypa.adapter.SmsView;
import com.cytatec.mypa.adapter.TryScheduleRowBinder;
import com.cytatec.mypa.util.AnalyticsHelper;

public class ContactDetailAdapter extends android.support.v4.widget.CursorAdapter {

    private LayoutInflater inflater;
    /**
     * When set, pending emails are bound with the historic email binder, and future events are
     * drawn with compact as their flag.
     */
    private boolean compact;
    private Context context;

    public ContactDetailAdapter(LayoutInflater inflater, boolean compact, Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
        this.inflater = inflater;
        this.compact = compact;
        this.context = context;
    }

    /**
     * This must cover every type getItemType returns for a known row, which runs from 0 to 13.
     */
    @Override
    public int getViewTypeCount() {
        return 14;
    }

    @Override
    public int getItemViewType(int position) {
        // CursorAdapter.getItem returns the cursor moved to that position. The returned type
        // decides which recycled view ListView may reuse for the row.
        return getItemType((Cursor) getItem(position));
    }

    /**
     * The checks run in order and the first present column wins, so a cursor with both "number"
     * and "normalized_number" is type 2, and "empty_pending_type" is tested before "divider_type".
     * getColumnIndex returns -1 when a column is absent.
     */
    private int getItemType(Cursor cursor) {
        if (cursor.getColumnIndex("sms_type") > -1) {
            return 6;
        } else if (cursor.getColumnIndex("email_historic") > -1) {
            return 0;
        } else if (cursor.getColumnIndex("email_pending") > -1) {
            return 1;
        } else if (cursor.getColumnIndex("number") > -1) {
            return 2;
        } else if (cursor.getColumnIndex("normalized_number") > -1) {
            return 3;
        } else if (cursor.getColumnIndex("exrule") > -1) {
            // An event row is type 4 once its start has passed and type 5 before it; with dtstart
            // one second ago the row is 4. The type can change between recycling and binding if
            // the clock crosses dtstart.
            long dtstart = cursor.getLong(cursor.getColumnIndex("dtstart"));
            return System.currentTimeMillis() > dtstart ? 4 : 5;
        } else if (cursor.getColumnIndex("accuracy") > -1) {
            return 7;
        } else if (cursor.getColumnIndex("address_local_id") > -1) {
            return 8;
        } else if (cursor.getColumnIndex("note_description") > -1) {
            return 9;
        } else if (cursor.getColumnIndex("empty_pending_type") > -1) {
            return 11;
        } else if (cursor.getColumnIndex("divider_type") > -1) {
            return 10;
        } else if (cursor.getColumnIndex("event_availability") > -1) {
            return 12;
        } else if (cursor.getColumnIndex("event_availability_text") > -1) {
            return 13;
        } else {
            // A row matching no column is logged with its cursor. ListView treats -1 as the ignore
            // type, so such a row's view is never recycled.
            AnalyticsHelper.logMessage(context, "ContactDetailAdapter - getItemType() return -1;\n" + cursor.toString());
            return -1;
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view;
        // Types 4 and 5 share the event layout. Types 10 and 11 inflate fixed layouts with no
        // binder.
        switch (getItemType(cursor)) {
            case 0:
                // email
                view = new EmailMessageLogAdapter().newView(inflater, cursor, parent);
                break;
            case 1:
                // pending email
                view = new EmailMessagePoolAdapter().newView(inflater, cursor, parent);
                break;
            case 2:
                // call
                view = new CallLogRowBinder().newView(inflater, cursor, parent);
                break;
            case 3:
                // pending call
                view = new CallPoolRowBinder().newView(inflater, cursor, parent);
                break;
            case 4:
            case 5:
                // event
                view = new CalendarEventViewBinder().newView(inflater, cursor, parent);
                break;
            case 6:
                // sms
                view = new SmsView().newView(inflater, cursor, parent);
                break;
            case 7:
                // duplicate contact
                view = new DuplicateContactsAdapter().newView(inflater, cursor, parent);
                break;
            case 8:
                // address
                view = new AddressRowView().newView(inflater, cursor, parent);
                break;
            case 9:
                // note
                view = new NoteView().newView(inflater, cursor, parent);
                break;
            case 10:
                // divider
                view = inflater.inflate(R.layout.contact_detail_historic_divider, parent, false);
                break;
            case 11:
                // empty pending
                view = inflater.inflate(R.layout.empty_pending, parent, false);
                break;
            case 12:
                // proposal
                view = new TryScheduleRowBinder().newView(inflater, cursor, parent);
                break;
            case 13:
                // proposal
                view = new CalendarProposalViewBinder().newView(inflater, cursor, parent);
                break;
            default:
                AnalyticsHelper.logMessage(this.context, "ContactDetailAdapter - newView() return null;\n" + cursor.toString());
                view = null;
                break;
        }
        return view;
    }


    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Types 10 and 11 have no case here because their fixed layouts carry no row data; an
        // unknown type binds nothing.
        switch (getItemType(cursor)) {
            case 0:
                // email
                new EmailMessageLogAdapter().bindView(view, context, cursor);
                break;
            // In compact mode the row keeps the view made by EmailMessagePoolAdapter but is filled
            // by EmailMessageLogAdapter.
            case 1:
                // pending email
                if (compact)
                    new EmailMessageLogAdapter().bindView(view, context, cursor);
                else
                    new EmailMessagePoolAdapter().bindView(view, context, cursor);
                break;
            case 2:
                // call
                new CallLogRowBinder().bindView(view, context, cursor);
                break;
            case 3:
                // pending call
                if (compact)
                    new CallPoolRowBinder().bindView(view, context, cursor);
                else
                    new CallPoolRowBinder().bindView(view, context, cursor);
                break;
            case 4:
                // Events whose start has passed are always bound with true, whatever the compact
                // flag.
                new CalendarEventViewBinder().bindView(view, context, cursor, true);
                break;
            case 5:
                // event
                new CalendarEventViewBinder().bindView(view, context, cursor, compact);
                break;
            case 6:
                // sms
                new SmsView().bindView(view, context, cursor);
                break;
            case 7:
                new DuplicateContactsAdapter().bindView(view, context, cursor);
                break;
            case 8:
                // address
                new AddressRowView().bindView(view, context, cursor);
                break;
            case 9:
                // note
                new NoteView().bindView(view, context, cursor);
                break;
            case 12:
                // proposal
                new TryScheduleRowBinder().bindView(view, context, cursor);
                break;
            case 13:
                // proposal
                new CalendarProposalViewBinder().bindView(view, context, cursor);
                break;
        }
    }
}
