/*
 * Runs one request through RestRequest against the local backend that TestBackend starts, and
 * checks the status and parsed result that the callback receives.
 */
package com.cytatec.mypa.api;

import android.content.Context;

import com.cytatec.mypa.Await;
import com.cytatec.mypa.TestBackend;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import egle.android.rest.RestRequest;

import static org.junit.Assert.*;

/** RestRequest's status mapping as the request classes rely on it. */
@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest {

    @Before
    public void setUp() {
        // Must run before any request class is loaded, because it sets the host property those
        // classes read.
        TestBackend.start();
    }

    /** A 404 gives NOT_FOUND and is still parsed: a reject of a proposal already gone succeeds. */
    @Test
    public void notFoundReplyIsParsed() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Holds the callback's status and result; it stays null until the callback fires, which is
        // what Await waits for.
        final AtomicReference<Object[]> outcome = new AtomicReference<>();
        RejectScheduleRequest.create("gone-proposal", ctx, new RestRequest.ResponseCallback<Boolean>() {
            @Override
            public void onResult(RestRequest.ResultStatus status, Boolean result) {
                outcome.set(new Object[]{status, result});
            }
        }).execute();
        Await.until(() -> outcome.get() != null);
        assertEquals(RestRequest.ResultStatus.NOT_FOUND, outcome.get()[0]);
        assertEquals(Boolean.TRUE, outcome.get()[1]);
    }
}
