/*
 * Exchanges an OAuth authorization code for tokens with a GET to /oauth/refresh_token/ plus the
 * provider, passing the code and redirect URL as query parameters, and gives the listener the JSON
 * reply as a map.
 */
package com.cytatec.mypa.api;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class RefreshTokenRequest extends ApiRequest {

    private RefreshTokenRequest(Context appContext, URL url,
                                ResponseCallback<Map<String, String>> listener) {

        super(appContext, url, HttpMethod.GET, listener);
    }

    @Override
    protected Object parseResponse(InputStream is) throws IOException {

        return readTokenMap(is);
    }

    /**
     * Parses the reply into a raw HashMap and casts it; the result is null when the body is empty
     * or fails to parse, and the response code is not checked.
     */
    protected Map<String, String> readTokenMap(InputStream is) throws IOException {

        return (Map<String, String>) parseResponse(is, HashMap.class);
    }

    public static RefreshTokenRequest create(String authCode, String provider, String redirectUri,
                                   Context appContext,
                                   ResponseCallback<Map<String, String>> listener) {

        RefreshTokenRequest request = null;

        try {
            // Only the redirect url is encoded. The provider argument fills the path segment and
            // the authCode argument fills the code query parameter.
            request = new RefreshTokenRequest(appContext,
                    buildUrl("/oauth/refresh_token/" + provider + "?code=" + authCode + "&redirect_url="
                            + URLEncoder.encode(redirectUri, "UTF-8")), listener);
        } catch (UnsupportedEncodingException e) {
            com.crashlytics.android.Crashlytics.logException(e);
            e.printStackTrace();
        }
        return request;
    }

}
