/*
 * Runs once per start: only when the "EmailSettingSkipped" preference, which counts as true when
 * unset, is false and UserSync.isSyncCompleted returns true does it set the started flag, and then
 * it stops itself.
 */
package com.cytatec.mypa.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.preference.PreferenceManager;

public class NonReadEmailService extends Service {
    private boolean started = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        boolean skipped = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("EmailSettingSkipped", true);
        if (!skipped && UserSync.isSyncCompleted(this.getApplicationContext())) {
            markStarted();
        }

        // Passing this startId and returning START_NOT_STICKY mean each start does its check once
        // and is not redelivered after the process dies.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void markStarted() {
        if (!started) {
            started = true;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
