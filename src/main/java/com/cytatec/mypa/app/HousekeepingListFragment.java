/*
 * Shows one list that mixes unresolved duplicate-contact pairs with unanswered invalid e-mail
 * entries, and shows an empty-state view when both are empty. A single loader merges the two
 * data-access cursors, duplicates first, into one MergeCursor that it hands to the adapter.
 * MixedEntityAdapter tells the two row kinds apart by which column the current row's part of the
 * cursor has. It hands inflating and binding to AddressRowView or DuplicateContactsAdapter.
 */
package com.cytatec.mypa.app;

import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cytatec.mypa.R;
import com.cytatec.mypa.adapter.AddressRowView;
import com.cytatec.mypa.adapter.DuplicateContactsAdapter;
import com.cytatec.mypa.content.dao.DuplicateContactsDao;
import com.cytatec.mypa.content.dao.InvalidEmailDao;
import com.cytatec.mypa.util.ItemCursorAdapter;
import com.cytatec.mypa.util.ShowcaseLauncher;

public class HousekeepingListFragment extends BaseFragment implements android.support.v4.app.LoaderManager.LoaderCallbacks<Cursor> {

    private MixedEntityAdapter adapter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_single_list, container, false);

        adapter = new MixedEntityAdapter(getActivity());
        final ListView list = (ListView) v.findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setDivider(null);
        // The empty view is attached before the loader starts, so it shows whenever the adapter
        // has no rows.
        showEmptyState(list, v);

        // Prepare the loader
        getActivity().getSupportLoaderManager().initLoader(7, null, this);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.post(new Runnable() {
            @Override
            public void run() {
                new ShowcaseLauncher(7, getActivity()).show();
            }
        });
    }


    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The constructor arguments stay null because loadInBackground() below runs its own two queries and never
        // uses them.
        return new android.support.v4.content.CursorLoader(getActivity(), null, null, null, null, null) {
            // One observer is kept for the loader's whole lifetime and registered on each cursor
            // it produces.
            final ForceLoadContentObserver observer = new ForceLoadContentObserver();

            @Override
            public Cursor loadInBackground() {
                // The duplicate pairs come before the e-mail entries because of their order in
                // this array.
                MergeCursor mergeCursor = new MergeCursor(new Cursor[]{new DuplicateContactsDao(getContext()).queryUnresolved(),
                        new InvalidEmailDao(getContext()).queryUnanswered()});

                // fill the cursor before it is delivered
                mergeCursor.getCount();
                // The observer makes a change notification from either part trigger a reload.
                mergeCursor.registerContentObserver(observer);
                return mergeCursor;
            }
        };
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {
        // swap the new cursor in
        adapter.changeCursor(cursor);
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.
        adapter.changeCursor(null);
    }

    private void showEmptyState(ListView list, View v) {
        ImageView big_smile = (ImageView) v.findViewById(R.id.icon_big_smile);
        ImageView icon_pool = (ImageView) v.findViewById(R.id.icon_pool);
        TextView text = (TextView) v.findViewById(R.id.text);

        big_smile.setImageResource(R.drawable.big_smile);
        icon_pool.setImageResource(R.drawable.housekeeping);
        text.setText(getString(R.string.housekeeping_empty_list));

        // ListView shows R.id.empty instead of the list whenever the adapter reports no items.
        list.setEmptyView(v.findViewById(R.id.empty));
    }

    private class MixedEntityAdapter extends ItemCursorAdapter {

        public MixedEntityAdapter(Context context) {
            super(context);
        }

        @Override
        public int getViewTypeCount() {
            // Two view types match the kinds 0 and 1 returned by getItemKind, so ListView only
            // recycles a row view into a row of the same kind.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // The cast assumes getItem returns the cursor moved to that row, so getItemKind sees
            // that row's columns.
            Cursor cursor = (Cursor) getItem(position);
            return getItemKind( cursor );
        }

        /**
         * MergeCursor reports the columns of the part holding the current row: a row with
         * "address" is an e-mail entry (0), a row with "contact1_local_id" is a duplicate pair
         * (1), and anything else gives -1.
         */
        private int getItemKind( Cursor cursor )
        {
            if( cursor.getColumnIndex("address") > -1) { // EmailLink item
                return 0;
            }
            else if( cursor.getColumnIndex("contact1_local_id") > -1) { // Contact duplicates item
                return 1;
            }
            return -1;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // For kind -1 no case matches and null is returned.
            View v = null;
            switch( getItemKind( cursor ))
            {
                case 0: { // EmailLink item
                    v = new AddressRowView().newView(getActivity().getLayoutInflater(), cursor, parent);
                    break;
                }
                case 1: { // Contact duplicates item
                    v = new DuplicateContactsAdapter().newView(getActivity().getLayoutInflater(), cursor, parent);
                    break;
                }
            }
            return v;
        }

        @Override
        public void bindView(View v, Context context, Cursor cursor) {
            // The same kind test as in newView picks the matching binder, so a view is always
            // bound by the helper type that inflated it.
            switch( getItemKind( cursor ))
            {
                case 0: { // EmailLink item
                    new AddressRowView().bindView(v, context, cursor);
                    break;
                }
                case 1: { // Contact duplicates item
                    new DuplicateContactsAdapter().bindView(v, context, cursor);
                    break;
                }
            }
        }
    }

}
