/*
 * Wraps ContactDataStore lookups so a caller gets a list of contacts through a result callback.
 * loadContacts picks exactly one query from the stored selectors, and every path builds the data
 * store with the includeHidden setting. The protected fields let subclasses run follow-up queries
 * with the same context and hidden-contact setting.
 */
package com.cytatec.mypa.content.async;

import android.content.Context;

import com.cytatec.mypa.content.contact.Contact;
import com.cytatec.mypa.content.dao.ContactDataStore;

import java.util.ArrayList;
import java.util.List;

import egle.android.util.CallbackAsyncTask;

/**
 * Loads contacts in the background by one selector. The first non-null selector among contactId,
 * email and phoneNumber decides the query, and any later ones are ignored. If all three are null,
 * every contact is loaded.
 */
public class ContactListTask extends CallbackAsyncTask<List<Contact>> {

    protected boolean includeHidden;
    private Long contactId;
    private String email;
    private String phoneNumber;
    protected Context context;

    @Override
    protected List<Contact> doInBackground(Void... params) {
        return loadContacts(params);
    }

    /**
     * Shortcut for an id lookup that includes hidden contacts. With a null id, every selector is
     * null and all contacts are loaded.
     */
    public ContactListTask(Long contactId, Context context, ResultCallback<List<Contact>> callback) {
        this(true, contactId, null, null, context, callback);
    }

    public ContactListTask(boolean includeHidden, Long contactId, String email, String phoneNumber, Context context, ResultCallback<List<Contact>> callback) {
        super(callback);
        this.includeHidden = includeHidden;
        this.contactId = contactId;
        this.email = email;
        this.phoneNumber = phoneNumber;
        this.context = context;
    }

    /**
     * Returns an empty list when the task is cancelled or when the id matches no contact. For the
     * email, phone and all-contacts paths, the list is whatever the data store returns.
     */
    protected List<Contact> loadContacts(Void... params){
        List<Contact> contacts = new ArrayList<>();
        if (isCancelled())
            return contacts;
        ContactDataStore cs = new ContactDataStore(context, this.includeHidden);
        if (contactId != null) {
            Contact contact = cs.loadContactById(contactId);
            if (contact != null)
                contacts.add(contact);
        }
        else if (email != null) {
            contacts = cs.loadContactsByEmail(email);
        } else if (phoneNumber != null) {
            contacts = cs.loadContactsByPhone(phoneNumber);
        } else {
            contacts = cs.loadAllContacts();
        }
        return contacts;
    }
}
