/*
 * Binds rows of a calendar event list, choosing a past or a future layout by whether the event's
 * start has already passed. newView inflates the layout and caches its children in a holder on the
 * view's tag. bindView reads the event through CalendarEventDao and fills the date, time and
 * location. Future events also get a header in the event's color and a "+N" attendee label. When
 * bindView is told the row is not past, a click sends analytics and then opens the event's detail
 * screen.
 */
package com.cytatec.mypa.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytatec.mypa.R;
import com.cytatec.mypa.app.CalendarDetailActivity;
import com.cytatec.mypa.content.bean.CalendarAttendeeEntry;
import com.cytatec.mypa.content.bean.CalendarEventEntry;
import com.cytatec.mypa.content.dao.CalendarEventDao;
import com.cytatec.mypa.util.AccountEmails;
import com.cytatec.mypa.util.AnalyticsHelper;
import com.cytatec.mypa.util.AppUtils;
import com.cytatec.mypa.util.FormatUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class CalendarEventViewBinder {

    public View newView(LayoutInflater inflater, final Cursor c, ViewGroup root) {
        EventViewHolder holder = new EventViewHolder();
        View view;

        // Compares the start time with now at inflation: a start that has already passed selects
        // the past layout, which has no header or attendees views, so those holder fields stay
        // null.
        if (System.currentTimeMillis() > c.getLong(c.getColumnIndex(CalendarContract.Events.DTSTART))){
            view = inflater.inflate(R.layout.item_list_calendar_past, root, false);
        } else {
            view = inflater.inflate(R.layout.item_list_calendar_future, root, false);
            holder.header = (LinearLayout) view.findViewById(R.id.header);

            holder.attendees = (TextView) view.findViewById(R.id.attendees);
        }

        holder.title = (TextView) view.findViewById(R.id.title);

        holder.dayNumber = (TextView) view.findViewById(R.id.calendar_num_day);
        holder.monthText = (TextView) view.findViewById(R.id.calendar_month);

        holder.timeHolder = (LinearLayout) view.findViewById(R.id.calendar_time_holder);
        holder.time = (TextView) view.findViewById(R.id.calendar_time);

        holder.locationHolder = (LinearLayout) view.findViewById(R.id.calendar_location_holder);
        holder.location = (TextView) view.findViewById(R.id.calendar_location);

        view.setTag(holder);
        return view;
    }

    /**
     * The view must come from newView for a row in the same past/future state, since the
     * future-only views are used below whenever the start is still ahead.
     */
    public View bindView(View view, final Context context, final Cursor cursor, Boolean past) {
        final EventViewHolder holder = (EventViewHolder) view.getTag();

        CalendarEventDao dao = new CalendarEventDao(context);
        CalendarEventEntry event = dao.readEvent(cursor);
        final long dayStart = event.getDtstart();
        holder.eventId = event.getId();

        // Same now-versus-start test as newView; it decides whether the future-only header and
        // attendee views are touched.
        if (System.currentTimeMillis() < cursor.getLong(cursor.getColumnIndex(CalendarContract.Events.DTSTART))) {
            holder.header.setBackgroundColor(event.getColor());
        }

        holder.title.setText(event.getTitle());

        holder.dayNumber.setText(FormatUtils.formatDayOfMonth(dayStart));
        holder.monthText.setText(FormatUtils.formatWithPattern("MMM", dayStart));

        String time = FormatUtils.formatTime(event.getDtstart());
        if (event.getDtend() != null) {
            String end = FormatUtils.formatTime(event.getDtend());
            time += " - " + end;
        }
        holder.time.setText(time);

        // Hides the whole location holder, not just its text, when the event has no location.
        if (TextUtils.isEmpty(event.getEventLocation())) {
            holder.locationHolder.setVisibility(View.GONE);
        } else {
            holder.locationHolder.setVisibility(View.VISIBLE);
            holder.location.setText(event.getEventLocation());
        }

        // A listener is set only when past is exactly FALSE; null and TRUE both skip it.
        if (past != null && !past) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put(AnalyticsHelper.cardTypeKey, "CalendarEvent");
                    params.put(AnalyticsHelper.cardActionNameKey, AnalyticsHelper.cardClickEvent);
                    AnalyticsHelper.trackCardEvent(params, context);
                    AnalyticsHelper.getMixpanel(context).track("Calendar event clicked", null);

                    Intent intent = new Intent(context, CalendarDetailActivity.class);
                    // Reads holder.eventId at click time, so it follows the event most recently
                    // bound to this view.
                    intent.putExtra(CalendarDetailActivity.EXTRA_EVENT_ID, holder.eventId);
                    context.startActivity(intent);
                }
            });
        }

        if (System.currentTimeMillis() < cursor.getLong(cursor.getColumnIndex(CalendarContract.Events.DTSTART))) {
            // One external attendee is left out of the count: three external addresses give "+2";
            // with one or none the label is hidden.
            Long nrOfAttendees = (long) filterExternalEmails(event.getCalendarAttendeeEntries(), context).size() - 1;
            if (filterExternalEmails(event.getCalendarAttendeeEntries(), context).size() > 1) {
                holder.attendees.setVisibility(View.VISIBLE);
                holder.attendees.setText("+" + nrOfAttendees);
            } else {
                holder.attendees.setVisibility(View.GONE);
            }
        }
        return view;
    }

    // Valid attendee e-mails that do not belong to the user's own accounts
    private List<String> filterExternalEmails(List<CalendarAttendeeEntry> attendees, Context context) {
        List<String> result = new ArrayList<>();
        Set<String> accounts = AccountEmails.getInstance(context).getAccountEmails();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String accountAddress = preferences.getString("EmailAccountAddress", "");
        if (!TextUtils.isEmpty(accountAddress)) {
            accounts.add(accountAddress);
        }

        for (CalendarAttendeeEntry attendee : attendees) {
            if (AppUtils.isValidEmail(attendee.getEmail()) && !accounts.contains(attendee.getEmail())) {
                result.add(attendee.getEmail());
            }
        }
        return result;
    }

    /**
     * Holder stored in the view's tag; header and attendees are only found in the future layout.
     */
    private class EventViewHolder {
        long eventId;
        LinearLayout header;

        TextView title;

        TextView dayNumber;
        TextView monthText;

        LinearLayout timeHolder;
        TextView time;

        LinearLayout locationHolder;
        TextView location;
        TextView attendees;
    }
}
