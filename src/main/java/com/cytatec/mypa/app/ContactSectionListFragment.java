/*
 * Lists only the contacts whose ids ContactDataStore reports as group members, sorted by name and
 * split into sections by the first letter of their sort key. The floating action button opens a
 * dialog to create an entity and then shows that entity's detail. ContactSectionAdapter fills each
 * row with the name, an initials placeholder and, loaded in the background, a photo and
 * organization names. Each callback only writes to a row that still shows the contact it was
 * started for.
 */
package com.cytatec.mypa.app;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.support.design.widget.FloatingActionButton;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cytatec.mypa.R;
import com.cytatec.mypa.content.async.ContactPhotoTask;
import com.cytatec.mypa.content.async.ContactWithOrganizationsTask;
import com.cytatec.mypa.content.contact.Contact;
import com.cytatec.mypa.content.dao.ContactDataStore;
import com.cytatec.mypa.util.ContactActions;
import com.cytatec.mypa.util.ContactDialogs;
import com.cytatec.mypa.util.EntityLinkDialogs;
import com.cytatec.mypa.util.FormatUtils;
import com.cytatec.mypa.util.RoundedImageView;

import java.util.List;
import java.util.Set;

import egle.android.util.CallbackAsyncTask;

public class ContactSectionListFragment extends BaseContactListFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_list_and_fab;
    }

    @Override
    protected int getMenuId() {
        return R.menu.entity_list_menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            // Only the name order is handled here; any other item goes to the base class.
            case R.id.order_by_name:
                sortByName();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // sets default sort order
        sortByName();

        View v = super.onCreateView(inflater, container, savedInstanceState);

        // add floating action button (FAB)
        if (v != null) {
            FloatingActionButton fab = (FloatingActionButton) v.findViewById(R.id.fab);
            fab.setImageResource(R.mipmap.add_new_entity_white);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The callback receives the id of the newly created entity once the dialog
                    // finishes.
                    ContactDialogs.showCreateEntityDialog(getActivity(), inflater, null, new ContactDialogs.ResultCallback() {
                        @Override
                        public void onResult(final long contactId) {
                            // The callback can fire after the fragment has been detached, when
                            // getActivity() returns null, so the detail is then not opened.
                            if (getActivity() != null) {
                                // open contact detail of the newly created entity
                                ContactActions.openContactDetail(getActivity(), contactId);
                            }
                        }
                    });
                }
            });
        }

        return v;
    }


    @Override
    public void onItemClicked(BaseContactListFragment parent, long entityId) {
        Intent launchNewIntent = new Intent(getActivity().getApplicationContext(), ContactDetailActivity.class);
        launchNewIntent.putExtra(Intent.EXTRA_UID, entityId);
        startActivity(launchNewIntent);
    }


    @Override
    protected android.support.v4.content.CursorLoader createCursorLoader() {
        Uri baseUri = Contacts.CONTENT_URI;

        // get ids of the group members
        final ContactDataStore contactDataStore = new ContactDataStore(getActivity());
        Set<Long> groupMemberIds = contactDataStore.loadGroupMemberIds();
        // Only member ids are selected; for ids {4, 9} the selection is "_id IN (4,9)". Unlike the
        // main contact list, the visibility filter is not added.
        String selection = "_id IN (" + TextUtils.join(",", groupMemberIds) + ")";

        if (getQuery() != null && getQuery().length() > 0) {
            // A non-empty search switches to the filter URI, and the member selection still
            // narrows the matches.
            baseUri = Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, Uri.encode(getQuery()));
        }

        String sortOrder = null;
        // The loader may be created before any sort order is set, so name order is chosen here as
        // a fallback.
        if (sortMode == null) {
            sortByName();
        }
        // Only NAME and TASKS set an order; any other mode leaves sortOrder null and ordering to
        // the provider.
        switch (sortMode) {
            case NAME:
                sortOrder = Contacts.SORT_KEY_PRIMARY + " ASC";
                break;
            case TASKS:
                sortOrder = Contacts.DISPLAY_NAME + " ASC";
                break;
        }

        // A plain loader is enough here, because this list has no pending-task rows to merge in
        // front.
        return new android.support.v4.content.CursorLoader(getActivity(),
                baseUri,
                projection,
                selection,
                null,
                sortOrder);
    }


    @Override
    protected com.twotoasters.sectioncursoradapter.SectionCursorAdapter createAdapter() {
        // The adapter starts without a cursor; the loader's result is swapped in later.
        return new ContactSectionAdapter(getActivity(), null);
    }


    /**
     * Sectioned adapter: getSectionFromCursor(Cursor) derives a key per row, and rows sharing a key appear under one
     * header that shows that key.
     */
    private class ContactSectionAdapter extends com.twotoasters.sectioncursoradapter.SectionCursorAdapter {

        public ContactSectionAdapter(Context context, Cursor cursor) {
            // FLAG_REGISTER_CONTENT_OBSERVER asks the cursor adapter to watch the cursor for
            // content changes.
            super(context, cursor, FLAG_REGISTER_CONTENT_OBSERVER);
        }

        @Override
        protected View newSectionView(Context context, Object key, ViewGroup parent) {
            return getLayoutInflater().inflate(R.layout.item_list_contact_section, parent, false);
        }

        @Override
        protected void bindSectionView(View view, Context context, int pos, Object key) {
            TextView titleView = (TextView) view.findViewById(R.id.section_title);
            // The key is always a String, because getSectionFromCursor(Cursor) below only ever returns one.
            titleView.setText((String) key);
        }

        @Override
        protected Object getSectionFromCursor(Cursor cursor) {
            // equivalent of sectionForPosition -> generates the key for the view, here the first letter of sort key
            String initial = "";
            if (cursor != null) {
                // "sort_key" is the column behind Contacts.SORT_KEY_PRIMARY, the column the NAME
                // order sorts on, so rows sharing an initial stay adjacent.
                String sortKey = cursor.getString(cursor.getColumnIndex("sort_key"));
                if (sortKey != null) {
                    // A key of "maria" yields "M", while a null key leaves the section key empty.
                    initial = sortKey.toUpperCase().substring(0, 1);
                }
            }
            return initial;
        }

        @Override
        protected View newItemView(Context context, Cursor cursor, ViewGroup parent) {
            View listItem = getLayoutInflater().inflate(R.layout.item_list_contact_search, parent, false);

            // setup holder to reduce lookups
            ContactViewHolder holder = new ContactViewHolder();
            holder.nameView = (TextView) listItem.findViewById(R.id.contact_name);
            holder.descriptionView = (TextView) listItem.findViewById(R.id.contact_description);
            holder.letterView = (TextView) listItem.findViewById(R.id.contact_letter);
            holder.photoView = (RoundedImageView) listItem.findViewById(R.id.contact_photo);
            // This list shows no pending counts, so the counter is hidden once here and bindItemView() never
            // shows it again.
            listItem.findViewById(R.id.contact_pending_counter).setVisibility(View.GONE);

            // remember view holder
            listItem.setTag(holder);

            return listItem;
        }

        @Override
        protected void bindItemView(View view, Context context, Cursor cursor) {
            final ContactViewHolder holder = (ContactViewHolder) view.getTag();
            // Row views are reused, so the current id goes into the holder, where the async
            // callbacks check it before writing.
            final long contactId = cursor.getLong(cursor.getColumnIndex(Contacts._ID));
            String displayName = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
            holder.contactId = contactId;

            // set name
            holder.nameView.setText(displayName);

            holder.letterView.setText(FormatUtils.getInitials(displayName));
            holder.letterView.setVisibility(View.VISIBLE);
            // This resets a photo left from the row's previous contact, so the initials show until
            // the new photo loads.
            holder.photoView.setVisibility(View.GONE);

            // extract photo
            new ContactPhotoTask(holder.contactId, context, new CallbackAsyncTask.ResultCallback<Bitmap>() {
                @Override
                public void onResult(CallbackAsyncTask<Bitmap> caller, Bitmap result) {
                    // A photo that arrives after the view was rebound to another contact fails
                    // this id check and is dropped.
                    if (result != null && contactId == holder.contactId) {
                        holder.photoView.setImageBitmap(result);
                        holder.photoView.setVisibility(View.VISIBLE);
                        holder.letterView.setVisibility(View.GONE);
                    }
                }
            }).execute();

            // Cleared so the previous contact's organization is not shown while the new lookup
            // runs.
            holder.descriptionView.setText("");

            // associate contact id with view
            view.setTag(R.id.TAG_CONTACT_ID, contactId);

            // extract organization name
            if (holder.task != null) {
                // Cancels the lookup started for this view's previous contact before a new one is
                // started.
                holder.task.cancel(true);
            }
            holder.task = new ContactWithOrganizationsTask(contactId, context, new CallbackAsyncTask.ResultCallback<List<Contact>>() {
                @Override
                public void onResult(CallbackAsyncTask<List<Contact>> caller, List<Contact> result) {
                    // The result is applied only if non-empty, its first entry is non-null and the
                    // view still shows the same contact.
                    if (result.size() > 0 && result.get(0) != null && contactId == holder.contactId) {
                        // get organization or group information
                        holder.descriptionView.setText(EntityLinkDialogs.getOrganizationNames(result.get(0)));
                    }
                }
            });
            holder.task.execute();
        }


        /**
         * One holder per row view, stored as its tag in newItemView() and read back in bindItemView().
         */
        private class ContactViewHolder {
            /**
             * Id of the contact last bound into this view, which the callbacks compare with their
             * own id.
             */
            long contactId;
            TextView nameView;
            TextView descriptionView;
            TextView letterView;
            RoundedImageView photoView;
            /**
             * The organization lookup running for this view, kept so the next bind can cancel it.
             */
            AsyncTask<Void, ?, ?> task;
        }

    }
}
