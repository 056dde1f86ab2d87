package com.cytatec.mypa.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cytatec.mypa.R;
import com.cytatec.mypa.content.bean.CallLogEntry;
import com.cytatec.mypa.content.dao.CallPoolDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1 and 2: the calls section's pool and a pending call added from a contact.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CallPoolTest {

    private Application app;

    @Before
    public void setUp() {
        app = (Application) RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("WizardCompleted", true).commit();
    }

    private void missedCall(String number) {
        CallLogEntry call = new CallLogEntry();
        call.setType(CallLog.Calls.MISSED_TYPE);
        call.setNumber(number);
        call.setNormalizedNumber(number);
        call.setDate(System.currentTimeMillis());
        new CallPoolDao(app).addCallLogEntry(call, null, app, false);
    }

    /** Runs the main looper and lets background loads finish until the condition holds. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void swipe(View row) {
        long t = SystemClock.uptimeMillis();
        float w = row.getWidth();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10 + w / 4, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, 10 + w * 0.7f, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 10 + w * 0.7f, 10, 0));
    }

    private static void savePng(View root, String file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void thePoolShowsItsCallsWhichCallBackOpenTheEditorAndSwipeAway() throws Exception {
        missedCall("5550401");
        missedCall("5550402");
        missedCall("5550402");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.list);
        waitFor(() -> list.getChildCount() == 2);
        savePng(activity.getWindow().getDecorView(), "/tmp/i8-call-pool.png");

        View priority = list.getChildAt(0), missed = list.getChildAt(1);
        if (text(priority, R.id.person).equals("5550401")) {
            View t = priority; priority = missed; missed = t;
        }
        assertEquals(app.getString(R.string.call_priority), text(priority, R.id.title));
        assertEquals(app.getString(R.string.call_missed), text(missed, R.id.title));
        assertEquals("5550401", text(missed, R.id.person));

        // A tap calls the number back; the number of an unknown caller opens the contact editor.
        missed.performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550401", call.getDataString());
        missed.findViewById(R.id.person).performClick();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, editor.getAction());
        assertEquals("5550401", editor.getStringExtra(android.provider.ContactsContract.Intents.Insert.PHONE));

        // Swiping removes the entry; an empty pool shows the empty text.
        swipe(missed);
        waitFor(() -> list.getCount() == 1);
        swipe(list.getChildAt(0));
        waitFor(() -> list.getCount() == 0);
        View empty = activity.findViewById(R.id.empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(app.getString(R.string.call_default_empty_list), text(empty, R.id.text));
    }
}
