/*
 * Follows the daily reminder of incomplete calls. A boot broadcast or MainActivity's first start
 * schedules two repeating alarms. Firing one runs NotificationIntentService, which posts
 * notification 1 naming recent missed callers, and that notification's actions track a dismissal
 * or turn the reminders off. setUp marks the wizard done and installs the device fixtures before
 * each test.
 */
package com.cytatec.mypa.service;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.CallLog;

import com.cytatec.mypa.Device;
import com.cytatec.mypa.app.CallPoolTest;
import com.cytatec.mypa.app.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 5: the daily incomplete-call reminders, from boot to the notification's actions.
 */
@RunWith(RobolectricTestRunner.class)
public class IncompleteCallRemindersTest {

    private Application app;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("WizardCompleted", true).commit();
        Device.install();
    }

    /** Delivers an alarm's broadcast and runs the service that NotificationReceiver starts. */
    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        // Clearing earlier starts makes the next recorded start the one this alarm caused.
        shadowOf(app).clearStartedServices();
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotificationIntentService.class.getName(), started.getComponent().getClassName());
        // Calls onHandleIntent directly on the created service, so the reminder is built on the
        // test thread before fire returns.
        Robolectric.buildService(NotificationIntentService.class, started).create().get().onHandleIntent(started);
    }

    @Test
    public void bootSchedulesTwoDailyAlarmsWhoseReminderCanBeTurnedOff() throws Exception {
        CallPoolTest.addAnn();
        // Places three missed calls: the text checked below shows two callers and "+1" for the
        // third.
        for (String number : new String[] {"5550401", "5550102", "5550103"}) {
            Device.call(number, CallLog.Calls.MISSED_TYPE, 0);
        }
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, NotificationReceiver.class));
        ShadowLooper.idleMainLooper();

        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        // Both alarms are wall-clock, repeat daily and differ only in hour.
        assertEquals(2, scheduled.size());
        Calendar at = Calendar.getInstance();
        int[] hours = new int[2];
        for (int i = 0; i < 2; i++) {
            assertEquals(AlarmManager.RTC, scheduled.get(i).type);
            assertEquals(AlarmManager.INTERVAL_DAY, scheduled.get(i).interval);
            at.setTimeInMillis(scheduled.get(i).triggerAtTime);
            hours[i] = at.get(Calendar.HOUR_OF_DAY);
        }
        assertEquals(29, hours[0] + hours[1]); // 12:00 and 17:00

        fire(scheduled.get(0));
        Notification shown = notifications.getNotification(1);
        assertNotNull(shown);
        String text = shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        // Up to two callers by name or number, and how many more.
        assertTrue(text, text.contains("Ann Lee") && text.contains("(+1 "));

        // Dismissing it is only tracked; the "stop" action turns the reminders off.
        shown.deleteIntent.send();
        ShadowLooper.idleMainLooper();
        // After the delete intent the notification is still there; only the stop action cancels
        // it.
        assertNotNull(notifications.getNotification(1));
        shown.actions[0].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertNull(notifications.getNotification(1));
        // The preference is read with default true, so false here shows the action wrote it.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("NotifyIncompleteCalls", true));

        // The alarms stay set, but the next one shows nothing.
        fire(scheduled.get(1));
        // Notification 1 was cancelled above, so a size of 0 shows the second alarm posted
        // nothing.
        assertEquals(0, notifications.size());
    }

    @Test
    public void theFirstStartSchedulesTheAlarmsUnlessOffAndAnEmptyPoolGetsNoReminder() throws Exception {
        // With the preference off, MainActivity's start schedules no alarm.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("NotifyIncompleteCalls", false).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("NotifyIncompleteCalls", true).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(2, alarms.getScheduledAlarms().size());
        // No calls were placed in this test, so the pool is empty and the alarm posts nothing.
        fire(alarms.getScheduledAlarms().get(0));
        assertEquals(0, notifications.size());
    }
}
