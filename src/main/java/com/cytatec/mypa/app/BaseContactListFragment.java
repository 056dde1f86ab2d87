/*
 * Shows device contacts in a list fed by one cursor loader (id 1). Subclasses supply the query
 * through createCursorLoader and the row adapter through createAdapter. The search view, the two
 * sort methods and a content observer on raw contacts all restart that same loader, and each
 * finished load swaps its cursor into the adapter and hides the progress view. onCreate must run
 * before onCreateView, because the loader callbacks and click listener built there are handed to
 * the list and loader in onCreateView; the observer registered in onCreate is released in
 * onDestroy.
 */
package com.cytatec.mypa.app;

import android.app.SearchManager;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.cytatec.mypa.R;

public abstract class BaseContactListFragment extends BaseFragment {

    /**
     * Starts empty; setQuery only stores a new value while the fragment is attached, so text set
     * before that is dropped.
     */
    private String query = "";

    /**
     * The trailing index comments fix each column's position, so code reading cursor rows by index
     * depends on this order; new columns belong at the end to keep indices 0 to 4 valid.
     */
    protected final String[] projection = {
            ContactsContract.Contacts._ID, // 0
            ContactsContract.Contacts.DISPLAY_NAME, // 1
            ContactsContract.Contacts.SORT_KEY_PRIMARY,  // 2
            ContactsContract.Contacts.SORT_KEY_ALTERNATIVE, // 3
            ContactsContract.Contacts.LOOKUP_KEY // 4
    };
    private com.twotoasters.sectioncursoradapter.SectionCursorAdapter listAdapter;
    private AdapterView.OnItemClickListener itemClickListener;
    private android.support.v4.app.LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks;

    public enum SortMode {
        NAME,
        SURNAME,
        TASKS
    };

    /**
     * Null until sortByName or sortBySurname is called; only NAME and SURNAME are assigned in this
     * class.
     */
    protected SortMode sortMode;

    /**
     * Ignored when the fragment is not added, because restartLoader needs the fragment's loader
     * manager; otherwise the new text replaces the stored query and loader 1 reloads.
     */
    public void setQuery(String query) {
        if (isAdded()) {
            this.query = query;
            restartLoader();
        }
    }

    public String getQuery() {
        return query;
    }

    public void sortByName() {
        sortMode = SortMode.NAME;
        restartLoader();
    }

    public void sortBySurname() {
        sortMode = SortMode.SURNAME;
        restartLoader();
    }

    /**
     * Restarts loader 1 if it exists so a new query or sort mode takes effect, and creates it
     * otherwise; onCreateView and the content observer use the same id, so all three act on one
     * loader.
     */
    private void restartLoader() {
        if (this.getLoaderManager().getLoader(1) != null) {
            this.getLoaderManager().restartLoader(1, null, loaderCallbacks);
        } else {
            this.getLoaderManager().initLoader(1, null, loaderCallbacks);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Created once per fragment instance and reused for every init and restart of loader 1;
        // onLoadFinished and onLoaderReset write into listAdapter, which onCreateView assigns.
        loaderCallbacks = new android.support.v4.app.LoaderManager.LoaderCallbacks<Cursor>() {

            @Override
            public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
                return createCursorLoader();
            }

            @Override
            public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor data) {
                listAdapter.swapCursor(data);
                // The view may already be gone when a load finishes, and a subclass layout may
                // lack a progress view, so both lookups are checked before hiding the spinner that
                // onCreateView showed.
                if (getView() != null) {
                    View progress = getView().findViewById(R.id.progress);
                    if (progress != null) {
                        progress.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
                listAdapter.swapCursor(null);
            }
        };

        itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only rows whose view carries a TAG_CONTACT_ID tag are reported and clicks on
                // other rows are ignored; the tag must be a boxed Long for the cast below to unbox
                // it.
                Object contactId = view.getTag(R.id.TAG_CONTACT_ID);
                if (contactId == null) {
                    return;
                }

                long item = (long) contactId;
                onItemClicked(BaseContactListFragment.this, item);
            }
        };

        // reload the list whenever the device contacts change
        observer = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                // Changes can arrive after the fragment is detached, so the reload happens only
                // while it is attached.
                if (getActivity() != null && isAdded()) {
                    getLoaderManager().restartLoader(1, null, loaderCallbacks);
                }
            }
        };
        // Registering on RawContacts.CONTENT_URI with descendants included lets edits to any raw
        // contact reach the observer; it stays registered until onDestroy removes it.
        getActivity().getContentResolver().registerContentObserver(ContactsContract.RawContacts.CONTENT_URI, true, observer);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);

        // Stays visible until the first onLoadFinished hides it.
        view.findViewById(R.id.progress).setVisibility(View.VISIBLE);

        ListView list = (ListView) view.findViewById(R.id.list);
        list.setOnItemClickListener(itemClickListener);
        list.setFastScrollEnabled(true);
        list.setFastScrollAlwaysVisible(true);
        listAdapter = createAdapter();
        list.setAdapter(listAdapter);
        // initLoader reuses loader 1 if it already exists, as when the view is recreated while the
        // fragment lives, and hands its last cursor to the new adapter instead of querying again.
        getLoaderManager().initLoader(1, null, loaderCallbacks);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(getMenuId(), menu);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        // The menu from getMenuId must contain an R.id.search item whose action view is a support
        // SearchView for this lookup and cast to succeed.
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submit to the SearchView's default handling; the query
                // already applies on each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Comparing with the stored query skips a reload when the same text is reported
                // again; returning true marks the change as handled.
                if (!s.equals(query)) {
                    setQuery(s);
                }
                return true;
            }
        });
    }

    protected abstract int getLayoutId();

    protected abstract void onItemClicked(BaseContactListFragment baseContactListFragment, long contactId);

    protected abstract int getMenuId();

    protected abstract android.support.v4.content.CursorLoader createCursorLoader();

    protected abstract com.twotoasters.sectioncursoradapter.SectionCursorAdapter createAdapter();

    private ContentObserver observer;

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().getContentResolver().unregisterContentObserver(observer);
    }

}
