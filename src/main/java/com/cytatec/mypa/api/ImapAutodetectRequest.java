/*
 * Posts the user's IMAP settings to /user/email/autodetect and parses the server's reply back into
 * an ImapSetting for the listener.
 */
package com.cytatec.mypa.api;

import android.content.Context;

import com.cytatec.mypa.content.bean.ImapSetting;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class ImapAutodetectRequest extends ApiRequest {

    private ImapSetting imapSetting = null;

    private ImapAutodetectRequest(ImapSetting setting,
                                  Context appContext, URL url,
                                  ResponseCallback<ImapSetting> listener) {

        super(appContext, url, HttpMethod.POST, listener);
        imapSetting = setting;
    }

    @Override
    protected Object parseResponse(InputStream is) throws IOException {

        return readImapSetting(is);
    }

    /**
     * Only builds the request; the caller starts it.
     */
    public static ImapAutodetectRequest
            create(ImapSetting setting, Context appContext,
                   ResponseCallback<ImapSetting> listener) {

        return new ImapAutodetectRequest(setting, appContext, buildUrl("/user/email/autodetect"),
                listener);
    }

    /**
     * The result code is set to 0 only when the body parsed and the status was 200; other statuses
     * keep whatever code the parsed body carried, and an empty or unparseable body gives null.
     */
    protected ImapSetting readImapSetting(InputStream is) throws IOException {

        ImapSetting result = (ImapSetting) parseResponse(is, ImapSetting.class);
        if (result != null && getResponseCode() == HttpURLConnection.HTTP_OK)
            result.setResultCode(0);
        return result;
    }

    @Override
    protected void writeBody(OutputStream os) {

        writeBody(os, imapSetting);
    }
}
