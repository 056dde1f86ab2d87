// Stands in for com.google.android.gms.analytics.GoogleAnalytics (Play Services Analytics, not
// served): hands out Trackers that send nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new GoogleAnalytics();
        return instance;
    }

    /** The tracker configuration resource (an xml resource id) is not read. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
