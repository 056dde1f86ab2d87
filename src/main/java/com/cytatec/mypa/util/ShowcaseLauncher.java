/*
 * Shows a screen's hint dialog at most once per id, remembering each id as a boolean flag in the
 * default shared preferences. Each instance holds only an id and the activity, and show is its
 * only entry point.
 */
package com.cytatec.mypa.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cytatec.mypa.R;

/**
 * First-run hint for one screen: shown once per id as a dialog, then remembered in the
 * preferences. Ids: 0 contacts, 2 follow-up e-mails, 3 unread e-mails, 4 call pool, 5 calendar,
 * 7 housekeeping.
 */
public class ShowcaseLauncher {

    private final int id;
    private final Activity activity;

    public ShowcaseLauncher(int id, Activity activity) {
        this.id = id;
        this.activity = activity;
    }

    public void show() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // One flag per id; for example, id 4 uses the key "ShowcaseShown4".
        String key = "ShowcaseShown" + id;
        if (prefs.getBoolean(key, false))
            return;
        // The flag is written before the dialog appears, so the hint counts as seen even if the
        // dialog is dismissed at once or the activity closes.
        prefs.edit().putBoolean(key, true).apply();

        new AlertDialog.Builder(activity)
                .setMessage(getHintResId())
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private int getHintResId() {
        switch (id) {
            case 0:
                return R.string.showcase_contacts;
            case 2:
                return R.string.showcase_followup_email;
            case 3:
                return R.string.showcase_unread_email;
            case 4:
                return R.string.showcase_call_pool;
            case 5:
                return R.string.showcase_calendar;
            // Any id not listed, including 1 and 6, gets the housekeeping hint.
            default:
                return R.string.showcase_housekeeping;
        }
    }
}
