/*
 * Rejects a proposed schedule with a GET to /calendar/schedule/reject/ plus its id, and tells the
 * listener whether the server accepted it.
 */
package com.cytatec.mypa.api;

import android.content.Context;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class RejectScheduleRequest extends ApiRequest {

    private RejectScheduleRequest(Context appContext, URL url,
                                ResponseCallback<Boolean> listener) {

        super(appContext, url, HttpMethod.GET, listener);
    }

    @Override
    protected Object parseResponse(InputStream is) {

        return readSuccessOrNotFound(is);
    }

    /**
     * 404 counts as success as well as 200, so rejecting a schedule the server does not find still
     * reports true.
     */
    protected Boolean readSuccessOrNotFound(InputStream is) {

        return getResponseCode() == HttpURLConnection.HTTP_OK ||
                getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND;
    }

    /**
     * The id is appended unencoded; the request is built but not started.
     */
    public static RejectScheduleRequest create(String id, Context appContext,
                                                 ResponseCallback<Boolean> listener) {

        return new RejectScheduleRequest(appContext,
                buildUrl("/calendar/schedule/reject/" + id), listener);
    }
}
