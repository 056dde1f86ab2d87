/*
 * Sends a CalendarMultiRequest as the JSON body of a POST to /calendar/request/ followed by its
 * server id, and reports to the listener whether the server answered HTTP 200; the response body
 * is not read.
 */
package com.cytatec.mypa.api;

import android.content.Context;

import com.cytatec.mypa.content.bean.CalendarMultiRequest;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public final class CalendarRequestRequest extends ApiRequest {

    private CalendarMultiRequest request;

    private CalendarRequestRequest(CalendarMultiRequest calendarRequest,
                                   Context appContext, URL url,
                                   ResponseCallback<Boolean> listener) {

        super(appContext, url, HttpMethod.POST, listener);
        request = calendarRequest;
    }

    @Override
    protected Object parseResponse(InputStream is) {

        return readStatus(is);
    }

    /**
     * Builds the request without starting it. The server id is URL-encoded, so an id containing a
     * slash stays one path segment; the method returns null only if UTF-8 encoding throws.
     */
    public static CalendarRequestRequest
        create(CalendarMultiRequest request, Context appContext,
               ResponseCallback<Boolean> listener) {

        CalendarRequestRequest result = null;
        try {
            result = new CalendarRequestRequest(request, appContext,
                buildUrl("/calendar/request/" + URLEncoder.encode(request.getServerId(), "UTF-8")),
                listener);
        } catch (UnsupportedEncodingException e) {
            com.crashlytics.android.Crashlytics.logException(e);
            e.printStackTrace();
        }
        return result;
    }


    @Override
    protected void writeBody(OutputStream os) {

        writeBody(os, request);
    }

    protected Boolean readStatus(InputStream is) {

        // Only 200 counts as success; a 201 or 204 gives false.
        return getResponseCode() == HttpURLConnection.HTTP_OK;
    }
}
