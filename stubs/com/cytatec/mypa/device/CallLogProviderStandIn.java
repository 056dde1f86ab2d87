// Stands in for the device's call log provider (android.provider.CallLog, authority "call_log"), which
// Robolectric lacks. Plain and small: one in-memory SQLite table of calls with the CallLog.Calls
// columns, answering calls and calls/<id> for query, insert, update and delete. The cached_* columns
// hold what the inserting app wrote (a phone app fills cached_name from the contacts); nothing here
// looks contacts up, and there are no voicemails or call-log filters.
package com.cytatec.mypa.device;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

public class CallLogProviderStandIn extends StandInProvider {

    private static final int CALLS = 1, CALLS_ID = 2;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(CallLog.AUTHORITY, "calls", CALLS);
        MATCHER.addURI(CallLog.AUTHORITY, "calls/#", CALLS_ID);
    }

    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, presentation INTEGER NOT NULL DEFAULT 1,"
                    + " date INTEGER, duration INTEGER, data_usage INTEGER, type INTEGER, features INTEGER NOT NULL DEFAULT 0,"
                    + " subscription_component_name TEXT, subscription_id TEXT, new INTEGER, name TEXT, numbertype INTEGER,"
                    + " numberlabel TEXT, countryiso TEXT, voicemail_uri TEXT, is_read INTEGER, geocoded_location TEXT,"
                    + " lookup_uri TEXT, matched_number TEXT, normalized_number TEXT, photo_id INTEGER NOT NULL DEFAULT 0,"
                    + " photo_uri TEXT, formatted_number TEXT, last_modified INTEGER)",
        };
    }

    @Override
    protected Uri[] changeUris() {
        return new Uri[] {CallLog.Calls.CONTENT_URI};
    }

    private static String[] id(Uri uri) {
        return MATCHER.match(uri) == CALLS_ID ? new String[] {uri.getLastPathSegment()} : null;
    }

    private static String idWhere(Uri uri) {
        if (MATCHER.match(uri) == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return MATCHER.match(uri) == CALLS_ID ? "_id = ?" : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return query("calls", projection, idWhere(uri), id(uri), selection, selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (MATCHER.match(uri) != CALLS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        ContentValues v = new ContentValues(values);
        v.put("last_modified", System.currentTimeMillis());
        return ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, insertRow("calls", v));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return change("calls", "calls", values, idWhere(uri), id(uri), selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return change("calls", "calls", null, idWhere(uri), id(uri), selection, selectionArgs);
    }
}
