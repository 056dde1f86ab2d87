/*
 * Lists the call pool entries returned by CallPoolDao.queryAll, drawing each row with
 * CallPoolRowBinder and showing an icon and text when the list is empty. onCreateView builds the
 * list and starts loader 2 in the activity's LoaderManager. The loader's cursor carries a content
 * observer that forces a reload when its data changes. onLoadFinished and onLoaderReset pass the
 * cursor, or null, to the adapter through changeCursor.
 */
package com.cytatec.mypa.app;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cytatec.mypa.R;
import com.cytatec.mypa.adapter.CallPoolRowBinder;
import com.cytatec.mypa.content.dao.CallPoolDao;
import com.cytatec.mypa.util.ItemCursorAdapter;
import com.cytatec.mypa.util.ShowcaseLauncher;

/**
 * Shows a list of all call log entries
 */
public class CallLogFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private CallLogAdapter adapter;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public CallLogFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.activity_single_list, container, false);

        // setup list view
        adapter = new CallLogAdapter(getActivity());

        ListView listView = (ListView) rootView.findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setDivider(null);

        // empty view
        setupEmptyView(listView, rootView);

        // init loader
        getActivity().getSupportLoaderManager().initLoader(2, null, this);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // start Showcase
        view.post(new Runnable() {
            @Override
            public void run() {
                // Posted so the showcase opens after the view is attached; 4 is passed to
                // ShowcaseLauncher as given.
                new ShowcaseLauncher(4, getActivity()).show();
            }
        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity(), null, null, null, null, null) {

            // One observer per loader instance, reused across loads so each new cursor reports
            // changes to the same loader.
            final ForceLoadContentObserver observer = new ForceLoadContentObserver();

            // registers an observer so that content changes reload the list
            @Override
            public Cursor loadInBackground() {

                Cursor cursor;
                CallPoolDao callPoolDao = new CallPoolDao(getContext());
                // queryAll may return null; the adapter then gets no cursor and the empty view
                // shows.
                cursor = callPoolDao.queryAll();

                if (cursor != null) {
                    cursor.registerContentObserver(observer);
                }

                return cursor;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // data is null when the DAO returned no cursor.
        adapter.changeCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the cursor on reset so the list stops reading from it.
        adapter.changeCursor(null);
    }

    /**
     * Setup for the empty view
     *
     * @param lv list view
     * @param rv root view
     */
    private void setupEmptyView(ListView lv, View rv) {

        // Expects the layout to contain icon_pool, text and empty views; the ListView shows the
        // empty view whenever the adapter has no rows.
        ImageView iv = (ImageView) rv.findViewById(R.id.icon_pool);
        TextView tv = (TextView) rv.findViewById(R.id.text);

        iv.setVisibility(View.VISIBLE);
        iv.setImageResource(R.drawable.call_grey);
        tv.setText(getString(R.string.call_default_empty_list));

        lv.setEmptyView(rv.findViewById(R.id.empty));
    }

    /**
     * Inner custom adapter
     */
    private class CallLogAdapter extends ItemCursorAdapter {

        public CallLogAdapter(Context context) {
            super(context);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            // Rows are inflated with the fragment's activity inflater, not from the context passed
            // in.
            return new CallPoolRowBinder().newView(CallLogFragment.this.getActivity().getLayoutInflater(), cursor, viewGroup);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            new CallPoolRowBinder().bindView(view, context, cursor);
        }
    }
}
