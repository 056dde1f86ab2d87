/*
 * Handles the Play Store install-referrer broadcast: it URL-decodes the referrer extra, stores it
 * under "AnalyticsReferrer", and tracks a "Referral" event built from AppUtils.getReferrerParams.
 * Any failure is logged, and the finally block hands the same intent to the Google Analytics
 * CampaignTrackingReceiver in every case.
 */
package com.cytatec.mypa.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.cytatec.mypa.util.AnalyticsHelper;
import com.cytatec.mypa.util.AppUtils;

import java.net.URLDecoder;

import org.json.JSONObject;

public class ReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            if (TextUtils.equals(action, "com.android.vending.INSTALL_REFERRER")) {
                try {
                    String referrer = intent.getStringExtra("referrer");
                    // A missing extra makes decode throw, which is caught below, so nothing is
                    // stored or tracked.
                    referrer = URLDecoder.decode(referrer, "UTF-8");

                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    editor.putString("AnalyticsReferrer", referrer);
                    // commit writes synchronously, so the value is saved before the tracking call
                    // runs.
                    editor.commit();

                    AnalyticsHelper.getMixpanel(context).track("Referral", new JSONObject(AppUtils.getReferrerParams(context)));

                } catch (Exception e) {
                    AnalyticsHelper.logError(context, e);
                } finally {
                    CampaignTrackingReceiver assistReceiver = new CampaignTrackingReceiver();
                    assistReceiver.onReceive(context, intent);
                }
            }
        }
    }
}
