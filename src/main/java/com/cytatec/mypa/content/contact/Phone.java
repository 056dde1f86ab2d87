package com.cytatec.mypa.content.contact;

import android.content.Context;
import android.provider.ContactsContract;

import com.google.gson.annotations.Expose;

/**
 * A phone data row of a contact. phoneType -1 means unset.
 */
public class Phone {

    @Expose
    private String number;
    public String getNumber() {
        return number;
    }
    public void setNumber(String number) {
        this.number = number;
    }

    @Expose
    private String normalizedNumber;
    public String getNormalizedNumber() {
        return normalizedNumber;
    }
    public void setNormalizedNumber(String normalizedNumber) {
        this.normalizedNumber = normalizedNumber;
    }

    @Expose
    private int phoneType = -1;
    public int getPhoneType() {
        return phoneType;
    }
    public void setPhoneType(int phoneType) {
        this.phoneType = phoneType;
    }

    @Expose
    private String label;
    public String getLabel() {
        return label;
    }
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * The localized name of the type, such as "Mobile", or the label for a custom type.
     */
    public String getNameType(Context context) {
        int type = phoneType != -1 ? phoneType : ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
        return ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), type, label).toString();
    }
}
