/*
 * Robolectric tests for CalendarFutureFragment hosted in a plain FragmentActivity on a 360dp by
 * 640dp xhdpi screen. showTab adds the fragment and polls its ListView for rows for up to ten
 * seconds, then returns the list either way so that the empty case can be checked. The tests read
 * adapter item view types as 0 for day sections, 1 for event cards, 2 for the today row and 3 for
 * month headers. They check headers and scrolling, whether reused cards keep their own data,
 * whether a late photo task on a reused card leaves its guest count alone, and the prefix of the
 * try-schedule title. day is also used by CalendarDetailTest.
 */
package com.cytatec.mypa.calendar;

import android.content.*;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.provider.CalendarContract.Events;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.*;
import com.cytatec.mypa.*;
import com.cytatec.mypa.app.CalendarDetailActivity;
import com.cytatec.mypa.app.CalendarFutureFragment;
import com.cytatec.mypa.app.CalendarTryScheduleActivity;
import com.cytatec.mypa.util.FormatUtils;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import java.util.*;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The calendar tab (CalendarFutureFragment) over the device calendar.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CalendarTabTest {

    private FragmentActivity activity;

    @Before
    public void setUp() {
        Device.install();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("ShowcaseShown5", true).commit();
    }

    /** Noon, days from today. */
    static long day(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private ListView showTab() throws Exception {
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new CalendarFutureFragment()).commitNow();
        final ListView list = (ListView) activity.findViewById(R.id.list);
        // The deadline lets an empty calendar return after ten seconds instead of waiting on a
        // count that never grows.
        long end = System.currentTimeMillis() + 10000;
        Await.until(() -> list.getAdapter().getCount() > 0 || System.currentTimeMillis() > end);
        return list;
    }

    @Test
    public void eventsShowWithMonthHeadersDaySectionsAndTodayRowScrolledToToday() throws Exception {
        // The first start carries milliseconds that the last one lacks.
        long[] starts = {day(-40) + 500, day(3), day(35), day(35) + 3600000};
        for (long start : starts)
            Device.addCalendarEvent("Event " + start, start, start + 1800000);
        ListView list = showTab();
        ListAdapter adapter = list.getAdapter();

        List<String> months = new ArrayList<>();
        int events = 0, todayRow = -1, shownDays = 0, hiddenDays = 0, nextEvent = -1;
        View monthRow = null;
        // A null convertView builds every row, including rows off screen, so each row's type and
        // visibility can be read.
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            switch (adapter.getItemViewType(i)) {
                case 0: if (row.getVisibility() == View.VISIBLE) shownDays++; else hiddenDays++; break;
                // nextEvent records the first event card after the today row, which here is the
                // day(3) event.
                case 1: events++; if (todayRow > 0 && nextEvent < 0) nextEvent = i; break;
                case 2: todayRow = i; break;
                case 3: months.add(((TextView) row.findViewById(R.id.calendar_month_text)).getText().toString()); monthRow = row;
            }
        }
        // Every one of the four events gets its own card, including the two that share a day.
        assertEquals(4, events);
        // One header for every month from the first event's to the last event's, both included.
        Calendar month = Calendar.getInstance();
        month.setTimeInMillis(starts[0]);
        // Moving to the 1st keeps the time at noon plus 500 ms. The loop then adds one month at a
        // time while the first of the month is not after the last start, which gives a header for
        // each month from the first event's month to the last event's month.
        month.set(Calendar.DAY_OF_MONTH, 1);
        List<String> expected = new ArrayList<>();
        while (month.getTimeInMillis() <= starts[3]) {
            expected.add(FormatUtils.formatWithPattern("MMMM yyyy", month.getTimeInMillis()));
            month.add(Calendar.MONTH, 1);
        }
        assertEquals(expected, months);
        // A header bound before its first layout still decodes its image at full size.
        ImageView image = (ImageView) monthRow.findViewById(R.id.calendar_month_image);
        Await.until(() -> image.getDrawable() != null);
        // Its bitmap must be as wide as the January resource decoded normally, not shrunk because
        // the row had no size yet.
        assertEquals(BitmapFactory.decodeResource(activity.getResources(), R.mipmap.calendar_january).getWidth(),
                ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // A day section for each event day and today; the first of a month stays hidden behind its header.
        Set<String> days = new HashSet<>();
        // Today is included, and the Set merges days that coincide, such as the two day(35)
        // events. Days falling on the 1st are skipped because they are the hidden ones.
        for (long t : new long[]{starts[0], starts[1], starts[2], System.currentTimeMillis()})
            if (!FormatUtils.formatDayOfMonth(t).equals("01"))
                days.add(FormatUtils.formatDateKey(t));
        assertEquals(days.size(), shownDays);
        // One hidden day section for each month header.
        assertEquals(months.size(), hiddenDays);
        assertTrue(todayRow > 0);
        // The today row is on screen and the list is scrolled past its top, so the list opened
        // scrolled to today.
        assertTrue(list.getFirstVisiblePosition() <= todayRow && todayRow <= list.getLastVisiblePosition());
        assertTrue(list.getFirstVisiblePosition() > 0);

        // ListView children are indexed from the first visible position, so the adapter position
        // is shifted by that offset.
        View card = list.getChildAt(nextEvent - list.getFirstVisiblePosition());
        card.performClick();
        assertEquals(CalendarDetailActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reusedCardsShowTheirOwnLocationAndEndAndMeetingTitlesKeepTheName() throws Exception {
        // Tomorrow at noon; the following events are one to four hours later on the same day.
        long start = day(1);
        Device.addCalendarEvent("Nowhere", start, start + 1800000);
        long located = Device.addCalendarEvent("Located", start + 3600000, start + 5400000);
        long weekly = Device.addCalendarEvent("Weekly", start + 7200000, start + 9000000);
        ContentValues v = new ContentValues();
        v.put(Events.EVENT_LOCATION, "Main Street 1");
        activity.getContentResolver().update(ContentUris.withAppendedId(Events.CONTENT_URI, located), v, null, null);
        // A recurring event as calendar apps store it: a duration and no end.
        v = new ContentValues();
        // With no end, the Weekly card shows only its start time, and its location part stays
        // empty.
        v.putNull(Events.DTEND);
        v.put(Events.DURATION, "PT30M");
        v.put(Events.RRULE, "FREQ=WEEKLY");
        activity.getContentResolver().update(ContentUris.withAppendedId(Events.CONTENT_URI, weekly), v, null, null);
        Device.addContact("Dee", "Park", null, "dee@example.com");
        // Solo's only guest is a device contact. Team has three guests who are not contacts.
        Device.addCalendarEvent("Solo", start + 10800000, start + 12600000, "dee@example.com");
        Device.addCalendarEvent("Team", start + 14400000, start + 16200000, "a@example.com", "b@example.com", "c@example.com");
        ListView list = showTab();

        Map<String, String> shown = new HashMap<>();
        Map<String, Integer> at = new HashMap<>();
        View card = null;
        // A single card is passed back as convertView for every event row. This way each binding
        // must overwrite the previous event's time and location, for example so that Located's
        // location does not carry over to Weekly.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemViewType(i) != 1) continue;
            card = list.getAdapter().getView(i, card, list);
            TextView location = (TextView) card.findViewById(R.id.calendar_location);
            // Adapter positions by title, used below to rebind the card to particular events.
            at.put(((TextView) card.findViewById(R.id.calendar_title)).getText().toString(), i);
            shown.put(((TextView) card.findViewById(R.id.calendar_title)).getText().toString(),
                    ((TextView) card.findViewById(R.id.calendar_time)).getText() + " | "
                            + (location.getVisibility() == View.VISIBLE ? location.getText() : ""));
        }
        assertEquals(FormatUtils.formatTime(start + 3600000) + " - " + FormatUtils.formatTime(start + 5400000)
                + " | Main Street 1", shown.get("Located"));
        assertEquals(FormatUtils.formatTime(start + 7200000) + " | ", shown.get("Weekly"));

        // A card rebound while the photo task for its former lone guest runs keeps its own guest count.
        List<Runnable> queued = new ArrayList<>();
        // AsyncTask work is collected instead of run, so the test decides when each step happens.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        View reused = list.getAdapter().getView(at.get("Solo"), null, list);
        runQueued(queued); // Dee's lookup, whose result starts her photo task
        list.getAdapter().getView(at.get("Team"), reused, list);
        runQueued(queued); // her photo task, now late
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Team's three guests show "3", which proves that Dee's late photo task did not overwrite
        // the rebound card.
        assertEquals("3", ((TextView) reused.findViewById(R.id.contact_letter)).getText().toString());

        // Switching the meeting type swaps the title's prefix, never letters of the name.
        long callum = Device.addContact("Callum", "Reed", null, "callum@example.com");
        CalendarTryScheduleActivity schedule = Robolectric.buildActivity(CalendarTryScheduleActivity.class,
                new Intent(activity, CalendarTryScheduleActivity.class).putExtra("extra_contact_id", callum)).setup().get();
        EditText title = (EditText) schedule.findViewById(R.id.try_schedule_title);
        assertEquals("Call with Callum Reed", title.getText().toString());
        ((Spinner) schedule.findViewById(R.id.try_schedule_type)).setSelection(1);
        shadowOf(getMainLooper()).idle();
        assertEquals("Meeting with Callum Reed", title.getText().toString());
    }

    /**
     * Runs tasks in queue order. Tasks that are queued while running are picked up too, because
     * the loop checks again after each one. It then idles the main looper so that their results
     * are delivered.
     */
    private static void runQueued(List<Runnable> queued) {
        while (!queued.isEmpty()) queued.remove(0).run();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void emptyCalendarShowsItsEmptyText() throws Exception {
        ListView list = showTab();
        // No events means no rows at all, not even a today row; showTab returned only after its
        // deadline passed.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals("No upcoming events", ((TextView) activity.findViewById(R.id.text)).getText().toString());
    }
}
