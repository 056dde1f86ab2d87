/*
 * Binds the email cards of a pool list. Each card shows one message: a header for follow-up or
 * unread state, the subject, the date, a body preview, and the first sender or recipient with a
 * contact photo. newView caches the child views in a holder tag, and bindView reads it back and
 * keeps per-row state in it. Tapping a card opens the message; swiping marks it read, unfollows
 * any follow-up on the server, removes the card and sends an open request. The contact lookup and
 * photo load run asynchronously, and their callbacks check the holder's email id before touching
 * any views.
 */
package com.cytatec.mypa.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytatec.mypa.R;
import com.cytatec.mypa.api.EmailOpenRequest;
import com.cytatec.mypa.api.UnfollowEmailRequest;
import com.cytatec.mypa.app.EmailMessageDetailActivity;
import com.cytatec.mypa.content.async.ContactListTask;
import com.cytatec.mypa.content.async.ContactPhotoTask;
import com.cytatec.mypa.content.bean.EmailAddress;
import com.cytatec.mypa.content.bean.EmailMessage;
import com.cytatec.mypa.content.contact.Contact;
import com.cytatec.mypa.content.dao.EmailMessageDao;
import com.cytatec.mypa.util.AnalyticsHelper;
import com.cytatec.mypa.util.ContactActions;
import com.cytatec.mypa.util.EntityLinkDialogs;
import com.cytatec.mypa.util.FormatUtils;
import com.cytatec.mypa.util.RoundedImageButton;
import com.cytatec.mypa.util.SwipeDismissTouchListener;

import java.util.HashMap;
import java.util.List;

import egle.android.rest.RestRequest;
import egle.android.util.CallbackAsyncTask;

public class EmailMessagePoolAdapter {

    /**
     * The parent supplies layout params only. The holder stored as the tag lets bindView skip the
     * child lookups on reused rows.
     */
    public View newView(LayoutInflater inflater, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_list_email_message_pool, parent, false);

        EmailMessagePoolHolder holder = new EmailMessagePoolHolder();
        holder.headerView = view.findViewById(R.id.header);
        holder.iconView = (ImageView) view.findViewById(R.id.icon);
        holder.titleView = (TextView) view.findViewById(R.id.title);
        holder.dateView = (TextView) view.findViewById(R.id.email_date);
        holder.subjectView = (TextView) view.findViewById(R.id.email_subject);
        holder.descriptionView = (TextView) view.findViewById(R.id.email_description);
        holder.photoView = (RoundedImageButton) view.findViewById(R.id.contact_photo);
        holder.lettersView = (TextView) view.findViewById(R.id.contact_letters);
        holder.nameView = (TextView) view.findViewById(R.id.contact_name);
        holder.entityView = (TextView) view.findViewById(R.id.entity_name);

        view.setTag(holder);
        return view;
    }

    /**
     * Returns the view it was given. Each view property set for one message is set again or reset
     * for the next, because a recycled card keeps whatever the previous row left on it.
     */
    public View bindView(final View view, final Context context, Cursor cursor) {
        final EmailMessagePoolHolder holder = (EmailMessagePoolHolder) view.getTag();

        final EmailMessageDao dao = new EmailMessageDao(context);
        final EmailMessage message = dao.readMessage(cursor);
        // The final local keeps the id of the message bound now, while holder.emailId changes on
        // every rebind. The callbacks compare the two to detect a row that now shows another
        // message.
        final long emailId = holder.emailId = message.getId();

        holder.subjectView.setText(FormatUtils.firstNonEmpty(message.getSubject(), context.getString(R.string.email_empty_subject)));

        holder.dateView.setText(FormatUtils.formatRelativeDate(context, message.getDate()));
        holder.descriptionView.setText(message.getBodyShort().replaceAll("[\n\r]", " "));

        // Reused rows keep their typeface, so a read message's subject is set back to normal.
        holder.subjectView.setTypeface(null, message.getIsRead() ? Typeface.NORMAL : Typeface.BOLD);

        // Reads holder.emailId at tap time rather than bind time, so the tap opens whatever
        // message the row shows when it is tapped.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HashMap<String, String> data = new HashMap<>();
                data.put(AnalyticsHelper.cardTypeKey, "EmailMessagePool");
                data.put(AnalyticsHelper.cardActionNameKey, AnalyticsHelper.cardClickEvent);
                AnalyticsHelper.trackCardEvent(data, context);

                Intent intent = new Intent(context, EmailMessageDetailActivity.class);
                intent.putExtra(Intent.EXTRA_UID, holder.emailId);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                context.startActivity(intent);
            }
        });

        // Every swipe is allowed. onDismiss runs its steps in order: analytics, marking read,
        // unfollow or removal, and then the open request.
        view.setOnTouchListener(new SwipeDismissTouchListener(view, null,
            new SwipeDismissTouchListener.DismissCallbacks() {
                @Override
                public boolean canDismiss(Object token) {
                    return true;
                }

                @Override
                public void onDismiss(final View view, Object token) {
                    HashMap<String, String> data = new HashMap<>();
                    data.put(AnalyticsHelper.cardTypeKey, "EmailMessagePool");
                    data.put(AnalyticsHelper.cardActionNameKey, AnalyticsHelper.cardSwipeEvent);
                    AnalyticsHelper.trackCardEvent(data, context);
                    AnalyticsHelper.getMixpanel(context).track("Email dismissed", null);

                    // read before markAsRead, which clears the bean's follow-up
                    Integer followUpId = message.getFollowUp();

                    // mark as read
                    dao.markAsRead(message);

                    // unfollow email
                    // With a follow-up, the card is removed only after the unfollow request
                    // succeeds. On failure the card stays on screen.
                    if (followUpId != null) {
                        // On SUCCESS the callback marks the message read a second time before
                        // removing the card.
                        UnfollowEmailRequest.create(followUpId, context, new RestRequest.ResponseCallback<Boolean>() {
                            @Override
                            public void onResult(RestRequest.ResultStatus status, Boolean result) {
                                if (status == RestRequest.ResultStatus.SUCCESS) {
                                    dao.markAsRead(message);

                                    // remove from screen if it were not removed before
                                    if (view != null && view.getParent() != null && !(view.getParent() instanceof AbsListView)) {
                                        // Skipped when the parent is an AbsListView, because
                                        // AdapterView throws on removeView, or when the list
                                        // reload has already detached the row.
                                        ((ViewGroup) view.getParent()).removeView(view);
                                    }
                                }
                            }
                        }).execute();
                    } else {
                        // remove from screen
                        ViewGroup vg = (ViewGroup) (view.getParent());
                        // Without a follow-up, the card is removed right away, unless it has no
                        // parent or its parent is a list.
                        if (view != null) {
                            if (vg != null) {
                                if (!(view.getParent() instanceof AbsListView)) {
                                    vg.removeView(view);
                                }
                            }
                        }
                    }

                    // open the email as read
                    final EmailOpenRequest request = EmailOpenRequest.create(message.getUid(), message.getMailbox(), context, null);
                    // create can return null, and in that case no request is sent.
                    if (request != null) {
                        request.execute();
                    }
                }
            }));

        // The fallback used when there is no first From address (for incoming mail) or To address
        // (for outgoing mail): an empty address with the unknown label as its display name.
        EmailAddress address = new EmailAddress("", context.getString(R.string.unknown_uppercase));
        // isIncoming decides which side of the message names the contact: the first sender for
        // received mail, or the first recipient for sent mail.
        if (message.isIncoming(context)) {
            // received card
            if (message.getFrom() != null && message.getFrom().size() > 0) {
                address = message.getFrom().get(0);
            }
        } else {
            // sent card
            if (message.getTo() != null && message.getTo().size() > 0) {
                address = message.getTo().get(0);
            }
        }

        holder.contactId = address.getCachedContactId();
        // Cancels, with interruption, a contact lookup still pending from an earlier bind of this
        // row.
        if (holder.loadTask != null) {
            holder.loadTask.cancel(true);
        }

        // Until a contact photo loads, the card shows the add-contact icon, and a tap inserts a
        // new contact prefilled with the address and display name.
        holder.photoView.setImageResource(R.mipmap.add_new_contact_white);
        holder.photoView.setVisibility(View.VISIBLE);
        holder.lettersView.setVisibility(View.GONE);
        final EmailAddress addressFinal = address;
        holder.photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactActions.insertContact(context, null, addressFinal.getAddress(), addressFinal.getDisplayName());
            }
        });
        // A cached display name is treated as a match, so the name, entity line and photo come
        // from the cached values and no lookup runs.
        if (address.getCachedDisplayName() != null) {
            holder.contactId = address.getCachedContactId();
            holder.nameView.setText(address.getCachedDisplayName());
            holder.entityView.setText(address.getCachedEntities());
            holder.nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ContactActions.openContactDetail(context, addressFinal.getCachedContactId());
                }
            });
            // The initials shown when there is no photo come from the address's display name, not
            // from the cached contact name.
            loadPhoto(holder.emailId, address.getCachedContactId(), context, holder, address.getDisplayName());
        } else {
            // Without a cache, the card shows the raw display name with the address in angle
            // brackets until the lookup returns.
            holder.nameView.setText(address.getDisplayName());
            holder.entityView.setText("<" + address.getAddress() + ">");
            // Looks up contacts by this address. The first result, if there is one, replaces the
            // name and entity line and starts its own photo load. The task is kept in the holder
            // so that the next bind can cancel it.
            holder.loadTask = new ContactListTask(true, null, address.getAddress(), null, context,
                new CallbackAsyncTask.ResultCallback<List<Contact>>() {
                    @Override
                    public void onResult(CallbackAsyncTask<List<Contact>> task, List<Contact> contacts) {
                        if (contacts.size() > 0) {
                            final Contact contact = contacts.get(0);
                            // only update if the view still shows the same email
                            if (contact != null && holder.emailId == emailId) {
                                holder.contactId = contact.getLocalId();
                                holder.nameView.setText(contact.getDisplayName());
                                holder.nameView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ContactActions.openContactDetail(context, contact.getLocalId());
                                    }
                                });
                                // For a person, the line shows organisation names; otherwise it
                                // shows the display names that EntityLinkDialogs returns for that
                                // contact id.
                                holder.entityView.setText(
                                    contact.isPerson() ?
                                        EntityLinkDialogs.getOrganizationNames(contact) :
                                        EntityLinkDialogs.getDisplayNames(context, contact.getLocalId()));
                                loadPhoto(holder.emailId, contact.getLocalId(), context, holder, contact.getDisplayName());
                            }
                        }
                    }
                }).execute();
        }

        // Only a follow-up id above zero gets the orange follow-up header. Null, zero or a
        // negative id falls through to the blue header.
        if (message.getFollowUp() != null && message.getFollowUp() > 0) {
            holder.headerView.setBackgroundColor(context.getResources().getColor(R.color.orange));
            holder.iconView.setImageResource(R.mipmap.email_followup_white);
            holder.titleView.setText(R.string.followup_email);
        } else {
            // A reused card goes back to the layout's blue header, with no icon or title for a
            // read message.
            holder.headerView.setBackgroundColor(context.getResources().getColor(R.color.blue));
            holder.iconView.setImageDrawable(null);
            holder.titleView.setText(null);
            // An unread message gets the email icon and the unread title; a read message keeps the
            // header cleared above.
            if (!message.getIsRead()) {
                holder.iconView.setImageResource(R.mipmap.email_white);
                holder.titleView.setText(R.string.non_read_email);
            }
        }

        return view;
    }

    /**
     * Per-row state. emailId names the message the row shows now and guards the async callbacks;
     * loadTask is the pending contact lookup.
     */
    private class EmailMessagePoolHolder {
        public Long contactId;
        long emailId;
        View headerView;
        ImageView iconView;
        TextView titleView;
        TextView subjectView;
        TextView dateView;
        TextView descriptionView;
        RoundedImageButton photoView;
        TextView lettersView;
        TextView nameView;
        TextView entityView;
        AsyncTask loadTask;
    }

    /**
     * emailId is the message the row showed when the load started. It is compared with
     * holder.emailId on return, so a rebound row is left alone. displayName supplies the initials
     * shown when there is no photo.
     */
    private void loadPhoto(final Long emailId,
                           final Long contactId,
                           final Context context,
                           final EmailMessagePoolHolder holder,
                           final String displayName) {
        new ContactPhotoTask(contactId, context, new CallbackAsyncTask.ResultCallback<Bitmap>() {
            @Override
            public void onResult(CallbackAsyncTask<Bitmap> task, Bitmap picture) {
                // equals boxes the primitive field, so this compares values: 12 against 12 applies
                // the result, while 12 against 13 drops it.
                if (emailId.equals(holder.emailId)) {
                    if (picture != null) {
                        holder.photoView.setImageBitmap(picture);
                        holder.photoView.setVisibility(View.VISIBLE);
                        holder.photoView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ContactActions.openContactDetail(context, contactId);
                            }
                        });
                        holder.lettersView.setVisibility(View.GONE);
                    } else {
                        holder.lettersView.setText(FormatUtils.getInitials(displayName));
                        holder.lettersView.setVisibility(View.VISIBLE);
                        holder.lettersView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ContactActions.openContactDetail(context, contactId);
                            }
                        });
                        holder.photoView.setVisibility(View.GONE);
                    }
                }
            }
        }).execute();
    }
}
