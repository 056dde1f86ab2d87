package com.cytatec.mypa.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.Tracker;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.cytatec.mypa.app.Application;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Analytics and crash reporting: card events go to Google Analytics through the application's
 * tracker, named events to Mixpanel, errors to the crash reporter and the log.
 */
public class AnalyticsHelper {

    public static final String cardTypeKey = "card_type";
    public static final String cardActionNameKey = "card_action";
    public static final String cardButtonNameKey = "card_button";
    public static final String cardClickEvent = "click";
    public static final String cardSwipeEvent = "swipe";

    private static final String TAG = "MyPA";
    // Mixpanel project token (placeholder)
    private static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";

    // The user named in crash logs, set by setCrashUser
    private static String crashUser = "";

    public static MixpanelAPI getMixpanel(Context context) {
        return MixpanelAPI.getInstance(context, MIXPANEL_TOKEN);
    }

    /**
     * Sends a card click, swipe or button press as a Google Analytics event: category is the card
     * type, action the action name and label the button name, if any.
     */
    public static void trackCardEvent(Map<String, String> dimensions, Context context) {
        Map<String, String> hit = new HashMap<>();
        hit.put("&t", "event");
        hit.put("&ec", dimensions.get(cardTypeKey));
        hit.put("&ea", dimensions.get(cardActionNameKey));
        if (dimensions.containsKey(cardButtonNameKey))
            hit.put("&el", dimensions.get(cardButtonNameKey));
        ((Application) context.getApplicationContext()).getTracker().send(hit);
    }

    /**
     * Reports uncaught exceptions to the tracker as fatal exception hits, then hands them on to
     * the handler that was installed before.
     */
    public static void installUncaughtExceptionTracker(final Tracker tracker, Context context) {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                Map<String, String> hit = new HashMap<>();
                hit.put("&t", "exception");
                hit.put("&exd", thread.getName() + ": " + ex);
                hit.put("&exf", "1");
                tracker.send(hit);
                if (previous != null)
                    previous.uncaughtException(thread, ex);
            }
        });
    }

    /**
     * The user named in crash logs: the configured e-mail account, or else the device's primary
     * account.
     */
    public static void setCrashUser(Context context) {
        crashUser = getUserEmail(context);
    }

    public static void updateMixpanelProfile(Context context) {
        MixpanelAPI mixpanel = getMixpanel(context);
        mixpanel.getPeople().identify(mixpanel.getDistinctId());
        String email = getUserEmail(context);
        if (!TextUtils.isEmpty(email))
            mixpanel.getPeople().set("$email", email);
    }

    /**
     * Records the app's last start on the Mixpanel profile, which win-back campaigns for lapsed
     * users are aimed by.
     */
    public static void initWinback(Context context) {
        getMixpanel(context).getPeople().set("Last opened", new Date());
    }

    public static void logMessage(Context context, String message) {
        Log.w(TAG, "[" + crashUser + "] " + message);
    }

    public static void logError(Context context, Throwable e) {
        Log.e(TAG, "[" + crashUser + "] " + e, e);
        Crashlytics.logException(e);
    }

    public static void logException(Context context, String rawText, Throwable e) {
        Log.e(TAG, "[" + crashUser + "] " + rawText, e);
        Crashlytics.logException(e);
    }

    private static String getUserEmail(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return FormatUtils.firstNonEmpty(prefs.getString("EmailAccountAddress", ""),
                AccountEmails.getInstance(context).getPrimaryEmail());
    }
}
