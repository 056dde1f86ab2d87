package com.cytatec.mypa.content.contact;

import com.google.gson.annotations.Expose;

/**
 * A note data row of a contact. localId is the data row's _id, used to update the note.
 */
public class Note {

    @Expose
    private long localId;
    public long getLocalId() {
        return localId;
    }
    public void setLocalId(long localId) {
        this.localId = localId;
    }

    @Expose
    private String note;
    public String getNote() {
        return note;
    }
    public void setNote(String note) {
        this.note = note;
    }
}
