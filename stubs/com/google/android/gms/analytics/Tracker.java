// Stands in for com.google.android.gms.analytics.Tracker (Play Services Analytics, not served):
// hits are dropped.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    Tracker() {
    }

    public void send(Map<String, String> params) {
    }
}
