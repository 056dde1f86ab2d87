/*
 * Sends the install-referrer broadcast with a URL-encoded referrer. Checks that the receiver
 * stores it decoded under AnalyticsReferrer, where AppUtils.getReferrerParams splits it into
 * parameters.
 */
package com.cytatec.mypa.service;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.cytatec.mypa.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReferrerReceiverTest {

    @Test
    public void installReferrerIsStoredDecoded() {
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(ctx.getPackageName())
                .putExtra("referrer", "utm_source%3Dnewsletter%26utm_medium%3Demail"));
        // Idling runs the receiver before the preference is read.
        shadowOf(getMainLooper()).idle();
        assertEquals("utm_source=newsletter&utm_medium=email",
                PreferenceManager.getDefaultSharedPreferences(ctx).getString("AnalyticsReferrer", null));
        assertEquals("newsletter", AppUtils.getReferrerParams(ctx).get("utm_source"));
    }
}
