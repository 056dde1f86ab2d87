/*
 * Fetches one email with a GET to /email/open/ plus its uuid and mailbox, and passes the parsed
 * EmailMessage to the listener.
 */
package com.cytatec.mypa.api;

import android.content.Context;

import com.cytatec.mypa.content.bean.EmailMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

public class EmailOpenRequest extends ApiRequest {

    private EmailOpenRequest(Context appContext, URL url,
                            ResponseCallback<EmailMessage> listener) {

        super(appContext, url, HttpMethod.GET, listener);
    }

    @Override
    protected Object parseResponse(InputStream is) throws IOException {

        return readEmailMessage(is);
    }

    /**
     * Parses whatever body arrives without checking the response code; gives null when the body is
     * empty or not valid JSON for EmailMessage.
     */
    protected EmailMessage readEmailMessage(InputStream is) throws IOException {

        return (EmailMessage) parseResponse(is, EmailMessage.class);
    }

    /**
     * The uuid goes into the path as given while the mailbox is URL-encoded, so a box named "Sent
     * Items" is sent as mailbox=Sent+Items. Returns null only if UTF-8 encoding throws; the
     * request is not started here.
     */
    public static EmailOpenRequest create(String uuid, String box, Context appContext,
                                          ResponseCallback<EmailMessage> listener) {

        EmailOpenRequest request = null;

        try {
            request = new EmailOpenRequest(appContext,
                buildUrl("/email/open/" + uuid + "?mailbox=" + URLEncoder.encode(box, "UTF-8")),
                listener);
        } catch (UnsupportedEncodingException e) {
            com.crashlytics.android.Crashlytics.logException(e);
            e.printStackTrace();
        }
        return request;
    }
}
