/*
 * Pairs an email address with a display name and cached lookup results. Equality is defined by the
 * address alone, so instances with the same address match in comparisons and collapse in
 * hash-based collections. All fields carry @Expose.
 */
package com.cytatec.mypa.content.bean;

import com.google.gson.annotations.Expose;

public class EmailAddress {

    /**
     * The cached fields start null; only the address and display name are set here.
     */
    public EmailAddress(String address, String displayName){
        this.address = address;
        this.displayName = displayName;
    }

    @Expose
    private String address;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    @Expose
    private String displayName;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Expose
    private String cachedDisplayName;

    public String getCachedDisplayName() {
        return cachedDisplayName;
    }

    public void setCachedDisplayName(String cachedDisplayName) {
        this.cachedDisplayName = cachedDisplayName;
    }

    @Expose
    private String cachedEntities;

    public String getCachedEntities() {
        return cachedEntities;
    }

    public void setCachedEntities(String cachedEntities) {
        this.cachedEntities = cachedEntities;
    }

    @Expose
    private Long cachedContactId;

    public Long getCachedContactId() {
        return cachedContactId;
    }

    public void setCachedContactId(Long cachedContactId) {
        this.cachedContactId = cachedContactId;
    }

    @Expose
    private String cachedContactLookupKey;

    public String getCachedContactLookupKey() {
        return cachedContactLookupKey;
    }

    public void setCachedContactLookupKey(String cachedContactLookupKey) {
        this.cachedContactLookupKey = cachedContactLookupKey;
    }

    /**
     * Two email addresses are equal when their addresses are equal.
     */
    @Override
    public boolean equals(Object obj){
        // instanceof is false for null, so this check rejects both null and any argument that is
        // not an EmailAddress.
        if (obj==null || !(obj instanceof EmailAddress))
            return false;
        if (obj==this)
            return true;
        String otherAddress = ((EmailAddress)obj).getAddress();
        // Two instances whose addresses are both null are equal. The comparison uses String.equals
        // and is case-sensitive, so "A" and "a" differ.
        if (getAddress() == null)
            return otherAddress == null;
        return (getAddress().equals(otherAddress));
    }

    @Override
    public int hashCode() {
        // The hash uses only the address, matching equals. For example, address "a" (String hash
        // 97) gives 159 + 97 = 256, and a null address gives 159.
        int hashno = 159;
        hashno = hashno + ((getAddress()!=null) ? getAddress().hashCode() : 0);
        return hashno;
    }
}
