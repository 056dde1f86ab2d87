/*
 * Saves the current user's profile with a PUT of the User bean as JSON to /user and tells the
 * listener whether the server answered HTTP 200.
 */
package com.cytatec.mypa.api;

import android.content.Context;

import com.cytatec.mypa.content.bean.User;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class UserUpdateRequest extends ApiRequest {

    private User user = null;

    private UserUpdateRequest(User currentUser,
                              Context appContext, URL url,
                            ResponseCallback<Boolean> listener) {

        super(appContext, url, HttpMethod.PUT, listener);
        user = currentUser;
    }

    @Override
    protected Object parseResponse(InputStream is) {

        return readStatus(is);
    }

    /**
     * Builds and starts the request in one call; success or failure arrives only through the
     * listener.
     */
    public static void send(User currentUser, Context appContext,
                                   ResponseCallback<Boolean> listener) {

        UserUpdateRequest request =
                new UserUpdateRequest(currentUser, appContext, buildUrl("/user"), listener);
        request.execute();
    }

    @Override
    protected void writeBody(OutputStream os) {

        writeBody(os, user);
    }

    protected Boolean readStatus(InputStream is) {

        // Only 200 is success; any other status, 2xx included, is reported as false.
        return getResponseCode() == HttpURLConnection.HTTP_OK;
    }
}
