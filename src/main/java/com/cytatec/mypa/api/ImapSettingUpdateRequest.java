/*
 * Saves IMAP settings with a PUT to /user/email, sending the ImapSetting as JSON, and hands the
 * listener the raw response body as a String.
 */
package com.cytatec.mypa.api;

import android.content.Context;

import com.cytatec.mypa.content.bean.ImapSetting;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImapSettingUpdateRequest extends ApiRequest {

    private ImapSetting setting = null;

    private ImapSettingUpdateRequest(ImapSetting imapSetting,
                                  Context appContext, URL url,
                                  ResponseCallback<String> listener) {

        super(appContext, url, HttpMethod.PUT, listener);
        setting = imapSetting;
    }

    @Override
    protected Object parseResponse(InputStream is) throws IOException {

        return readString(is);
    }

    /**
     * Builds and starts the request at once; the body string or null arrives through the listener.
     */
    public static void send(ImapSetting setting, Context appContext,
                            ResponseCallback<String> listener) {

        ImapSettingUpdateRequest request =
                new ImapSettingUpdateRequest(setting, appContext, buildUrl("/user/email"),
                        listener);
        request.execute();
    }

    @Override
    protected void writeBody(OutputStream os) {

        writeBody(os, setting);
    }

    /**
     * The body is read only on HTTP 200; any other status gives null and the body is left unread.
     */
    protected String readString(InputStream is) throws IOException {

        String result = null;

        if (getResponseCode() == HttpURLConnection.HTTP_OK) {
            result = readBody(is);
        }
        return result;
    }
}
