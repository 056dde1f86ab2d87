/*
 * Robolectric tests for how MainActivity starts and switches sections, each with the test backend
 * started fresh. Without WizardCompleted, the activity finishes and hands over to
 * EmailSettingActivity. With it set, the tests check three things: the fragment selected by the
 * intent extra, a tab badge that follows newly inserted calendar data, and that every entry of
 * MainActivity.SECTIONS shows some text on an empty device and on one with sample data. The find
 * helper walks the view tree to reach the TabLayout.
 */
package com.cytatec.mypa.app;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cytatec.mypa.Await;
import com.cytatec.mypa.Device;
import com.cytatec.mypa.Launch;
import com.cytatec.mypa.TestBackend;
import com.cytatec.mypa.content.bean.CalendarSingleRequest;
import com.cytatec.mypa.content.dao.CalendarSingleRequestDao;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        TestBackend.start();
    }

    @Test
    public void firstRunOpensTheWizard() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No preferences were written, so WizardCompleted is absent and the activity finishes
        // during setup.
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EmailSettingActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void sectionsShowAfterTheWizardAndBadgesFollowTheirContent() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("WizardCompleted", true).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.fragmentExtraKey, "housekeeping");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertFalse(activity.isFinishing());
        // The "housekeeping" extra decides which fragment is placed in the tabcontent container.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent) instanceof HousekeepingListFragment);

        // The TabLayout is found by type from the decor view rather than by id.
        TabLayout tabs = find(activity.getWindow().getDecorView(), TabLayout.class);
        // There is one tab for each section name in MainActivity.SECTIONS.
        assertEquals(MainActivity.SECTIONS.length, tabs.getTabCount());
        // The calendar tab's second badge (type 22) counts the meeting requests still waiting.
        TextView badge = (TextView) ((ViewGroup) tabs.getTabAt(6).getCustomView()).getChildAt(2);
        assertEquals("0", badge.getText().toString());

        CalendarSingleRequest request = new CalendarSingleRequest();
        request.setContactEmail("ann@example.org");
        request.setEventTitle("Meeting");
        // Only the contact email and the event title are set. The badge changes from "0" to "1"
        // after idling the main looper, without the activity being rebuilt.
        new CalendarSingleRequestDao(activity).insert(request);
        ShadowLooper.idleMainLooper();
        assertEquals("1", badge.getText().toString());

        // showSection switches by section name; idling runs the fragment transaction before
        // tabcontent is checked.
        activity.showSection("calls");
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.tabcontent) instanceof CallLogFragment);
    }

    /**
     * Pre-order, depth-first search. It returns the view itself if it matches, otherwise the first
     * match among the children in child order, or null when nothing in the subtree matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void everySectionOpensOnAnEmptyAndOnASamplePhone() throws Exception {
        // The device is installed once for both passes, so the sample data added in the second
        // pass stays on the same device.
        Device.install();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("WizardCompleted", true).commit();
        // The empty pass must run first, because sample data is only ever added and never removed
        // between passes.
        for (boolean sample : new boolean[]{false, true}) {
            if (sample) {
                Device.addSample();
            }
            // A new activity is built for each pass so that it loads the device's current content.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            for (String section : MainActivity.SECTIONS) {
                activity.showSection(section);
                ShadowLooper.idleMainLooper();
                // Each section shows its rows or its empty text; the sample's rows load in the background.
                String expected = !sample ? null : section.equals("contacts") ? "Ann Smith" : section.equals("calendar") ? "Project review" : null;
                // An expected value of null accepts any non-empty text. The wait only ends once
                // the background load has produced text, and the sample pass also requires its
                // expected row.
                Await.until(() -> {
                    List<String> shown = Launch.texts(activity.findViewById(android.R.id.tabcontent), new ArrayList<String>());
                    return !shown.isEmpty() && (expected == null || shown.contains(expected));
                });
                List<String> texts = Launch.texts(activity.findViewById(android.R.id.tabcontent), new ArrayList<String>());
                // The assertions repeat the check on a fresh read so that a failure names the
                // section or lists the texts that were shown.
                assertFalse(section, texts.isEmpty());
                assertTrue(texts.toString(), expected == null || texts.contains(expected));
            }
        }
    }
}
