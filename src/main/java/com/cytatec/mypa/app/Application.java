/*
 * Sets up process-wide services when the app process starts: the activity lifecycle counter, the
 * Facebook SDK, crash and analytics user data, winback, and user sync. It also holds state that
 * any component can reach through the Application instance: two static event buses, an optional
 * current session, and an analytics tracker that is created on first use.
 */
package com.cytatec.mypa.app;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.lib.logging.EventLog;
import com.cytatec.mypa.R;
import com.cytatec.mypa.service.UserSync;
import com.cytatec.mypa.util.ActivityCounter;
import com.cytatec.mypa.util.AnalyticsHelper;

import de.greenrobot.event.EventBus;

public class Application extends android.app.Application {
    // When set, the initial scan card is hidden on startup
    public static boolean clearInitialScanFlag = false;
    /**
     * Both event buses are built once, when the class loads, so they exist before onCreate
     * runs.
     */
    public static final EventBus verboseEventBus;
    public static final EventBus quietEventBus;

    static {
        // This bus logs a message when an event is posted with no subscriber registered; the quiet
        // bus below suppresses that message, so posts with no listener are silent.
        verboseEventBus = EventBus.builder().logNoSubscriberMessages(true).build();
        quietEventBus = EventBus.builder().logNoSubscriberMessages(false).build();
    }

    private CallingScreen session = null;
    private Tracker tracker = null;

    public CallingScreen getSession() {
        return session;
    }

    public void setSession(CallingScreen session) {
        this.session = session;
    }

    /**
     * The tracker is built on the first call and cached, so the uncaught-exception tracker is
     * installed only once per process; later calls return the same instance.
     */
    public Tracker getTracker() {
        if(tracker != null)
            return tracker;

        EventLog.log("Init");

        tracker = GoogleAnalytics.getInstance(this).newTracker(com.cytatec.mypa.R.xml.google_analytics);
        AnalyticsHelper.installUncaughtExceptionTracker(tracker, this.getApplicationContext());

        return tracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        registerActivityLifecycleCallbacks(new ActivityCounter());

        // This flag is static and is read only here, so it must be set before onCreate runs to
        // have any effect.
        if(clearInitialScanFlag)
            markInitialScanCardShown();

        // Initialise the Facebook SDK
        FacebookSdk.sdkInitialize(getApplicationContext());

        AnalyticsHelper.setCrashUser(this);
        AnalyticsHelper.updateMixpanelProfile(this);

        AnalyticsHelper.initWinback(this);

        UserSync.startSync(getApplicationContext());
    }

    private void markInitialScanCardShown() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("ShowInitialScanCard", false);
        // commit writes synchronously, so the preference is already stored when onCreate
        // continues.
        editor.commit();
    }

}
