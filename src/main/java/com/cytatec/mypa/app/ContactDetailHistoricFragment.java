/*
 * Shows a contact's timeline in an observable list that sits under a flexible image area. A blank
 * header row as tall as that area pushes the first item down, and a background view is slid down
 * by that height minus the scroll, clamped at zero. Every scroll offset is passed on to
 * ContactDetailActivity. Rows come from a loader that feeds a non-compact ContactDetailAdapter,
 * and the progress view is hidden once loading finishes.
 */
package com.cytatec.mypa.app;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.cytatec.mypa.R;
import com.cytatec.mypa.content.contact.Contact;
import com.cytatec.mypa.content.dao.ContactDataStore;

public class ContactDetailHistoricFragment extends BaseContactDetailFragment<ObservableListView> {

    private Contact contact;

    public ContactDetailHistoricFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact_detail_historic, container, false);
        final ObservableListView listView = (ObservableListView) view.findViewById(R.id.fragment_contact_detail_scroll);
        final int flexibleSpaceImageHeight = getResources().getDimensionPixelSize(R.dimen.flexible_space_image_height);

        // The header reserves the flexible space above the first row and is made clickable so taps
        // on the blank area stop at it.
        View paddingView = new View(getActivity());
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, flexibleSpaceImageHeight);
        paddingView.setLayoutParams(lp);
        paddingView.setClickable(true);
        listView.addHeaderView(paddingView);
        listView.setTouchInterceptionViewGroup((ViewGroup) view.findViewById(R.id.fragment_contact_detail_historic_root));

        Bundle bundle = getArguments();
        // The adapter is set up only when a contact id was passed; otherwise the list stays
        // without an adapter.
        if (bundle != null && bundle.containsKey("CONTACT_ID")) {
            this.contact = new ContactDataStore(getActivity()).loadContactById(bundle.getLong("CONTACT_ID"));
            setupAdapter(listView);
        }

        if (bundle != null && bundle.containsKey("ARG_SCROLL_Y")) {
            final int scrollY = bundle.getInt("ARG_SCROLL_Y", 0);
            // This runs after layout, when the list has a size to position within.
            ScrollUtils.addOnGlobalLayoutListener(listView, new Runnable() {
                @Override
                @SuppressLint("NewApi")
                public void run() {
                    // Only the part of the scroll within one header height is restored: with a
                    // height of 300 and scrollY 450, offset is 150 and row 0 is placed 150 pixels
                    // above the top.
                    int offset = scrollY % flexibleSpaceImageHeight;
                    listView.setSelectionFromTop(0, -offset);
                }
            });
            applyScrollOffset(scrollY, view);
        } else {
            applyScrollOffset(0, view);
        }

        listView.setScrollViewCallbacks(this);

        // set background
        applyScrollOffset(0, view);

        return view;
    }

    @Override
    public void scrollToPosition(int y, int diffY) {
        View view = getView();
        if (view != null) {
            ObservableListView listView = (ObservableListView) view.findViewById(R.id.fragment_contact_detail_scroll);
            if (listView != null) {
                View listViewChild = listView.getChildAt(0);
                if (listViewChild != null) {
                    int firstVisibleItem = 0;
                    int firstVisibleItemTop = y;

                    if (diffY < y) {
                        int itemHeight = listViewChild.getHeight();
                        firstVisibleItem = y / itemHeight;
                        firstVisibleItemTop = y % itemHeight;
                    }
                    // If the content is shorter than the first child, the list is moved; otherwise
                    // only the background is slid.
                    if (getContentHeight() < listViewChild.getHeight())
                        listView.setSelectionFromTop(firstVisibleItem, -firstVisibleItemTop);
                    else {
                        final int flexibleSpaceImageHeight = getResources().getDimensionPixelSize(R.dimen.flexible_space_image_height);
                        // The background moves up with the scroll and stops at the top: with a
                        // height of 300, y 100 gives 200, and y 450 gives 0.
                        int newTop = Math.max(0, flexibleSpaceImageHeight - y);
                        com.nineoldandroids.view.ViewHelper.setTranslationY(view.findViewById(R.id.fragment_contact_detail_historic_list_background), newTop);
                    }
                }
            }
        }
    }

    @Override
    protected void applyScrollOffset(int y, View view) {
        // Translate list background
        final int flexibleSpaceImageHeight = getResources().getDimensionPixelSize(R.dimen.flexible_space_image_height);
        int newTop = Math.max(0, flexibleSpaceImageHeight - y);
        com.nineoldandroids.view.ViewHelper.setTranslationY(view.findViewById(R.id.fragment_contact_detail_historic_list_background), newTop);

        // The cast requires the host to be ContactDetailActivity; the activity is null once the
        // fragment is detached.
        ContactDetailActivity activity = (ContactDetailActivity) getActivity();
        if (activity != null) {
            activity.onScrollChanged(y, (ObservableListView) view.findViewById(R.id.fragment_contact_detail_scroll));
        }
    }

    private void setupAdapter(ObservableListView listView) {
        // The adapter starts without a cursor and gets its rows through the loader callbacks.
        // initLoader reuses a loader already registered under id 1 on the activity's loader
        // manager.
        final ContactDetailAdapter adapter = new ContactDetailAdapter(getActivity().getLayoutInflater(), false, getActivity(), null, 0);
        getActivity().getSupportLoaderManager().initLoader(1, null, new TimelineLoaderCallbacks(contact, getActivity(), adapter) {
            @Override
            public void onLoadFinished(android.support.v4.content.Loader<Cursor> cursorLoader, Cursor cursor) {
                super.onLoadFinished(cursorLoader, cursor);
                // Loading can finish after the view is gone, so the view and its progress
                // indicator are checked first.
                if (ContactDetailHistoricFragment.this.getView() != null
                        && ContactDetailHistoricFragment.this.getView().findViewById(R.id.progress) != null)
                    ContactDetailHistoricFragment.this.getView().findViewById(R.id.progress).setVisibility(View.GONE);
            }
        });
        listView.setAdapter(adapter);
    }
}
