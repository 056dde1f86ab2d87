// Stands in for com.crashlytics.android.Crashlytics (Fabric, not served): logException only
// writes the throwable to android.util.Log; nothing is reported anywhere.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {

    private Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", "logException", throwable);
    }
}
