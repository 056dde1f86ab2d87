package com.cytatec.mypa.content.contact;

import com.google.gson.annotations.Expose;

/**
 * A group membership data row of a contact. Memberships are equal when their group row ids are.
 */
public class GroupMembership {

    @Expose
    private long groupRowId;
    public long getGroupRowId() {
        return groupRowId;
    }
    public void setGroupRowId(long groupRowId) {
        this.groupRowId = groupRowId;
    }

    @Expose
    private String groupSourceId;
    public void setGroupSourceId(String groupSourceId) {
        this.groupSourceId = groupSourceId;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof GroupMembership && ((GroupMembership) obj).getGroupRowId() == groupRowId;
    }

    @Override
    public int hashCode() {
        return (int) (groupRowId ^ (groupRowId >>> 32));
    }
}
