/*
 * Shows calendar scheduling requests as swipeable cards. newView caches the card's views in a
 * holder, and bindView fills them from the cursor's current request. Tapping a card opens the
 * scheduling screen for its id. Swiping it away sends a reject call to the server and, only when
 * that succeeds, deletes the request locally and shows a rejection dialog.
 */
package com.cytatec.mypa.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.cytatec.mypa.R;
import com.cytatec.mypa.api.RejectScheduleRequest;
import com.cytatec.mypa.app.CalendarTryScheduleActivity;
import com.cytatec.mypa.content.bean.CalendarMultiRequest;
import com.cytatec.mypa.content.dao.CalendarMultiRequestDao;
import com.cytatec.mypa.util.AnalyticsHelper;
import com.cytatec.mypa.util.ScheduleUtils;
import com.cytatec.mypa.util.SwipeDismissTouchListener;

import egle.android.rest.RestRequest;

/**
 * A binder used for displaying calendar multi request instances
 */
public class TryScheduleRowBinder {

    private class TryScheduleViewHolder {
        TextView title;
        TextView date;
        TextView description;
        View divider;
        /**
         * Local id of the bound request, updated on each bind.
         */
        long id;
    }

    public View newView(
            LayoutInflater inflater, Cursor cursor, ViewGroup parent) {
        View convert = inflater.inflate(R.layout.item_list_calendar_try_schedule, parent, false);

        TryScheduleViewHolder holder = new TryScheduleViewHolder();
        holder.title = (TextView) convert.findViewById(R.id.calendar_title);
        holder.date = (TextView) convert.findViewById(R.id.calendar_date);
        holder.description = (TextView) convert.findViewById(R.id.calendar_description);
        holder.divider = convert.findViewById(R.id.divider);
        convert.setTag(holder);
        return convert;
    }

    public View bindView(View view, final Context context, Cursor cursor) {
        final TryScheduleViewHolder holder = (TryScheduleViewHolder) view.getTag();

        final CalendarMultiRequest request = new CalendarMultiRequestDao(context).readRequest(cursor);
        holder.id = request.getId();

        // Hidden first so a recycled card never keeps the date of an earlier request; it reappears
        // only for non-empty availability text.
        holder.date.setVisibility(View.GONE);
        if (request.getEventAvailabilityPlainText() != null && !request.getEventAvailabilityPlainText().isEmpty()) {
            holder.date.setText(request.getEventAvailabilityPlainText());
            holder.date.setVisibility(View.VISIBLE);
        }

        holder.title.setText(request.getEventTitle());
        // Cleared for the same reason; a present description is trimmed, so "  Lunch " shows as
        // "Lunch".
        holder.description.setText("");
        if (request.getEventDescription() != null && !request.getEventDescription().isEmpty()) {
            holder.description.setText(request.getEventDescription().trim());
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads holder.id at click time, so the click follows whichever request the
                // recycled view shows now.
                launchScheduleActivity(context, holder.id);
            }
        });

        view.setOnTouchListener(new SwipeDismissTouchListener(view, null,
                new SwipeDismissTouchListener.DismissCallbacks() {
                    @Override
                    public boolean canDismiss(Object token) {
                        return true;
                    }

                    @Override
                    public void onDismiss(View view, Object token) {
                        AnalyticsHelper.getMixpanel(context).track(
                                "TrySchedule card dismissed", null);
                        // The view is removed right away, before the server answers, while the
                        // local row is deleted only after a true result.
                        confirmRequest(request, context);
                        if (view != null && !(view.getParent() instanceof AbsListView)) {
                            ((ViewGroup) view.getParent()).removeView(view);
                        }
                    }
                }
        ));

        return view;
    }

    /**
     * Sends a reject request for the request's server id; a null or false result leaves the local
     * row in place and shows nothing. The context is cast to Activity for the dialog, so this
     * binder needs an Activity context.
     */
    private void confirmRequest(final CalendarMultiRequest request, final Context context) {
        RejectScheduleRequest.create(request.getServerId(), context,
                new RestRequest.ResponseCallback<Boolean>() {
                    @Override
                    public void onResult(RestRequest.ResultStatus status, Boolean result) {
                        if (result != null && result) {
                            CalendarMultiRequestDao requestDao = new CalendarMultiRequestDao(context);
                            requestDao.deleteById(request.getId());
                            ScheduleUtils.showRejectDialog((Activity)context, request.getEventDescription(), request.getContactEmail());
                        }
                    }
                }).execute();
    }

    /**
     * Starts the scheduling activity with the local request id under extra_calendar_request_id;
     * FLAG_ACTIVITY_NEW_TASK lets the start succeed from a context that is not an Activity.
     */
    private void launchScheduleActivity(Context context, long id) {
        Intent intent = new Intent(context, CalendarTryScheduleActivity.class);
        intent.putExtra("extra_calendar_request_id", id);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
