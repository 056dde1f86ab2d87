package com.cytatec.mypa.content.contact;

import android.content.Context;
import android.provider.ContactsContract;

import com.google.gson.annotations.Expose;

/**
 * An email data row of a contact. localId is the data row's _id, which the server later reports
 * back as address_local_id.
 */
public class Email {

    @Expose
    private long localId;
    public long getLocalId() {
        return localId;
    }
    public void setLocalId(long localId) {
        this.localId = localId;
    }

    @Expose
    private String address;
    public String getAddress() {
        return address;
    }
    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * One of the ContactsContract Email TYPE_ values, or null when unknown.
     */
    @Expose
    private Integer emailType;
    public Integer getEmailType() {
        return emailType;
    }
    public void setEmailType(int emailType) {
        this.emailType = emailType;
    }

    @Expose
    private String label;
    public String getLabel() {
        return label;
    }

    /**
     * The localized name of the type, such as "Work", or the label for a custom type.
     */
    public String getNameType(Context context) {
        int type = emailType != null ? emailType : ContactsContract.CommonDataKinds.Email.TYPE_OTHER;
        return ContactsContract.CommonDataKinds.Email.getTypeLabel(context.getResources(), type, label).toString();
    }
}
