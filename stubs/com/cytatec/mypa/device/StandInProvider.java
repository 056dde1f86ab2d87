// Shared base of the device's platform-provider stand-ins (contacts, calendar, call log, SMS): a plain
// ContentProvider over an in-memory SQLite database (no file), with the selection helpers the stand-ins
// share. No platform code is copied; each subclass answers only what the app asks of its provider.
package com.cytatec.mypa.device;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class StandInProvider extends ContentProvider {

    protected SQLiteDatabase db;
    private volatile Thread batchThread;
    private boolean changedInBatch;

    /** The CREATE statements of the tables and views. */
    protected abstract String[] schema();

    /** The URIs notified after a change, and the first one is set on every returned cursor. */
    protected abstract Uri[] changeUris();

    @Override
    public boolean onCreate() {
        final String[] statements = schema();
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
                for (String s : statements) {
                    d.execSQL(s);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** Runs a batch in one transaction and notifies once at its end. */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        db.beginTransaction();
        batchThread = Thread.currentThread();
        changedInBatch = false;
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
            batchThread = null;
            if (changedInBatch) {
                notifyChanged();
            }
        }
    }

    protected void notifyChanged() {
        if (batchThread == Thread.currentThread()) {
            changedInBatch = true;
            return;
        }
        for (Uri uri : changeUris()) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    protected Cursor query(String table, String[] projection, String fixed, String[] fixedArgs,
                           String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = db.query(table, projection, where(fixed, selection), args(fixedArgs, selectionArgs),
                null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), changeUris()[0]);
        return c;
    }

    /** Joins the provider's own condition and the caller's selection with AND. */
    protected static String where(String fixed, String selection) {
        if (fixed == null) {
            return selection;
        }
        return selection == null || selection.trim().isEmpty() ? fixed : "(" + fixed + ") AND (" + selection + ")";
    }

    /** The provider's own arguments come first, as its condition comes first. */
    protected static String[] args(String[] fixed, String[] selectionArgs) {
        if (fixed == null || fixed.length == 0) {
            return selectionArgs;
        }
        if (selectionArgs == null || selectionArgs.length == 0) {
            return fixed;
        }
        String[] all = Arrays.copyOf(fixed, fixed.length + selectionArgs.length);
        System.arraycopy(selectionArgs, 0, all, fixed.length, selectionArgs.length);
        return all;
    }

    /** Updates or deletes the rows of table whose ids the view yields under the selection. */
    protected int change(String table, String view, ContentValues values, String fixed, String[] fixedArgs,
                         String selection, String[] selectionArgs) {
        String w = where(fixed, selection);
        String inView = "_id IN (SELECT _id FROM " + view + (w == null ? "" : " WHERE " + w) + ")";
        String[] a = args(fixedArgs, selectionArgs);
        int n = values == null ? db.delete(table, inView, a) : db.update(table, values, inView, a);
        if (n > 0) {
            notifyChanged();
        }
        return n;
    }

    protected long insertRow(String table, ContentValues values) {
        long id = db.insertOrThrow(table, null, values);
        notifyChanged();
        return id;
    }
}
