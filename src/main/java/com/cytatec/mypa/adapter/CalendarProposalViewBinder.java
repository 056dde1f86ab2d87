/*
 * Binds cards for pending single meeting requests read through CalendarSingleRequestDao. bindView
 * fills each card from its request and rebuilds the location row on every bind, since views are
 * recycled. The accept button deletes the request and hands its details to a calendar app as an
 * insert intent. Swiping the card away also deletes the request and opens a reject dialog. Both
 * actions send analytics events first.
 */
package com.cytatec.mypa.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cytatec.mypa.R;
import com.cytatec.mypa.content.bean.CalendarSingleRequest;
import com.cytatec.mypa.content.dao.CalendarSingleRequestDao;
import com.cytatec.mypa.util.AnalyticsHelper;
import com.cytatec.mypa.util.ContactActions;
import com.cytatec.mypa.util.FormatUtils;
import com.cytatec.mypa.util.ScheduleUtils;
import com.cytatec.mypa.util.SwipeDismissTouchListener;

import java.util.HashMap;

public class CalendarProposalViewBinder {

    /**
     * Caches the card's child views in a holder on the tag; bindView reads them back.
     */
    public View newView(LayoutInflater inflater, final Cursor c, ViewGroup root) {
            View view = inflater.inflate(R.layout.item_list_calendar_single_proposal, root, false);

        ProposalViewHolder holder = new ProposalViewHolder();
        holder.icon = (ImageView) view.findViewById(R.id.icon);
        holder.title = (TextView) view.findViewById(R.id.calendar_title);
        holder.date = (TextView) view.findViewById(R.id.calendar_date);

        holder.description = (TextView) view.findViewById(R.id.calendar_description);
        holder.divider = view.findViewById(R.id.divider);
        holder.contactsList = (LinearLayout) view.findViewById(R.id.contacts_list);

        holder.locationDivider = view.findViewById(R.id.location_divider);
        holder.locationList = (LinearLayout) view.findViewById(R.id.location_list);

        holder.acceptButton = (Button) view.findViewById(R.id.accept);


        view.setTag(holder);
        return view;
    }


    public View bindView(final View view, final Context context, final Cursor cursor) {
        final ProposalViewHolder holder = (ProposalViewHolder) view.getTag();

        CalendarSingleRequestDao dao = new CalendarSingleRequestDao(context);
        final CalendarSingleRequest request = dao.readRequest(cursor);

        holder.eventId = request.getId();

        holder.icon.setImageResource(R.drawable.calendar_requested_grey);

        String date = FormatUtils.formatRelativeDate(context, request.getDtstart());
        // Turns the millisecond span into seconds: a 10:00 to 11:30 request spans 5,400,000 ms, so
        // 5400 is passed to formatDuration.
        date += ", " + FormatUtils.formatDuration((request.getDtend() - request.getDtstart()) / 1000);
        holder.date.setText(date);

        holder.title.setText(request.getEventTitle());
        // Reset first so a recycled card never keeps the previous request's description; line
        // breaks in a description become spaces.
        holder.description.setText("");
        if (request.getEventDescription() != null && !request.getEventDescription().isEmpty()) {
            holder.description.setText(request.getEventDescription().replaceAll("[\n\r]", " "));
        }

        // Location views are cleared and rebuilt on every bind; a request with a non-empty
        // location gets exactly one row, and tapping it starts navigation to that address.
        holder.locationDivider.setVisibility(View.GONE);
        if (holder.locationList.getChildCount() > 0) {
            holder.locationList.removeAllViews();
        }

        if (request.getEventLocation() != null && !request.getEventLocation().isEmpty()) {
            holder.locationDivider.setVisibility(View.VISIBLE);
            View locationLayout = LayoutInflater.from(context).inflate(R.layout.item_list_location, holder.locationList, false);
            TextView addressTextView = (TextView) locationLayout.findViewById(R.id.location_address);
            addressTextView.setText(request.getEventLocation());
            locationLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ContactActions.navigateToAddress(context, request.getEventLocation());
                }
            });
            holder.locationList.addView(locationLayout);
        }

        // The contacts section is only emptied and hidden here; nothing is added to it.
        holder.divider.setVisibility(View.GONE);
        if (holder.contactsList.getChildCount() > 0) {
            holder.contactsList.removeAllViews();
        }

        // Replaced on each bind, so the listener always acts on this bind's request.
        holder.acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> params = new HashMap<>();
                params.put(AnalyticsHelper.cardTypeKey, "CalendarSingleRequest");
                params.put(AnalyticsHelper.cardButtonNameKey, "Add to calendar clicked");
                AnalyticsHelper.trackCardEvent(params, context);
                AnalyticsHelper.getMixpanel(context).track("Add to calendar clicked", null);

                CalendarSingleRequestDao dao = new CalendarSingleRequestDao(context);
                // The request is deleted before the intent is resolved, so it is removed whether a
                // calendar app opens or the toast appears.
                dao.deleteById(request.getId());
                // Pre-fills a new event with the request's times, title, description, location and
                // contact address, marked tentative; the calendar app then lets the user confirm
                // it.
                Intent intent = new Intent(Intent.ACTION_INSERT)
                        .setData(CalendarContract.Events.CONTENT_URI)
                        .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, request.getDtstart())
                        .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, request.getDtend())
                        .putExtra(CalendarContract.Events.TITLE, request.getEventTitle())
                        .putExtra(CalendarContract.Events.DESCRIPTION, request.getEventDescription())
                        .putExtra(CalendarContract.Events.EVENT_LOCATION, request.getEventLocation())
                        .putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_TENTATIVE)
                        .putExtra(Intent.EXTRA_EMAIL, request.getContactEmail());
                // resolveActivity returns null when no installed app handles the insert;
                // startActivity would otherwise throw ActivityNotFoundException.
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                } else {
                    Toast.makeText(context, context.getString(R.string.no_calendar_app_installed), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Every card can be swiped away, since canDismiss always returns true.
        view.setOnTouchListener(new SwipeDismissTouchListener(view, null, new SwipeDismissTouchListener.DismissCallbacks() {
            @Override
            public boolean canDismiss(Object token) {
                return true;
            }

            @Override
            public void onDismiss(View view, Object token) {
                HashMap<String, String> params = new HashMap<>();
                params.put(AnalyticsHelper.cardTypeKey, "CalendarSingleRequest");
                params.put(AnalyticsHelper.cardActionNameKey, AnalyticsHelper.cardSwipeEvent);
                AnalyticsHelper.trackCardEvent(params, context);

                AnalyticsHelper.getMixpanel(context).track("Meeting request dismissed", null);

                new CalendarSingleRequestDao(context).deleteById(request.getId());
                // Casts context to Activity, so this binder must be given an Activity context.
                ScheduleUtils.showRejectDialog((Activity) context, request.getEventTitle(), request.getContactEmail());

                // Outside a list, the card is removed from its parent directly; an AbsListView
                // manages its own children and does not support removeView, so the card is left to
                // the list there.
                if (view != null && !(view.getParent() instanceof AbsListView)) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
            }
        }));

        return view;
    }

    /**
     * Holder kept in the card's tag.
     */
    private class ProposalViewHolder {
        long eventId;

        ImageView icon;
        TextView title;
        TextView date;

        TextView description;
        View divider;
        LinearLayout contactsList;

        View locationDivider;
        LinearLayout locationList;
        Button acceptButton;
    }
}
