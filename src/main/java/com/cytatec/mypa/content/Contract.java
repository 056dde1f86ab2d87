/*
 * Holds the local database schema and content URIs in one place. Each nested class that implements
 * BaseColumns names one table with its columns, a content URI under the authority
 * com.cytatec.mypa.content, and public static SQL_DROP and SQL_CREATE strings. getSchemaStatements
 * finds those classes by reflection, so any such class with both fields adds its table to the
 * statement list without being registered anywhere. MypaOrganization does not implement
 * BaseColumns, so it adds no table; it maps its own fields onto the generic columns of the
 * contacts Data table.
 */
package com.cytatec.mypa.content;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Final, with only static members; it is a holder of constants and is never instantiated.
 */
public final class Contract {

    /**
     * Collects statements by reflection over the nested classes. When dropFirst is true, each
     * table's DROP comes before its CREATE, so tables are rebuilt empty. When false, CREATE TABLE
     * IF NOT EXISTS leaves existing tables and their columns unchanged.
     */
    public static List<String> getSchemaStatements(boolean dropFirst) {
        List<String> statements = new ArrayList<>();
        try {
            // getDeclaredClasses returns classes in no set order, so the order of tables in the
            // list is not fixed; the schema declares no foreign keys, so creation order does not
            // matter.
            Class[] innerClasses = Contract.class.getDeclaredClasses();
            for (Class<?> innerClass : innerClasses) {
                // Only BaseColumns implementers are used, which is how MypaOrganization is
                // skipped. Example: for CallPool with dropFirst true the list gains "DROP TABLE IF
                // EXISTS call_pool", then its CREATE.
                if (BaseColumns.class.isAssignableFrom(innerClass)) {
                    if (dropFirst)
                        statements.add((String) innerClass.getField("SQL_DROP").get(null));
                    statements.add((String) innerClass.getField("SQL_CREATE").get(null));
                }
            }
        } catch (Exception e) {
            // Any failure, such as a BaseColumns class without SQL_DROP or SQL_CREATE, ends the
            // loop; the list built so far is still returned and the error is only logged.
            Log.e(Contract.class.getSimpleName(), e.getMessage());
        }
        return statements;
    }

    /**
     * Row data for the contacts provider's Data table: MIMETYPE tells these rows apart, and the
     * two fields reuse the generic DATA1 and DATA2 columns.
     */
    public static final class MypaOrganization {

        public static final String MIMETYPE = "mypa_organization";

        /**
         * Lookup key in DATA1 and entity id in DATA2; readers and writers must use this same
         * mapping.
         */
        public static final String FIELD_ENTITY_LOOKUP_KEY = ContactsContract.Data.DATA1;

        public static final String FIELD_ENTITY_ID = ContactsContract.Data.DATA2;
    }

    public static final class EmailMessage implements BaseColumns {

        public static final String TABLE_NAME = "email_message";
        public static final Uri URI = Uri.parse(
                ContentResolver.SCHEME_CONTENT +
                        "://com.cytatec.mypa.content/" + TABLE_NAME);

        public static final String FIELD_UID = "uid";
        public static final String FIELD_MAILBOX = "mailbox";
        /**
         * Flag columns here are INTEGER, since SQLite has no separate boolean type.
         */
        public static final String FIELD_DISABLED = "disabled";
        public static final String FIELD_FROM = "from_address";
        public static final String FIELD_TO = "to_address";
        public static final String FIELD_CC = "cc_address";
        public static final String FIELD_BCC = "bcc_address";
        public static final String FIELD_REPLY_TO = "reply_to_address";
        public static final String FIELD_SUBJECT = "subject";
        public static final String FIELD_DATE = "date";
        public static final String FIELD_CREATED_AT = "created_at";
        public static final String FIELD_IS_READ = "is_read";
        public static final String FIELD_IS_PRIORITY = "is_priority";
        public static final String FIELD_NEED_REPLY = "need_reply";
        public static final String FIELD_FOLLOW_UP = "follow_up";
        public static final String FIELD_BODY_SHORT = "body_short";

        public static final String SQL_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;

        /**
         * _ID is the BaseColumns name _id; declared INTEGER PRIMARY KEY it becomes SQLite's rowid,
         * so inserts that omit it get a new id. Columns appear in the order written in this
         * string.
         */
        public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
                + " ("
                + EmailMessage._ID + " INTEGER PRIMARY KEY," +
                EmailMessage.FIELD_UID + " TEXT," +
                EmailMessage.FIELD_MAILBOX + " TEXT," +
                EmailMessage.FIELD_DISABLED + " INTEGER," +
                EmailMessage.FIELD_FROM + " TEXT," +
                EmailMessage.FIELD_TO + " TEXT," +
                EmailMessage.FIELD_CC + " TEXT," +
                EmailMessage.FIELD_BCC + " TEXT," +
                EmailMessage.FIELD_REPLY_TO + " TEXT," +
                EmailMessage.FIELD_SUBJECT + " TEXT," +
                EmailMessage.FIELD_DATE + " INTEGER," +
                EmailMessage.FIELD_CREATED_AT + " INTEGER ," +
                EmailMessage.FIELD_IS_READ + " INTEGER ," +
                EmailMessage.FIELD_IS_PRIORITY + " INTEGER ," +
                EmailMessage.FIELD_NEED_REPLY + " INTEGER ," +
                EmailMessage.FIELD_FOLLOW_UP + " INTEGER ," +
                EmailMessage.FIELD_BODY_SHORT + " TEXT " +
                ");";
    }

    /**
     * Each message links to a contact by both lookup key and local id, like the other tables that
     * refer to contacts.
     */
    public static final class FacebookMessage implements BaseColumns {

        public static final String TABLE_NAME = "facebook_message";

        public static final Uri URI = Uri.parse(
                ContentResolver.SCHEME_CONTENT +
                        "://com.cytatec.mypa.content/" + TABLE_NAME);

        public static final String FIELD_FB_ID = "fb_id";
        public static final String FIELD_CONTACT_LOOKUP_KEY = "contact_lookup_key";
        public static final String FIELD_CONTACT_LOCAL_ID = "contact_local_id";
        public static final String FIELD_RECEIVED = "received";
        public static final String FIELD_DATE = "date";
        public static final String FIELD_CREATED_AT = "created_at";
        public static final String FIELD_MESSAGE = "message";

        public static final String SQL_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;

        public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
                + " ("
                + FacebookMessage._ID + " INTEGER PRIMARY KEY," +
                FacebookMessage.FIELD_FB_ID + " STRING," +
                FIELD_CONTACT_LOOKUP_KEY + " TEXT," +
                FIELD_CONTACT_LOCAL_ID + " INTEGER," +
                FIELD_RECEIVED + " INTEGER," +
                FIELD_DATE + " INTEGER," +
                FIELD_CREATED_AT + " INTEGER ," +
                FacebookMessage.FIELD_MESSAGE + " TEXT " +
                ");";
    }

    /**
     * Each row has a pool type, a call log id, a number and cached contact fields.
     */
    public static final class CallPool implements BaseColumns {

        public static final String TABLE_NAME = "call_pool";
        public static final String SQL_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;
        public static final Uri URI = Uri.parse(
                ContentResolver.SCHEME_CONTENT +
                        "://com.cytatec.mypa.content/" + TABLE_NAME);
        public static final String FIELD_POOL_TYPE = "pool_type";
        public static final String FIELD_CALL_LOG_ID = "call_log_id";
        public static final String FIELD_NORMALIZED_NUMBER = "normalized_number";
        /**
         * The column is named contact_id, not after the constant; queries must use the constant's
         * value.
         */
        public static final String FIELD_CACHED_CONTACT_ID = "contact_id";
        public static final String FIELD_CACHED_CONTACT_LOOKUP_KEY = "contact_lookup_key";
        public static final String FIELD_DATE = "date";
        /**
         * Column order here differs from the order the constants are declared in; code should read
         * columns by name.
         */
        public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
                + " ("
                + CallPool._ID + " INTEGER PRIMARY KEY ," +
                CallPool.FIELD_POOL_TYPE + " INTEGER ," +
                FIELD_CALL_LOG_ID + " INTEGER ," +
                FIELD_NORMALIZED_NUMBER + " TEXT ," +
                FIELD_DATE + " INTEGER ," +
                FIELD_CACHED_CONTACT_ID + " INTEGER ," +
                FIELD_CACHED_CONTACT_LOOKUP_KEY + " TEXT " +
                ");";
    }

    /**
     * Each row pairs a master_call_pool_id with a related call log id; no constraint is declared,
     * so the schema alone does not keep the master id pointing at an existing call_pool row.
     */
    public static final class CallPoolRelated implements BaseColumns {

        public static final String TABLE_NAME = "call_pool_related";
        public static final String SQL_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;
        public static final Uri URI = Uri.parse(
                ContentResolver.SCHEME_CONTENT +
                        "://com.cytatec.mypa.content/" + TABLE_NAME);
        public static final String FIELD_MASTER_CALL_POOL_ID = "master_call_pool_id";
        public static final String FIELD_RELATED_CALL_LOG_ID = "related_call_log_id";
        public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
                + " ("
                + CallPoolRelated._ID + " INTEGER PRIMARY KEY ," +
                CallPoolRelated.FIELD_MASTER_CALL_POOL_ID + " INTEGER ," +
                FIELD_RELATED_CALL_LOG_ID + " INTEGER " +
                ");";
    }

    /**
     * The table name, calendar_single_proposal, differs from the class name; queries go through
     * TABLE_NAME.
     */
    public static final class CalendarSingleRequest implements BaseColumns {

        public static final String TABLE_NAME = "calendar_single_proposal";

        public static final String SQL_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;

        public static final Uri URI = Uri.parse(
                ContentResolver.SCHEME_CONTENT +
                        "://com.cytatec.mypa.content/" + TABLE_NAME);

        public static final String FIELD_CONTACT_LOCAL_ID = "contact_local_id";
        public static final String FIELD_CONTACT_LOOKUP_KEY = "contact_lookup_key";
        public static final String FIELD_CONTACT_DISPLAY_NAME = "contact_display_name";
        public static final String FIELD_CONTACT_EMAIL = "contact_email";
        public static final String FIELD_EVENT_EMAIL_ID = "event_email_id";
        public static final String FIELD_EVENT_MAILBOX = "event_mailbox";
        public static final String FIELD_EVENT_TYPE = "event_type";
        public static final String FIELD_EVENT_LOCATION = "event_location";
        public static final String FIELD_EVENT_DTSTART = "event_dtstart";
        public static final String FIELD_EVENT_DTEND = "event_dtend";
        public static final String FIELD_EVENT_TITLE = "event_title";
        public static final String FIELD_EVENT_DESCRIPTION = "event_description";
        public static final String FIELD_EVENT_AVAILABILITY_TEXT = "event_availability_text";
        public static final String FIELD_CREATED_AT = "created_at";
        /**
         * Start and end are both stored as INTEGER columns, next to the contact and source email
         * fields.
         */
        public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
                + " ("
                + CalendarSingleRequest._ID + " INTEGER PRIMARY KEY ," +
                FIELD_CONTACT_LOCAL_ID + " INTEGER ," +
                FIELD_CONTACT_LOOKUP_KEY + " TEXT ," +
                FIELD_CONTACT_DISPLAY_NAME + " TEXT ," +
                FIELD_CONTACT_EMAIL + " TEXT ," +
                FIELD_EVENT_TYPE + " INTEGER ," +
                FIELD_EVENT_LOCATION + " TEXT ," +
                FIELD_EVENT_DTSTART + " INTEGER ," +
                FIELD_EVENT_DTEND + " INTEGER ," +
                FIELD_EVENT_TITLE + " TEXT ," +
                FIELD_EVENT_DESCRIPTION + " TEXT ," +
                FIELD_EVENT_AVAILABILITY_TEXT + " TEXT ," +
                FIELD_EVENT_EMAIL_ID + " INTEGER ," +
                FIELD_EVENT_MAILBOX + " TEXT ," +
                FIELD_CREATED_AT + " INTEGER " +
                ");";
    }

    /**
     * Compared with the single version it adds server_id, event_availability and event_duration
     * and has no start or end columns.
     */
    public static final class CalendarMultiRequest implements BaseColumns {

        public static final String TABLE_NAME = "calendar_multi_proposal";

        public static final String SQL_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;

        public static final Uri URI = Uri.parse(
                ContentResolver.SCHEME_CONTENT +
                        "://com.cytatec.mypa.content/" + TABLE_NAME);

        public static final String FIELD_SERVER_ID = "server_id";
        public static final String FIELD_CONTACT_LOCAL_ID = "contact_local_id";
        public static final String FIELD_CONTACT_LOOKUP_KEY = "contact_lookup_key";
        public static final String FIELD_CONTACT_DISPLAY_NAME = "contact_display_name";
        public static final String FIELD_CONTACT_EMAIL = "contact_email";
        public static final String FIELD_EVENT_EMAIL_ID = "event_email_id";
        public static final String FIELD_EVENT_MAILBOX = "event_mailbox";
        public static final String FIELD_EVENT_TYPE = "event_type";
        public static final String FIELD_EVENT_LOCATION = "event_location";
        public static final String FIELD_EVENT_TITLE = "event_title";
        public static final String FIELD_EVENT_DESCRIPTION = "event_description";
        public static final String FIELD_EVENT_AVAILABILITY = "event_availability";
        public static final String FIELD_EVENT_AVAILABILITY_TEXT = "event_availability_text";
        public static final String FIELD_EVENT_DURATION = "event_duration";
        public static final String FIELD_CREATED_AT = "created_at";
        public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
                + " ("
                + CalendarMultiRequest._ID + " INTEGER PRIMARY KEY ," +
                FIELD_SERVER_ID + " TEXT ," +
                FIELD_CONTACT_LOCAL_ID + " INTEGER ," +
                FIELD_CONTACT_LOOKUP_KEY + " TEXT ," +
                FIELD_CONTACT_DISPLAY_NAME + " TEXT ," +
                FIELD_CONTACT_EMAIL + " TEXT ," +
                FIELD_EVENT_EMAIL_ID + " INTEGER ," +
                FIELD_EVENT_MAILBOX + " TEXT ," +
                FIELD_EVENT_TYPE + " INTEGER ," +
                FIELD_EVENT_LOCATION + " TEXT ," +
                FIELD_EVENT_TITLE + " TEXT ," +
                FIELD_EVENT_DESCRIPTION + " TEXT ," +
                FIELD_EVENT_DURATION + " INTEGER ," +
                FIELD_EVENT_AVAILABILITY + " TEXT ," +
                FIELD_EVENT_AVAILABILITY_TEXT + " TEXT ," +
                FIELD_CREATED_AT + " INTEGER " +
                ");";
    }

    /**
     * Each row pairs two contacts, each stored by local id, lookup key and name, with an accuracy
     * score and a response.
     */
    public static final class DuplicateContacts implements BaseColumns {

        public static final String TABLE_NAME = "duplicate_contacts";

        public static final Uri URI = Uri.parse(
                ContentResolver.SCHEME_CONTENT +
                        "://com.cytatec.mypa.content/" + TABLE_NAME);

        public static final String FIELD_CONTACT1_LOCAL_ID = "contact1_local_id";
        public static final String FIELD_CONTACT1_LOOKUP_KEY = "contact1_lookup_key";
        public static final String FIELD_CONTACT1_NAME = "contact1_name";
        public static final String FIELD_CONTACT2_LOCAL_ID = "contact2_local_id";
        public static final String FIELD_CONTACT2_LOOKUP_KEY = "contact2_lookup_key";
        public static final String FIELD_CONTACT2_NAME = "contact2_name";
        /**
         * REAL column, so the accuracy is stored as a floating point number.
         */
        public static final String FIELD_ACCURACY = "accuracy";
        public static final String FIELD_ARE_ENTITIES = "are_entities";
        public static final String FIELD_CREATED_AT = "created_at";
        /**
         * response and response_at form the same answer pair used in invalid_emails.
         */
        public static final String FIELD_RESPONSE = "response";
        public static final String FIELD_RESPONSE_AT = "response_at";

        public static final String SQL_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;

        public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
                + " ("
                + DuplicateContacts._ID + " INTEGER PRIMARY KEY," +
                DuplicateContacts.FIELD_CONTACT1_LOCAL_ID + " INTEGER ," +
                DuplicateContacts.FIELD_CONTACT1_LOOKUP_KEY + " TEXT ," +
                DuplicateContacts.FIELD_CONTACT1_NAME + " TEXT ," +
                DuplicateContacts.FIELD_CONTACT2_LOCAL_ID + " INTEGER ," +
                DuplicateContacts.FIELD_CONTACT2_LOOKUP_KEY + " TEXT ," +
                DuplicateContacts.FIELD_CONTACT2_NAME + " TEXT ," +
                DuplicateContacts.FIELD_ACCURACY + " REAL ," +
                DuplicateContacts.FIELD_ARE_ENTITIES + " INTEGER ," +
                DuplicateContacts.FIELD_CREATED_AT + " INTEGER ," +
                DuplicateContacts.FIELD_RESPONSE + " INTEGER ," +
                DuplicateContacts.FIELD_RESPONSE_AT + " INTEGER " +
                ");";
    }

    /**
     * One row per flagged address, holding the contact, the address with its local id, an optional
     * server message and the response columns.
     */
    public static final class InvalidEmails implements BaseColumns {

        public static final String TABLE_NAME = "invalid_emails";

        public static final Uri URI = Uri.parse(
                ContentResolver.SCHEME_CONTENT +
                        "://com.cytatec.mypa.content/" + TABLE_NAME);

        public static final String FIELD_CONTACT_LOCAL_ID = "contact_local_id";
        public static final String FIELD_CONTACT_LOOKUP_KEY = "contact_lookup_key";
        public static final String FIELD_CONTACT_DISPLAY_NAME = "contact_display_name";
        /**
         * TEXT and may be empty.
         */
        public static final String FIELD_SERVER_MESSAGE = "server_message";
        public static final String FIELD_ADDRESS_LOCAL_ID = "address_local_id";
        public static final String FIELD_ADDRESS = "address";
        public static final String FIELD_CREATED_AT = "created_at";
        public static final String FIELD_RESPONSE = "response";
        public static final String FIELD_RESPONSE_AT = "response_at";

        public static final String SQL_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;

        public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
                + " ("
                + InvalidEmails._ID + " INTEGER PRIMARY KEY," +
                InvalidEmails.FIELD_CONTACT_LOCAL_ID + " INTEGER ," +
                InvalidEmails.FIELD_CONTACT_LOOKUP_KEY + " TEXT ," +
                InvalidEmails.FIELD_CONTACT_DISPLAY_NAME + " TEXT ," +
                InvalidEmails.FIELD_SERVER_MESSAGE + " TEXT ," +
                InvalidEmails.FIELD_ADDRESS_LOCAL_ID + " INTEGER ," +
                InvalidEmails.FIELD_ADDRESS + " TEXT ," +
                InvalidEmails.FIELD_CREATED_AT + " INTEGER ," +
                InvalidEmails.FIELD_RESPONSE + " INTEGER ," +
                InvalidEmails.FIELD_RESPONSE_AT + " INTEGER " +
                ");";
    }
}
