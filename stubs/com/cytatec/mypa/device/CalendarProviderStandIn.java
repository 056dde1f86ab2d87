// Stands in for the device's calendar provider (android.provider.CalendarContract, authority
// "com.android.calendar"), which Robolectric lacks. Plain and small: calendars, events and attendees in
// an in-memory SQLite database. Events are read with their calendar's columns and a display colour
// (the event's colour, else its calendar's); an event inserted without an organizer gets its
// calendar's owner account, as on a device. Instances (instances/when/<begin>/<end>) are the
// non-recurring events overlapping the range; recurrence rules are not expanded. No reminders,
// alerts or sync-adapter bookkeeping.
package com.cytatec.mypa.device;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

public class CalendarProviderStandIn extends StandInProvider {

    private static final int CALENDARS = 1, CALENDARS_ID = 2, EVENTS = 3, EVENTS_ID = 4, ATTENDEES = 5,
            ATTENDEES_ID = 6, INSTANCES = 7;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String a = CalendarContract.AUTHORITY;
        MATCHER.addURI(a, "calendars", CALENDARS);
        MATCHER.addURI(a, "calendars/#", CALENDARS_ID);
        MATCHER.addURI(a, "events", EVENTS);
        MATCHER.addURI(a, "events/#", EVENTS_ID);
        MATCHER.addURI(a, "attendees", ATTENDEES);
        MATCHER.addURI(a, "attendees/#", ATTENDEES_ID);
        MATCHER.addURI(a, "instances/when/#/#", INSTANCES);
    }

    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
                    + " _sync_id TEXT, dirty INTEGER NOT NULL DEFAULT 0, name TEXT, calendar_displayName TEXT,"
                    + " calendar_color INTEGER, calendar_access_level INTEGER NOT NULL DEFAULT 700,"
                    + " visible INTEGER NOT NULL DEFAULT 1, sync_events INTEGER NOT NULL DEFAULT 1,"
                    + " calendar_location TEXT, calendar_timezone TEXT, ownerAccount TEXT, isPrimary INTEGER,"
                    + " canOrganizerRespond INTEGER NOT NULL DEFAULT 1, canModifyTimeZone INTEGER NOT NULL DEFAULT 1,"
                    + " maxReminders INTEGER NOT NULL DEFAULT 5, deleted INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER NOT NULL,"
                    + " _sync_id TEXT, dirty INTEGER NOT NULL DEFAULT 0, title TEXT, eventLocation TEXT,"
                    + " description TEXT, eventColor INTEGER, eventStatus INTEGER,"
                    + " selfAttendeeStatus INTEGER NOT NULL DEFAULT 0, dtstart INTEGER, dtend INTEGER,"
                    + " eventTimezone TEXT, eventEndTimezone TEXT, duration TEXT, allDay INTEGER NOT NULL DEFAULT 0,"
                    + " accessLevel INTEGER NOT NULL DEFAULT 0, availability INTEGER NOT NULL DEFAULT 0,"
                    + " hasAlarm INTEGER NOT NULL DEFAULT 0, hasExtendedProperties INTEGER NOT NULL DEFAULT 0,"
                    + " rrule TEXT, rdate TEXT, exrule TEXT, exdate TEXT, original_id INTEGER, original_sync_id TEXT,"
                    + " originalInstanceTime INTEGER, originalAllDay INTEGER, lastDate INTEGER,"
                    + " hasAttendeeData INTEGER NOT NULL DEFAULT 0, guestsCanModify INTEGER NOT NULL DEFAULT 0,"
                    + " guestsCanInviteOthers INTEGER NOT NULL DEFAULT 1, guestsCanSeeGuests INTEGER NOT NULL DEFAULT 1,"
                    + " organizer TEXT, isOrganizer INTEGER, customAppPackage TEXT, customAppUri TEXT, uid2445 TEXT,"
                    + " deleted INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER NOT NULL,"
                    + " attendeeName TEXT, attendeeEmail TEXT, attendeeStatus INTEGER NOT NULL DEFAULT 0,"
                    + " attendeeRelationship INTEGER NOT NULL DEFAULT 0, attendeeType INTEGER NOT NULL DEFAULT 0,"
                    + " attendeeIdentity TEXT, attendeeIdNamespace TEXT)",
            "CREATE VIEW view_events AS SELECT e.*, COALESCE(e.eventColor, c.calendar_color) AS displayColor,"
                    + " c.calendar_displayName AS calendar_displayName, c.calendar_color AS calendar_color,"
                    + " c.calendar_access_level AS calendar_access_level, c.visible AS visible,"
                    + " c.calendar_timezone AS calendar_timezone, c.ownerAccount AS ownerAccount,"
                    + " c.account_name AS account_name, c.account_type AS account_type"
                    + " FROM events e LEFT JOIN calendars c ON e.calendar_id = c._id",
            "CREATE VIEW view_instances AS SELECT *, _id AS event_id, dtstart AS begin,"
                    + " COALESCE(dtend, dtstart) AS \"end\" FROM view_events"
                    + " WHERE rrule IS NULL AND rdate IS NULL AND deleted = 0",
        };
    }

    @Override
    protected Uri[] changeUris() {
        // Observers of the authority's root hear it too.
        return new Uri[] {CalendarContract.Events.CONTENT_URI};
    }

    private static String table(int match) {
        return match == CALENDARS || match == CALENDARS_ID ? "calendars"
                : match == EVENTS || match == EVENTS_ID ? "events" : "attendees";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        String last = uri.getLastPathSegment();
        switch (match) {
            case CALENDARS:
            case ATTENDEES:
                return query(table(match), projection, null, null, selection, selectionArgs, sortOrder);
            case CALENDARS_ID:
            case ATTENDEES_ID:
                return query(table(match), projection, "_id = ?", new String[] {last}, selection, selectionArgs, sortOrder);
            case EVENTS:
                return query("view_events", projection, null, null, selection, selectionArgs, sortOrder);
            case EVENTS_ID:
                return query("view_events", projection, "_id = ?", new String[] {last}, selection, selectionArgs, sortOrder);
            case INSTANCES:
                return query("view_instances", projection, "begin < CAST(? AS INTEGER) AND \"end\" > CAST(? AS INTEGER)",
                        new String[] {uri.getPathSegments().get(3), uri.getPathSegments().get(2)},
                        selection, selectionArgs, sortOrder == null ? "begin ASC" : sortOrder);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        switch (match) {
            case CALENDARS:
            case ATTENDEES:
                return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), insertRow(table(match), values));
            // Nothing here checks the values, and dirty keeps its default 0. The platform provider
            // refuses an event with no start time or no time zone, or with neither an end nor a
            // duration, and it marks events that an app (not a sync adapter) inserts as dirty.
            case EVENTS: {
                ContentValues v = new ContentValues(values);
                if (v.getAsString(CalendarContract.Events.ORGANIZER) == null) {
                    Cursor c = db.rawQuery("SELECT ownerAccount FROM calendars WHERE _id = ?",
                            new String[] {String.valueOf(v.getAsLong(CalendarContract.Events.CALENDAR_ID))});
                    if (c.moveToFirst()) {
                        v.put(CalendarContract.Events.ORGANIZER, c.getString(0));
                    }
                    c.close();
                }
                return ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, insertRow("events", v));
            }
            default:
                throw new UnsupportedOperationException("Insert not supported on " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        switch (match) {
            case CALENDARS:
            // An update leaves dirty as the values give it, whereas the platform sets dirty to 1
            // on events that an app, rather than a sync adapter, changes.
            case EVENTS:
            case ATTENDEES:
                return change(table(match), table(match), values, null, null, selection, selectionArgs);
            case CALENDARS_ID:
            case EVENTS_ID:
            case ATTENDEES_ID:
                return change(table(match), table(match), values, "_id = ?", new String[] {uri.getLastPathSegment()},
                        selection, selectionArgs);
            default:
                throw new UnsupportedOperationException("Update not supported on " + uri);
        }
    }

    /** Deleting an event deletes its attendees; deleting a calendar deletes its events. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        String id = match == CALENDARS_ID || match == EVENTS_ID || match == ATTENDEES_ID ? uri.getLastPathSegment() : null;
        String w = where(id == null ? null : "_id = ?", selection);
        String[] a = args(id == null ? null : new String[] {id}, selectionArgs);
        String in = "(SELECT _id FROM " + table(match) + (w == null ? "" : " WHERE " + w) + ")";
        switch (match) {
            case CALENDARS:
            case CALENDARS_ID:
                db.execSQL("DELETE FROM attendees WHERE event_id IN (SELECT _id FROM events WHERE calendar_id IN " + in + ")",
                        a == null ? new Object[0] : a);
                db.execSQL("DELETE FROM events WHERE calendar_id IN " + in, a == null ? new Object[0] : a);
                break;
            // Events are removed outright here whatever their _sync_id; when an app deletes a
            // synced event, the platform only marks it deleted and dirty for its sync adapter to
            // finish.
            case EVENTS:
            case EVENTS_ID:
                db.execSQL("DELETE FROM attendees WHERE event_id IN " + in, a == null ? new Object[0] : a);
                break;
            case ATTENDEES:
            case ATTENDEES_ID:
                break;
            default:
                throw new UnsupportedOperationException("Delete not supported on " + uri);
        }
        return change(table(match), table(match), null, id == null ? null : "_id = ?",
                id == null ? null : new String[] {id}, selection, selectionArgs);
    }
}
