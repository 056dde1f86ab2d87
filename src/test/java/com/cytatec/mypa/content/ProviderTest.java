/*
 * Checks the app's SQLite content provider and schema: a DAO round trip on the invalid e-mail
 * table, and an upgrade from version 30 to the current version.
 */
package com.cytatec.mypa.content;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.cytatec.mypa.content.bean.InvalidEmail;
import com.cytatec.mypa.content.dao.InvalidEmailDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

    @Test
    public void providerCreatesSchemaAndDaoRoundTripsRows() {
        Context ctx = RuntimeEnvironment.getApplication();
        InvalidEmailDao dao = new InvalidEmailDao(ctx);
        InvalidEmail e = new InvalidEmail();
        e.setAddress("bad@nowhere");
        e.setContactLocalId(7);
        e.setContactDisplayName("Ann");
        e.setServerMessage("mailbox unknown");
        e.setCreatedAt(1000L);
        Uri uri = dao.insert(e);
        assertNotNull(uri);

        Cursor c = dao.queryByContactId(7);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        // fromCursor reads the row at the cursor's current position, which is why moveToFirst
        // comes first.
        InvalidEmail back = (InvalidEmail) dao.fromCursor(c);
        c.close();
        assertEquals("bad@nowhere", back.getAddress());
        assertEquals("mailbox unknown", back.getServerMessage());

        // An answered record leaves the unanswered lists.
        back.setResponse(true);
        // updateResponse reports one changed row, and queryByContactId then returns nothing
        // because it lists only unanswered records.
        assertEquals(1, dao.updateResponse(back));
        c = dao.queryByContactId(7);
        assertEquals(0, c.getCount());
        c.close();
    }

    @Test
    public void databaseFromVersion30UpgradesToTheCurrentVersion() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Deleting first means the helper sees only the hand-built version-30 file.
        ctx.deleteDatabase("pa.sqlite");
        SQLiteDatabase old = ctx.openOrCreateDatabase("pa.sqlite", Context.MODE_PRIVATE, null);
        // At version 30 only these two tables exist, each with a few columns, so the upgrade must
        // add everything else.
        old.execSQL("CREATE TABLE email_message (_id INTEGER PRIMARY KEY, mailbox TEXT, disabled INTEGER)");
        old.execSQL("CREATE TABLE invalid_emails (_id INTEGER PRIMARY KEY, address TEXT)");
        old.setVersion(30);
        old.close();

        // The proposal tables are created whole, so the later ALTERs of their columns are skipped.
        SQLiteDatabase db = new DatabaseHelper(ctx).getWritableDatabase();
        assertEquals(DatabaseHelper.DATABASE_VERSION, db.getVersion());
        db.close();
    }
}
