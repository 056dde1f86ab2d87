/*
 * Handles actions fired from the app's notifications. Each broadcast first cancels the
 * notification named by its id extra, then the action picks one path: open the system calendar's
 * insert screen filled from a stored single calendar request, switch off the
 * "NotifyIncompleteCalls" preference that NotificationReceiver.scheduleNotifications reads, or
 * track a "Notification dismissed" analytics event. A null or unlisted action does nothing beyond
 * the cancel.
 */
package com.cytatec.mypa.service;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.widget.Toast;

import com.cytatec.mypa.R;
import com.cytatec.mypa.content.bean.CalendarSingleRequest;
import com.cytatec.mypa.content.dao.CalendarSingleRequestDao;
import com.cytatec.mypa.util.AnalyticsHelper;
import com.cytatec.mypa.util.NotificationHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PendingIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        cancelNotification(intent, context);
        if (intent.getAction() != null) {
            if (intent.getAction().equals(NotificationHelper.actionAddCalendar)) {
                openCalendarInsert(context, intent);
            } else if (intent.getAction().equals(NotificationHelper.actionCallNotify)) {
                disableIncompleteCallNotifications(context);
            } else if (intent.getAction().equals(NotificationHelper.actionDismissed)) {
                logNotificationDismissed(intent, context);
            }
        }
    }

    /**
     * Returns true only when the intent carries a notification id extra, after cancelling that id;
     * the -1 fallback is never used because hasExtra is checked first.
     */
    public static boolean cancelNotification(Intent intent, Context context) {
        boolean result = true;

        // Quick cancel if the notification has a notification id set
        if (intent.hasExtra(NotificationHelper.extraNotificationId)) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(intent.getIntExtra(NotificationHelper.extraNotificationId, -1));
        } else {
            result = false;
        }
        return result;
    }

    private void logNotificationDismissed(Intent intent, Context context) {
        Map<String, String> params = new HashMap<>();
        // Without a type extra the event is tracked with an empty JSON object.
        if (intent.hasExtra(NotificationHelper.extraNotificationType)) {
            params.put(NotificationHelper.extraNotificationType, intent.getStringExtra(NotificationHelper.extraNotificationType));
        }
        AnalyticsHelper.getMixpanel(context).track("Notification dismissed", new JSONObject(params));
    }

    private void disableIncompleteCallNotifications(Context context) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // This only stops future scheduling: apply saves in the background, and alarms already set
        // by scheduleNotifications are not cancelled here.
        edit.putBoolean("NotifyIncompleteCalls", false);
        edit.apply();
    }

    private void openCalendarInsert(Context context, Intent intent) {
        // Both extras must be present; otherwise nothing happens here, though onReceive has
        // already cancelled any notification id the intent carried.
        if (intent.hasExtra(NotificationHelper.extraCalendarSingleId) && intent.hasExtra(NotificationHelper.extraNotificationId)) {
            // getLong gives 0 if the extra holds some type other than long.
            Long id = intent.getExtras().getLong(NotificationHelper.extraCalendarSingleId);
            CalendarSingleRequest singleRequest = new CalendarSingleRequestDao(context).findById(id);
            if (singleRequest != null) {
                // The stored request is deleted before the calendar screen opens, so a second tap
                // on the same notification finds nothing and shows the "Unable to get object"
                // toast.
                new CalendarSingleRequestDao(context).deleteById(singleRequest.getId());

                Intent calendarEvent = new Intent(Intent.ACTION_INSERT);
                calendarEvent.setData(CalendarContract.Events.CONTENT_URI);
                calendarEvent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, singleRequest.getDtstart());
                calendarEvent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, singleRequest.getDtend());
                calendarEvent.putExtra(CalendarContract.Events.TITLE, singleRequest.getEventTitle());
                calendarEvent.putExtra(CalendarContract.Events.DESCRIPTION, singleRequest.getEventDescription());
                calendarEvent.putExtra(CalendarContract.Events.EVENT_LOCATION, singleRequest.getEventLocation());
                // The event is offered as tentative, and Intent.EXTRA_EMAIL passes the contact's
                // address to the calendar app.
                calendarEvent.putExtra(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_TENTATIVE);
                calendarEvent.putExtra(Intent.EXTRA_EMAIL, singleRequest.getContactEmail());
                // A receiver's context is not an activity, so starting an activity from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                calendarEvent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Checking resolveActivity first avoids ActivityNotFoundException when no app
                // handles calendar inserts; the user gets a toast instead.
                if (calendarEvent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(calendarEvent);
                } else {
                    Toast.makeText(context, context.getString(R.string.no_calendar_app_installed), Toast.LENGTH_LONG).show();
                }
                NotificationHelper.closeSystemDialogs(context);
            } else {
                AnalyticsHelper.logMessage(context, "error: null for CalendarSingleRequestDAO(context).findById(id)");
                Toast.makeText(context, "Unable to get object", Toast.LENGTH_LONG).show();
            }

            // Cancel the notification
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The id extra is known to be present here, so the -1 fallback is never used.
            notificationManager.cancel(intent.getIntExtra(NotificationHelper.extraNotificationId, -1));
        }
    }
}
