/*
 * Lists every event from the device calendar, mixed with one header row per month and a row for
 * the current time, then scrolls the list to near the present. Each resume restarts loader 4. Its
 * loadInBackground queries events sorted by start time, builds the month rows and the today row as
 * MatrixCursors, and merges all three by DTSTART with SortedMergeCursor. It also computes
 * scrollPosition while walking the merged rows. onLoadFinished hands the cursor to the inner
 * adapter and applies that position, so scrollPosition is state shared between the background load
 * and the main-thread callback. The adapter groups rows into day sections and chooses a layout for
 * each row from the columns that row exposes.
 */
package com.cytatec.mypa.app;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.provider.CalendarContract;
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
import com.cytatec.mypa.adapter.CalendarCardViewBinder;
import com.cytatec.mypa.adapter.CalendarMonthViewBinder;
import com.cytatec.mypa.adapter.CalendarSectionViewBinder;
import com.cytatec.mypa.content.dao.CalendarEventDao;
import com.cytatec.mypa.util.ContactActions;
import com.cytatec.mypa.util.FormatUtils;
import com.cytatec.mypa.util.ShowcaseLauncher;
import com.cytatec.mypa.util.SortedMergeCursor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;

/**
 * Shows a list of all calendar events, scrolled to the current date
 */
public class CalendarFutureFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Created in onCreateView; the loader callbacks swap its cursor in and out.
     */
    private CalendarEventAdapter adapter;

    private ListView listView;

    /**
     * Row index to select after a load. It is written by loadInBackground on the loader's thread
     * and read by onLoadFinished on the main thread, and it is 0 when no event lies in the future.
     */
    private int scrollPosition = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.activity_list_and_fab, container, false);

        listView = (ListView) rootView.findViewById(R.id.list);
        adapter = new CalendarEventAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setDivider(null);

        // empty view
        ImageView icon = (ImageView) rootView.findViewById(R.id.icon_pool);
        icon.setVisibility(View.VISIBLE);
        icon.setImageResource(R.drawable.calendar_accepted_grey);
        TextView emptyView = (TextView) rootView.findViewById(R.id.text);
        emptyView.setText(getString(R.string.calendar_future_empty_list));
        listView.setEmptyView(rootView.findViewById(R.id.empty));

        // The add button stays hidden in this list; the listener below opens event creation only
        // if something shows it again.
        rootView.findViewById(R.id.fab).setVisibility(View.GONE);
        rootView.findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactActions.createCalendarEvent(getActivity());
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // restartLoader rather than initLoader, so every resume drops the previous load and
        // queries the calendar again, which also moves the today row to the new current time. Id 4
        // belongs to the activity's LoaderManager, so it must not clash with ids used by other
        // fragments there, such as 2 in the call log.
        getActivity().getSupportLoaderManager().restartLoader(4, null, this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // show showcase
        view.post(new Runnable() {
            @Override
            public void run() {
                // Posted to the view's message queue so the showcase opens after onViewCreated
                // returns and the view is attached; 5 is passed to ShowcaseLauncher as given.
                new ShowcaseLauncher(5, getActivity()).show();
            }
        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // URI, projection and selection are null because loadInBackground is overridden and builds
        // its own cursor instead of querying through CursorLoader.
        return new CursorLoader(getActivity(), null, null, null, null, null) {

            @Override
            public Cursor loadInBackground() {
                // Stays null when the provider returns no cursor or no events; the adapter then
                // gets null and the list shows its empty view.
                Cursor cursor = null;
                // A load that finds no future row leaves no position from an earlier load.
                scrollPosition = 0;

                List<Cursor> cursorList = new ArrayList<Cursor>();
                List<String> columns = new ArrayList<String>();

                //build sorted cursor of events and month header and today

                // events
                Cursor events = getContext()
                        .getContentResolver()
                        .query(CalendarContract.Events.CONTENT_URI, CalendarEventDao.eventColumnsWeight, null, null, CalendarContract.Events.DTSTART + " ASC");

                if (events != null) {
                    cursorList.add(events);
                    // Each cursor in cursorList is paired with the sort column at the same index
                    // in columns. All three use DTSTART, so the merge orders events, month headers
                    // and today by time.
                    columns.add(CalendarContract.Events.DTSTART);

                    if (events.getCount() > 0) {

                        // month header
                        Calendar start = Calendar.getInstance();
                        // The events arrive sorted by DTSTART ascending, so the first row gives
                        // the earliest month and the last row gives the latest.
                        events.moveToFirst();
                        start.setTimeInMillis(events.getLong(events.getColumnIndex(CalendarContract.Events.DTSTART)));
                        // Truncates to the first of the month at midnight, so 17 Mar
                        // 14:35:12.250 becomes 1 Mar 00:00:00.000.
                        start.set(Calendar.DAY_OF_MONTH, 1);
                        start.set(Calendar.HOUR_OF_DAY, 0);
                        start.set(Calendar.MINUTE, 0);
                        start.set(Calendar.SECOND, 0);
                        start.set(Calendar.MILLISECOND, 0);

                        events.moveToLast();
                        Calendar end = Calendar.getInstance();
                        end.setTimeInMillis(events.getLong(events.getColumnIndex(CalendarContract.Events.DTSTART)));
                        end.set(Calendar.DAY_OF_MONTH, 1);
                        end.set(Calendar.HOUR_OF_DAY, 0);
                        end.set(Calendar.MINUTE, 0);
                        end.set(Calendar.SECOND, 0);
                        end.set(Calendar.MILLISECOND, 0);

                        // add header rows
                        MatrixCursor header = new MatrixCursor(new String[]{"_id", "month", CalendarContract.Events.DTSTART});
                        // Adds one header row per month, stepping a month at a time up to and
                        // including end's month. With the first event in January and the last in
                        // April, January to April each get a header.
                        while (!start.after(end)) {
                            // Header rows carry _id 0 and a month column; getCursorViewType
                            // recognises them as month rows by that column.
                            header.addRow(new Object[]{0, true, start.getTimeInMillis()});
                            start.add(Calendar.MONTH, 1);
                        }
                        cursorList.add(header);
                        columns.add(CalendarContract.Events.DTSTART);

                        // today
                        MatrixCursor today = new MatrixCursor(new String[]{"_id", "today", CalendarContract.Events.DTSTART});
                        // One row stamped with the load time. That time is not later than the time
                        // read in the scroll loop below, so this row never counts as the first
                        // future row.
                        today.addRow(new Object[]{0, true, System.currentTimeMillis()});
                        cursorList.add(today);
                        columns.add(CalendarContract.Events.DTSTART);

                        //merge the cursors
                        cursor = new SortedMergeCursor(
                                cursorList.toArray(new Cursor[cursorList.size()]),
                                columns.toArray(new String[columns.size()]),
                                null,
                                SortedMergeCursor.SortOrder.ASC);

                        // determine initial scroll position
                        Set<String> dates = new HashSet<String>();
                        // Walks the merged rows from the start, collecting each row's day as
                        // yyyyMMdd, until the first row later than now. scrollPosition is then the
                        // previous row's position plus the number of distinct days seen, including
                        // the future row's day, which accounts for the day section rows placed
                        // among the items. Example: rows for a 1 Mar month header, a 3 Mar event,
                        // 5 Mar today and a 9 Mar event give the days {0301, 0303, 0305, 0309} and
                        // position 2 after moveToPrevious, so scrollPosition is 6.
                        cursor.moveToPosition(-1);
                        while (cursor.moveToNext()) {
                            long time = cursor.getLong(cursor.getColumnIndex(CalendarContract.Events.DTSTART));
                            String date = FormatUtils.formatWithPattern("yyyyMMdd", time);
                            dates.add(date);

                            if (System.currentTimeMillis() < time) {
                                cursor.moveToPrevious();
                                scrollPosition = dates.size() + cursor.getPosition();

                                break;
                            }
                        }
                    } else {
                        // An empty result produces no merged cursor, so the events cursor is
                        // closed here instead of being handed on.
                        events.close();
                    }
                }

                return cursor;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);

        // Selects the row two above scrollPosition; in the example in loadInBackground, that is
        // row 4. When no event is in the future, scrollPosition is still 0 here.
        listView.setSelection(scrollPosition - 2);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference on reset so no rows are drawn from a cursor the loader is
        // releasing.
        adapter.swapCursor(null);
    }

    /**
     * Custom sticky adapter
     */
    public class CalendarEventAdapter extends com.twotoasters.sectioncursoradapter.SectionCursorAdapter {

        /**
         * Starts with no cursor; rows arrive through swapCursor in onLoadFinished.
         */
        public CalendarEventAdapter(Context context) {
            super(context, null, 0);
        }

        @Override
        protected Object getSectionFromCursor(Cursor cursor) {
            // The section key is the row's DTSTART as a date key, so rows on the same day share
            // one section; bindSectionView parses that key with the yyyyMMdd pattern.
            return cursor == null ? "" :
                    FormatUtils.formatDateKey(cursor.getLong(cursor.getColumnIndex(CalendarContract.Events.DTSTART)));
        }

        @Override
        protected View newSectionView(Context context, Object key, ViewGroup parent) {
            return new CalendarSectionViewBinder().newView(getLayoutInflater(), parent);
        }

        @Override
        protected void bindSectionView(View view, Context context, int adPosition, Object key) {
            // Section headers are shown only for days after the 1st. Month header rows are dated
            // the 1st at midnight, so their day section is hidden and the month row stands alone;
            // events on the 1st fall into that same hidden section.
            if (Long.parseLong(FormatUtils.formatDayOfMonth(FormatUtils.parseDate
                    ((String) key, "yyyyMMdd"))) > 1) {
                new CalendarSectionViewBinder().bindView(view, context, key);
            } else {
                new CalendarSectionViewBinder().hideView(view);
            }
        }

        @Override
        protected View newItemView(Context context, Cursor cursor, ViewGroup parent) {
            View retView;

            // Today rows get a fixed layout and month rows the month binder; event rows and any
            // other type get the card binder.
            switch (getCursorViewType(cursor)) {
                case 2: {
                    retView = getLayoutInflater().inflate(R.layout.item_list_calendar_today, parent, false);
                    break;
                }
                case 3: {
                    retView = new CalendarMonthViewBinder().newView(getLayoutInflater(), cursor, parent);
                    break;
                }
                case 1:
                default: {
                    retView = new CalendarCardViewBinder().newView(getLayoutInflater(), cursor, parent);
                }
            }
            return retView;
        }

        @Override
        protected void bindItemView(View view, Context context, Cursor cursor) {
            if (cursor != null) {
                // Type 2 today rows are left as inflated, and a null cursor binds nothing.
                switch (getCursorViewType(cursor)) {
                    case 1: {
                        new CalendarCardViewBinder().bindView(view, context, cursor);
                        break;
                    }
                    case 3: {
                        new CalendarMonthViewBinder().bindView(view, context, cursor);
                        break;
                    }
                }
            }
        }

        @Override
        protected SortedMap<Integer, Object> buildSections(Cursor cursor) {
            return super.buildSections(cursor);
        }

        @Override
        public int getItemViewType(int position) {
            // Section rows, for which super reports 0, keep type 0; item rows are typed 1 to 3
            // from their own cursor row.
            return super.getItemViewType(position) > 0 ? getCursorViewType((Cursor) getItem(position)) : 0;
        }

        @Override
        public int getViewTypeCount() {
            // Two extra types make room for today rows (2) and month rows (3) on top of the count
            // from super.
            return super.getViewTypeCount() + 2;
        }

        private int getCursorViewType(Cursor cursor) {
            // Picks the row type from which columns are present: a today column gives 2, a month
            // column gives 3, anything else gives 1 for an event, and a null cursor gives -1.
            return cursor != null ? (cursor.getColumnIndex("today") > -1) ? 2 :
                            (cursor.getColumnIndex("month") > -1) ? 3 : 1 : -1;
        }

    }
}
