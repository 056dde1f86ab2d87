/*
 * Lists email messages for one filter read from the "email_filter" argument: 1 to 4 choose unread,
 * need-reply, priority or follow-up messages, and any other value the pending set. The filter
 * drives three things that must agree: the loader's query, the empty-view icon and text, and which
 * showcase, if any, appears once the view is laid out. onCreateView reads the arguments first,
 * starts NonReadEmailService, builds the list with an optional settings header and starts loader
 * 3. That loader's cursor goes into an adapter that delegates row views to
 * EmailMessagePoolAdapter.
 */
package com.cytatec.mypa.app;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cytatec.mypa.R;
import com.cytatec.mypa.adapter.EmailMessagePoolAdapter;
import com.cytatec.mypa.adapter.EmailSettingSkippedAdapter;
import com.cytatec.mypa.content.dao.EmailMessageDao;
import com.cytatec.mypa.service.NonReadEmailService;
import com.cytatec.mypa.util.ItemCursorAdapter;
import com.cytatec.mypa.util.ShowcaseLauncher;

public class EmailListFragment extends BaseFragment implements android.support.v4.app.LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Stays -1 when there are no arguments or no "email_filter" key, which selects the default
     * branch of each switch.
     */
    private int filter = -1;

    private EmailListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run before setupEmptyView and initLoader below, since both read filter.
        readArguments();

        getActivity().startService(new Intent(getActivity(), NonReadEmailService.class));

        View view = inflater.inflate(R.layout.activity_single_list, container, false);
        adapter = new EmailListAdapter(getActivity());
        ListView list = (android.widget.ListView) view.findViewById(R.id.list);
        com.cytatec.mypa.adapter.ListItemBinder settingsAdapter = new EmailSettingSkippedAdapter(getActivity());
        // The skipped-settings row is added only when selectable, both as a list header and as an
        // adapter item; header views go in before setAdapter, which older ListView versions
        // require.
        if (settingsAdapter.isSelectable()) {
            View header = settingsAdapter.newView(getLayoutInflater(savedInstanceState), list);
            list.addHeaderView(header);
            adapter.addItem(settingsAdapter);
        }
        list.setAdapter(adapter);
        list.setDivider(null);
        setupEmptyView(list, view);
        // Uses the activity's loader manager, so id 3 is scoped to the hosting activity rather
        // than to this fragment, and initLoader reuses an existing loader with that id instead of
        // creating one.
        getActivity().getSupportLoaderManager().initLoader(3, null, this);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Posting defers the showcase until the view is attached and laid out; only filters 1 and
        // 4 have one.
        view.post(new Runnable() {
            @Override
            public void run() {
                switch (filter) {
                    case 1:
                        new ShowcaseLauncher(3, getActivity()).show();
                        break;

                    case 4:
                        new ShowcaseLauncher(2, getActivity()).show();
                        break;
                }
            }
        });


    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The null URI and selection arguments are never used, because loadInBackground is
        // overridden to query through EmailMessageDao.
        return new android.support.v4.content.CursorLoader(getActivity(), null, null, null, null, null) {

            // Registered on the returned cursor so a change to its data triggers a fresh load.
            final ForceLoadContentObserver observer = new ForceLoadContentObserver();

            @Override
            public Cursor loadInBackground() {
                EmailMessageDao emailMessageDao = new EmailMessageDao(getContext());

                Cursor cursor;
                switch (filter) {
                    case 1:
                        cursor = emailMessageDao.queryUnread();
                        break;
                    case 2:
                        cursor = emailMessageDao.queryNeedReply();
                        break;
                    case 3:
                        cursor = emailMessageDao.queryPriority();
                        break;
                    case 4:
                        cursor = emailMessageDao.queryFollowUp();
                        break;
                    default:
                        cursor = emailMessageDao.queryPending();
                        break;
                }

                if (cursor != null) {
                    cursor.registerContentObserver(observer);
                }

                return cursor;
            }
        };
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
        adapter.changeCursor(data);
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
        adapter.changeCursor(null);
    }

    /**
     * A missing arguments bundle leaves filter at -1.
     */
    private void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            this.filter = args.getInt("email_filter", -1);
        }
    }

    private class EmailListAdapter extends ItemCursorAdapter {

        public EmailListAdapter(Context context) {
            super(context);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // A new EmailMessagePoolAdapter is created on each call, and only its view building
            // and binding are used.
            return new EmailMessagePoolAdapter().newView(EmailListFragment.this.getActivity().getLayoutInflater(), cursor, parent);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            new EmailMessagePoolAdapter().bindView(view, context, cursor);
        }
    }

    private void setupEmptyView(ListView listView, View view) {
        View emptyView = view.findViewById(R.id.empty);
        ImageView emptyImage = (ImageView) view.findViewById(R.id.icon_pool);
        TextView emptyText = (TextView) view.findViewById(R.id.text);

        emptyImage.setVisibility(View.VISIBLE);

        switch (filter) {
            case 1:
                emptyImage.setImageResource(R.drawable.email_grey);
                emptyText.setText(getString(R.string.email_non_read_empty_list));
                break;
            case 2:
                emptyImage.setImageResource(R.drawable.email_grey);
                emptyText.setText(getString(R.string.email_need_reply_empty_list));
                break;
            case 3:
                emptyImage.setImageResource(R.drawable.email_grey);
                emptyText.setText(getString(R.string.email_priority_empty_list));
                break;
            case 4:
                emptyImage.setImageResource(R.drawable.email_followup_grey);
                emptyText.setText(getString(R.string.email_followup_empty_list));
                break;
            default:
                emptyImage.setImageResource(R.drawable.email_grey);
                emptyText.setText(getString(R.string.email_default_empty_list));
        }

        // The ListView switches to emptyView whenever its adapter reports no items.
        listView.setEmptyView(emptyView);
    }
}
