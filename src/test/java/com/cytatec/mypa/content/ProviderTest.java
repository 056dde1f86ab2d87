package com.cytatec.mypa.content;

import android.content.Context;
import android.database.Cursor;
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
        InvalidEmail back = (InvalidEmail) dao.fromCursor(c);
        c.close();
        assertEquals("bad@nowhere", back.getAddress());
        assertEquals("mailbox unknown", back.getServerMessage());

        // An answered record leaves the unanswered lists.
        back.setResponse(true);
        assertEquals(1, dao.updateResponse(back));
        c = dao.queryByContactId(7);
        assertEquals(0, c.getCount());
        c.close();
    }
}
