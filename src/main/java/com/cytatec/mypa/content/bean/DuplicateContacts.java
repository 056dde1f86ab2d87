/*
 * Records a pair of contacts as possible duplicates, with a score, flags and timestamps, as a
 * plain getter and setter bean. Only the two lookup keys and response carry @Expose. A Gson
 * instance built to exclude unannotated fields therefore serializes just those three and skips the
 * ids, names, accuracy and timestamps.
 */
package com.cytatec.mypa.content.bean;

import com.google.gson.annotations.Expose;

public class DuplicateContacts {

    /**
     * The primitive long fields read as 0 until set, while the boxed fields read as null.
     */
    private long id;
    public long getId() {
        return id;
    }
    public void setId(long id) {
        this.id = id;
    }

    private long contact1LocalId;
    public long getContact1LocalId() {
        return contact1LocalId;
    }
    public void setContact1LocalId(long contact1LocalId) {
        this.contact1LocalId = contact1LocalId;
    }

    @Expose
    private String contact1LookupKey;
    public String getContact1LookupKey() {
        return contact1LookupKey;
    }
    public void setContact1LookupKey(String contact1LookupKey) {
        this.contact1LookupKey = contact1LookupKey;
    }

    private String contact1Name;
    public String getContact1Name() {
        return contact1Name;
    }
    public void setContact1Name(String contact1Name) {
        this.contact1Name = contact1Name;
    }

    private long contact2LocalId;
    public long getContact2LocalId() {
        return contact2LocalId;
    }
    public void setContact2LocalId(long contact2LocalId) {
        this.contact2LocalId = contact2LocalId;
    }

    @Expose
    private String contact2LookupKey;
    public String getContact2LookupKey() {
        return contact2LookupKey;
    }
    public void setContact2LookupKey(String contact2LookupKey) {
        this.contact2LookupKey = contact2LookupKey;
    }

    private String contact2Name;
    public String getContact2Name() {
        return contact2Name;
    }
    public void setContact2Name(String contact2Name) {
        this.contact2Name = contact2Name;
    }

    /**
     * A boxed Float, so the score can be absent (null) rather than 0.
     */
    private Float accuracy;
    public Float getAccuracy() {
        return accuracy;
    }
    public void setAccuracy(Float accuracy) {
        this.accuracy = accuracy;
    }

    private Boolean areEntities;
    public Boolean getAreEntities() {
        return areEntities;
    }
    public void setAreEntities(Boolean betweenEntities) {
        this.areEntities = betweenEntities;
    }

    private Long createdAt;
    public Long getCreatedAt() {
        return createdAt;
    }
    public void setCreatedAt(Long createdAt) {
        this.createdAt = createdAt;
    }

    /**
     * A boxed Boolean, so it holds one of three states: null, true or false.
     */
    @Expose
    private Boolean response;
    public Boolean getResponse() {
        return response;
    }
    public void setResponse(Boolean response) {
        this.response = response;
    }

    private Long responseAt;
    public Long getResponseAt() {
        return responseAt;
    }
    public void setResponseAt(Long responseAt) {
        this.responseAt = responseAt;
    }
}
