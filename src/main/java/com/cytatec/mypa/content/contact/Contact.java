package com.cytatec.mypa.content.contact;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.cytatec.mypa.util.FormatUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A contact of the Contacts provider with its data rows. contactType is 1 for a person and 2 for
 * an entity (a member of the MYPA group). Every collection starts empty and is never null, also
 * when Gson leaves a key out, so callers add to the getters' results directly.
 */
public class Contact {

    public Contact() {
    }

    /**
     * Builds an unsaved contact: name becomes its structured name, and each non-null value one
     * data row. A group row id puts it in that group. The display name is left unset.
     */
    public Contact(String name, String phoneNumber, String emailAddress, String noteText, Long groupRowId) {
        StructuredName structuredName = new StructuredName();
        structuredName.setDisplayName(name);
        structuredNames.add(structuredName);
        if (phoneNumber != null) {
            Phone phone = new Phone();
            phone.setNumber(phoneNumber);
            phone.setNormalizedNumber(FormatUtils.normalizePhoneNumber(phoneNumber));
            phones.add(phone);
        }
        if (emailAddress != null) {
            Email email = new Email();
            email.setAddress(emailAddress);
            emails.add(email);
        }
        if (noteText != null) {
            Note note = new Note();
            note.setNote(noteText);
            notes.add(note);
        }
        if (groupRowId != null) {
            GroupMembership membership = new GroupMembership();
            membership.setGroupRowId(groupRowId);
            groupMemberships.add(membership);
        }
    }

    /**
     * The aggregated contact id. Null for a contact that is not stored.
     */
    @Expose
    private Long localId;
    public Long getLocalId() {
        return localId;
    }
    public void setLocalId(long localId) {
        this.localId = localId;
    }

    @Expose
    private String lookupKey;
    public String getLookupKey() {
        return lookupKey;
    }
    public void setLookupKey(String lookupKey) {
        this.lookupKey = lookupKey;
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
    private Integer contactType;
    public Integer getContactType() {
        return contactType;
    }
    public void setContactType(int contactType) {
        this.contactType = contactType;
    }

    public boolean isPerson() {
        return contactType != null && contactType == 1;
    }

    public boolean isEntity() {
        return contactType != null && contactType == 2;
    }

    @Expose
    private Set<StructuredName> structuredNames = new LinkedHashSet<>();
    public Set<StructuredName> getStructuredNames() {
        return structuredNames;
    }

    @Expose
    private Set<Phone> phones = new LinkedHashSet<>();
    public Set<Phone> getPhones() {
        return phones;
    }

    @Expose
    private List<Email> emails = new ArrayList<>();
    public List<Email> getEmails() {
        return emails;
    }

    @Expose
    private Set<StructuredPostal> structuredPostals = new LinkedHashSet<>();
    public Set<StructuredPostal> getStructuredPostals() {
        return structuredPostals;
    }

    /**
     * The formatted postal addresses, in the order of getStructuredPostals. Empty ones are left
     * out.
     */
    public List<String> getAllAddress() {
        List<String> addresses = new ArrayList<>();
        for (StructuredPostal postal : structuredPostals) {
            if (!TextUtils.isEmpty(postal.getFormattedAddress())) {
                addresses.add(postal.getFormattedAddress());
            }
        }
        return addresses;
    }

    @Expose
    private List<Note> notes = new ArrayList<>();
    public List<Note> getNotes() {
        return notes;
    }

    @Expose
    private Set<Organization> organizations = new LinkedHashSet<>();
    public Set<Organization> getOrganizations() {
        return organizations;
    }

    /**
     * For a person, the entities it is linked to by mypa_organization rows.
     */
    @Expose
    private List<Contact> mypaOrganizations = new ArrayList<>();
    public List<Contact> getMypaOrganizations() {
        return mypaOrganizations;
    }
    public void setMypaOrganizations(List<Contact> mypaOrganizations) {
        this.mypaOrganizations = mypaOrganizations;
    }

    @Expose
    private Set<GroupMembership> groupMemberships = new LinkedHashSet<>();
    public Set<GroupMembership> getGroupMemberships() {
        return groupMemberships;
    }
    public void setGroupMemberships(Set<GroupMembership> groupMemberships) {
        this.groupMemberships = groupMemberships;
    }

    /**
     * For an entity sent by the server, the contacts to link to it.
     */
    @Expose
    private List<Member> members = new ArrayList<>();
    public List<Member> getMembers() {
        return members;
    }

    /**
     * Two contacts are equal when they have the same local id. Unsaved contacts equal only
     * themselves.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof Contact) || localId == null)
            return false;
        return localId.equals(((Contact) obj).getLocalId());
    }

    @Override
    public int hashCode() {
        return localId != null ? localId.hashCode() : System.identityHashCode(this);
    }
}
