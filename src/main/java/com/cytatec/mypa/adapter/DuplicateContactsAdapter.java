/*
 * Builds and binds list cards that each show two contacts flagged as possible duplicates, so the
 * user can merge them with a button or dismiss the card by swiping. newView inflates the card and
 * caches its child views in a holder stored as the view's tag, and bindView reads that holder
 * back, so newView must run on a view before bindView. bindView reads one duplicate row from the
 * cursor, loads both contacts, and then either hides the card or fills it in. Every path that
 * settles a pair goes through submitResponse, which stores the decision locally and then sends it
 * to the server.
 */
package com.cytatec.mypa.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.cytatec.mypa.R;
import com.cytatec.mypa.api.DuplicateContactsRequest;
import com.cytatec.mypa.content.async.ContactPhotoTask;
import com.cytatec.mypa.content.bean.DuplicateContacts;
import com.cytatec.mypa.content.contact.Contact;
import com.cytatec.mypa.content.dao.ContactDataStore;
import com.cytatec.mypa.content.dao.DuplicateContactsDao;
import com.cytatec.mypa.util.AnalyticsHelper;
import com.cytatec.mypa.util.ContactActions;
import com.cytatec.mypa.util.FormatUtils;
import com.cytatec.mypa.util.RoundedImageButton;
import com.cytatec.mypa.util.SwipeDismissTouchListener;

import java.util.HashMap;

import egle.android.rest.RestRequest;
import egle.android.util.CallbackAsyncTask;

/**
 * Keeps no state of its own: each call builds its DAO and data store from the context it is given,
 * so one instance can serve any number of rows.
 */
public class DuplicateContactsAdapter {

    /**
     * Passing the parent with false uses it for layout params only and does not attach the view.
     * Storing the holder as the tag lets bindView reuse the child lookups on recycled views.
     */
    public View newView(LayoutInflater inflater, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_housekeeping_duplicate_contacts, parent, false);

        DuplicateContactsHolder holder = new DuplicateContactsHolder();
        holder.descriptionView = (TextView) view.findViewById(R.id.description);
        holder.name1View = (TextView) view.findViewById(R.id.name_contact1);
        holder.name2View = (TextView) view.findViewById(R.id.name_contact2);
        holder.letters1View = (TextView) view.findViewById(R.id.letters_contact1);
        holder.letters2View = (TextView) view.findViewById(R.id.letters_contact2);
        holder.photo1View = (RoundedImageButton) view.findViewById(R.id.image_contact1);
        holder.photo2View = (RoundedImageButton) view.findViewById(R.id.image_contact2);
        holder.mergeButton = (Button) view.findViewById(R.id.button_merge);

        view.setTag(holder);
        return view;
    }

    /**
     * Returns the view it was given. A settled pair hides its card with GONE instead of removing
     * it, so VISIBLE is set first to undo that on a reused view that an earlier row had hidden.
     */
    public View bindView(final View view, final Context context, Cursor cursor) {
        final DuplicateContactsHolder holder = (DuplicateContactsHolder) view.getTag();
        view.setVisibility(View.VISIBLE);

        // Builds a new DAO on each bind; readDuplicate maps the cursor's current row, so the
        // cursor must already be positioned on the row to show.
        final DuplicateContacts contacts = new DuplicateContactsDao(context).readDuplicate(cursor);
        holder.contactsKey = DuplicateContactsAdapter.class.getSimpleName() + contacts.getId();

        ContactDataStore dataStore = new ContactDataStore(context, false);
        // Each contact is looked up by its lookup key together with its local id. Either result
        // may be null, which sends the card to the not-found branch at the end.
        final Contact contact1 = dataStore.loadContactByLookup(contacts.getContact1LookupKey(), contacts.getContact1LocalId());
        final Contact contact2 = dataStore.loadContactByLookup(contacts.getContact2LookupKey(), contacts.getContact2LocalId());
        if (contact1 != null && contact2 != null) {
            // When both sides resolve to the same local id (for example 42 and 42), nothing is
            // left to merge, so the pair is answered as not merged and the card is hidden without
            // being shown.
            if (contact1.getLocalId().equals(contact2.getLocalId())) {
                // no duplicates
                submitResponse(false, contacts, context);
                view.setVisibility(View.GONE);

            } else {
                // getAreEntities selects the entity wording over the person wording for the
                // explanatory text.
                if (contacts.getAreEntities()) {
                    holder.descriptionView.setText(context.getString(R.string.housekeeping_duplicate_entity_description));
                } else {
                    holder.descriptionView.setText(context.getString(R.string.housekeeping_duplicate_contact_description));
                }

                // These ids are also the tags that loadContactPhoto sets on each photo view, so a
                // late photo result is matched against them.
                holder.contact1LocalId = contact1.getLocalId();
                holder.contact2LocalId = contact2.getLocalId();

                holder.name1View.setText(contact1.getDisplayName());
                holder.name2View.setText(contact2.getDisplayName());
                // On each side, both the name and the photo open that contact's detail screen. The
                // photo listener is set again with the same target once a photo loads.
                holder.name1View.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ContactActions.openContactDetail(context, contact1.getLocalId());
                    }
                });
                holder.photo1View.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ContactActions.openContactDetail(context, contact1.getLocalId());
                    }
                });
                holder.name2View.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ContactActions.openContactDetail(context, contact2.getLocalId());
                    }
                });
                holder.photo2View.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ContactActions.openContactDetail(context, contact2.getLocalId());
                    }
                });

                // Each side loads on its own, and its result is applied only while that photo
                // view's tag still equals the id passed here.
                loadContactPhoto(contact1, context, holder.letters1View, holder.photo1View, holder.contact1LocalId);
                loadContactPhoto(contact2, context, holder.letters2View, holder.photo2View, holder.contact2LocalId);

                holder.mergeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Accepting passes true. submitResponse then runs the merge and stores
                        // false instead if the merge returns false.
                        submitResponse(true, contacts, context);

                        // remove view from screen
                        if (view != null && !(view.getParent() instanceof AbsListView)) {
                            ((ViewGroup) view.getParent()).removeView(view);
                        }

                        Toast.makeText(context, context.getString(R.string.housekeeping_duplicate_success), Toast.LENGTH_SHORT).show();

                        // analytics
                        HashMap<String, String> data = new HashMap<>();
                        // The accept goes to the shared card tracker under the card type and a
                        // button name, and is also tracked as a named event.
                        data.put(AnalyticsHelper.cardTypeKey, "DuplicateContacts");
                        data.put(AnalyticsHelper.cardButtonNameKey, "accept");
                        AnalyticsHelper.trackCardEvent(data, context);
                        AnalyticsHelper.getMixpanel(context).track("HouseKeeping duplicate contact accepted", null);
                    }
                });

                // Clears any click listener left on the reused view, so a tap on the card body
                // does nothing. Only the swipe below dismisses the card.
                view.setOnClickListener(null);
                // Swiping the card away counts as rejecting the pair: canDismiss allows every
                // swipe, and onDismiss answers false, removes the card unless it sits directly in
                // a list, and logs the swipe.
                view.setOnTouchListener(new SwipeDismissTouchListener(view, null,
                    new SwipeDismissTouchListener.DismissCallbacks() {
                        @Override
                        public boolean canDismiss(Object token) {
                            return true;
                        }

                        @Override
                        public void onDismiss(View view, Object token) {
                            submitResponse(false, contacts, context);

                            // remove view from screen
                            if (view != null && view.getParent() != null && !(view.getParent() instanceof AbsListView)) {
                                ((ViewGroup) view.getParent()).removeView(view);
                            }

                            // analytics
                            HashMap<String, String> data = new HashMap<>();
                            data.put(AnalyticsHelper.cardTypeKey, "DuplicateContacts");
                            data.put(AnalyticsHelper.cardActionNameKey, AnalyticsHelper.cardSwipeEvent);
                            AnalyticsHelper.trackCardEvent(data, context);
                            AnalyticsHelper.getMixpanel(context).track("HouseKeeping duplicate contact dismissed", null);
                        }
                    }));
            }
        } else {
            // contact not found, dismiss the view
            submitResponse(false, contacts, context);
            // Reached when either contact failed to load. The pair is still answered as not
            // merged, so it is settled, and the card is hidden.
            view.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Stores the decision locally first and then reports it to the server. mergeContacts runs for
     * both true and false responses, so the flag is set before either DAO call reads it; a merge
     * that fails is stored and reported as not merged.
     */
    private void submitResponse(boolean response, DuplicateContacts contacts, final Context context) {
        DuplicateContactsDao dao = new DuplicateContactsDao(context);
        contacts.setResponse(response);
        contacts.setResponse(dao.mergeContacts(contacts) && response);
        dao.updateResponse(contacts);

        // The server callback only logs a message when the status is not SUCCESS. The local record
        // written above is kept as it is in either case.
        DuplicateContactsRequest.send(contacts, context, new RestRequest.ResponseCallback<Boolean>() {
            @Override
            public void onResult(RestRequest.ResultStatus status, Boolean result) {
                if (status != RestRequest.ResultStatus.SUCCESS) {
                    AnalyticsHelper.logMessage(context, DuplicateContactsAdapter.class.getSimpleName() + " merge not update on server!");
                }
            }
        });
    }

    private void loadContactPhoto(final Contact contact, final Context context, final TextView lettersView,
                                  final RoundedImageButton photoView, final Long contactId) {
        // The photo view carries the contact it was last bound to, so a late result for a card
        // since rebound to another pair is dropped.
        photoView.setTag(contactId);
        // The photo task runs asynchronously and calls back with a bitmap that may be null.
        new ContactPhotoTask(contact.getLocalId(), context, new CallbackAsyncTask.ResultCallback<Bitmap>() {
            @Override
            public void onResult(CallbackAsyncTask<Bitmap> task, Bitmap picture) {
                // Compares the tag with equals. For example, if id 7 was bound and the view was
                // then rebound to 9, a late result for 7 fails the check and is ignored.
                if (contactId.equals(photoView.getTag())) {
                    // With a photo, the image is shown and the initials are hidden. Without one,
                    // the initials of the display name are shown instead. Either way, a tap opens
                    // that contact's detail screen.
                    if (picture != null) {
                        photoView.setImageBitmap(picture);
                        photoView.setVisibility(View.VISIBLE);
                        photoView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ContactActions.openContactDetail(context, contact.getLocalId());
                            }
                        });
                        lettersView.setVisibility(View.GONE);
                    } else {
                        lettersView.setText(FormatUtils.getInitials(contact.getDisplayName()));
                        lettersView.setVisibility(View.VISIBLE);
                        lettersView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ContactActions.openContactDetail(context, contact.getLocalId());
                            }
                        });
                        photoView.setVisibility(View.GONE);
                    }
                }
            }
        }).execute();
    }

    /**
     * Per-card cache of child view lookups plus the ids of the two contacts last bound. As an
     * inner class, each holder keeps a reference to the adapter.
     */
    private class DuplicateContactsHolder {
        public String contactsKey;
        public TextView descriptionView;
        public TextView name1View;
        public TextView name2View;
        public TextView letters1View;
        public TextView letters2View;
        public RoundedImageButton photo1View;
        public RoundedImageButton photo2View;
        public Button mergeButton;
        /**
         * Boxed ids, compared with equals against the photo view tags.
         */
        public Long contact1LocalId;
        public Long contact2LocalId;
    }
}
