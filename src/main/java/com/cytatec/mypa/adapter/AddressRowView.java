/*
 * Builds and binds list rows that each show a contact's email address flagged as invalid, and
 * turns the user's answer into a stored and sent response. newView inflates the row and keeps its
 * child views in a ViewHolder set as the view's tag. bindView casts that tag back, so it needs a
 * view made by newView. bindView reads an InvalidEmail from the cursor's current row, loads the
 * matching contact, wires click, update and swipe handlers and starts an async photo load. The
 * update button and a swipe both end in saveResponse, which writes the answer to the local store
 * and sends it to the server.
 */
package com.cytatec.mypa.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cytatec.mypa.R;
import com.cytatec.mypa.api.InvalidEmailRequest;
import com.cytatec.mypa.content.bean.InvalidEmail;
import com.cytatec.mypa.content.contact.Contact;
import com.cytatec.mypa.content.async.ContactPhotoTask;
import com.cytatec.mypa.content.dao.ContactDataStore;
import com.cytatec.mypa.content.dao.InvalidEmailDao;
import com.cytatec.mypa.util.AnalyticsHelper;
import com.cytatec.mypa.util.ContactActions;
import com.cytatec.mypa.util.ContactDialogs;
import com.cytatec.mypa.util.FormatUtils;
import com.cytatec.mypa.util.RoundedImageButton;
import com.cytatec.mypa.util.SwipeDismissTouchListener;

import java.util.HashMap;

import egle.android.rest.RestRequest;
import egle.android.util.CallbackAsyncTask;

/**
 * The class has no fields; all per-row state lives in the ViewHolder tagged on each view, so one
 * instance can bind any number of rows.
 */
public class AddressRowView {

    /**
     * The cursor is not read here. Inflating with attachToRoot false applies the parent's layout
     * params but leaves adding the view to the list.
     */
    public View newView(LayoutInflater inflater, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_housekeeping_invalid_email, parent, false);

        // Cache the child views so we don't constantly need to call findViewById()
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.nameView = (TextView) view.findViewById(R.id.contact_name);
        viewHolder.lettersView = (TextView) view.findViewById(R.id.letters);
        viewHolder.photoView = (RoundedImageButton) view.findViewById(R.id.image);
        viewHolder.addressView = (TextView) view.findViewById(R.id.email_address);
        viewHolder.updateButton = (Button) view.findViewById(R.id.update);
        viewHolder.moreButton = (Button) view.findViewById(R.id.more);

        // Associate the viewHolder for later retrieval
        view.setTag(viewHolder);

        return view;
    }

    /**
     * The cursor must already sit on the row to show. The same itemView is returned after it is
     * filled, or after it is hidden when the contact no longer exists.
     */
    public View bindView(final View itemView, final Context context, Cursor cursor) {
        final ViewHolder holder = (ViewHolder) itemView.getTag();
        // A recycled view may have been set to GONE by an earlier bind whose contact was missing,
        // so visibility is reset before the checks below.
        itemView.setVisibility(View.VISIBLE);

        final InvalidEmailDao invalidEmailDao = new InvalidEmailDao(context);
        final InvalidEmail invalidEmail = invalidEmailDao.readInvalidEmail(cursor);

        holder.nameView.setText(invalidEmail.getContactDisplayName());
        holder.addressView.setText(invalidEmail.getAddress());
        // Listeners are cleared first so a recycled row whose new contact is missing cannot open
        // the previous row's contact.
        holder.nameView.setOnClickListener(null);
        holder.addressView.setOnClickListener(null);

        final ContactDataStore contactsDataStore = new ContactDataStore(context);
        // A null result means neither the lookup key nor the local id still finds a contact, which
        // leads to the dismissed branch below.
        final Contact contact = contactsDataStore.loadContactByLookup(
                invalidEmail.getContactLookupKey(), invalidEmail.getContactLocalId());
        if (contact == null) {
            // contact does not exist anymore; store it as dismissed
            saveResponse(false, invalidEmail, context);
            // The row is hidden rather than removed because the cursor still holds it.
            itemView.setVisibility(View.GONE);
        } else {

            // move to details
            holder.contactId = contact.getLocalId();

            holder.nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ContactActions.openContactDetail(context, contact.getLocalId());
                }
            });
            holder.addressView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ContactActions.openContactDetail(context, contact.getLocalId());
                }
            });

            // set server message button

            if (!TextUtils.isEmpty(invalidEmail.getServerMessage())) {
                // The info button appears only when the server sent a non-empty message; the else
                // branch hides it and clears its listener so a recycled row keeps no stale
                // handler.
                holder.moreButton.setVisibility(View.VISIBLE);
                holder.moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog needs an Activity for its layout inflater; with any other
                        // Context the click does nothing.
                        if (context instanceof Activity) {
                            Activity activity = (Activity) context;
                            LayoutInflater layoutInflater = activity.getLayoutInflater();
                            // Inflated with a null root because the dialog gives the content its
                            // parent.
                            View contentView = layoutInflater.inflate(R.layout.dialog_invalid_email_info, null);
                            TextView messageView = (TextView) contentView.findViewById(R.id.text);
                            messageView.setText(invalidEmail.getServerMessage());
                            ContactDialogs.showDialog(activity, contentView);
                        }
                    }
                });
            } else {
                holder.moreButton.setVisibility(View.GONE);
                holder.moreButton.setOnClickListener(null);
            }

            // The photo loads off the UI thread, so the result can arrive after this view has been
            // rebound to another row.
            new ContactPhotoTask(contact.getLocalId(), context,
                    new CallbackAsyncTask.ResultCallback<Bitmap>() {
                        @Override
                        public void onResult(CallbackAsyncTask<Bitmap> asyncTask,
                                             Bitmap bitmap) {
                            // Both ids are Long, so equals compares values. Example: the row is
                            // bound to contact 7, then recycled for contact 12; when 7's photo
                            // arrives, holder.contactId is 12, the test fails and the bitmap is
                            // dropped.
                            if (contact.getLocalId().equals(holder.contactId)) {
                                // In the case the View has been recycled, ensure the current
                                // photo matches the current Contact
                                if (bitmap != null) {
                                    // Use the contact's photo and make the letter view invisible
                                    holder.photoView.setVisibility(View.VISIBLE);
                                    // Photo and initials are shown one at a time; each branch
                                    // hides the other view so a recycled row never shows both.
                                    holder.photoView.setImageBitmap(bitmap);
                                    holder.photoView.setOnClickListener(
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    ContactActions.openContactDetail(
                                                            context, contact.getLocalId());
                                                }
                                            });

                                    holder.lettersView.setVisibility(View.GONE);
                                } else {
                                    // Use the contact's letters and make the letter view visible
                                    holder.lettersView.setVisibility(View.VISIBLE);
                                    // With no bitmap, the initials of the contact's display name
                                    // stand in for the photo.
                                    holder.lettersView.setText(
                                            FormatUtils.getInitials(
                                                    contact.getDisplayName()));
                                    holder.lettersView.setOnClickListener(
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    ContactActions.openContactDetail(
                                                            context, contact.getLocalId());
                                                }
                                            });

                                    holder.photoView.setVisibility(View.GONE);
                                }
                            }
                        }
                    }).execute();

            // Update is the accept answer: saveResponse with true also deletes the address from
            // the contact before the local row and the server are updated.
            holder.updateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveResponse(true, invalidEmail, context);
                    // An AbsListView, being an AdapterView, does not allow removeView, so there
                    // the row is left to the list and its cursor; any other parent is cast to
                    // ViewGroup and the row is removed at once.
                    if (!(itemView.getParent() instanceof AbsListView))
                        ((ViewGroup) itemView.getParent()).removeView(itemView);
                    Toast.makeText(context,
                            context.getString(R.string.housekeeping_removed_message),
                            Toast.LENGTH_SHORT).show();

                    // Each accept sends one card event tagged with the card type and button name,
                    // plus a named Mixpanel event.
                    HashMap<String, String> eventData = new HashMap<>();
                    eventData.put(AnalyticsHelper.cardTypeKey, "InvalidEmail");
                    eventData.put(AnalyticsHelper.cardButtonNameKey, "accept");
                    AnalyticsHelper.trackCardEvent(eventData, context);
                    AnalyticsHelper.getMixpanel(context).track("HouseKeeping invalid email accepted", null);
                }
            });

            // The row's own click listener is cleared; the swipe listener is installed with a null
            // token, which the callbacks below do not read.
            itemView.setOnClickListener(null);
            itemView.setOnTouchListener(new SwipeDismissTouchListener(itemView,
                    null,
                    new SwipeDismissTouchListener.DismissCallbacks() {
                        @Override
                        public boolean canDismiss(Object token) {
                            // Every row here may be swiped away, whatever its state.
                            return true;
                        }

                        @Override
                        public void onDismiss(View view, Object token) {
                            // Swiping is the dismiss answer: the response is false, so the
                            // contact's data is left as it is.
                            saveResponse(false, invalidEmail, context);

                            // Same removal rule as the update button, with an extra null check on
                            // the view passed by the listener.
                            if (view != null && !(view.getParent() instanceof AbsListView))
                                ((ViewGroup) view.getParent()).removeView(view);

                            HashMap<String, String> eventData = new HashMap<>();
                            eventData.put(AnalyticsHelper.cardTypeKey, "InvalidEmail");
                            eventData.put(AnalyticsHelper.cardActionNameKey, AnalyticsHelper.cardSwipeEvent);
                            AnalyticsHelper.trackCardEvent(eventData, context);
                            AnalyticsHelper.getMixpanel(context).track("HouseKeeping invalid email dismissed", null);
                        }
                    }));
        }

        return itemView;
    }

    /**
     * Sets the answer on the bean before both writes so the local store and the request carry it.
     * Only a true answer deletes the address from contacts. The server call is asynchronous and
     * its outcome does not undo the local changes.
     */
    private void saveResponse(boolean response, InvalidEmail invalidEmail, final Context context) {
        InvalidEmailDao invalidEmailDao = new InvalidEmailDao(context);
        invalidEmail.setResponse(response);

        if (response) {
            // delete email from contacts
            invalidEmailDao.deleteFromContacts(invalidEmail);
        }

        // update local DB
        invalidEmailDao.updateResponse(invalidEmail);

        // send request to the server
        InvalidEmailRequest.send(invalidEmail, context, new RestRequest.ResponseCallback<Boolean>() {
            @Override
            public void onResult(RestRequest.ResultStatus resultStatus, Boolean result) {
                // A failed or non-success reply is only logged; the local row keeps the answer
                // already written.
                if (resultStatus != RestRequest.ResultStatus.SUCCESS)
                    AnalyticsHelper.logMessage(context,
                            AddressRowView.class.getSimpleName() + " invalid email not update on server!");
            }
        });
    }

    /**
     * Caches child views per row so binding does not repeat findViewById.
     */
    private class ViewHolder {
        TextView nameView;
        TextView lettersView;
        RoundedImageButton photoView;
        TextView addressView;
        Button updateButton;
        Button moreButton;
        /**
         * Boxed so it stays null until the row is bound to a contact that exists.
         */
        Long contactId;
    }
}
