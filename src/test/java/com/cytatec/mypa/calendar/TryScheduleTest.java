package com.cytatec.mypa.calendar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.CalendarContract;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.cytatec.mypa.R;
import com.cytatec.mypa.TestBackend;
import com.cytatec.mypa.app.CalendarTryScheduleActivity;
import com.cytatec.mypa.app.PreviewTimeTableActivity;
import com.cytatec.mypa.content.bean.CalendarMultiRequest;
import com.cytatec.mypa.content.bean.CalendarSlot;
import com.cytatec.mypa.content.dao.CalendarMultiRequestDao;
import com.cytatec.mypa.devserver.DevServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Try to schedule (CalendarTryScheduleActivity) against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TryScheduleTest {

    private Context ctx;

    @Before
    public void setUp() {
        TestBackend.start();
        ctx = RuntimeEnvironment.getApplication();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private CalendarTryScheduleActivity open(Intent intent) {
        intent.setClass(ctx, CalendarTryScheduleActivity.class);
        return Robolectric.buildActivity(CalendarTryScheduleActivity.class, intent).setup().get();
    }

    private static EditText text(CalendarTryScheduleActivity a, int id) {
        return (EditText) a.findViewById(id);
    }

    @Test
    public void availabilityIsParsedPreviewedAndTheRequestSentAndKept() throws Exception {
        final CalendarTryScheduleActivity a = open(new Intent());
        ((Spinner) a.findViewById(R.id.try_schedule_duration)).setSelection(1); // 30 min
        text(a, R.id.try_schedule_date).setText("tomorrow 10-12");
        a.findViewById(R.id.check_dates).performClick();
        waitFor(() -> a.findViewById(R.id.button_mypa_handle).isEnabled());

        a.findViewById(R.id.see_dates).performClick();
        Intent preview = shadowOf(a).getNextStartedActivity();
        ViewGroup content = Robolectric.buildActivity(PreviewTimeTableActivity.class, preview)
                .setup().get().findViewById(android.R.id.content);
        ListView times = (ListView) content.getChildAt(0);
        assertEquals(4, times.getAdapter().getCount());

        text(a, R.id.try_schedule_description).setText("Budget");
        a.findViewById(R.id.button_mypa_handle).performClick();
        waitFor(a::isFinishing);
        List<String> bodies = DevServer.received("/calendar/request");
        String sent = bodies.get(bodies.size() - 1);
        assertTrue(sent, sent.contains("\"event_availability_plain_text\":\"tomorrow 10-12\""));
        CalendarMultiRequestDao dao = new CalendarMultiRequestDao(ctx);
        CalendarMultiRequest kept = dao.findByServerId(sent.replaceAll(".*\"server_id\":\"([^\"]+)\".*", "$1"));
        assertEquals(4, kept.getEventAvailability().size());
        assertEquals(1800000L, (long) kept.getEventDuration());
    }
}
