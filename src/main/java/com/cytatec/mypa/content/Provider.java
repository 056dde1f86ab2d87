/*
 * Exposes the app's SQLite tables to content resolvers under the authority
 * "com.cytatec.mypa.content". A static UriMatcher maps each table URI, and most "/#" row URIs, to
 * a numeric code. getType turns that code into a MIME string whose last dot-separated segment is
 * the table name, and getTableName uses it for every insert, query, update and delete. The
 * database is opened once in onCreate and shared by every call. Writes that change rows notify
 * observers of the URI, and query cursors register for those notifications.
 */
package com.cytatec.mypa.content;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * ContentProvider
 *
 * This ContentProvider wraps the SQLiteDatabase.
 */
public class Provider extends ContentProvider {
    /**
     * Table URIs use codes ending in 0 and row URIs codes ending in 1. call_pool_related has only
     * a table URI (70).
     */
    private static UriMatcher uriMatcher; // used to determine from the URI which table is used
    /**
     * Set in onCreate, and it stays null if opening the database fails.
     */
    private SQLiteDatabase database;      // database

    static { // initialize uriMatcher
        // match returns NO_MATCH for any URI not registered below.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        uriMatcher.addURI("com.cytatec.mypa.content", "duplicate_contacts", 10);
        // "#" matches only a numeric segment, so a row URI always ends in digits.
        uriMatcher.addURI("com.cytatec.mypa.content", "duplicate_contacts/#", 11);

        uriMatcher.addURI("com.cytatec.mypa.content", "email_message", 30);
        uriMatcher.addURI("com.cytatec.mypa.content", "email_message/#", 31);

        uriMatcher.addURI("com.cytatec.mypa.content", "invalid_emails", 40);
        uriMatcher.addURI("com.cytatec.mypa.content", "invalid_emails/#", 41);

        uriMatcher.addURI("com.cytatec.mypa.content", "call_pool", 60);
        uriMatcher.addURI("com.cytatec.mypa.content", "call_pool/#", 61);
        uriMatcher.addURI("com.cytatec.mypa.content", "call_pool_related", 70);

        uriMatcher.addURI("com.cytatec.mypa.content", "calendar_single_proposal", 80);
        uriMatcher.addURI("com.cytatec.mypa.content", "calendar_single_proposal/#", 81);

        uriMatcher.addURI("com.cytatec.mypa.content", "calendar_multi_proposal", 90);
        uriMatcher.addURI("com.cytatec.mypa.content", "calendar_multi_proposal/#", 91);

        uriMatcher.addURI("com.cytatec.mypa.content", "facebook_message", 100);
        uriMatcher.addURI("com.cytatec.mypa.content", "facebook_message/#", 101);
    }

    public Provider() {
    }

    @Override
    @SuppressWarnings("EmptyCatchBlock")
    public boolean onCreate() {
        DatabaseHelper dbHelper = new DatabaseHelper(getContext());
        boolean success;

        try {
            // Opening the writable database here is what runs DatabaseHelper's onCreate or
            // onUpgrade, at provider startup.
            database = dbHelper.getWritableDatabase();
            success = true;
        } catch (Exception e) {
            success = false;
        }

        return success;
    }

    @Override
    public String getType(Uri uri) {
        String type = null;

        // Table and row codes share one "vnd.android.cursor.dir" type. An unmatched URI falls
        // through every case and returns null.
        switch (uriMatcher.match(uri)) {
            case 10:
            case 11:
                type = "vnd.android.cursor.dir/vnd.com.cytatec.mypa.content.duplicate_contacts";
                break;

            case 30:
            case 31:
                type = "vnd.android.cursor.dir/vnd.com.cytatec.mypa.content.email_message";
                break;

            case 40:
            case 41:
                type = "vnd.android.cursor.dir/vnd.com.cytatec.mypa.content.invalid_emails";
                break;


            case 60:
            case 61:
                type = "vnd.android.cursor.dir/vnd.com.cytatec.mypa.content.call_pool";
                break;

            case 70:
                type = "vnd.android.cursor.dir/vnd.com.cytatec.mypa.content.call_pool_related";
                break;

            case 80:
            case 81:
                type = "vnd.android.cursor.dir/vnd.com.cytatec.mypa.content.calendar_single_proposal";
                break;

            case 90:
            case 91:
                type = "vnd.android.cursor.dir/vnd.com.cytatec.mypa.content.calendar_multi_proposal";
                break;

            case 100:
            case 101:
                type = "vnd.android.cursor.dir/vnd.com.cytatec.mypa.content.facebook_message";
                break;
        }

        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri resultUri = null;

        long rowId = insertRow(uri, values);
        // SQLiteDatabase.insert returns -1 on failure, in which case nothing is notified and null
        // is returned. For example, row 5 inserted through .../email_message gives
        // .../email_message/5.
        if (rowId != -1) {
            getContext().getContentResolver().notifyChange(uri, null);
            resultUri = ContentUris.withAppendedId(uri, rowId);
        }

        return resultUri;
    }

    private long insertRow(Uri uri, ContentValues values) {
        return database.insert(getTableName(uri), null, values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int uriType = uriMatcher.match(uri);

        // Working copies let the defaults below replace only what the caller left null.
        String want_sort_order = sortOrder;
        String want_selection = selection;

        // table and single-row URIs default to sorting by _id ASC;
        // single-row URIs also restrict the selection to the row id
        switch (uriType) {
            case 10: // duplicate_contacts
            case 30: // email_message
            case 40: // invalid_emails
            case 60: // call_pool
            case 80: // calendar_single_proposal
            case 90: // calendar_multi_proposal
            case 100: // facebook_message

                // A sort order from the caller always wins; only a null one becomes "_id ASC".
                if (sortOrder == null)
                    want_sort_order = "_id ASC";
                break;

            case 11: // duplicate_contacts
            case 31: // email_message
            case 41: // invalid_emails
            case 61: // call_pool
            case 91: // calendar_multi_proposal
            case 81: // calendar_single_proposal
            case 101: // facebook_message

                // For example, .../email_message/7 with selection "read=1" gives "read=1 AND (
                // _id=7 ) ". Code 70 and unmatched URIs skip both cases and keep the caller's
                // values.
                String tmp_selection = "_id=" + uri.getLastPathSegment();
                want_selection = selection != null ? (selection + " AND ( " + tmp_selection + " ) ") : tmp_selection;

                if (sortOrder == null)
                    want_sort_order = "_id ASC";
                break;
        }

        return queryTable(uri, projection, want_selection, selectionArgs, want_sort_order);
    }

    private Cursor queryTable(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String tableName = getTableName(uri);

        // The true argument makes this a SELECT DISTINCT, with no grouping or limit.
        Cursor cursor = database.query(true, tableName, projection, selection, selectionArgs, null, null, sortOrder, null);
        if (cursor != null) { // make cursor a "observed" object (notifyChange)
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count;
        int uriType = uriMatcher.match(uri);

        switch (uriType) {
            case 30: // email_message
            case 100: // facebook_message
                // Only these two table URIs update with the caller's selection. Every other URI is
                // treated as a single row: its last path segment is bound as the _id value, and
                // the caller's selection is ignored.
                count = database.update(getTableName(uri), values, selection, selectionArgs);
                break;

            default:
                count = updateRow(uri.getLastPathSegment(), values, uri);
        }

        // Observers are notified only when at least one row changed.
        if (count > 0)
            getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    private int updateRow(String rowId, ContentValues values, Uri uri) {
        String where = "_id = ? ";
        // The id is passed as a bound argument instead of being joined into the SQL text.
        String[] whereArgs = {rowId};

        return database.update(getTableName(uri), values, where, whereArgs);
    }

    // the table name is the last dot-separated part of the MIME type
    private String getTableName(Uri uri) {
        // Because the table name comes from getType, a new table needs a getType case as well as a
        // UriMatcher entry.
        String type = getType(uri);
        // For example, ".../vnd.com.cytatec.mypa.content.call_pool_related" gives
        // "call_pool_related".
        return type.substring(type.lastIndexOf(".") + 1);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count;
        int uriType = uriMatcher.match(uri);

        switch (uriType) {
            case 30: // email_message
            case 70: // call_pool_related
            case 100: // facebook_message
                // For these three table URIs the caller's selection is used as is, and a null
                // selection deletes every row. Other URIs delete only the row whose _id equals the
                // last path segment.
                count = database.delete(getTableName(uri), selection, selectionArgs);
                break;

            default:
                count = deleteRow(uri.getLastPathSegment(), uri);
        }

        if (count > 0)
            getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    private int deleteRow(String rowId, Uri uri) {
        String where = "_id = ? ";
        String[] whereArgs = {rowId};

        return database.delete(getTableName(uri), where, whereArgs);
    }
}
