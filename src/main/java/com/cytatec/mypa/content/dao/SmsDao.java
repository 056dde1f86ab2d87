/*
 * Reads text messages from the system SMS provider for a contact by matching each message's
 * address against the contact's phone numbers and, for an entity contact, those of its linked
 * contacts. queryByContact builds the phone list, queryByPhones turns it into an OR selection, and
 * readEntry maps each row of the resulting cursor to an SmsEntry.
 */
package com.cytatec.mypa.content.dao;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.cytatec.mypa.content.bean.SmsEntry;
import com.cytatec.mypa.content.contact.Contact;
import com.cytatec.mypa.content.contact.Phone;
import com.cytatec.mypa.util.FormatUtils;

import java.util.ArrayList;
import java.util.List;

public final class SmsDao {

    /**
     * Besides the provider columns, the projection adds two constant expressions, weight -1 and
     * sms_type 0, which readEntry does not read.
     */
    private static String[] projection = new String[]{
            "_id",
            "address",
            "date",
            "body",
            "read",
            "type",
            "-1 AS weight",
            "0 AS sms_type"
    };

    private ContentResolver resolver;

    public SmsDao(Context context) {
        resolver = context.getContentResolver();
    }

    private Uri smsUri() {
        return Uri.parse("content://sms/");
    }

    public Cursor queryByContact(final Contact contact) {

        List<Phone> phones = new ArrayList<>();
        phones.addAll(contact.getPhones());

        if (contact.isEntity()) {

            /* append the related contacts phones numbers */

            ContactDataStore ds = new ContactDataStore(resolver, true);
            for (Contact related : ds.loadLinkedContacts(contact))
                phones.addAll(related.getPhones());
        }

        return queryByPhones(phones);
    }

    private Cursor queryByPhones(List<Phone> phones) {

        List<String> clauses = new ArrayList<>();
        List<String> selectionArgs = new ArrayList<>();

        for (Phone p : phones) {

            /* longer numbers are matched by suffix to ignore prefixes */
            boolean like = FormatUtils.normalizePhoneNumber(p.getNumber()).length() > 5;

            // Each phone adds two clauses, one for the number as given and one for its normalized
            // form. When the normalized form is longer than 5 characters, both clauses use LIKE
            // with a leading %, so any address ending in that text matches; shorter numbers need
            // an exact match.
            clauses.add("address" + (like ? " LIKE " : " = ") + " ? ");
            selectionArgs.add((like ? "%" : "") + p.getNumber());

            clauses.add("address" + (like ? " LIKE " : " = ") + " ? ");
            selectionArgs.add((like ? "%" : "") + FormatUtils.normalizePhoneNumber(p.getNumber()));
        }

        // An empty phone list returns null rather than a cursor, so callers must check for null.
        // Otherwise clauses is never empty.
        if (phones.isEmpty()) {
            return null;
        } else {
            return resolver.query(smsUri(), projection, TextUtils.join(" OR ", clauses), selectionArgs.toArray(new String[selectionArgs.size()]), "date DESC");
        }
    }

    /**
     * Reads the provider columns by name, keeping type and read as raw integers.
     */
    public SmsEntry readEntry(Cursor cursor) {

        SmsEntry entry = new SmsEntry();
        entry.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        entry.setAddress(cursor.getString(cursor.getColumnIndex("address")));
        entry.setDate(cursor.getLong(cursor.getColumnIndex("date")));
        entry.setType(cursor.getInt(cursor.getColumnIndex("type")));
        entry.setBody(cursor.getString(cursor.getColumnIndex("body")));
        entry.setRead(cursor.getInt(cursor.getColumnIndex("read")));
        return entry;
    }
}
