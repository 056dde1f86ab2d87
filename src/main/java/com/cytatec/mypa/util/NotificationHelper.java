/*
 * Builds and posts the app's system notifications. Most use a random non-negative id that also
 * serves as the PendingIntent request code, so each stays separate and keeps its own tap target.
 * The incomplete-calls and update notifications use fixed ids 1 and 2 and cancel their old copy
 * first, so only one of each shows at a time. The contact-based ones look up the contact through
 * ContactDataStore and post nothing when none is found. Buttons and delete intents are broadcasts
 * to PendingIntentReceiver that use the action and extra names held in the static fields.
 */
package com.cytatec.mypa.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.cytatec.mypa.R;
import com.cytatec.mypa.app.MainActivity;
import com.cytatec.mypa.content.bean.CalendarSingleRequest;
import com.cytatec.mypa.content.bean.CallLogEntry;
import com.cytatec.mypa.content.bean.EmailMessage;
import com.cytatec.mypa.content.contact.Contact;
import com.cytatec.mypa.content.dao.CalendarSingleRequestDao;
import com.cytatec.mypa.content.dao.CallPoolDao;
import com.cytatec.mypa.content.dao.ContactDataStore;
import com.cytatec.mypa.service.PendingIntentReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONObject;

public class NotificationHelper
{
    /**
     * Names shared by the intents built here; delete intents put "notify_calls" or
     * "notify_new_update" under this key, and the same key labels the type in analytics
     * properties.
     */
    public static String extraNotificationType = "notification_type";
    public static String actionDismissed = "action_dismissed";
    public static String actionAddCalendar = "action_type_add_calendar";
    public static String extraNotificationId = "notification_id";
    public static String extraCalendarSingleId = "calendar_single_id";
    public static String actionCallNotify = "action_type_call_notify";

    /**
     * Every notification from here opens MainActivity through request code 0; they can share one
     * PendingIntent because the intent carries no extras.
     */
    public static void showNotification(String message, Context context) {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(AppUtils.getLauncherIconResId())
                        .setContentTitle("GCM Notification")
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setContentText(message);
        // nextInt(Integer.MAX_VALUE) returns 0 to MAX_VALUE - 1, so the id is never negative.
        int notificationId = new Random().nextInt(Integer.MAX_VALUE);
        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(notificationId, mBuilder.build());
    }

    /**
     * Broadcasts the system close-dialogs action, which asks open system windows such as the
     * notification shade to close.
     */
    public static void closeSystemDialogs(Context context) {
        context.sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
    }

    public static void showMeetingRequest(Context context, Contact contact) {
        if (contact != null) {
            int notificationId = new Random().nextInt(Integer.MAX_VALUE);
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification id doubles as the request code; with a shared code,
            // FLAG_UPDATE_CURRENT would overwrite the extras of earlier notifications' intents,
            // and every tap would open the latest contact.
            PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId,
                    ContactActions.contactDetailIntent(context, contact.getLocalId(), notificationId, contact.getLookupKey()),
                    PendingIntent.FLAG_UPDATE_CURRENT);

            String text = context.getString(R.string.request_meeting_notification_msg, contact.getDisplayName());
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(AppUtils.getLauncherIconResId())
                            .setContentTitle(context.getString(R.string.request_meeting_notification_title))
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                            .setContentText(text);
            mBuilder.setContentIntent(contentIntent);
            mNotificationManager.notify(notificationId, mBuilder.build());
        }
    }

    /**
     * Stores the accepted request before building the notification, because the Add button must
     * carry the stored row id; the JSON is read with underscore field names.
     */
    public static void showAcceptedScheduleNotification(Context context, String calendarSingleRequestJson,
                                                        String contactLookupKey, Long contactId, String contactName) {
        final ContactDataStore contactDataStore = new ContactDataStore(context);
        Contact contact = contactDataStore.findContactByLookupOrName(contactLookupKey, contactId, contactName);
        if (contact != null) {
            Gson gson = FormatUtils.createSnakeCaseGson();
            CalendarSingleRequest calendarSingleRequest = gson.fromJson(calendarSingleRequestJson, CalendarSingleRequest.class);
            CalendarSingleRequestDao calendarSingleRequestDao = new CalendarSingleRequestDao(context);
            Uri inserted = calendarSingleRequestDao.insert(calendarSingleRequest);
            // The row id is the last path segment of the insert Uri, which must be numeric or
            // parseLong throws.
            calendarSingleRequest.setId(Long.parseLong(inserted.getLastPathSegment()));

            int notificationId = new Random().nextInt(Integer.MAX_VALUE);
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId,
                    ContactActions.contactDetailIntent(context, contact.getLocalId(), notificationId, contact.getLookupKey()),
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // Three lines: the relative start date from getDtstart, the event title, then the
            // event description.
            String text =
                    FormatUtils.formatRelativeDate(context, calendarSingleRequest.getDtstart())
                            + "\n" + calendarSingleRequest.getEventTitle() + "\n" + calendarSingleRequest.getEventDescription();

            Intent intent = new Intent(context, PendingIntentReceiver.class);
            intent.setAction(actionAddCalendar);
            intent.putExtra(extraNotificationId, notificationId);
            intent.putExtra(extraCalendarSingleId, calendarSingleRequest.getId());
            // FLAG_CANCEL_CURRENT voids any earlier broadcast PendingIntent with the same request
            // code and action, so only this notification's Add button holds these extras.
            PendingIntent pendingAdd = PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(AppUtils.getLauncherIconResId())
                            .setContentTitle(String.format(context.getString(R.string.try_schedule_notification_suffix_accepted), contact.getDisplayName()))
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                            .setContentText(text)
                            .addAction(R.drawable.ic_success, context.getString(R.string.try_schedule_notification_accept), pendingAdd);
            notificationBuilder.setContentIntent(contentIntent);
            mNotificationManager.notify(notificationId, notificationBuilder.build());
        }
    }

    /**
     * Like the accepted case but with no button and nothing stored; the caller's message becomes
     * the text, and the title names the contact.
     */
    public static void showScheduleRejectedNotification(Context context, String message,
                                                        String contactLookupKey, Long contactId, String contactName) {
        ContactDataStore contactDataStore = new ContactDataStore(context);
        Contact contact = contactDataStore.findContactByLookupOrName(contactLookupKey, contactId, contactName);
        if (contact != null) {
            int notificationId = new Random().nextInt(Integer.MAX_VALUE);
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId,
                    ContactActions.contactDetailIntent(context, contact.getLocalId(), notificationId, contact.getLookupKey()),
                    PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(AppUtils.getLauncherIconResId())
                            .setContentTitle(String.format(context.getString(R.string.try_schedule_notification_suffix_rejected), contact.getDisplayName()))
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                            .setContentText(message);
            notificationBuilder.setContentIntent(contentIntent);
            mNotificationManager.notify(notificationId, notificationBuilder.build());
        }
    }

    /**
     * Builds the same notification as showScheduleRejectedNotification, with the same rejected
     * title.
     */
    public static void showScheduleRejectedFallbackNotification(Context context, String message,
                                                        String contactLookupKey, Long contactId, String contactName) {
        ContactDataStore contactDataStore = new ContactDataStore(context);
        Contact contact = contactDataStore.findContactByLookupOrName(contactLookupKey, contactId, contactName);
        if (contact != null) {
            int notificationId = new Random().nextInt(Integer.MAX_VALUE);
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId,
                    ContactActions.contactDetailIntent(context, contact.getLocalId(), notificationId, contact.getLookupKey()),
                    PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(AppUtils.getLauncherIconResId())
                            .setContentTitle(String.format(context.getString(R.string.try_schedule_notification_suffix_rejected), contact.getDisplayName()))
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                            .setContentText(message);
            notificationBuilder.setContentIntent(contentIntent);
            mNotificationManager.notify(notificationId, notificationBuilder.build());
        }
    }

    /**
     * Needs at least one To and one From address: the first recipient chooses the contact to open,
     * and the first sender's display name heads the text.
     */
    public static void showEmailFollowUpNotification(Context context, EmailMessage emailMessage) {
        int notificationId = new Random().nextInt(Integer.MAX_VALUE);
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        ContactDataStore contactDataStore = new ContactDataStore(context);
        Contact contact = contactDataStore.loadFirstContactByEmail(emailMessage.getTo().get(0).getAddress());
        PendingIntent contentIntent;
        // When no contact matches, the tap opens MainActivity with request code 0 instead.
        if (contact != null) {
            contentIntent = PendingIntent.getActivity(context, notificationId,
                    ContactActions.contactDetailIntent(context, contact.getLocalId(), notificationId, contact.getLookupKey()),
                    PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            contentIntent = PendingIntent.getActivity(context, 0,
                    new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        }

        String text = emailMessage.getFrom().get(0).getDisplayName() + "\n" + emailMessage.getSubject();
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(AppUtils.getLauncherIconResId())
                        .setContentTitle(context.getString(R.string.email_followup_notification_title))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                        .setContentText(text);
        notificationBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Keeps one incomplete-calls summary under fixed id 1; the old one is cancelled first, so when
     * the pool query returns null or no rows the summary simply disappears.
     */
    public static void showIncompleteCallsNotification(Context context) {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(1);

        CallPoolDao poolDao = new CallPoolDao(context);

        Cursor callsCursor = poolDao.queryAll();
        if (callsCursor != null) {
            Integer count = callsCursor.getCount();
            if (count == 0) {
                callsCursor.close();
                return;
            }
            ContactDataStore contactDataStore = new ContactDataStore(context);
            ArrayList<String> names = new ArrayList<String>();
            int i = 0;
            // Only the first two entries become names; i is tested after moveToNext, so the loop
            // stops once two have been read.
            while (callsCursor.moveToNext() && i != 2) {
                i++;
                CallLogEntry callLogEntry = poolDao.readEntry(callsCursor);
                // A call with no matching contact shows its raw number instead.
                Contact contact = contactDataStore.loadFirstContactByPhone(callLogEntry.getNumber());
                if (contact != null) {
                    names.add(contact.getDisplayName());
                } else {
                    names.add(callLogEntry.getNumber());
                }
            }
            callsCursor.close();
            String text = TextUtils.join(", ", names);
            // Count is the full row count, not just the names shown: with 5 rows the text is the
            // two names, then "... (+3 ", the localized "more" and ")".
            if (count > 2) {
                text += "... (+" + (count - 2) + " " + context.getString(R.string.more) + ")";
            }
            text += "\n- " + context.getString(R.string.incomplete_calls_notification_click) + " -";

            // Opens MainActivity at fragment 0 and passes extraNotificationId 1, the id this
            // summary is posted under.
            Intent mainAppIntent = new Intent(context, MainActivity.class);
            mainAppIntent.putExtra(MainActivity.fragmentExtraKey, 0);
            mainAppIntent.putExtra(extraNotificationId, 1);
            PendingIntent contentIntent = PendingIntent.getActivity(
                    context, 1, mainAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // The stop button and the delete intent both use request code 0 but different actions,
            // so Android keeps them as separate PendingIntents, and neither overwrites the other's
            // extras.
            Intent callNotifyIntent = new Intent(context, PendingIntentReceiver.class);
            callNotifyIntent.setAction(actionCallNotify);
            callNotifyIntent.putExtra(extraNotificationId, 1);
            PendingIntent callNotifyPendingIntent = PendingIntent.getBroadcast(context, 0,
                    callNotifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Fires when the summary is swiped away and reports type "notify_calls".
            Intent dismissIntent = new Intent(context, PendingIntentReceiver.class);
            dismissIntent.setAction(actionDismissed);
            dismissIntent.putExtra(extraNotificationType, "notify_calls");
            PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(context, 0,
                    dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(AppUtils.getLauncherIconResId())
                            .setContentTitle(context.getString(R.string.incomplete_calls))
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                            .setContentText(text)
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .addAction(R.drawable.ic_fail, context.getString(R.string.incomplete_calls_notification_stop), callNotifyPendingIntent)
                            .setDeleteIntent(dismissPendingIntent);
            notificationBuilder.setContentIntent(contentIntent);
            mNotificationManager.notify(1, notificationBuilder.build());

            // Each display is tracked with its type and the total number of pooled calls.
            HashMap<String, String> properties = new HashMap<>();
            properties.put(extraNotificationType, "notify_calls");
            properties.put("total_incomplete_calls", count.toString());
            AnalyticsHelper.getMixpanel(context).track("Notification displayed", new JSONObject(properties));
        }
    }

    /**
     * Keeps a single update prompt under fixed id 2, replacing any earlier one.
     */
    public static void showUpdateAvailableNotification(Context context) {
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(2);

        // The tap and the download button share this intent, which opens this package's store
        // listing with ACTION_VIEW.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName())),
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Uses request code 2 because the calls summary's delete intent has the same action with
        // code 0; different codes stop their notification_type extras from overwriting each other.
        Intent updateIntent = new Intent(context, PendingIntentReceiver.class);
        updateIntent.setAction(actionDismissed);
        updateIntent.putExtra(extraNotificationType, "notify_new_update");
        PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(context, 2,
                updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String text = context.getString(R.string.new_update_available_text);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(AppUtils.getLauncherIconResId())
                        .setContentTitle(context.getString(R.string.new_update_available_title))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                        .setContentText(text)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .addAction(R.mipmap.ic_download, context.getString(R.string.new_update_available_button), contentIntent)
                        .setDeleteIntent(dismissPendingIntent);
        notificationBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(2, notificationBuilder.build());

        // Tracked with no properties.
        AnalyticsHelper.getMixpanel(context).track("Notification update", null);
    }
}
