package com.cytatec.mypa.content.bean;

import android.provider.Telephony;

/**
 * A message of the SMS provider. type and read keep the provider's raw values.
 */
public class SmsEntry {

    private long id;
    public long getId() {
        return id;
    }
    public void setId(long id) {
        this.id = id;
    }

    private String address;
    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Milliseconds since the epoch.
     */
    private long date;
    public long getDate() {
        return date;
    }
    public void setDate(long date) {
        this.date = date;
    }

    private int type;
    public void setType(int type) {
        this.type = type;
    }

    /**
     * The icon of the message's direction: sent (any outgoing box) or received.
     */
    public int getTypeIcon() {
        return type == Telephony.Sms.MESSAGE_TYPE_INBOX ? android.R.drawable.stat_notify_chat : android.R.drawable.ic_menu_send;
    }

    private String body;
    public String getBody() {
        return body;
    }
    public void setBody(String body) {
        this.body = body;
    }

    private int read;
    public void setRead(int read) {
        this.read = read;
    }
}
