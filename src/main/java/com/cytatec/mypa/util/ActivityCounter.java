/*
 * Tallies activity starts, stops, resumes and pauses in static counters, so every instance adds to
 * the same totals; the create, destroy and save-state callbacks do nothing.
 */
package com.cytatec.mypa.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class ActivityCounter implements Application.ActivityLifecycleCallbacks
{
    /**
     * Counters begin at zero when the class loads and only ever increase, so startCount minus
     * stopCount is the number of starts not yet matched by a stop.
     */
    private static int startCount;
    private static int stopCount;
    private static int resumeCount;
    private static int pauseCount;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumeCount++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        pauseCount++;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        startCount++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        stopCount++;
    }
}
