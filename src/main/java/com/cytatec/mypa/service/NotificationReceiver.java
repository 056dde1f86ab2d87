/*
 * Keeps two daily alarms alive and routes their broadcasts. After boot it schedules them again,
 * and every other broadcast it receives, including its own "notify_calls" alarms, goes to
 * NotificationIntentService through startWakefulService, which holds a wake lock until that
 * service releases it. Scheduling depends on the "NotifyIncompleteCalls" preference, which counts
 * as true when unset.
 */
package com.cytatec.mypa.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import java.util.Calendar;

public class NotificationReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            NotificationReceiver.scheduleNotifications(context);
        } else {
            // Setting the component on the received intent keeps its action and extras while
            // sending it to the service.
            ComponentName comp = new ComponentName(context.getPackageName(), NotificationIntentService.class.getName());
            startWakefulService(context, (intent.setComponent(comp)));
        }
    }

    /**
     * Attempts to schedule a daily notification for incomplete call disposition on noon and 5pm, every day
     * @param context Application context
     * @return Whether the notifications were scheduled
     */
    public static boolean scheduleNotifications(Context context) {
        boolean scheduled = false;
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("NotifyIncompleteCalls", true)) {
            scheduled = true;
            Intent notificationReceiver = new Intent(context, NotificationReceiver.class);
            notificationReceiver.setAction("notify_calls");
            // Both alarms use the same intent, so request codes 1 and 2 are what keep them as two
            // separate PendingIntents; a repeat call, such as after each boot, reuses those two,
            // so the alarms are replaced rather than added.
            PendingIntent noonIntent = PendingIntent.getBroadcast(context, 1, notificationReceiver, PendingIntent.FLAG_UPDATE_CURRENT);

            // Set up the calendar instance
            Calendar alarmTime = Calendar.getInstance();
            alarmTime.setTimeInMillis(System.currentTimeMillis());
            // Only hour, minute and second are set, so the first trigger is 12:00:00 today with
            // the current milliseconds kept, even when noon has already passed.
            alarmTime.set(Calendar.HOUR_OF_DAY, 12);
            alarmTime.set(Calendar.MINUTE, 0);
            alarmTime.set(Calendar.SECOND, 0);

            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            am.setInexactRepeating(AlarmManager.RTC, alarmTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, noonIntent);

            // The same calendar is reused with only the hour changed, giving 17:00:00 on the same
            // day; RTC alarms do not wake a sleeping device.
            alarmTime.set(Calendar.HOUR_OF_DAY, 17);
            PendingIntent afternoonIntent = PendingIntent.getBroadcast(context, 2, notificationReceiver, PendingIntent.FLAG_UPDATE_CURRENT);
            am.setInexactRepeating(AlarmManager.RTC, alarmTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, afternoonIntent);
        }

        // False means the preference is off; alarms scheduled earlier are not cancelled here.
        return scheduled;
    }
}
