// Stands in for com.lib.logging.EventLog (an unserved logging library): logs to android.util.Log.
package com.lib.logging;

import android.util.Log;

public final class EventLog {

    private static final String TAG = "EventLog";

    private EventLog() {
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }
}
