/*
 * Asks the server to parse a free-text date and a duration with a POST to /calendar/parse/,
 * returning the raw response body as a String when the answer is HTTP 200.
 */
package com.cytatec.mypa.api;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class ParseDateRequest extends ApiRequest {

    private String dateString = null;
    private String duration = null;

    private ParseDateRequest(String date, String span, Context appContext, URL url,
                             ResponseCallback<String> listener) {

        super(appContext, url, HttpMethod.POST, listener);
        dateString = date;
        duration = span;
    }

    @Override
    protected Object parseResponse(InputStream is) throws IOException {

        return readString(is);
    }

    /**
     * Builds the request but does not start it; the URL keeps its trailing slash.
     */
    public static ParseDateRequest
        create(String date, String span, Context appContext,
               ResponseCallback<String> listener) {

        return new ParseDateRequest(date, span, appContext, buildUrl("/calendar/parse/"),
                listener);
    }

    @Override
    protected void writeBody(OutputStream os) {

        // The body is a plain map, so its keys are written exactly as date_string and duration,
        // e.g. {"date_string":"next friday","duration":"1h"}, whatever naming the serializer
        // applies to bean fields.
        Map<String, String> bodyMap = new HashMap<>();

        bodyMap.put("date_string", dateString);
        bodyMap.put("duration", duration);
        writeBody(os, bodyMap);
    }

    protected String readString(InputStream is) throws IOException {

        String result = null;

        if (getResponseCode() == HttpURLConnection.HTTP_OK) {
            result = readBody(is);
        }
        return result;
    }
}
