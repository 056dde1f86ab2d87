package com.cytatec.mypa.content;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.cytatec.mypa.app.Application;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * DatabaseHelper class determines versions of the database and performs upgrades as needed.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version as oldVersion, so
     * each schema change needs a new block gated on the value it replaces.
     */
    static final int DATABASE_VERSION = 48;

    public DatabaseHelper(Context context) {
        // A null cursor factory makes the helper use the default cursor type.
        super(context, "pa.sqlite", null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls onCreate only for a database file that does not exist yet, so
        // upgraded databases leave this flag untouched.
        Application.clearInitialScanFlag = true;

        // Each statement from Contract runs in the order returned, so a statement that needs an
        // earlier table must come after it in that list.
        for (String sql : Contract.getSchemaStatements(false))
            db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The blocks are independent "if" statements, so an old database passes through every
        // later block in order. For example, a version 25 database runs all of them, except the
        // ALTERs that add a column which a CREATE it ran (versions 31, 33, 34) already holds.
        if (oldVersion < 26) {
            db.execSQL("CREATE TABLE IF NOT EXISTS call_pool" +
                    " (_id INTEGER PRIMARY KEY " +
                    ",pool_type INTEGER " +
                    ",call_log_id INTEGER " +
                    ",normalized_number TEXT " +
                    ",date INTEGER " +
                    ",contact_id INTEGER " +
                    ",contact_lookup_key TEXT " +
                    ");");

            db.execSQL("CREATE TABLE IF NOT EXISTS call_pool_related" +
                    " (_id INTEGER PRIMARY KEY " +
                    ",master_call_pool_id INTEGER " +
                    ",related_call_log_id INTEGER " +
                    ");");
        }

        if (oldVersion < 27) {
            db.execSQL("ALTER TABLE email_message ADD COLUMN mailbox TEXT");
            db.execSQL("ALTER TABLE email_message ADD COLUMN disabled INTEGER");
        }

        if (oldVersion < 30) {
            db.execSQL("ALTER TABLE duplicate_contacts ADD COLUMN contact1_name TEXT");
            db.execSQL("ALTER TABLE duplicate_contacts ADD COLUMN contact2_name TEXT");
            db.execSQL("ALTER TABLE duplicate_contacts ADD COLUMN are_entities INTEGER");
        }

        if (oldVersion < 31) {
            db.execSQL("CREATE TABLE IF NOT EXISTS calendar_single_proposal (_id INTEGER PRIMARY KEY ,contact_local_id INTEGER ,contact_lookup_key TEXT ,contact_display_name TEXT ,contact_email TEXT ,event_type INTEGER ,event_location TEXT ,event_dtstart INTEGER ,event_dtend INTEGER ,event_title TEXT ,event_description TEXT ,event_availability_text TEXT ,event_email_id INTEGER ,event_mailbox TEXT ,created_at INTEGER );");
        }

        // A database below 31 got this table from the CREATE just above, which already has
        // event_location, so only a version 31 database takes this ALTER.
        if (oldVersion >= 31 && oldVersion < 32) {
            db.execSQL("ALTER TABLE calendar_single_proposal ADD COLUMN event_location TEXT");
        }

        if (oldVersion < 33) {
            db.execSQL("CREATE TABLE IF NOT EXISTS calendar_multi_proposal (_id INTEGER PRIMARY KEY ,server_id TEXT ,contact_local_id INTEGER ,contact_lookup_key TEXT ,contact_display_name TEXT ,contact_email TEXT ,event_email_id INTEGER ,event_mailbox TEXT ,event_type INTEGER ,event_location TEXT ,event_title TEXT ,event_description TEXT ,event_duration INTEGER ,event_availability TEXT ,event_availability_text TEXT ,created_at INTEGER );");
        }

        if (oldVersion < 34) {
            // Drops event_travel_time from calendar_single_proposal by rebuilding the table. If
            // the column is absent, as after the CREATE at version 31, the table is rebuilt with
            // the same columns.
            rebuildTableWithout(db, "CREATE TABLE IF NOT EXISTS calendar_single_proposal (_id INTEGER PRIMARY KEY ,contact_local_id INTEGER ,contact_lookup_key TEXT ,contact_display_name TEXT ,contact_email TEXT ,event_type INTEGER ,event_location TEXT ,event_dtstart INTEGER ,event_dtend INTEGER ,event_title TEXT ,event_description TEXT ,event_availability_text TEXT ,event_email_id INTEGER ,event_mailbox TEXT ,created_at INTEGER );",
                    "calendar_single_proposal", new String[]{"event_travel_time"});

            // Below 33 the CREATE above already includes created_at, so only a version 33 database
            // adds it here.
            if (oldVersion >= 33) {
                db.execSQL("ALTER TABLE calendar_multi_proposal ADD COLUMN created_at INTEGER");
            }
        }

        if (oldVersion < 35) {
            // A null where clause removes every row of email_message, but the table and its
            // columns stay.
            db.delete("email_message", null, null);
        }

        // Only databases at 33 to 35 take this, because the version 33 CREATE already lists
        // event_availability_text.
        if (oldVersion >= 33 && oldVersion < 36) {
            db.execSQL("ALTER TABLE calendar_multi_proposal ADD COLUMN event_availability_text TEXT");
        }

        // Only databases at 33 to 37 need this, since the version 33 CREATE already has server_id.
        if (oldVersion >= 33 && oldVersion < 38) {
            db.execSQL("ALTER TABLE calendar_multi_proposal ADD COLUMN server_id TEXT");
        }

        if (oldVersion < 39) {
            // No block in onUpgrade creates email_message, so this ALTER expects the table to
            // exist from the schema onCreate built.
            db.execSQL("ALTER TABLE email_message ADD COLUMN body_short TEXT");
        }

        if (oldVersion >= 34 && oldVersion < 40) {
            // Below 34 the rebuild above recreated the table with event_availability_text, so only
            // versions 34 to 39 add the column here.
            db.execSQL("ALTER TABLE calendar_single_proposal ADD COLUMN event_availability_text TEXT");
        }

        if (oldVersion < 46) {
            // Every row in call_log, call_pool and call_pool_related is discarded, even for a
            // database below 26 whose tables were just created above. The two CREATEs then bring
            // them back empty.
            db.execSQL("DROP TABLE IF EXISTS call_log");
            db.execSQL("DROP TABLE IF EXISTS call_pool");
            db.execSQL("DROP TABLE IF EXISTS call_pool_related");

            db.execSQL("CREATE TABLE IF NOT EXISTS call_pool (_id INTEGER PRIMARY KEY ,pool_type INTEGER ,call_log_id INTEGER ,normalized_number TEXT ,date INTEGER ,contact_id INTEGER ,contact_lookup_key TEXT );");
            db.execSQL("CREATE TABLE IF NOT EXISTS call_pool_related (_id INTEGER PRIMARY KEY ,master_call_pool_id INTEGER ,related_call_log_id INTEGER );");
        }

        if(oldVersion < 47) {
            db.execSQL("CREATE TABLE IF NOT EXISTS facebook_message (_id INTEGER PRIMARY KEY,fb_id STRING,contact_lookup_key TEXT,contact_local_id INTEGER,received INTEGER,date INTEGER,created_at INTEGER ,message TEXT );");
        }

        if(oldVersion < 48) {
            db.execSQL("ALTER TABLE invalid_emails ADD COLUMN server_message TEXT");
        }
    }

    // recreates the table from newTableSql, copying over all columns except withoutColumns
    private void rebuildTableWithout(SQLiteDatabase db, String newTableSql, String tableName, String[] withoutColumns) {
        // The column list is read before the rename, while the table still has its own name.
        List<String> columns = getColumnNames(db, tableName);
        // Names in withoutColumns that the table lacks are ignored.
        columns.removeAll(Arrays.asList(withoutColumns));
        // For example, [_id, contact_local_id, event_travel_time] minus event_travel_time gives
        // "_id,contact_local_id".
        String columnsList = TextUtils.join(",", columns);

        // The rename must come first, or the CREATE IF NOT EXISTS in newTableSql would find the
        // old table and create nothing. Each remaining column must also exist in newTableSql, or
        // the INSERT fails.
        db.execSQL("ALTER TABLE " + tableName + " RENAME TO " + tableName + "_old;");
        db.execSQL(newTableSql);
        // Both sides list the same columns, so values are copied by name, not by position.
        db.execSQL("INSERT INTO " + tableName + "(" + columnsList + ") SELECT " + columnsList + " FROM " + tableName + "_old;");
        db.execSQL("DROP TABLE " + tableName + "_old;");
    }

    private List<String> getColumnNames(SQLiteDatabase db, String tableName) {
        Cursor columnsCursor = db.rawQuery("PRAGMA table_info(" + tableName + ");", null);

        List<String> columns = new ArrayList<>(columnsCursor.getCount());
        while (columnsCursor.moveToNext())
            columns.add(columnsCursor.getString(columnsCursor.getColumnIndex("name")));

        // The cursor is closed before returning so its resources are released.
        columnsCursor.close();

        return columns;
    }
}
