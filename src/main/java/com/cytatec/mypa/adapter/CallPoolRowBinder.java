/*
 * Binds pending-call cards from a cursor. newView inflates a card and caches its child views in a
 * holder. bindView fills the card from the current row, wires click, swipe and contact actions,
 * and starts a background contact lookup by normalized number. The lookup result, and the photo
 * load it triggers, write back into the same holder, so both callbacks first compare holder fields
 * with values captured at bind time and ignore answers for a row that was recycled since. Swiping
 * a card away deletes its pool entry.
 */
package com.cytatec.mypa.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytatec.mypa.R;
import com.cytatec.mypa.content.bean.CallLogEntry;
import com.cytatec.mypa.content.contact.Contact;
import com.cytatec.mypa.content.dao.CallPoolDao;
import com.cytatec.mypa.content.async.ContactListTask;
import com.cytatec.mypa.content.async.ContactPhotoTask;
import com.cytatec.mypa.util.AnalyticsHelper;
import com.cytatec.mypa.util.ContactActions;
import com.cytatec.mypa.util.EntityLinkDialogs;
import com.cytatec.mypa.util.FormatUtils;
import com.cytatec.mypa.util.RoundedImageButton;
import com.cytatec.mypa.util.SwipeDismissTouchListener;

import java.util.HashMap;
import java.util.List;

import egle.android.util.CallbackAsyncTask;

public class CallPoolRowBinder {

    /**
     * Per-card view cache; besides the views it holds the bound call id, the contact id the avatar
     * belongs to, and the running lookup task so that a rebind can cancel it.
     */
    private class CallPoolViewHolder {

        LinearLayout header;
        TextView title;
        ImageView icon;
        TextView person;
        TextView letters;
        RoundedImageButton image;
        TextView date;
        TextView entities;
        long id;
        Long contactId;
        AsyncTask<Void, ?, ?> lookupTask;
    }

    public CallPoolRowBinder() {
        super();
    }

    /**
     * Reads the pool_type column and accepts only 0, 1 and 2, returning them unchanged. Any other
     * value, such as 5, leaves the result at -1 and sends a log message with the cursor's
     * description to analytics.
     */
    private int getItemType(Cursor cursor, Context context) {
        int itemType = -1;
        switch (cursor.getInt(cursor.getColumnIndex("pool_type"))){
            case 0:
                itemType = 0;
                break;
            case 1:
                itemType = 1;
                break;
            case 2:
                itemType = 2;
                break;
        }

        if(itemType == -1) {
            AnalyticsHelper.logMessage(context, "CallPoolItem - getItemType() return -1;\n" + cursor.toString());
        }
        return itemType;
    }

    public View newView(LayoutInflater inflater, Cursor cursor, ViewGroup parent) {
        View convert = inflater.inflate(R.layout.item_list_call_pool, parent, false);

        CallPoolViewHolder holder = new CallPoolViewHolder();
        holder.header = (LinearLayout) convert.findViewById(R.id.header);
        holder.title = (TextView) convert.findViewById(R.id.title);
        holder.icon = (ImageView) convert.findViewById(R.id.icon);
        holder.person = (TextView) convert.findViewById(R.id.person);
        holder.letters = (TextView) convert.findViewById(R.id.letters);
        holder.image = (RoundedImageButton) convert.findViewById(R.id.image);
        holder.date = (TextView) convert.findViewById(R.id.date);
        holder.entities = (TextView) convert.findViewById(R.id.entities);
        convert.setTag(holder);
        return convert;
    }

    /**
     * Resets each field the previous bind may have changed before filling the card, because the
     * view can be a recycled one: contact id, person text, entities text, avatar image and the
     * letters view.
     */
    public View bindView(View view, final Context context, Cursor cursor) {
        final CallPoolViewHolder holder = (CallPoolViewHolder) view.getTag();

        final CallLogEntry entry = new CallPoolDao(context).readEntry(cursor);

        holder.id = entry.getId();
        // Cleared so that a photo result still arriving for the previous contact no longer matches
        // in loadAvatar and is dropped.
        holder.contactId = null;

        holder.date.setText(FormatUtils.formatRelativeDate(context,
                entry.getDate()));
        holder.person.setText(entry.getNumber());
        holder.entities.setText("");

        // The default avatar is the add-contact icon with the initials hidden; a found contact
        // replaces this, either in loadAvatar or in the cached branch below.
        holder.image.setImageResource(R.mipmap.add_new_contact_white);
        holder.image.setVisibility(View.VISIBLE);
        holder.letters.setVisibility(View.GONE);

        // Tapping the card logs a card click and dials the normalized number. The person name and
        // avatar open a new-contact form prefilled with the raw number until a found contact
        // replaces those listeners.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                HashMap<String, String> dimensions = new HashMap<>();
                dimensions.put(AnalyticsHelper.cardTypeKey, "CallPool");
                dimensions.put(AnalyticsHelper.cardActionNameKey, AnalyticsHelper.cardClickEvent);
                AnalyticsHelper.trackCardEvent(dimensions, context);
                AnalyticsHelper.getMixpanel(context).track("Call card clicked", null);

                ContactActions.dialNumber(context, entry.getNormalizedNumber());
            }
        });

        holder.person.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactActions.insertContact(context, entry.getNumber(), null, null);
            }
        });

        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactActions.insertContact(context, entry.getNumber(), null, null);
            }
        });

        // For a type of -1 no case matches, so the icon, title and header colour keep whatever
        // this view showed before.
        switch (getItemType(cursor, context)) {
            case 0:
                holder.icon.setImageResource(R.mipmap.call_missed_white);
                holder.title.setText(R.string.call_missed);
                // Header colours are orange for missed, blue for pending and red for priority,
                // each with a matching white icon and title.
                holder.header.setBackgroundColor(context.getResources().getColor(R.color.orange));
                break;
            case 1:
                holder.icon.setImageResource(R.mipmap.call_pending_white);
                holder.title.setText(R.string.call_pending);
                holder.header.setBackgroundColor(context.getResources().getColor(R.color.blue));
                break;
            case 2:
                holder.icon.setImageResource(R.mipmap.call_priority_white);
                holder.title.setText(R.string.call_priority);
                holder.header.setBackgroundColor(context.getResources().getColor(R.color.red));
                break;
        }

        // Any lookup still running for the row's previous call is cancelled before a new one is
        // stored in the holder.
        if (holder.lookupTask != null) {
            holder.lookupTask.cancel(true);
        }

        // Captured here so the lookup callbacks can tell whether the holder still shows this call;
        // after a recycle, holder.id holds the new call's id instead.
        final long callId = holder.id;

        // A cached lookup key means the entry already names a contact. Its cached name, initials
        // and detail link are shown at once, and the lookup below then refreshes them with current
        // contact data.
        if (!TextUtils.isEmpty(entry.getCachedContactLookupKey())) {
            holder.contactId = entry.getCachedContactId();
            holder.person.setText(entry.getCachedName());
            holder.person.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ContactActions.openContactDetail(context,
                            entry.getCachedContactId(), entry.getCachedContactLookupKey());
                }
            });
            holder.letters.setVisibility(View.VISIBLE);
            holder.letters.setText(FormatUtils.getInitials(entry.getCachedName()));
            holder.letters.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ContactActions.openContactDetail(context,
                            entry.getCachedContactId(), entry.getCachedContactLookupKey());
                }
            });
            holder.image.setVisibility(View.GONE);

            // The first contact of the result wins; an empty list or a null first element leaves
            // the cached values in place.
            holder.lookupTask = new ContactListTask(true,
                    null, null, entry.getNormalizedNumber(),
                    context,
                    new CallbackAsyncTask.ResultCallback<List<Contact>>() {
                        @Override
                        public void onResult(CallbackAsyncTask<List<Contact>> task,
                                             final List<Contact> result) {
                            if (result.size() > 0 && result.get(0) != null) {
                                // Skip results for a row that has been recycled meanwhile
                                if (holder.id == callId) {
                                    final Contact contact = result.get(0);
                                    holder.person.setText(contact.getDisplayName());
                                    holder.person.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ContactActions.openContactDetail(context,
                                                    contact.getLocalId(), contact.getLookupKey());
                                        }
                                    });
                                    // People show their organization names, while other contacts
                                    // show the display names returned for their local id. The
                                    // marquee only scrolls while the view is single line and
                                    // selected.
                                    holder.entities.setText(contact.isPerson() ?
                                            EntityLinkDialogs.getOrganizationNames(contact) :
                                            EntityLinkDialogs.getDisplayNames(context, contact.getLocalId()));
                                    holder.entities.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                                    holder.entities.setSelected(true);
                                    holder.entities.setSingleLine(true);
                                    // Set to the looked-up id, which is the value loadAvatar
                                    // compares its photo result against.
                                    holder.contactId = contact.getLocalId();
                                    // The looked-up display name is passed for the initials
                                    // fallback, so they match the name shown above.
                                    loadAvatar(contact.getLocalId(), contact.getLookupKey(), context, holder, contact.getDisplayName());
                                }
                            }
                        }
                    });

            // The task is started only after it is stored in the holder, so a later rebind can
            // reach it to cancel it.
            holder.lookupTask.execute();
        } else {
            // Without a cached contact, the card keeps the number and add-contact avatar unless
            // the lookup finds a contact. Unlike the cached branch, the detail link here passes
            // only the local id.
            holder.lookupTask = new ContactListTask(true,
                    null, null, entry.getNormalizedNumber(),
                    context,
                    new CallbackAsyncTask.ResultCallback<List<Contact>>() {
                        @Override
                        public void onResult(CallbackAsyncTask<List<Contact>> task,
                                             final List<Contact> result) {
                            if (result.size() > 0 && result.get(0) != null) {
                                if (holder.id == callId) {
                                    final Contact contact = result.get(0);
                                    // Set before loadAvatar is called, since the photo callback
                                    // only applies its result while this id still matches.
                                    holder.contactId = contact.getLocalId();
                                    holder.person.setText(contact.getDisplayName());
                                    holder.person.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            ContactActions.openContactDetail(context,
                                                    contact.getLocalId());
                                        }
                                    });
                                    holder.entities.setText(contact.isPerson() ?
                                            EntityLinkDialogs.getOrganizationNames(contact) :
                                            EntityLinkDialogs.getDisplayNames(context, contact.getLocalId()));
                                    holder.entities.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                                    holder.entities.setSelected(true);
                                    holder.entities.setSingleLine(true);
                                    loadAvatar(contact.getLocalId(), contact.getLookupKey(), context, holder, contact.getDisplayName());
                                }
                            }
                        }
                    });

            holder.lookupTask.execute();
        }

        // Every card can be swiped away. Dismissing logs the swipe and deletes the entry by its
        // pool id rather than by the call id kept in holder.id.
        view.setOnTouchListener(new SwipeDismissTouchListener(
                view, null, new SwipeDismissTouchListener.DismissCallbacks() {
            @Override
            public boolean canDismiss(Object token) {
                return true;
            }

            @Override
            public void onDismiss(View view, Object token) {
                HashMap<String, String> dimensions = new HashMap<>();
                dimensions.put(AnalyticsHelper.cardTypeKey, "CallPool");
                dimensions.put(AnalyticsHelper.cardActionNameKey, AnalyticsHelper.cardSwipeEvent);
                AnalyticsHelper.trackCardEvent(dimensions, context);
                AnalyticsHelper.getMixpanel(context).track("Call card dismissed", null);
                CallPoolDao callPoolDao = new CallPoolDao(context);
                callPoolDao.deleteById(entry.getPoolId());
                // Inside a list view the row is left to the list; in any other container the
                // dismissed view is removed from its parent directly.
                if (view != null && !(view.getParent() instanceof AbsListView)) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
            }
        }));

        return view;
    }

    /**
     * Loads the contact's photo in the background. If holder.contactId still equals id, it shows
     * the photo with a detail link, or, when no photo comes back, the initials of name with the
     * same link. For example, a row rebound to another contact, or to a call with no contact yet,
     * holds a different or null contactId, so a late photo is ignored.
     */
    private void loadAvatar(final Long id, final String lookupKey, final Context context,
                            final CallPoolViewHolder holder, final String name) {
        ContactPhotoTask photoTask = new ContactPhotoTask(id, context,
                new CallbackAsyncTask.ResultCallback<Bitmap>() {
                    @Override
                    public void onResult(CallbackAsyncTask<Bitmap> task, Bitmap result) {
                        // Because id is a boxed Long, equals also returns false when
                        // holder.contactId was reset to null.
                        if (id.equals(holder.contactId)) {
                            if (result != null) {
                                holder.image.setVisibility(View.VISIBLE);
                                holder.image.setImageBitmap(result);
                                holder.image.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ContactActions.openContactDetail(context, id, lookupKey);
                                    }
                                });
                                holder.letters.setVisibility(View.GONE);
                            } else {
                                holder.letters.setVisibility(View.VISIBLE);
                                holder.letters.setText(FormatUtils.getInitials(name));
                                holder.letters.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ContactActions.openContactDetail(context, id, lookupKey);
                                    }
                                });
                                holder.image.setVisibility(View.GONE);
                            }
                        }
                    }
                });
        photoTask.execute();
    }


}
