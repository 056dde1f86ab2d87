/*
 * Queries EmailMessageDao against the messages that EmailListFragmentTest.storeMessages stores. It
 * checks which uids each list selection returns and how the JSON address columns read back.
 * Selections are compared as sets of uids, so row order does not matter.
 */
package com.cytatec.mypa.content.dao;

import android.database.Cursor;

import com.cytatec.mypa.app.EmailListFragmentTest;
import com.cytatec.mypa.content.bean.EmailAddress;
import com.cytatec.mypa.content.bean.EmailMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.*;

/** The stored e-mails: the lists' selections and the JSON address columns. */
@RunWith(RobolectricTestRunner.class)
public class EmailMessageDaoTest {

    /**
     * Built once per test instance from the application context.
     */
    private final EmailMessageDao dao = new EmailMessageDao(RuntimeEnvironment.getApplication());

    private Set<String> uids(Cursor cursor) {
        Set<String> uids = new HashSet<>();
        while (cursor.moveToNext()) uids.add(dao.readMessage(cursor).getUid());
        cursor.close();
        return uids;
    }

    @Test
    public void filtersSelectTheirMessagesAndLeaveDeletedOnesOut() {
        // Stores m1 to m5 and returns their local ids by uid; m5 appears in none of the lists.
        Map<String, Long> ids = EmailListFragmentTest.storeMessages();
        // m1 to m4 are all pending, and each narrower list picks out its own subset.
        assertEquals(new HashSet<>(Arrays.asList("m1", "m2", "m3", "m4")), uids(dao.queryPending()));
        assertEquals(new HashSet<>(Arrays.asList("m1")), uids(dao.queryUnread()));
        assertEquals(new HashSet<>(Arrays.asList("m2")), uids(dao.queryNeedReply()));
        assertEquals(new HashSet<>(Arrays.asList("m3")), uids(dao.queryPriority()));
        assertEquals(new HashSet<>(Arrays.asList("m1", "m4")), uids(dao.queryFollowUp()));

        // Read, with no flag and no follow-up left, a message needs no attention any more.
        dao.markAsRead(dao.findByUid("m2", "INBOX"));
        assertEquals(new HashSet<>(Arrays.asList("m1", "m3", "m4")), uids(dao.queryPending()));
        // m5 is stored disabled, which is why no selection returned it.
        assertTrue(((EmailMessage) dao.findById(ids.get("m5"))).getDisable());
    }

    @Test
    public void addressColumnsReadBackAsStoredAndAbsentListsStayNull() {
        EmailListFragmentTest.storeMessages();
        EmailMessage full = dao.findByUid("m1", "INBOX");
        assertEquals("Ann Lee", full.getFrom().get(0).getDisplayName());
        // The to list keeps both recipients in their stored order, with no display names.
        assertEquals(Arrays.asList(new EmailAddress("me@mypa.example", null), new EmailAddress("bob@acme.example", null)), full.getTo());
        assertEquals("Cy Doe", full.getCc().get(0).getDisplayName());
        assertEquals(0, full.getBcc().size());
        assertEquals(7, (int) full.getFollowUp());
        List<String> all = new ArrayList<>();
        for (EmailAddress address : full.getAllEmailAddress()) all.add(address.getAddress());
        // getAllEmailAddress joins from, to and cc in that order; bcc is empty and adds nothing.
        assertEquals(Arrays.asList("ann@acme.example", "me@mypa.example", "bob@acme.example", "cy@acme.example"), all);

        // A push without cc, bcc and reply-to.
        EmailMessage bare = dao.findByUid("m2", "INBOX");
        // Absent columns read back as null rather than as empty lists, unlike m1's empty bcc.
        assertNull(bare.getCc());
        assertNull(bare.getBcc());
        assertNull(bare.getReplyTo());
        // Only from and to contribute here, which gives two addresses.
        assertEquals(2, bare.getAllEmailAddress().size());
        assertTrue(bare.getNeedReply());
    }
}
