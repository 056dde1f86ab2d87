// Stands in for the device's SMS provider (content://sms, android.provider.Telephony.Sms), which
// Robolectric lacks. Plain and small: one in-memory SQLite table of messages with the Telephony.Sms
// columns, answering sms, sms/<id> and the boxes sms/inbox, sms/sent, sms/draft (whose inserts take
// that box's type). No threads or conversations: thread_id is whatever the inserting app wrote.
package com.cytatec.mypa.device;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;

public class SmsProviderStandIn extends StandInProvider {

    private static final String AUTHORITY = "sms";
    private static final Uri CONTENT_URI = Uri.parse("content://sms");
    private static final int SMS = 1, SMS_ID = 2, INBOX = 3, SENT = 4, DRAFT = 5;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, null, SMS);
        MATCHER.addURI(AUTHORITY, "#", SMS_ID);
        MATCHER.addURI(AUTHORITY, "inbox", INBOX);
        MATCHER.addURI(AUTHORITY, "sent", SENT);
        MATCHER.addURI(AUTHORITY, "draft", DRAFT);
    }

    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, person INTEGER,"
                    + " date INTEGER, date_sent INTEGER DEFAULT 0, protocol INTEGER, read INTEGER DEFAULT 0,"
                    + " status INTEGER DEFAULT -1, type INTEGER, reply_path_present INTEGER, subject TEXT, body TEXT,"
                    + " service_center TEXT, locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1,"
                    + " error_code INTEGER DEFAULT 0, creator TEXT, seen INTEGER DEFAULT 0)",
        };
    }

    @Override
    protected Uri[] changeUris() {
        return new Uri[] {CONTENT_URI};
    }

    /** The row or box the URI names, as a condition with its argument. */
    private static String fixed(Uri uri) {
        switch (MATCHER.match(uri)) {
            case SMS:
                return null;
            case SMS_ID:
                return "_id = ?";
            case INBOX:
            case SENT:
            case DRAFT:
                return "type = ?";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static String[] fixedArgs(Uri uri) {
        switch (MATCHER.match(uri)) {
            case SMS_ID:
                return new String[] {uri.getLastPathSegment()};
            case INBOX:
                return new String[] {Integer.toString(Telephony.Sms.MESSAGE_TYPE_INBOX)};
            case SENT:
                return new String[] {Integer.toString(Telephony.Sms.MESSAGE_TYPE_SENT)};
            case DRAFT:
                return new String[] {Integer.toString(Telephony.Sms.MESSAGE_TYPE_DRAFT)};
            default:
                return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return query("sms", projection, fixed(uri), fixedArgs(uri), selection, selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues v = new ContentValues(values);
        if (fixed(uri) != null && MATCHER.match(uri) != SMS_ID) {
            v.put(Telephony.Sms.TYPE, Integer.parseInt(fixedArgs(uri)[0]));
        } else if (MATCHER.match(uri) == SMS_ID) {
            throw new IllegalArgumentException("Insert not supported on " + uri);
        }
        if (!v.containsKey(Telephony.Sms.DATE)) {
            v.put(Telephony.Sms.DATE, System.currentTimeMillis());
        }
        return ContentUris.withAppendedId(CONTENT_URI, insertRow("sms", v));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return change("sms", "sms", values, fixed(uri), fixedArgs(uri), selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return change("sms", "sms", null, fixed(uri), fixedArgs(uri), selection, selectionArgs);
    }
}
