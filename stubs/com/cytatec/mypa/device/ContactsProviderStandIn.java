// Stands in for the device's contacts provider (android.provider.ContactsContract, authority
// "com.android.contacts"), which Robolectric lacks. Plain and small: raw contacts, data rows and groups
// in an in-memory SQLite database; a contact is the set of raw contacts sharing a contact_id (a raw
// contact starts as its own contact; an aggregation exception KEEP_TOGETHER joins two). Its display
// name comes from the structured name row (a whole name is split into given, middle and family names,
// parts are joined into the whole), else the company, phone or e-mail row; the alternative name and
// sort key put the family name first; lookup keys are the contact's raw contact ids joined with ".";
// every contact is in the visible group; phone numbers match on their last 7 digits. Answers the
// URIs the app uses: contacts (id, lookup, filter, photo), raw_contacts, data (emails, phones and
// their filters), phone_lookup, groups, aggregation_exceptions. No display photos, no accounts'
// sync, no name lookup tables beyond simple LIKE matching.
package com.cytatec.mypa.device;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactsProviderStandIn extends StandInProvider {

    private static final int CONTACTS = 1, CONTACTS_ID = 2, CONTACTS_PHOTO = 3, LOOKUP = 4, LOOKUP_ID = 5,
            CONTACTS_FILTER = 6, CONTACTS_FILTER_ALL = 7, RAW = 10, RAW_ID = 11, DATA = 20, DATA_ID = 21,
            PHONES = 22, PHONES_ID = 23, PHONES_FILTER = 24, EMAILS = 25, EMAILS_ID = 26, EMAILS_FILTER = 27,
            PHONE_LOOKUP = 30, GROUPS = 40, GROUPS_ID = 41, AGG_EXCEPTIONS = 50;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String a = ContactsContract.AUTHORITY;
        MATCHER.addURI(a, "contacts", CONTACTS);
        MATCHER.addURI(a, "contacts/#", CONTACTS_ID);
        MATCHER.addURI(a, "contacts/#/photo", CONTACTS_PHOTO);
        MATCHER.addURI(a, "contacts/lookup/*", LOOKUP);
        MATCHER.addURI(a, "contacts/lookup/*/#", LOOKUP_ID);
        MATCHER.addURI(a, "contacts/filter", CONTACTS_FILTER_ALL);
        MATCHER.addURI(a, "contacts/filter/*", CONTACTS_FILTER);
        MATCHER.addURI(a, "raw_contacts", RAW);
        MATCHER.addURI(a, "raw_contacts/#", RAW_ID);
        MATCHER.addURI(a, "data", DATA);
        MATCHER.addURI(a, "data/#", DATA_ID);
        MATCHER.addURI(a, "data/phones", PHONES);
        MATCHER.addURI(a, "data/phones/#", PHONES_ID);
        MATCHER.addURI(a, "data/phones/filter/*", PHONES_FILTER);
        MATCHER.addURI(a, "data/emails", EMAILS);
        MATCHER.addURI(a, "data/emails/#", EMAILS_ID);
        MATCHER.addURI(a, "data/emails/filter/*", EMAILS_FILTER);
        MATCHER.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
        MATCHER.addURI(a, "groups", GROUPS);
        MATCHER.addURI(a, "groups/#", GROUPS_ID);
        MATCHER.addURI(a, "aggregation_exceptions", AGG_EXCEPTIONS);
    }

    private static String q(String s) {
        return "'" + s + "'";
    }

    private static final String NAME = q(StructuredName.CONTENT_ITEM_TYPE), PHONE = q(Phone.CONTENT_ITEM_TYPE),
            EMAIL = q(Email.CONTENT_ITEM_TYPE), ORG = q(Organization.CONTENT_ITEM_TYPE),
            PHOTO = q(Photo.CONTENT_ITEM_TYPE),
            GROUP = q(ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);

    /** A number with its separators removed. */
    private static String digitsSql(String column) {
        String s = column;
        for (String sep : new String[] {" ", "-", "(", ")", ".", "/", "+"}) {
            s = "REPLACE(" + s + ", '" + sep + "', '')";
        }
        return s;
    }

    /** The last 7 digits of a number: numbers match when these agree. */
    private static String minMatchSql(String column) {
        return "SUBSTR(" + digitsSql(column) + ", -7)";
    }

    static String minMatch(String number) {
        String digits = PhoneNumberUtils.normalizeNumber(number == null ? "" : number).replace("+", "");
        return digits.length() > 7 ? digits.substring(digits.length() - 7) : digits;
    }

    private static String firstData(String mimetype, String column) {
        return "(SELECT NULLIF(" + column + ", '') FROM data WHERE raw_contact_id = r._id AND mimetype = "
                + mimetype + " ORDER BY _id LIMIT 1)";
    }

    @Override
    protected String[] schema() {
        // The views name a contact from its lowest-id raw contact, and a raw contact from its
        // name, company, phone or e-mail row, with no nickname step. The platform also ranks
        // nickname and phonetic name, and it gives a joined contact the name from whichever raw
        // contact has the best-ranked source. So a joined contact whose first raw contact has only
        // an e-mail shows that e-mail here, but the other raw contact's full name on a device.
        return new String[] {
            "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                    + " account_name TEXT, account_type TEXT, data_set TEXT, sourceid TEXT,"
                    + " version INTEGER NOT NULL DEFAULT 1, dirty INTEGER NOT NULL DEFAULT 0,"
                    + " deleted INTEGER NOT NULL DEFAULT 0, aggregation_mode INTEGER NOT NULL DEFAULT 0,"
                    + " starred INTEGER NOT NULL DEFAULT 0, custom_ringtone TEXT,"
                    + " send_to_voicemail INTEGER NOT NULL DEFAULT 0, times_contacted INTEGER NOT NULL DEFAULT 0,"
                    + " last_time_contacted INTEGER, sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)",
            "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                    + " mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0,"
                    + " is_super_primary INTEGER NOT NULL DEFAULT 0, is_read_only INTEGER NOT NULL DEFAULT 0,"
                    + " data_version INTEGER NOT NULL DEFAULT 0,"
                    + " data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT,"
                    + " data8 TEXT, data9 TEXT, data10 TEXT, data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT,"
                    + " data15 TEXT, data_sync1 TEXT, data_sync2 TEXT, data_sync3 TEXT, data_sync4 TEXT)",
            "CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
                    + " data_set TEXT, sourceid TEXT, version INTEGER NOT NULL DEFAULT 1,"
                    + " dirty INTEGER NOT NULL DEFAULT 0, title TEXT, title_res INTEGER, notes TEXT, system_id TEXT,"
                    + " deleted INTEGER NOT NULL DEFAULT 0, group_visible INTEGER NOT NULL DEFAULT 0,"
                    + " should_sync INTEGER NOT NULL DEFAULT 1, auto_add INTEGER NOT NULL DEFAULT 0,"
                    + " favorites INTEGER NOT NULL DEFAULT 0, group_is_read_only INTEGER NOT NULL DEFAULT 0,"
                    + " sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)",
            // Each raw contact with its display name and its family-name-first form.
            "CREATE VIEW view_raw_contacts AS SELECT *, COALESCE(alt_name, display_name) AS display_name_alt"
                    + " FROM (SELECT r.*, COALESCE(" + firstData(NAME, "data1") + ", " + firstData(ORG, "data1")
                    + ", " + firstData(PHONE, "data1") + ", " + firstData(EMAIL, "data1") + ") AS display_name, "
                    + firstData(NAME, "data3 || COALESCE(', ' || NULLIF(data2, ''), '')") + " AS alt_name"
                    + " FROM raw_contacts r WHERE r.deleted = 0)",
            // A contact takes its name from its first raw contact.
            "CREATE VIEW view_contacts AS SELECT r.contact_id AS _id, r._id AS name_raw_contact_id,"
                    + " r.display_name AS display_name, r.display_name_alt AS display_name_alt,"
                    + " r.display_name COLLATE NOCASE AS sort_key, r.display_name_alt COLLATE NOCASE AS sort_key_alt,"
                    + " (SELECT group_concat(_id, '.') FROM raw_contacts WHERE contact_id = r.contact_id"
                    + " AND deleted = 0) AS lookup,"
                    + " (SELECT d._id FROM data d JOIN raw_contacts p ON d.raw_contact_id = p._id"
                    + " WHERE p.contact_id = r.contact_id AND p.deleted = 0 AND d.mimetype = " + PHOTO
                    + " LIMIT 1) AS photo_id, NULL AS photo_file_id, NULL AS photo_uri, NULL AS photo_thumb_uri,"
                    + " 1 AS in_visible_group, 1 AS in_default_directory, 0 AS is_user_profile,"
                    + " EXISTS (SELECT 1 FROM data d JOIN raw_contacts p ON d.raw_contact_id = p._id"
                    + " WHERE p.contact_id = r.contact_id AND p.deleted = 0 AND d.mimetype = " + PHONE
                    + ") AS has_phone_number, r.starred AS starred, r.custom_ringtone AS custom_ringtone,"
                    + " r.send_to_voicemail AS send_to_voicemail, r.times_contacted AS times_contacted,"
                    + " r.last_time_contacted AS last_time_contacted"
                    + " FROM view_raw_contacts r WHERE r._id = (SELECT MIN(_id) FROM raw_contacts"
                    + " WHERE contact_id = r.contact_id AND deleted = 0)",
            // Data rows with their raw contact's and contact's columns.
            "CREATE VIEW view_data AS SELECT d.*, r.contact_id AS contact_id, r.account_name AS account_name,"
                    + " r.account_type AS account_type, r.sourceid AS sourceid,"
                    + " r.aggregation_mode AS aggregation_mode, c.display_name AS display_name,"
                    + " c.display_name_alt AS display_name_alt, c.sort_key AS sort_key, c.sort_key_alt AS sort_key_alt,"
                    + " c.lookup AS lookup, c.photo_id AS photo_id, c.photo_uri AS photo_uri,"
                    + " c.photo_thumb_uri AS photo_thumb_uri, c.in_visible_group AS in_visible_group,"
                    + " c.has_phone_number AS has_phone_number, c.starred AS starred,"
                    + " c.times_contacted AS times_contacted, c.last_time_contacted AS last_time_contacted,"
                    + " CASE WHEN d.mimetype = " + GROUP + " THEN (SELECT sourceid FROM groups g"
                    + " WHERE g._id = d.data1) END AS group_sourceid"
                    + " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id"
                    + " JOIN view_contacts c ON c._id = r.contact_id WHERE r.deleted = 0",
            "CREATE VIEW view_phone_lookup AS SELECT contact_id AS _id, contact_id, _id AS data_id, lookup,"
                    + " display_name, photo_id, photo_uri, photo_thumb_uri, in_visible_group, has_phone_number,"
                    + " starred, times_contacted, last_time_contacted, data1 AS number, data2 AS type,"
                    + " data3 AS label, data4 AS normalized_number FROM view_data WHERE mimetype = " + PHONE,
            "CREATE VIEW view_raw AS SELECT _id, contact_id, account_name, account_type, data_set, sourceid,"
                    + " version, dirty, deleted, aggregation_mode, starred, custom_ringtone, send_to_voicemail,"
                    + " times_contacted, last_time_contacted, sync1, sync2, sync3, sync4,"
                    + " (SELECT display_name FROM view_raw_contacts v WHERE v._id = raw_contacts._id)"
                    + " AS display_name FROM raw_contacts",
        };
    }

    @Override
    protected Uri[] changeUris() {
        // Robolectric tells a change only to observers of the URI or of its ancestors, so the branches
        // observed are named; observers of the authority's root hear both.
        return new Uri[] {ContactsContract.Contacts.CONTENT_URI, ContactsContract.RawContacts.CONTENT_URI};
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        String last = uri.getLastPathSegment();
        switch (match) {
            case CONTACTS:
            case CONTACTS_FILTER_ALL:
                return query("view_contacts", projection, null, null, selection, selectionArgs, sortOrder);
            case CONTACTS_ID:
                return query("view_contacts", projection, "_id = ?", new String[] {last}, selection, selectionArgs, sortOrder);
            case LOOKUP:
            case LOOKUP_ID: {
                List<String> path = uri.getPathSegments();
                String id = Long.toString(lookupContact(path.get(2), match == LOOKUP_ID ? path.get(3) : null));
                return query("view_contacts", projection, "_id = ?", new String[] {id}, selection, selectionArgs, sortOrder);
            }
            case CONTACTS_FILTER:
                return query("view_contacts", projection,
                        "display_name LIKE ? OR display_name LIKE ? OR display_name_alt LIKE ?",
                        new String[] {last + "%", "% " + last + "%", last + "%"}, selection, selectionArgs, sortOrder);
            case CONTACTS_PHOTO:
                return query("view_data", projection, "contact_id = ? AND mimetype = " + PHOTO,
                        new String[] {uri.getPathSegments().get(1)}, selection, selectionArgs, sortOrder);
            case RAW:
                return query("view_raw", projection, null, null, selection, selectionArgs, sortOrder);
            case RAW_ID:
                return query("view_raw", projection, "_id = ?", new String[] {last}, selection, selectionArgs, sortOrder);
            case DATA:
                return query("view_data", projection, null, null, selection, selectionArgs, sortOrder);
            case DATA_ID:
            case PHONES_ID:
            case EMAILS_ID:
                return query("view_data", projection, "_id = ?", new String[] {last}, selection, selectionArgs, sortOrder);
            case PHONES:
                return query("view_data", projection, "mimetype = " + PHONE, null, selection, selectionArgs, sortOrder);
            case EMAILS:
                return query("view_data", projection, "mimetype = " + EMAIL, null, selection, selectionArgs, sortOrder);
            case PHONES_FILTER: {
                String digits = PhoneNumberUtils.normalizeNumber(last).replace("+", "");
                return query("view_data", projection, "mimetype = " + PHONE + " AND (" + digitsSql("data1")
                        + " LIKE ? OR display_name LIKE ? OR display_name LIKE ?)",
                        new String[] {digits.isEmpty() ? "-" : "%" + digits + "%", last + "%", "% " + last + "%"},
                        selection, selectionArgs, sortOrder);
            }
            case EMAILS_FILTER:
                return query("view_data", projection, "mimetype = " + EMAIL
                        + " AND (data1 LIKE ? OR display_name LIKE ? OR display_name LIKE ?)",
                        new String[] {last + "%", last + "%", "% " + last + "%"}, selection, selectionArgs, sortOrder);
            case PHONE_LOOKUP:
                return query("view_phone_lookup", projection, minMatchSql("number") + " = ?",
                        new String[] {minMatch(last)}, selection, selectionArgs, sortOrder);
            case GROUPS:
                return query("groups", projection, null, null, selection, selectionArgs, sortOrder);
            case GROUPS_ID:
                return query("groups", projection, "_id = ?", new String[] {last}, selection, selectionArgs, sortOrder);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * The contact with this id if its key still matches, else the contact now holding one of the raw
     * contacts the key names, else -1 (no rows). A key that is not of this form is refused.
     */
    private long lookupContact(String key, String id) {
        if (id != null) {
            Cursor c = db.rawQuery("SELECT _id FROM view_contacts WHERE _id = ? AND lookup = ?", new String[] {id, key});
            try {
                if (c.moveToFirst()) {
                    return c.getLong(0);
                }
            } finally {
                c.close();
            }
        }
        for (String part : key.split("\\.")) {
            if (!TextUtils.isDigitsOnly(part) || part.isEmpty()) {
                throw new IllegalArgumentException("Invalid lookup key: " + key);
            }
            Cursor c = db.rawQuery("SELECT contact_id FROM raw_contacts WHERE _id = ? AND deleted = 0", new String[] {part});
            try {
                if (c.moveToFirst()) {
                    return c.getLong(0);
                }
            } finally {
                c.close();
            }
        }
        return -1;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (MATCHER.match(uri)) {
            case RAW: {
                long id = insertRow("raw_contacts", values);
                // A new raw contact becomes a contact of its own, unless the values name a
                // contact_id. Raw contacts are never joined by matching names or numbers as the
                // platform's aggregator joins them; only aggregate() merges them.
                if (!values.containsKey("contact_id")) {
                    db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[] {id});
                }
                return ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, id);
            }
            case DATA:
            case PHONES:
            case EMAILS: {
                ContentValues v = new ContentValues(values);
                if (StructuredName.CONTENT_ITEM_TYPE.equals(v.getAsString("mimetype"))) {
                    completeName(v);
                }
                return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, insertRow("data", v));
            }
            case GROUPS:
                return ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI, insertRow("groups", values));
            default:
                throw new UnsupportedOperationException("Insert not supported on " + uri);
        }
    }

    /**
     * As the platform does: a name given whole is split into given, middle and family names, and a name
     * given in parts is joined into the display name.
     */
    private static void completeName(ContentValues v) {
        String display = v.getAsString(StructuredName.DISPLAY_NAME);
        String[] parts = {StructuredName.PREFIX, StructuredName.GIVEN_NAME, StructuredName.MIDDLE_NAME,
                StructuredName.FAMILY_NAME, StructuredName.SUFFIX};
        List<String> given = new ArrayList<>();
        for (String p : parts) {
            if (!TextUtils.isEmpty(v.getAsString(p))) {
                given.add(v.getAsString(p));
            }
        }
        if (TextUtils.isEmpty(display) && !given.isEmpty()) {
            v.put(StructuredName.DISPLAY_NAME, TextUtils.join(" ", given));
        } else if (!TextUtils.isEmpty(display) && given.isEmpty()) {
            // The split is by position alone, with no prefix or suffix lists as the platform uses.
            // "Dr. Jane Q. Doe" gives given "Dr.", middle "Jane Q." and family "Doe", where a
            // device would give prefix "Dr.", given "Jane", middle "Q." and family "Doe".
            String[] words = display.trim().split("\\s+");
            v.put(StructuredName.GIVEN_NAME, words[0]);
            if (words.length > 1) {
                v.put(StructuredName.FAMILY_NAME, words[words.length - 1]);
            }
            if (words.length > 2) {
                v.put(StructuredName.MIDDLE_NAME, TextUtils.join(" ", Arrays.copyOfRange(words, 1, words.length - 1)));
            }
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String last = uri.getLastPathSegment();
        switch (MATCHER.match(uri)) {
            case RAW:
                return change("raw_contacts", "raw_contacts", values, null, null, selection, selectionArgs);
            case RAW_ID:
                return change("raw_contacts", "raw_contacts", values, "_id = ?", new String[] {last}, selection, selectionArgs);
            // Data updates change only the data row; the platform also bumps the raw contact's
            // version and, for an app's change, sets its dirty flag.
            case DATA:
                return change("data", "view_data", values, null, null, selection, selectionArgs);
            case DATA_ID:
                return change("data", "view_data", values, "_id = ?", new String[] {last}, selection, selectionArgs);
            case GROUPS:
                return change("groups", "groups", values, null, null, selection, selectionArgs);
            case GROUPS_ID:
                return change("groups", "groups", values, "_id = ?", new String[] {last}, selection, selectionArgs);
            case AGG_EXCEPTIONS:
                return aggregate(values.getAsInteger(AggregationExceptions.TYPE),
                        values.getAsLong(AggregationExceptions.RAW_CONTACT_ID1),
                        values.getAsLong(AggregationExceptions.RAW_CONTACT_ID2));
            default:
                throw new UnsupportedOperationException("Update not supported on " + uri);
        }
    }

    /** KEEP_TOGETHER puts both raw contacts' contacts into one; KEEP_SEPARATE splits the second off. */
    private int aggregate(int type, long raw1, long raw2) {
        // No exception row is stored, so aggregation_exceptions cannot be queried here as it can
        // on the platform. TYPE_AUTOMATIC leaves the raw contacts as they are instead of
        // re-running aggregation. The count is 1 whether or not any row moved.
        String[] ids = {Long.toString(raw1), Long.toString(raw2)};
        if (type == AggregationExceptions.TYPE_KEEP_TOGETHER) {
            db.execSQL("UPDATE raw_contacts SET contact_id = (SELECT MIN(contact_id) FROM raw_contacts WHERE _id IN (?, ?))"
                    + " WHERE contact_id IN (SELECT contact_id FROM raw_contacts WHERE _id IN (?, ?))",
                    new Object[] {ids[0], ids[1], ids[0], ids[1]});
        } else if (type == AggregationExceptions.TYPE_KEEP_SEPARATE) {
            db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ? AND contact_id ="
                    + " (SELECT contact_id FROM raw_contacts WHERE _id = ?)", new Object[] {ids[1], ids[0]});
        }
        notifyChanged();
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String last = uri.getLastPathSegment();
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return deleteRaw("contact_id IN (SELECT _id FROM view_contacts" + (selection == null ? ")" : " WHERE " + selection + ")"), selectionArgs);
            case CONTACTS_ID:
                return deleteRaw("contact_id = ?", new String[] {last});
            case RAW:
                return deleteRaw(selection, selectionArgs);
            case RAW_ID:
                return deleteRaw(where("_id = ?", selection), args(new String[] {last}, selectionArgs));
            case DATA:
                return change("data", "view_data", null, null, null, selection, selectionArgs);
            case DATA_ID:
                return change("data", "view_data", null, "_id = ?", new String[] {last}, selection, selectionArgs);
            case GROUPS:
                return change("groups", "groups", null, null, null, selection, selectionArgs);
            case GROUPS_ID:
                return change("groups", "groups", null, "_id = ?", new String[] {last}, selection, selectionArgs);
            default:
                throw new UnsupportedOperationException("Delete not supported on " + uri);
        }
    }

    /** Removes raw contacts with their data rows. */
    private int deleteRaw(String selection, String[] selectionArgs) {
        // Rows are removed outright, with their data. For a caller that is not a sync adapter, the
        // platform only sets deleted to 1 and leaves the row for the sync adapter to purge.
        List<String> ids = new ArrayList<>();
        Cursor c = db.query("raw_contacts", new String[] {"_id"}, selection, selectionArgs, null, null, null);
        while (c.moveToNext()) {
            ids.add(c.getString(0));
        }
        c.close();
        if (ids.isEmpty()) {
            return 0;
        }
        String in = TextUtils.join(",", ids);
        db.delete("data", "raw_contact_id IN (" + in + ")", null);
        int n = db.delete("raw_contacts", "_id IN (" + in + ")", null);
        notifyChanged();
        return n;
    }

    /** No contact has a display photo: the caller falls back to the photo row. */
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // Every URI fails here, contacts/#/photo included, which the platform answers with the
        // thumbnail bytes from the contact's photo row.
        throw new FileNotFoundException("No display photo: " + uri);
    }
}
