package com.cytatec.mypa.service;

import android.app.IntentService;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.cytatec.mypa.util.NotificationHelper;

/**
 * Shows the incomplete calls notification when NotificationReceiver's daily alarms fire. The
 * alarms stay set after the user turns the notification off, so the preference is read here.
 */
public class NotificationIntentService extends IntentService {

    public NotificationIntentService() {
        super("NotificationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("NotifyIncompleteCalls", true)) {
            NotificationHelper.showIncompleteCallsNotification(getApplicationContext());
        }
        // Release the wake lock provided by NotificationReceiver.
        NotificationReceiver.completeWakefulIntent(intent);
    }
}
