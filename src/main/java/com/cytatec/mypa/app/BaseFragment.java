package com.cytatec.mypa.app;

import android.support.v4.app.Fragment;

/**
 * The base of the app's fragments.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * The height in px of the activity's visible content area, below the status bar. A page
     * whose content is taller than this can scroll.
     */
    public int getContentHeight() {
        return getActivity().findViewById(android.R.id.content).getHeight();
    }
}
