package com.cytatec.mypa.content.async;

import android.content.Context;

import com.cytatec.mypa.content.contact.Contact;
import com.cytatec.mypa.content.dao.ContactDataStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads contacts like ContactListTask and, when exactly one contact is found,
 * attaches its linked organizations to it.
 */
public class ContactWithOrganizationsTask extends ContactListTask {

    /**
     * Hidden contacts are included, as in the single-id ContactListTask constructor.
     */
    public ContactWithOrganizationsTask(Long contactId, Context context, ResultCallback<List<Contact>> callback) {
        this(true, contactId, context, callback);
    }

    public ContactWithOrganizationsTask(boolean includeHidden, Long contactId, Context context, ResultCallback<List<Contact>> callback) {
        // E-mail and phone number are always null here. The list therefore comes from
        // contactId, or holds all contacts when contactId is null.
        super(includeHidden, contactId, null, null, context, callback);
    }

    @Override
    protected List<Contact> loadContacts(Void... params){
        List<Contact> contacts = new ArrayList<>();
        if (isCancelled())
            return contacts;

        contacts = super.loadContacts(params);
        // a single contact was found: attach its linked organizations
        if (contacts.size()==1){
            ContactDataStore cs = new ContactDataStore(this.context, this.includeHidden);
            List<Contact> companies = cs.queryLinkedContacts(contacts.get(0).getLocalId());
            contacts.get(0).setMypaOrganizations(companies);
        }
        return contacts;
    }
}
