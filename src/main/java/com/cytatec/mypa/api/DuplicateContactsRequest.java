/*
 * Sends a DuplicateContacts bean as the JSON body of a PUT to /contact/duplicate and reports to
 * the listener whether the answer was HTTP 200.
 */
package com.cytatec.mypa.api;

import android.content.Context;

import com.cytatec.mypa.content.bean.DuplicateContacts;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DuplicateContactsRequest extends ApiRequest {

    private DuplicateContacts contacts = null;

    private DuplicateContactsRequest(DuplicateContacts duplicate,
                                     Context appContext, URL url,
                                   ResponseCallback<Boolean> listener) {

        super(appContext, url, HttpMethod.PUT, listener);
        contacts = duplicate;
    }

    @Override
    protected  Object parseResponse(InputStream is) {

        return readStatus(is);
    }

    /**
     * Builds and starts the request at once; the outcome arrives only through the listener.
     */
    public static void send(DuplicateContacts duplicate,
                                  Context appContext, ResponseCallback<Boolean> listener) {

        DuplicateContactsRequest request =
            new DuplicateContactsRequest(duplicate, appContext,
                    buildUrl("/contact/duplicate"), listener);
        request.execute();
    }

    @Override
    protected void writeBody(OutputStream os) {

        writeBody(os, contacts);
    }

    protected Boolean readStatus(InputStream is) {

        // Any code other than 200, including other 2xx codes, yields false.
        return getResponseCode() == HttpURLConnection.HTTP_OK;
    }
}
