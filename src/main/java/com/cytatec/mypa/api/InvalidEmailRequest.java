/*
 * Reports an invalid email address with a PUT of the InvalidEmail bean to /contact/invalid-email,
 * and tells the listener whether the server answered HTTP 200.
 */
package com.cytatec.mypa.api;

import android.content.Context;

import com.cytatec.mypa.content.bean.InvalidEmail;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class InvalidEmailRequest extends ApiRequest {

    private InvalidEmail email = null;

    private InvalidEmailRequest(InvalidEmail invalid,
                               Context appContext, URL url,
                               ResponseCallback<Boolean> listener) {

        super(appContext, url, HttpMethod.PUT, listener);
        email = invalid;
    }

    @Override
    protected Object parseResponse(InputStream is) {

        return readStatus(is);
    }

    /**
     * Builds and starts the request immediately; nothing is returned, so the listener is the only
     * way to learn the outcome.
     */
    public static void send(InvalidEmail invalid,
                            Context appContext, ResponseCallback<Boolean> listener) {

        InvalidEmailRequest request =
                new InvalidEmailRequest(invalid, appContext,
                        buildUrl("/contact/invalid-email"), listener);
        request.execute();
    }

    @Override
    protected void writeBody(OutputStream os) {

        writeBody(os, email);
    }

    protected Boolean readStatus(InputStream is) {

        // True for 200 only; every other status, including other 2xx codes, is false.
        return getResponseCode() == HttpURLConnection.HTTP_OK;
    }
}
