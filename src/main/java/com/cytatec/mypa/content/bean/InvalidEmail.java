/*
 * Describes one email address flagged as invalid for a contact, with a server message, a response
 * and its timestamps, as a getter and setter bean. Only addressLocalId and response have @Expose,
 * so a Gson instance set to honour that annotation writes only those two fields.
 */
package com.cytatec.mypa.content.bean;

import com.google.gson.annotations.Expose;

public class InvalidEmail {

    public InvalidEmail(){

    }

    /**
     * Primitive ids read as 0 until set, while boxed fields such as responseAt, response and
     * createdAt read as null.
     */
    private long id;
    public long getId() {
        return this.id;
    }
    public void setId(long id) {
        this.id = id;
    }

    private String contactLookupKey;
    public String getContactLookupKey() {
        return contactLookupKey;
    }
    public void setContactLookupKey(String contactLookupKey) {
        this.contactLookupKey = contactLookupKey;
    }

    private long contactLocalId;
    public long getContactLocalId() {
        return contactLocalId;
    }
    public void setContactLocalId(long contactLocalId) {
        this.contactLocalId = contactLocalId;
    }

    private String contactDisplayName;
    public String getContactDisplayName() {
        return contactDisplayName;
    }
    public void setContactDisplayName(String contactDisplayName) {
        this.contactDisplayName = contactDisplayName;
    }

    private String serverMessage;
    public String getServerMessage() {
        return serverMessage;
    }
    public void setServerMessage(String serverMessage) {
        this.serverMessage = serverMessage;
    }

    @Expose
    private long addressLocalId;
    public long getAddressLocalId() {
        return addressLocalId;
    }
    public void setAddressLocalId(long addressLocalId) {
        this.addressLocalId = addressLocalId;
    }

    private String address;
    public String getAddress() {
        return address;
    }
    public void setAddress(String address) {
        this.address = address;
    }

    private Long responseAt;
    public Long getResponseAt() {
        return responseAt;
    }
    public void setResponseAt(Long responseAt) {
        this.responseAt = responseAt;
    }

    /**
     * A boxed Boolean, so it can be null as well as true or false.
     */
    @Expose
    private Boolean response;
    public Boolean getResponse() {
        return response;
    }
    public void setResponse(Boolean response) {
        this.response = response;
    }

    private Long createdAt;
    public Long getCreatedAt() {
        return createdAt;
    }
    public void setCreatedAt(Long createdAt) {
        this.createdAt = createdAt;
    }
}
