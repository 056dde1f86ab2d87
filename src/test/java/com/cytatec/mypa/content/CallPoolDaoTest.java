/*
 * Exercises CallPoolDao's pooling rules directly by feeding it hand-built call log entries, with
 * no screens or services involved. Each test adds calls in order, then reads back the pool type
 * stored for a number and counts the pool's rows. The asserted types are 0 for a first missed
 * call, 1 for a pending number and 2 for a repeated missed call.
 */
package com.cytatec.mypa.content;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

import com.cytatec.mypa.content.bean.CallLogEntry;
import com.cytatec.mypa.content.contact.Contact;
import com.cytatec.mypa.content.dao.CallPoolDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

/**
 * The rules the call pool rests on: the pool type from the call's type and duration, and the
 * short-call rule (CallPoolDao.shortCallDuration seconds).
 */
@RunWith(RobolectricTestRunner.class)
public class CallPoolDaoTest {

    private Context ctx;
    private CallPoolDao dao;
    /**
     * Gives each built entry its own id; the counter restarts with every test instance.
     */
    private long nextId = 1;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        dao = new CallPoolDao(ctx);
    }

    private CallLogEntry call(int type, long seconds, String number) {
        CallLogEntry call = new CallLogEntry();
        call.setId(nextId++);
        call.setType(type);
        call.setDuration(seconds);
        call.setNumber(number);
        // The number also serves as its normalized form, so lookups by the plain digits match.
        call.setNormalizedNumber(number);
        call.setDate(System.currentTimeMillis());
        return call;
    }

    private int poolSize() {
        Cursor all = dao.queryAll();
        int n = all.getCount();
        all.close();
        return n;
    }

    @Test
    public void aMissedCallEntersAsMissedAndASecondOneMakesItPriority() {
        // A first missed call creates a row, so addCallLogEntry returns non-null.
        assertNotNull(dao.addCallLogEntry(call(CallLog.Calls.MISSED_TYPE, 0, "5550101"), null, ctx, false));
        assertEquals(0, dao.findByNumber("5550101").getPoolType());

        // A repeat on a pooled number updates the existing row instead: the method returns null,
        // the type rises from 0 to 2 and the pool still holds one row.
        assertNull(dao.addCallLogEntry(call(CallLog.Calls.MISSED_TYPE, 0, "5550101"), null, ctx, false));
        assertEquals(2, dao.findByNumber("5550101").getPoolType());
        assertEquals(1, poolSize());
    }

    @Test
    public void shortCallsLeaveTheNumberPendingAndALongCallClearsIt() {
        // One second below and one above the threshold; a call of exactly shortCallDuration
        // seconds is not covered.
        int shortCall = CallPoolDao.shortCallDuration - 1, longCall = CallPoolDao.shortCallDuration + 1;
        // A short outgoing call to a new number, and a short incoming one on a missed number.
        dao.addCallLogEntry(call(CallLog.Calls.OUTGOING_TYPE, shortCall, "5550201"), null, ctx, false);
        assertEquals(1, dao.findByNumber("5550201").getPoolType());
        dao.addCallLogEntry(call(CallLog.Calls.MISSED_TYPE, 0, "5550202"), null, ctx, false);
        dao.addCallLogEntry(call(CallLog.Calls.INCOMING_TYPE, shortCall, "5550202"), null, ctx, false);
        assertEquals(1, dao.findByNumber("5550202").getPoolType());

        // A completed call resolves its number; one on a number not pooled adds nothing.
        dao.addCallLogEntry(call(CallLog.Calls.INCOMING_TYPE, longCall, "5550201"), null, ctx, false);
        dao.addCallLogEntry(call(CallLog.Calls.OUTGOING_TYPE, longCall, "5550203"), null, ctx, false);
        assertNull(dao.findByNumber("5550201"));
        assertNull(dao.findByNumber("5550203"));
        // Only 5550202 remains: 5550201 was cleared and 5550203 never entered.
        assertEquals(1, poolSize());
    }

    @Test
    public void aPendingCallAddedWithAFormattedNumberIsFoundByItsNumber() {
        // The dashed number is found under its bare digits and enters as pending (1).
        dao.addPendingCall("555-0301", new Contact(), ctx);
        assertEquals(1, dao.findByNumber("5550301").getPoolType());
    }
}
