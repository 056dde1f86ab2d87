package com.cytatec.mypa.content.contact;

import com.google.gson.annotations.Expose;

/**
 * A contact the server found to belong to an entity, given by its local contact id.
 */
public class Member {

    @Expose
    private long contactLocalId;
    public long getContactLocalId() {
        return contactLocalId;
    }
}
