/*
 * Uploads a calendar body with a PUT to the calendar sync path on the inherited HOST through the
 * shared sync request base. The callback receives true only for a 200 response.
 */
package com.cytatec.mypa.sync;

import android.content.Context;

import com.cytatec.mypa.util.AnalyticsHelper;

import java.net.URL;

import egle.android.rest.RestRequest.ResponseCallback;

/**
 * make a PUT request to upload the body
 */
public final class CalendarSyncRequest extends BaseSyncRequest{
    public static void syncCalendar(String body, Context context, ResponseCallback<Boolean> resultCallback) {
        try {
            // Any failure while building the URL or starting the request is caught and logged, and
            // the callback is then not invoked from here.
            URL syncUrl = new URL("https://" + HOST + "/calendar/sync");
            CalendarSyncRequest request = new CalendarSyncRequest(body, context, syncUrl, resultCallback);
            request.execute();
        } catch (Exception e) {
            AnalyticsHelper.logError(context, e);
        }
    }

    private CalendarSyncRequest(String body, Context context, URL url, ResponseCallback<Boolean> resultCallback) {
        super(body, context, url, resultCallback);
    }
}
