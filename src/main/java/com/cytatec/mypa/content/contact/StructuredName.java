/*
 * Holds the name columns of one structured name row as Gson-mapped String fields, each with a
 * getter and a setter, and null unless set or present in the JSON. Contact keeps these in a
 * LinkedHashSet, and with no equals or hashCode override, two rows holding the same names stay
 * separate entries.
 */
package com.cytatec.mypa.content.contact;

import com.google.gson.annotations.Expose;

/**
 * A structured name data row of a contact. source is kept in DATA15.
 */
public class StructuredName {

    /**
     * Contact's convenience constructor sets only this field, so a contact built there has every
     * other name part null, including the given and family names.
     */
    @Expose
    private String displayName;
    public String getDisplayName() {
        return displayName;
    }
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Expose
    private String givenName;
    public String getGivenName() {
        return givenName;
    }
    public void setGivenName(String givenName) {
        this.givenName = givenName;
    }

    @Expose
    private String familyName;
    public String getFamilyName() {
        return familyName;
    }
    public void setFamilyName(String familyName) {
        this.familyName = familyName;
    }

    @Expose
    private String prefix;
    public String getPrefix() {
        return prefix;
    }
    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    @Expose
    private String middleName;
    public String getMiddleName() {
        return middleName;
    }
    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    @Expose
    private String suffix;
    public String getSuffix() {
        return suffix;
    }
    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    @Expose
    private String phoneticGivenName;
    public String getPhoneticGivenName() {
        return phoneticGivenName;
    }
    public void setPhoneticGivenName(String phoneticGivenName) {
        this.phoneticGivenName = phoneticGivenName;
    }

    @Expose
    private String phoneticMiddleName;
    public String getPhoneticMiddleName() {
        return phoneticMiddleName;
    }
    public void setPhoneticMiddleName(String phoneticMiddleName) {
        this.phoneticMiddleName = phoneticMiddleName;
    }

    @Expose
    private String phoneticFamilyName;
    public String getPhoneticFamilyName() {
        return phoneticFamilyName;
    }
    public void setPhoneticFamilyName(String phoneticFamilyName) {
        this.phoneticFamilyName = phoneticFamilyName;
    }

    /**
     * Nothing here checks or fills source, so a row deserialized without the key leaves it null.
     */
    @Expose
    private String source;
    public String getSource() {
        return source;
    }
    public void setSource(String source) {
        this.source = source;
    }
}
