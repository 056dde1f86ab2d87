package com.cytatec.mypa;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

import com.cytatec.mypa.device.CalendarProviderStandIn;
import com.cytatec.mypa.device.CallLogProviderStandIn;
import com.cytatec.mypa.device.ContactsProviderStandIn;
import com.cytatec.mypa.device.SmsProviderStandIn;
import com.cytatec.mypa.service.RingingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Installs the device's platform-provider stand-ins (contacts, calendar, call log, SMS) into the
 * Robolectric sandbox, and seeds them through the platform URIs the way a phone's own apps would;
 * plays the phone's part in a call: its broadcasts, and the RingingService they start and stop.
 */
public final class Device {

    /** The owner account of the calendar that addCalendarEvent creates, and so its events' organizer. */
    public static final String CALENDAR_OWNER = "owner@example.com";

    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** The RingingService that is running, if any. */
    private static ServiceController<RingingService> ringing;

    /** Registers the four stand-ins; call it once per test (each sandbox starts empty). */
    public static void install() {
        ringing = null;
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
        Robolectric.setupContentProvider(CallLogProviderStandIn.class, CallLog.AUTHORITY);
        Robolectric.setupContentProvider(SmsProviderStandIn.class, "sms");
    }

    /** A local contact as the contacts app saves it; null phone or email are left out. Returns the contact id. */
    public static long addContact(String given, String family, String phone, String email) {
        ContentValues raw = new ContentValues();
        raw.putNull(ContactsContract.RawContacts.ACCOUNT_TYPE);
        raw.putNull(ContactsContract.RawContacts.ACCOUNT_NAME);
        long rawId = ContentUris.parseId(resolver().insert(ContactsContract.RawContacts.CONTENT_URI, raw));
        addData(rawId, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                CommonDataKinds.StructuredName.GIVEN_NAME, given, CommonDataKinds.StructuredName.FAMILY_NAME, family);
        if (phone != null) {
            addData(rawId, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, CommonDataKinds.Phone.NUMBER, phone,
                    CommonDataKinds.Phone.TYPE, String.valueOf(CommonDataKinds.Phone.TYPE_MOBILE));
        }
        if (email != null) {
            addData(rawId, CommonDataKinds.Email.CONTENT_ITEM_TYPE, CommonDataKinds.Email.ADDRESS, email,
                    CommonDataKinds.Email.TYPE, String.valueOf(CommonDataKinds.Email.TYPE_WORK));
        }
        Cursor c = resolver().query(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawId),
                new String[] {ContactsContract.RawContacts.CONTACT_ID}, null, null, null);
        c.moveToFirst();
        long contactId = c.getLong(0);
        c.close();
        return contactId;
    }

    private static void addData(long rawId, String mimetype, String... columnValuePairs) {
        ContentValues v = new ContentValues();
        v.put(Data.RAW_CONTACT_ID, rawId);
        v.put(Data.MIMETYPE, mimetype);
        for (int i = 0; i < columnValuePairs.length; i += 2) {
            v.put(columnValuePairs[i], columnValuePairs[i + 1]);
        }
        resolver().insert(Data.CONTENT_URI, v);
    }

    /** A busy, non-recurring event in the device calendar (created on first use); returns the event id. */
    public static long addCalendarEvent(String title, long start, long end, String... attendeeEmails) {
        ContentValues e = new ContentValues();
        e.put(CalendarContract.Events.CALENDAR_ID, calendarId());
        e.put(CalendarContract.Events.TITLE, title);
        e.put(CalendarContract.Events.DTSTART, start);
        e.put(CalendarContract.Events.DTEND, end);
        e.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
        e.put(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
        e.put(CalendarContract.Events.HAS_ATTENDEE_DATA, attendeeEmails.length > 0 ? 1 : 0);
        long eventId = ContentUris.parseId(resolver().insert(CalendarContract.Events.CONTENT_URI, e));
        for (String email : attendeeEmails) {
            ContentValues a = new ContentValues();
            a.put(CalendarContract.Attendees.EVENT_ID, eventId);
            a.put(CalendarContract.Attendees.ATTENDEE_EMAIL, email);
            a.put(CalendarContract.Attendees.ATTENDEE_STATUS, CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED);
            a.put(CalendarContract.Attendees.ATTENDEE_TYPE, CalendarContract.Attendees.TYPE_REQUIRED);
            resolver().insert(CalendarContract.Attendees.CONTENT_URI, a);
        }
        return eventId;
    }

    private static long calendarId() {
        Cursor c = resolver().query(CalendarContract.Calendars.CONTENT_URI, new String[] {CalendarContract.Calendars._ID},
                null, null, null);
        long id = c.moveToFirst() ? c.getLong(0) : -1;
        c.close();
        if (id < 0) {
            ContentValues v = new ContentValues();
            v.put(CalendarContract.Calendars.ACCOUNT_NAME, CALENDAR_OWNER);
            v.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
            v.put(CalendarContract.Calendars.NAME, "Device");
            v.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Device");
            v.put(CalendarContract.Calendars.CALENDAR_COLOR, 0xff3366cc);
            v.put(CalendarContract.Calendars.OWNER_ACCOUNT, CALENDAR_OWNER);
            Uri uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
                    .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                    .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, CALENDAR_OWNER)
                    .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                    .build();
            id = ContentUris.parseId(resolver().insert(uri, v));
        }
        return id;
    }

    /** A call as the phone app logs it (type: CallLog.Calls.INCOMING_TYPE etc., duration in seconds). */
    public static long addCall(String number, int type, long date, long duration) {
        ContentValues v = new ContentValues();
        v.put(CallLog.Calls.NUMBER, number);
        v.put(CallLog.Calls.TYPE, type);
        v.put(CallLog.Calls.DATE, date);
        v.put(CallLog.Calls.DURATION, duration);
        v.put(CallLog.Calls.NEW, type == CallLog.Calls.MISSED_TYPE ? 1 : 0);
        Cursor c = resolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        if (c.moveToFirst()) {
            v.put(CallLog.Calls.CACHED_NAME, c.getString(0));
        }
        c.close();
        return ContentUris.parseId(resolver().insert(CallLog.Calls.CONTENT_URI, v));
    }

    /**
     * Sends a broadcast as the phone does, then runs RingingService as Android would: created and
     * started by startService, destroyed by stopService or its own stopSelf.
     */
    public static void broadcast(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
        Intent service;
        while ((service = shadowOf(app).getNextStoppedService()) != null) {
            if (isRinging(service) && ringing != null) {
                ringing.destroy();
                ringing = null;
            }
        }
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            if (isRinging(service)) {
                if (ringing == null) {
                    ringing = Robolectric.buildService(RingingService.class, service).create();
                }
                ringing.withIntent(service).startCommand(0, 1);
                ShadowLooper.idleMainLooper();
                if (shadowOf(ringing.get()).isStoppedBySelf()) {
                    ringing.destroy();
                    ringing = null;
                }
            }
        }
    }

    private static boolean isRinging(Intent service) {
        return service.getComponent() != null && service.getComponent().getClassName().equals(RingingService.class.getName());
    }

    /** The phone's call-state broadcast, with the audio mode that the phone sets for that state. */
    public static void callState(String state, String number) {
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setMode(
                state.equals(TelephonyManager.EXTRA_STATE_RINGING) ? AudioManager.MODE_RINGTONE
                        : state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK) ? AudioManager.MODE_IN_CALL : AudioManager.MODE_NORMAL);
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
    }

    /**
     * A call made now, as the phone makes it: ringing (or the outgoing-call broadcast), off-hook
     * unless missed, its call-log row, then idle. Returns the call-log id.
     */
    public static long call(String number, int type, long duration) {
        if (type == CallLog.Calls.OUTGOING_TYPE) {
            broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
        } else {
            callState(TelephonyManager.EXTRA_STATE_RINGING, number);
        }
        if (type != CallLog.Calls.MISSED_TYPE) {
            callState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        }
        long id = addCall(number, type, System.currentTimeMillis(), duration);
        callState(TelephonyManager.EXTRA_STATE_IDLE, null);
        return id;
    }

    /** A text message as the messaging app stores it (type: Telephony.Sms.MESSAGE_TYPE_INBOX or _SENT). */
    public static long addSms(String address, int type, long date, String body) {
        ContentValues v = new ContentValues();
        v.put(Telephony.Sms.ADDRESS, address);
        v.put(Telephony.Sms.TYPE, type);
        v.put(Telephony.Sms.DATE, date);
        v.put(Telephony.Sms.BODY, body);
        v.put(Telephony.Sms.READ, 1);
        return ContentUris.parseId(resolver().insert(Uri.parse("content://sms"), v));
    }

    /**
     * A phone with a few contacts and upcoming events, written through the platform providers, and
     * a few calls made on it.
     */
    public static void addSample() {
        long now = System.currentTimeMillis();
        long hour = 3600000L;
        addContact("Ann", "Smith", "+34 600 111 222", "ann@example.org");
        addContact("Bob", "Jones", "+34 600 333 444", "bob@example.org");
        addContact("Carla", "Diaz", null, "carla@example.org");
        call("+34 600 111 222", CallLog.Calls.MISSED_TYPE, 0);
        call("+34 600 333 444", CallLog.Calls.INCOMING_TYPE, 120);
        call("+34 699 999 999", CallLog.Calls.OUTGOING_TYPE, 45);
        addCalendarEvent("Project review", now + 2 * hour, now + 3 * hour, "ann@example.org");
        addCalendarEvent("Lunch with Bob", now + 26 * hour, now + 27 * hour, "bob@example.org");
        addCalendarEvent("Quarterly planning", now + 10 * 24 * hour, now + 10 * 24 * hour + 2 * hour);
    }
}
