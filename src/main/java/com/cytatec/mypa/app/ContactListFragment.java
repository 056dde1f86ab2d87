/*
 * Shows the device's visible contacts, minus group members, as a sectioned list in which contacts
 * with pending tasks come first under one shared section, followed by the rest grouped by initial.
 * onCreate restores the sort mode from default SharedPreferences under "ContactListOrder", and
 * onOptionsItemSelected stores a new choice there before re-sorting. createCursorLoader builds the
 * base selection and sort order. Its loader runs two provider queries and merges a hand-built
 * cursor of pending rows, ordered by descending count, in front of the remaining contacts.
 * SortedContactAdapter then derives section keys from that merged cursor and fills each row,
 * starting background photo and organization lookups whose late results are dropped once the row
 * shows another contact.
 */
package com.cytatec.mypa.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.Contacts;
import android.support.design.widget.FloatingActionButton;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cytatec.mypa.R;
import com.cytatec.mypa.content.async.ContactListTask;
import com.cytatec.mypa.content.async.ContactPhotoTask;
import com.cytatec.mypa.content.contact.Contact;
import com.cytatec.mypa.content.dao.ContactDataStore;
import com.cytatec.mypa.util.ContactActions;
import com.cytatec.mypa.util.ContactDialogs;
import com.cytatec.mypa.util.EntityLinkDialogs;
import com.cytatec.mypa.util.FormatUtils;
import com.cytatec.mypa.util.RoundedImageView;
import com.cytatec.mypa.util.ShowcaseLauncher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import egle.android.util.CallbackAsyncTask;

public class ContactListFragment extends BaseContactListFragment {

    /**
     * Name of the extra column that only the pending-task rows carry; the adapter recognises those
     * rows by whether this column exists.
     */
    private final String pendingCountColumn = "pendingCount";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_list_and_fab;
    }

    @Override
    protected int getMenuId() {
        return R.menu.contact_list_menu;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // restore the saved sort mode
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The stored value is an enum constant name written by onOptionsItemSelected; with no
        // stored value the default is NAME, and a string that names no constant makes valueOf
        // throw IllegalArgumentException.
        sortMode = SortMode.valueOf(preferences.getString("ContactListOrder", BaseContactListFragment.SortMode.NAME.toString()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // The editor is opened up front but only the two sort cases write to it; apply() saves
        // asynchronously, so the in-memory sort change below does not wait for the disk write.
        final SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();

        switch (item.getItemId()) {
            case R.id.order_by_name:
                // The enum's name is stored so that onCreate can turn it back into a SortMode with
                // valueOf.
                preferences.putString("ContactListOrder", BaseContactListFragment.SortMode.NAME.toString());
                preferences.apply();
                sortByName();
                break;
            case R.id.order_by_surname:
                preferences.putString("ContactListOrder", BaseContactListFragment.SortMode.SURNAME.toString());
                preferences.apply();
                sortBySurname();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }


    @Override
    public void onItemClicked(BaseContactListFragment parent, long entityId) {
        // The detail screen receives the contact id under Intent.EXTRA_UID.
        Intent launchNewIntent = new Intent(getActivity().getApplicationContext(), ContactDetailActivity.class);
        launchNewIntent.putExtra(Intent.EXTRA_UID, entityId);
        startActivity(launchNewIntent);
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // add floating action button (FAB)
        if (v != null) {
            // The layout from getLayoutId() must contain R.id.fab, because the result is used
            // without a null check.
            FloatingActionButton fab = (FloatingActionButton) v.findViewById(R.id.fab);
            fab.setImageResource(R.mipmap.add_new_contact_white);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ContactDialogs.showNewContactDialog(getActivity(), inflater);
                }
            });
        }

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // post() defers the showcase to a later pass of the message queue, so it runs after the
        // view has been attached.
        view.post(new Runnable() {
            @Override
            public void run() {
                new ShowcaseLauncher(0, getActivity()).show();
            }
        });
    }


    @Override
    protected android.support.v4.content.CursorLoader createCursorLoader() {
        Uri baseUri = Contacts.CONTENT_URI;

        // exclude group members from the base selection
        final ContactDataStore contactDataStore = new ContactDataStore(getActivity());
        // Captured as final so that loadInBackground can pass the same id set to the pending-task
        // count.
        final Set<Long> groupMemberIds = contactDataStore.loadGroupMemberIds();
        String selection = ContactDataStore.visibleFilter;
        if (!groupMemberIds.isEmpty()) {
            // For example, member ids {4, 9} append " AND _id NOT IN (4,9)"; an empty set appends
            // nothing.
            selection += " AND _id NOT IN (" + TextUtils.join(",", groupMemberIds) + ")";
        }

        // A non-empty search swaps in the filter URI with the encoded query as its last path
        // segment, while the selection above still applies.
        if (getQuery() != null && getQuery().length() > 0) {
            baseUri = Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, Uri.encode(getQuery()));
        }

        String sortOrder = null;
        // TASKS falls back to display-name order here because the task ranking is applied later in
        // loadInBackground; a mode not listed leaves sortOrder null, which leaves ordering to the
        // provider.
        switch (sortMode) {
            case NAME:
                sortOrder = Contacts.SORT_KEY_PRIMARY + " ASC";
                break;
            case SURNAME:
                sortOrder = Contacts.SORT_KEY_ALTERNATIVE + " ASC";
                break;
            case TASKS:
                sortOrder = Contacts.DISPLAY_NAME + " ASC";
                break;
        }
        // The constructor arguments are read back in loadInBackground through getUri(),
        // getProjection(), getSelection() and getSortOrder(), so both queries share the URI and
        // projection.
        return new android.support.v4.content.CursorLoader(getActivity(),
                baseUri,
                projection,
                selection,
                null,
                sortOrder) {

            // Registered on every merged cursor that loadInBackground() returns.
            final ForceLoadContentObserver observer = new ForceLoadContentObserver();

            @Override
            public Cursor loadInBackground() {

                // count pending tasks per contact
                Map<Long, Integer> contactPendingCount = ContactActions.countContactInteractions(getContext(), groupMemberIds);
                // The keys are the ids of contacts that have at least one pending interaction, and
                // the map values are their counts.
                Set<Long> idSet = contactPendingCount.keySet();

                // query the remaining contacts without those having pending tasks
                String remainingSelection = getSelection() + " AND _id NOT IN (" + TextUtils.join(",", idSet) + ")";
                Cursor cursor = getContext().getContentResolver().query(getUri(),
                        getProjection(), remainingSelection, getSelectionArgs(),
                        getSortOrder());

                // read details of contacts with pending tasks
                String pendingSelection = "_id IN (" + TextUtils.join(",", idSet) + ")";
                // Using the same URI makes a search filter narrow the pending rows too; no sort
                // order is passed because these rows are re-sorted by count below.
                Cursor pendingCursor = getContext().getContentResolver().query(getUri(),
                        getProjection(), pendingSelection, null, null);

                // Each array follows the MatrixCursor column order used below, index for index, so
                // index 5 holds the pending count that the comparator reads.
                List<Object[]> contactRows = new ArrayList<>();
                if (pendingCursor != null) {
                    while (pendingCursor.moveToNext()) {
                        // The count is looked up in the map under the same _id, so every row found
                        // here has a matching map entry.
                        contactRows.add(new Object[]{
                                pendingCursor.getLong(pendingCursor.getColumnIndex(Contacts._ID)),
                                pendingCursor.getString(pendingCursor.getColumnIndex(Contacts.DISPLAY_NAME)),
                                pendingCursor.getString(pendingCursor.getColumnIndex(Contacts.SORT_KEY_PRIMARY)),
                                pendingCursor.getString(pendingCursor.getColumnIndex(Contacts.SORT_KEY_ALTERNATIVE)),
                                pendingCursor.getString(pendingCursor.getColumnIndex(Contacts.LOOKUP_KEY)),
                                contactPendingCount.get(pendingCursor.getLong(pendingCursor.getColumnIndex(Contacts._ID)))
                        });
                    }
                    // close cursor
                    pendingCursor.close();
                }

                // sort contact list by pendingCount column
                Collections.sort(contactRows, new Comparator<Object[]>() {
                    @Override
                    public int compare(Object[] o1, Object[] o2) {
                        // Collections.sort is stable, so contacts with equal counts keep the order
                        // the pending query returned.
                        return compareByPendingCount(o1, o2);
                    }

                    // Swapping the operands gives descending order: counts 5 and 2 compare as
                    // 2.compareTo(5) < 0, so the contact with 5 tasks comes first.
                    public int compareByPendingCount(Object[] o1, Object[] o2) {
                        // sort descending
                        return ((Integer) o2[5]).compareTo((Integer) o1[5]);
                    }
                });

                // initialize cursor and prepare rows
                MatrixCursor todoCursor = new MatrixCursor(new String[]{Contacts._ID, Contacts.DISPLAY_NAME, Contacts.SORT_KEY_PRIMARY, Contacts.SORT_KEY_ALTERNATIVE, Contacts.LOOKUP_KEY, pendingCountColumn});
                // The column list is the five projected contact columns plus pendingCountColumn,
                // which the provider cursor lacks; that missing column is what separates the two
                // parts for the adapter.
                for (Object[] row : contactRows) {
                    todoCursor.addRow(row);
                }

                // merge the contacts with pending tasks in front of the remaining contacts
                Cursor mergeCursor = new MergeCursor(new Cursor[]{todoCursor, cursor});
                // The observer is registered through the MergeCursor, so a change notification
                // from either part makes the loader reload.
                mergeCursor.registerContentObserver(observer);
                return mergeCursor;
            }
        };
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    protected com.twotoasters.sectioncursoradapter.SectionCursorAdapter createAdapter() {
        // The adapter starts with no cursor; the loader's result is swapped in later.
        return new SortedContactAdapter(getActivity(), null);
    }


    private class SortedContactAdapter extends com.twotoasters.sectioncursoradapter.SectionCursorAdapter {

        public SortedContactAdapter(Context context, Cursor cursor) {
            super(context, cursor, FLAG_REGISTER_CONTENT_OBSERVER);
        }

        @Override
        protected View newSectionView(Context context, Object key, ViewGroup parent) {
            return getLayoutInflater().inflate(R.layout.item_list_contact_section, parent, false);
        }

        @Override
        protected void bindSectionView(View view, Context context, int pos, Object key) {
            TextView titleView = (TextView) view.findViewById(R.id.section_title);
            // The key is always a String, because getSectionFromCursor only returns one.
            titleView.setText((String) key);
        }

        /**
         * A MergeCursor reports the columns of whichever part holds the current row, so pending
         * rows and ordinary rows yield different key types here.
         */
        @Override
        protected Object getSectionFromCursor(Cursor cursor) {
            // equivalent of sectionForPosition -> generates the key for the view
            String initial = "";
            if (cursor != null) {
                // check for pending column
                int columnIndex = cursor.getColumnIndex(pendingCountColumn);
                // Every pending row gets the same localized title and so falls under one section,
                // which sits first because those rows come first in the merged cursor.
                if (columnIndex != -1) {
                    initial = getActivity().getString(R.string.contact_pending_task_section);
                } else {
                    // The section letter is taken from the same sort key the query ordered by, so
                    // rows sharing an initial stay adjacent; a key of "anna" yields "A".
                    columnIndex = sortMode == SortMode.SURNAME ? cursor.getColumnIndex(Contacts.SORT_KEY_ALTERNATIVE) : cursor.getColumnIndex(Contacts.SORT_KEY_PRIMARY);
                    String sortKey = FormatUtils.removeAccents(cursor.getString(columnIndex));
                    // A null sort key leaves the key empty, which places the row under a header
                    // with no text.
                    if (sortKey != null) {
                        initial = sortKey.toUpperCase().substring(0, 1);
                    }
                }
            }
            return initial;
        }

        @Override
        protected View newItemView(Context context, Cursor cursor, ViewGroup parent) {
            View listItem = getLayoutInflater().inflate(R.layout.item_list_contact_search, parent, false);

            // setup holder to reduce lookups
            SortedContactViewHolder holder = new SortedContactViewHolder();
            holder.nameView = (TextView) listItem.findViewById(R.id.contact_name);
            holder.descriptionView = (TextView) listItem.findViewById(R.id.contact_description);
            holder.letterView = (TextView) listItem.findViewById(R.id.contact_letter);
            holder.photoView = (RoundedImageView) listItem.findViewById(R.id.contact_photo);
            // The holder keeps the view lookups, so bindItemView can reuse them for every contact
            // this row view later shows.
            holder.pendingCountView = (TextView) listItem.findViewById(R.id.contact_pending_counter);

            // remember view holder
            listItem.setTag(holder);

            return listItem;
        }

        /**
         * Row views are reused, so each call resets every field it may have changed and records
         * the current contact in holder.contactId, which the callbacks below compare against.
         */
        @Override
        protected void bindItemView(View view, Context context, Cursor cursor) {
            final SortedContactViewHolder holder = (SortedContactViewHolder) view.getTag();
            final long contactId = cursor.getLong(cursor.getColumnIndex(Contacts._ID));
            String displayName = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
            holder.contactId = contactId;

            // set name
            holder.nameView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            // A marquee only scrolls while the TextView is selected, which is why
            // setSelected(true) accompanies the MARQUEE ellipsize.
            holder.nameView.setSelected(true);
            holder.nameView.setSingleLine(true);
            holder.nameView.setText(displayName);

            // The initials act as the placeholder until a photo arrives, and hiding the photo view
            // clears one left from the row's previous contact.
            holder.letterView.setText(FormatUtils.getInitials(displayName));
            holder.letterView.setVisibility(View.VISIBLE);
            holder.photoView.setVisibility(View.GONE);

            // associate contact id with view
            view.setTag(R.id.TAG_CONTACT_ID, contactId);

            // extract photo
            new ContactPhotoTask(holder.contactId, context, new CallbackAsyncTask.ResultCallback<Bitmap>() {
                @Override
                public void onResult(CallbackAsyncTask<Bitmap> caller, Bitmap result) {
                    // A result for a contact this view no longer shows is ignored: if the view was
                    // bound to id 12 and then rebound to id 40, the late photo for 12 fails 12 ==
                    // 40.
                    if (result != null && contactId == holder.contactId) {
                        holder.photoView.setImageBitmap(result);
                        holder.photoView.setVisibility(View.VISIBLE);
                        holder.letterView.setVisibility(View.GONE);
                    }
                }
            }).execute();

            // Hidden first so that a reused view that showed a pending row does not keep its
            // counter on an ordinary row.
            holder.pendingCountView.setVisibility(View.GONE);
            // check for pending column
            int columnIndex = cursor.getColumnIndex(pendingCountColumn);
            if (columnIndex != -1) {
                holder.pendingCountView.setText(Integer.toString(cursor.getInt(columnIndex)));
                holder.pendingCountView.setVisibility(View.VISIBLE);
            }

            // Cleared now so the previous contact's organization does not linger while the lookup
            // runs.
            holder.descriptionView.setText("");

            // Only the organization lookup is stored and cancelled; the photo task above is not
            // kept and relies on the id check alone.
            if (holder.task != null) {
                holder.task.cancel(true);
            }

            holder.task = new ContactListTask(contactId, context, new CallbackAsyncTask.ResultCallback<List<Contact>>() {
                @Override
                public void onResult(CallbackAsyncTask<List<Contact>> caller, List<Contact> result) {
                    // The same id check as for the photo keeps a late result from overwriting a
                    // row already rebound to another contact.
                    if (result.size() > 0 && result.get(0) != null && contactId == holder.contactId) {
                        // get organization or group information
                        holder.descriptionView.setText(EntityLinkDialogs.getOrganizationNames(result.get(0)));
                    }
                }
            });
            holder.task.execute();
        }


        /**
         * One holder per row view, set as its tag in newItemView() and read back in bindItemView().
         */
        private class SortedContactViewHolder {
            /**
             * Id of the contact most recently bound into this view; the async callbacks compare
             * their own id to it before touching the views.
             */
            long contactId;
            TextView nameView;
            TextView descriptionView;
            TextView letterView;
            TextView pendingCountView;
            RoundedImageView photoView;
            /**
             * The organization lookup in flight for this view, cancelled when the view is bound
             * again.
             */
            AsyncTask<Void, ?, ?> task;
        }
    }

}
