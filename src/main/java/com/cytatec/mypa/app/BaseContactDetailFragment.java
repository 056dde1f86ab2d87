/*
 * Base for the contact detail fragments: it stores a contact id and an optional scroll position as
 * arguments, scrolls the view found under the shared scroll id, and shows or hides the support
 * action bar when a gesture ends. Scroll changes from the library callback and from applyScroll
 * both go into the subclass's applyScrollOffset.
 */
package com.cytatec.mypa.app;

import android.os.Bundle;
import android.view.View;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.github.ksoichiro.android.observablescrollview.Scrollable;
import com.cytatec.mypa.R;

public abstract class BaseContactDetailFragment<S extends Scrollable> extends BaseFragment implements ObservableScrollViewCallbacks {

    /**
     * A negative scrolly stores no scroll key, so a reader that checks containsKey takes its
     * no-scroll path; for example -1 leaves only CONTACT_ID in the bundle.
     */
    public void putScrollAndContactArgs(int scrolly, long id) {
        Bundle bundle = new Bundle();
        if (scrolly >= 0)
            bundle.putInt("ARG_SCROLL_Y", scrolly);
        bundle.putLong("CONTACT_ID", id);
        setArguments(bundle);
    }

    public void scrollToPosition(int y, int diffY) {
        View view = getView();
        if (view != null) {
            // The found view is cast unchecked to the type parameter; before the view exists
            // nothing happens.
            S scrollView = (S) view.findViewById(R.id.fragment_contact_detail_scroll);
            if (scrollView != null) {
                scrollView.scrollVerticallyTo(y);
            }
        }
    }

    protected void applyScroll(int scrolly) {
        applyScrollOffset(scrolly, getView());
    }

    protected abstract void applyScrollOffset(int scrolly, View view);

    @Override
    public void onScrollChanged(int scrolly, boolean firstScroll, boolean dragging) {
        // Callbacks can arrive after the view is destroyed, so the offset is applied only while a
        // view exists.
        if (getView() != null) {
            applyScrollOffset(scrolly, getView());
        }
    }

    @Override
    public final void onDownMotionEvent() {

    }

    @Override
    public final void onUpOrCancelMotionEvent(ScrollState scrollState) {
        // This cast requires the host activity to be an AppCompatActivity.
        android.support.v7.app.ActionBar ab = ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();
        if (ab != null) {
            // Scrolling up hides the bar and scrolling down shows it; any other state leaves it as
            // it is.
            if (scrollState == ScrollState.UP) {
                if (ab.isShowing()) {
                    ab.hide();
                }
            } else if (scrollState == ScrollState.DOWN) {
                if (!ab.isShowing()) {
                    ab.show();
                }
            }
        }
    }

    protected S getScrollView() {
        View view = getView();
        // Null before the view is created or after it is destroyed.
        return view == null ? null : (S) view.findViewById(R.id.fragment_contact_detail_scroll);
    }
}
