/*
 * Stops following an email with a GET to /email/unfollow/ plus its numeric id and reports to the
 * listener whether the reply was HTTP 200.
 */
package com.cytatec.mypa.api;

import android.content.Context;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UnfollowEmailRequest extends ApiRequest {

    private UnfollowEmailRequest(Context appContext, URL url,
                                  ResponseCallback<Boolean> listener) {

        super(appContext, url, HttpMethod.GET, listener);
    }

    @Override
    protected Object parseResponse(InputStream is) {

        return readStatus(is);
    }

    protected Boolean readStatus(InputStream is) {

        return getResponseCode() == HttpURLConnection.HTTP_OK;
    }

    /**
     * The Integer is appended by string concatenation, so id 42 gives /email/unfollow/42; the
     * caller must start the request.
     */
    public static UnfollowEmailRequest create(Integer id, Context appContext,
                                                ResponseCallback<Boolean> listener) {

        return new UnfollowEmailRequest(appContext, buildUrl("/email/unfollow/" + id), listener);
    }


}
