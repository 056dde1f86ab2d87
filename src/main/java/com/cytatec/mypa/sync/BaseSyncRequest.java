/*
 * Base for requests that upload a string body with PUT and report only whether the server accepted
 * it. The body is compressed when the request writes it. The parsed result is a Boolean taken from
 * the HTTP status code rather than from the response content, and it reaches the callback given at
 * construction.
 */
package com.cytatec.mypa.sync;

import android.content.Context;

import com.cytatec.mypa.api.ApiRequest;
import com.cytatec.mypa.util.AnalyticsHelper;
import com.cytatec.mypa.util.AppUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import egle.android.rest.RestRequest.HttpMethod;
import egle.android.rest.RestRequest.ResponseCallback;

public abstract class BaseSyncRequest extends ApiRequest {
    private String body;
    private Context context;

    @Override
    protected Object parseResponse(InputStream is) {
        // The stream is ignored; the result depends only on the status code.
        return isSuccessful(is);
    }

    protected BaseSyncRequest(String body, Context context, URL url, ResponseCallback<Boolean> resultCallback) {
        // The method is fixed to PUT for every subclass.
        super(context, url, HttpMethod.PUT, resultCallback);
        this.body = body;
        this.context = context;
    }

    @Override
    protected void writeBody(OutputStream os) {
        try {
            os.write(AppUtils.compress(body));
        } catch (IOException e) {
            // A compression or write failure is only logged and not rethrown, so the request
            // continues with an incomplete body and its success then depends on the server's
            // response code.
            AnalyticsHelper.logError(context, e);
        }
    }

    @Override
    protected String getContentType() {
        return "gzip/json";
    }

    /**
     * @param is An InputStream of the response.
     * @return Returns true if there was a 200 response from the server.
     */
    protected Boolean isSuccessful(InputStream is) {
        // Only exactly 200 counts as success; for example, 201 or 204 yields false.
        return getResponseCode() == HttpURLConnection.HTTP_OK;
    }
}
