/*
 * Runs one upload as a chain. syncNow builds the contacts and calendar JSON on a background
 * thread, then each callback starts the next request (user, IMAP setting, contacts, calendar), but
 * only after the previous one reported success. A failed step ends the chain with nothing retried
 * or reported. The only state lives in the default SharedPreferences, where SyncRequested stays
 * true and SyncCompleted false until the calendar step succeeds. The bodies are read once up
 * front, so later steps send the data as it was when syncNow ran.
 */
package com.cytatec.mypa.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.cytatec.mypa.api.ImapSettingUpdateRequest;
import com.cytatec.mypa.api.UserUpdateRequest;
import com.cytatec.mypa.content.bean.CalendarEventEntry;
import com.cytatec.mypa.content.bean.ImapSetting;
import com.cytatec.mypa.content.bean.User;
import com.cytatec.mypa.content.dao.CalendarEventDao;
import com.cytatec.mypa.content.dao.ContactDataStore;
import com.cytatec.mypa.sync.CalendarSyncRequest;
import com.cytatec.mypa.sync.ContactSyncRequest;
import com.cytatec.mypa.util.AppUtils;
import com.cytatec.mypa.util.FormatUtils;

import java.util.ArrayList;
import java.util.List;

import egle.android.rest.RestRequest;

/**
 * Uploads the user's data to the server: the user, the saved IMAP setting, the contacts and the
 * calendar, one after the other. A requested sync stays requested until every step has succeeded,
 * so a failed sync is tried again on the next application start.
 */
public final class UserSync {

    private UserSync() {
    }

    /**
     * Runs the sync on application start when one is requested.
     */
    public static void startSync(Context context) {
        // The key defaults to false, so without an earlier requestSync(true) nothing is sent.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("SyncRequested", false)) {
            syncNow(context);
        }
    }

    /**
     * Marks a sync as requested or not. A new request means the server's data is out of date
     * until that sync completes.
     */
    public static void requestSync(boolean requested, Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("SyncRequested", requested);
        // Only a new request clears SyncCompleted: requestSync(true) writes SyncRequested true and
        // SyncCompleted false, while requestSync(false) leaves SyncCompleted as it was.
        if (requested) {
            editor.putBoolean("SyncCompleted", false);
        }
        editor.commit();
    }

    public static boolean isSyncCompleted(Context context) {
        // True only after the last step of a sync has succeeded and no new request has been made
        // since; false on a fresh install where the key is absent.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("SyncCompleted", false);
    }

    /**
     * Reads the contacts and the calendar in the background, then sends the requests.
     */
    public static void syncNow(Context context) {
        // The application context outlives the task and its callbacks, so they do not hold on to a
        // caller such as an Activity.
        final Context appContext = context.getApplicationContext();
        new AsyncTask<Void, Void, String[]>() {
            @Override
            protected String[] doInBackground(Void... params) {
                List<CalendarEventEntry> events = new ArrayList<CalendarEventEntry>();
                CalendarEventDao calendarEventDao = new CalendarEventDao(appContext);
                events.addAll(calendarEventDao.getUpcomingEvents(appContext));
                events.addAll(calendarEventDao.getRecurringEvents(appContext));
                // Index 0 is the contacts body and index 1 the calendar body, and onPostExecute
                // passes them on in that order.
                return new String[]{
                        FormatUtils.serializeList(new ContactDataStore(appContext, true).loadAllContacts(), appContext),
                        FormatUtils.serializeList(events, appContext)};
            }

            @Override
            protected void onPostExecute(String[] bodies) {
                // onPostExecute runs on the main thread, so the first request is sent from there.
                syncUser(appContext, bodies[0], bodies[1]);
            }
        }.execute();
    }

    private static void syncUser(final Context context, final String contactsBody, final String calendarBody) {
        UserUpdateRequest.send(new User(context), context, new RestRequest.ResponseCallback<Boolean>() {
            @Override
            public void onResult(RestRequest.ResultStatus status, Boolean result) {
                // A null result counts as failure through Boolean.TRUE.equals; any failure stops
                // here, and the IMAP, contacts and calendar steps are not run.
                if (status == RestRequest.ResultStatus.SUCCESS && Boolean.TRUE.equals(result)) {
                    syncImapSetting(context, contactsBody, calendarBody);
                }
            }
        });
    }

    /**
     * Sends the saved IMAP setting; without one (the e-mail setup was skipped) goes on to the
     * contacts.
     */
    private static void syncImapSetting(final Context context, final String contactsBody, final String calendarBody) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The default true means that without the key the IMAP step is skipped and the chain goes
        // straight to the contacts.
        if (prefs.getBoolean("EmailSettingSkipped", true)) {
            syncContacts(context, contactsBody, calendarBody);
            return;
        }
        ImapSetting setting = new ImapSetting();
        setting.setImapUsername(prefs.getString("EmailAccountAddress", null));
        String encryptedPassword = prefs.getString("EmailAccountPassword", null);
        // A null or empty stored password is sent as null instead of being passed to decrypt.
        setting.setImapPassword(TextUtils.isEmpty(encryptedPassword) ? null : AppUtils.decrypt(encryptedPassword, context));
        setting.setImapHost(prefs.getString("EmailAccountHost", null));
        setting.setImapPort(prefs.getInt("EmailAccountPort", 0));
        setting.setImapSsl(prefs.getBoolean("EmailAccountSSL", true));
        setting.setOauthRefreshToken(prefs.getString("EmailAccountOauth", null));
        // The OAuth flag follows the refresh token: an empty or missing token gives false.
        setting.setOauth(!TextUtils.isEmpty(setting.getOauthRefreshToken()));
        ImapSettingUpdateRequest.send(setting, context, new RestRequest.ResponseCallback<String>() {
            @Override
            public void onResult(RestRequest.ResultStatus status, String result) {
                // Any non-null string counts as success; its content is not read.
                if (status == RestRequest.ResultStatus.SUCCESS && result != null) {
                    syncContacts(context, contactsBody, calendarBody);
                }
            }
        });
    }

    private static void syncContacts(final Context context, String contactsBody, final String calendarBody) {
        ContactSyncRequest.syncContacts(contactsBody, context, new RestRequest.ResponseCallback<Boolean>() {
            @Override
            public void onResult(RestRequest.ResultStatus status, Boolean result) {
                if (status == RestRequest.ResultStatus.SUCCESS && Boolean.TRUE.equals(result)) {
                    syncCalendar(context, calendarBody);
                }
            }
        });
    }

    private static void syncCalendar(final Context context, String calendarBody) {
        CalendarSyncRequest.syncCalendar(calendarBody, context, new RestRequest.ResponseCallback<Boolean>() {
            @Override
            public void onResult(RestRequest.ResultStatus status, Boolean result) {
                if (status == RestRequest.ResultStatus.SUCCESS && Boolean.TRUE.equals(result)) {
                    // Clearing the request first and then setting SyncCompleted puts both flags in
                    // their done state only after the last upload has succeeded.
                    requestSync(false, context);
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    editor.putBoolean("SyncCompleted", true);
                    editor.commit();
                }
            }
        });
    }
}
