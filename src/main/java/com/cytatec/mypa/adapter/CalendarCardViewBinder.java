/*
 * Binds calendar event rows as cards, reusing a holder kept in each view's tag. newView inflates
 * the layout and caches its child views. bindView reads the event from the cursor and fills the
 * title, time range and location. It then finds a contact picture in two asynchronous steps: a
 * contact lookup by the single external attendee's address, then a photo load for that contact.
 * The holder's eventId and contactId are the shared state that lets each late callback tell
 * whether the card still shows the same event. With several external attendees, the card shows
 * text built from the attendee count instead.
 */
package com.cytatec.mypa.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cytatec.mypa.R;
import com.cytatec.mypa.app.CalendarDetailActivity;
import com.cytatec.mypa.content.async.ContactListTask;
import com.cytatec.mypa.content.async.ContactPhotoTask;
import com.cytatec.mypa.content.bean.CalendarAttendeeEntry;
import com.cytatec.mypa.content.bean.CalendarEventEntry;
import com.cytatec.mypa.content.contact.Contact;
import com.cytatec.mypa.content.dao.CalendarEventDao;
import com.cytatec.mypa.util.AccountEmails;
import com.cytatec.mypa.util.AppUtils;
import com.cytatec.mypa.util.ContactActions;
import com.cytatec.mypa.util.FormatUtils;
import com.cytatec.mypa.util.RoundedImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import egle.android.util.CallbackAsyncTask;

public class CalendarCardViewBinder {

    /**
     * Caches the child views in a holder on the tag, so bindView, which may run many times on one
     * recycled view, does not repeat the findViewById calls.
     */
    public View newView(LayoutInflater inflater, Cursor c, ViewGroup root) {
        View view = inflater.inflate(R.layout.item_list_calendar, root, false);

        CardViewHolder holder = new CardViewHolder();

        holder.card = (CardView) view.findViewById(R.id.card_view);
        holder.title = (TextView) view.findViewById(R.id.calendar_title);
        holder.time = (TextView) view.findViewById(R.id.calendar_time);
        holder.location = (TextView) view.findViewById(R.id.calendar_location);
        holder.contactLetter = (TextView) view.findViewById(R.id.contact_letter);
        holder.contactPhoto = (RoundedImageView) view.findViewById(R.id.contact_photo);

        view.setTag(holder);
        return view;
    }

    public View bindView(final View view, final Context context, final Cursor cursor) {
        // Assumes the view came from newView; any other tag makes this cast fail.
        final CardViewHolder holder = (CardViewHolder) view.getTag();

        CalendarEventDao dao = new CalendarEventDao(context);
        CalendarEventEntry event = dao.readEvent(cursor);

        final long eventId = event.getId();
        // Recorded before any lookup starts; the lookup callback compares it with the eventId
        // captured here to spot a view rebound in the meantime.
        holder.eventId = eventId;

        // A null color leaves whatever background the card already has.
        if (event.getColor() != null) {
            holder.card.setCardBackgroundColor(event.getColor());
        }
        holder.title.setText(event.getTitle());

        // With no end time only the start time is shown; otherwise start and end are joined with "
        // - ".
        String time = FormatUtils.formatTime(event.getDtstart());
        if (event.getDtend() != null) {
            String end = FormatUtils.formatTime(event.getDtend());
            time += " - " + end;
        }
        holder.time.setText(time);

        if (TextUtils.isEmpty(event.getEventLocation())) {
            holder.location.setVisibility(View.GONE);
        } else {
            holder.location.setVisibility(View.VISIBLE);
            holder.location.setText(event.getEventLocation());
        }

        // Stops the lookup started for the event this view showed before, if that lookup is still
        // pending.
        if (holder.pendingLookup != null) {
            holder.pendingLookup.cancel(true);
        }
        // A photo task for that event's contact may still be running; with no contact set, its
        // id check fails and its result is dropped.
        holder.contactId = null;

        // Both picture views start hidden; only a matching callback or the multi-attendee branch
        // below makes one visible again.
        holder.contactPhoto.setVisibility(View.GONE);
        holder.contactLetter.setVisibility(View.GONE);

        List<String> externalEmails = filterExternalEmails(event.getCalendarAttendeeEntries(), context);
        // Exactly one external attendee triggers a contact lookup; with none, both picture views
        // stay hidden.
        if (externalEmails.size() == 1 && externalEmails.get(0) != null) {
            ContactListTask task = new ContactListTask(true, null, externalEmails.get(0), null, context, new CallbackAsyncTask.ResultCallback<List<Contact>>() {
                @Override
                public void onResult(CallbackAsyncTask<List<Contact>> task, List<Contact> result) {
                    // Ignore results that arrive after the view was rebound to another event
                    if (result.size() > 0 && result.get(0) != null && holder.eventId == eventId) {
                        Contact contact = result.get(0);

                        // Set before the photo load, so that load's own check against
                        // holder.contactId passes for this contact and fails once the view is
                        // rebound.
                        holder.contactId = contact.getLocalId();
                        loadContactPhoto(holder.contactId, context, holder, contact.getDisplayName());

                    }
                }
            });
            // Kept so the next bindView on this view can cancel it.
            holder.pendingLookup = task.execute();
        } else if (externalEmails.size() > 1) {
            holder.contactLetter.setVisibility(View.VISIBLE);
            // The attendee count is passed as a string to getInitials, e.g. "3" for three external
            // addresses.
            holder.contactLetter.setText(FormatUtils.getInitials(Integer.valueOf(externalEmails.size()).toString()));
        }

        // Replaced on every bind, so a click always opens the detail screen for the event bound
        // last.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, CalendarDetailActivity.class);
                intent.putExtra(CalendarDetailActivity.EXTRA_EVENT_ID, eventId);
                context.startActivity(intent);
            }
        });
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
     * A non-null bitmap goes into the round image; a null result falls back to text from
     * displayName. Either one opens the contact's detail screen when tapped. Nothing is shown if
     * holder.contactId changed while the photo was loading.
     */
    private void loadContactPhoto(final Long contactId, final Context context, final CardViewHolder holder, final String displayName) {
        ContactPhotoTask task = new ContactPhotoTask(contactId, context, new CallbackAsyncTask.ResultCallback<Bitmap>() {
            @Override
            public void onResult(CallbackAsyncTask<Bitmap> task, Bitmap result) {
                if (contactId.equals(holder.contactId)) {
                    if (result != null) {
                        holder.contactPhoto.setImageBitmap(result);

                        holder.contactPhoto.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ContactActions.openContactDetail(context, contactId);
                            }
                        });

                        holder.contactPhoto.setVisibility(View.VISIBLE);
                    } else {
                        holder.contactLetter.setText(FormatUtils.getInitials(displayName));
                        holder.contactLetter.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ContactActions.openContactDetail(context, contactId);
                            }
                        });
                        holder.contactLetter.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        task.execute();
    }

    /**
     * Per-view state kept in the tag: the child views, the bound event and contact ids used to
     * discard stale callbacks, and the pending contact lookup.
     */
    private class CardViewHolder {
        long eventId;
        public Long contactId;

        CardView card;
        TextView title;
        TextView time;
        TextView location;
        TextView contactLetter;
        RoundedImageView contactPhoto;
        AsyncTask pendingLookup;
    }
}
