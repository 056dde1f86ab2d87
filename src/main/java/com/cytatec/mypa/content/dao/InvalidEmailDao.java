/*
 * Stores email addresses flagged as invalid, each tied to a contact's address row, and records the
 * user's answer about them. Entries are created without a response. queryByContactId and
 * queryUnanswered return only entries that are still unanswered, and updateResponse sets the
 * answer and its time. deleteFromContacts removes the matching address from the system contacts
 * provider in one batch operation.
 */
package com.cytatec.mypa.content.dao;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;

import com.cytatec.mypa.content.Contract;
import com.cytatec.mypa.content.bean.InvalidEmail;
import com.cytatec.mypa.content.contact.Contact;

import java.util.ArrayList;

public class InvalidEmailDao extends ContentDao {

    /**
     * The trailing 1 AS weight is a constant expression, not a stored column, and readInvalidEmail
     * ignores it.
     */
    private static String[] projection;

    static {
        projection = new String[]{
                "_id",
                "address",
                "address_local_id",
                "contact_local_id",
                "contact_lookup_key",
                "contact_display_name",
                "server_message",
                "response",
                "response_at",
                "created_at",
                "1 AS weight"
        };
    }

    public InvalidEmailDao(Context context) {
        super(context);
    }

    /**
     * Only response and response_at are written, so other fields of the bean are not saved.
     * response_at is the time of this call, not a value taken from the bean.
     */
    public int updateResponse(InvalidEmail ent) {
        ContentValues values = new ContentValues();
        values.put("response", ent.getResponse());
        values.put("response_at", System.currentTimeMillis());
        return resolver.update(buildEntryUri(ent.getId()), values, null, null);
    }

    public Cursor queryByContact(Contact contact) {
        return queryByContactId(contact.getLocalId());
    }

    /**
     * Returns only unanswered entries, newest first. Once updateResponse has stored a response,
     * the entry no longer appears here.
     */
    public Cursor queryByContactId(long contactId) {

        return resolver.query(contentUri(), projection,
                "contact_local_id = ? AND response IS NULL ",
                new String[]{
                        Long.toString(contactId)
                },
                "created_at DESC");
    }

    /**
     * Covers all contacts and sorts oldest first, the reverse of the per-contact order.
     */
    public Cursor queryUnanswered() {

        return resolver.query(contentUri(), projection,
                "response IS NULL ",
                null,
                "created_at ASC");
    }

    /**
     * Deletes the contacts-provider Data row whose _id is address_local_id, meaning the address
     * row and not the whole contact. Returns false when the batch fails.
     */
    public boolean deleteFromContacts(InvalidEmail ent) {

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                .withSelection(ContactsContract.Data._ID + " = ? ", new String[]{String.valueOf(ent.getAddressLocalId())})
                .build());

        // A failed batch is logged and reported as false, so no exception reaches the caller.
        try {
            resolver.applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (RemoteException | OperationApplicationException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    protected Uri contentUri() {
        return Contract.InvalidEmails.URI;
    }

    @Override
    protected ContentValues toValues(Object o) {
        // The cast selects the typed toValues overload below; without it, the call would resolve
        // to this same method again.
        return toValues((InvalidEmail) o);
    }

    @Override
    public Object fromCursor(Cursor cursor) {
        return readInvalidEmail(cursor);
    }

    public InvalidEmail readInvalidEmail(Cursor cursor) {

        InvalidEmail entry = new InvalidEmail();
        entry.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        entry.setContactLocalId(cursor.getLong(cursor.getColumnIndex("contact_local_id")));
        entry.setContactLookupKey(cursor.getString(cursor.getColumnIndex("contact_lookup_key")));
        entry.setContactDisplayName(cursor.getString(cursor.getColumnIndex("contact_display_name")));
        entry.setServerMessage(cursor.getString(cursor.getColumnIndex("server_message")));
        entry.setAddressLocalId(cursor.getLong(cursor.getColumnIndex("address_local_id")));
        entry.setAddress(cursor.getString(cursor.getColumnIndex("address")));
        entry.setCreatedAt(cursor.getLong(cursor.getColumnIndex("created_at")));
        // response is stored as an integer, and only a stored 1 reads as true.
        entry.setResponse(cursor.getInt(cursor.getColumnIndex("response")) == 1);
        entry.setResponseAt(cursor.getLong(cursor.getColumnIndex("response_at")));

        return entry;
    }

    /**
     * Builds values for a new entry. response and response_at are left out, so a fresh entry stays
     * unanswered until updateResponse runs. created_at comes from the bean when it is set, and is
     * the current time otherwise.
     */
    protected ContentValues toValues(InvalidEmail ent) {

        ContentValues values = new ContentValues();
        values.put("contact_local_id", ent.getContactLocalId());
        values.put("contact_lookup_key", ent.getContactLookupKey());
        values.put("contact_display_name", ent.getContactDisplayName());
        values.put("server_message", ent.getServerMessage());
        values.put("address_local_id", ent.getAddressLocalId());
        values.put("address", ent.getAddress());

        if (ent.getCreatedAt() == null) values.put("created_at", System.currentTimeMillis());
        else values.put("created_at", ent.getCreatedAt());

        return values;
    }
}
