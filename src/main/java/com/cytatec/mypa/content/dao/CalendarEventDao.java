/*
 * Reads events and their attendees from the Android calendar provider through a ContentResolver
 * and turns rows into CalendarEventEntry objects. Most queries select by the user's own addresses,
 * taken from AccountEmails plus the EmailAccountAddress preference, either as organizer or as
 * attendee, and by start time against the current clock. Attendee-based lookups take two steps:
 * they collect event ids from the Attendees table, then fetch those events through
 * queryEventsByIds. Methods returning a Cursor leave closing it to the caller, while
 * list-returning methods go through readEvents, which closes it; readEvent makes one extra
 * Attendees query for each row flagged with attendee data.
 */
package com.cytatec.mypa.content.dao;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.text.TextUtils;

import com.cytatec.mypa.content.bean.CalendarAttendeeEntry;
import com.cytatec.mypa.content.bean.CalendarEventEntry;
import com.cytatec.mypa.content.contact.Contact;
import com.cytatec.mypa.content.contact.Email;
import com.cytatec.mypa.util.AccountEmails;
import com.cytatec.mypa.util.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public final class CalendarEventDao {
	
	/**
	 * The constant expression "-1 AS weight" adds a computed column, so every row read with this
	 * projection carries weight -1; queryEvents and queryEventsByIds modes other than 1 use it.
	 */
	public static final String[] eventColumnsNegWeight = {
		CalendarContract.Events._ID,
		CalendarContract.Events.CALENDAR_ID,
		CalendarContract.Events.ORGANIZER,
		CalendarContract.Events.STATUS,
		CalendarContract.Events.TITLE, 
		CalendarContract.Events.DESCRIPTION,
		CalendarContract.Events.SELF_ATTENDEE_STATUS,
		CalendarContract.Events.ALL_DAY,
		CalendarContract.Events.DTEND,
		CalendarContract.Events.DTSTART,
		CalendarContract.Events.DURATION,
		CalendarContract.Events.EVENT_END_TIMEZONE,
		CalendarContract.Events.EVENT_LOCATION,
		CalendarContract.Events.EVENT_TIMEZONE,
		CalendarContract.Events.EXDATE,
		CalendarContract.Events.EXRULE,
		CalendarContract.Events.RDATE,
		CalendarContract.Events.RRULE,
		CalendarContract.Events.HAS_ATTENDEE_DATA,
		CalendarContract.Events.DISPLAY_COLOR, 
		CalendarContract.Events.AVAILABILITY,
		"-1 AS weight"
	};
	/**
	 * Same columns in the same order as eventColumnsNegWeight, so readEvent reads rows from
	 * either; only the computed weight differs, here 1.
	 */
	public static final String[] eventColumnsWeight = {
		CalendarContract.Events._ID,
		CalendarContract.Events.CALENDAR_ID,
		CalendarContract.Events.ORGANIZER,
		CalendarContract.Events.STATUS,
		CalendarContract.Events.TITLE, 
		CalendarContract.Events.DESCRIPTION,
		CalendarContract.Events.SELF_ATTENDEE_STATUS,
		CalendarContract.Events.ALL_DAY,
		CalendarContract.Events.DTEND,
		CalendarContract.Events.DTSTART,
		CalendarContract.Events.DURATION,
		CalendarContract.Events.EVENT_END_TIMEZONE,
		CalendarContract.Events.EVENT_LOCATION,
		CalendarContract.Events.EVENT_TIMEZONE,
		CalendarContract.Events.EXDATE,
		CalendarContract.Events.EXRULE,
		CalendarContract.Events.RDATE,
		CalendarContract.Events.RRULE,
		CalendarContract.Events.HAS_ATTENDEE_DATA,
		CalendarContract.Events.DISPLAY_COLOR, 
		CalendarContract.Events.AVAILABILITY,
		"1 AS weight"
	};
	/**
	 * Projection for the per-event attendee lookup in readEvent.
	 */
	public static final String[] attendeeColumns = {
		CalendarContract.Attendees.ATTENDEE_EMAIL,
		CalendarContract.Attendees.ATTENDEE_NAME,
		CalendarContract.Attendees.ATTENDEE_STATUS,
	};
	public final Uri eventsUri = CalendarContract.Events.CONTENT_URI;
	private ContentResolver resolver;
	
	public CalendarEventDao(Context context) {
		this.resolver = context.getContentResolver();
	}
	
	/**
	 * eventId must be non-null because toString is called on it; gives null when no row matches,
	 * otherwise the first row.
	 */
	public CalendarEventEntry findById(Long eventId) {
		List<CalendarEventEntry> entries = queryEvents(eventsUri, "_id = ?", new String[]{eventId.toString()});
		return entries.size() > 0 ? entries.get(0) : null;
	}

	/**
	 * The two lists are concatenated as they come: first upcoming single events the user
	 * organizes, then upcoming events with the user as an accepted attendee; an event matched by
	 * both appears once from each.
	 */
	public List<CalendarEventEntry> getUpcomingEvents(Context context) {
		List<CalendarEventEntry> entries = new ArrayList<CalendarEventEntry>();
		entries.addAll(readEvents(queryUpcomingSingleEvents(context)));
		entries.addAll(getEventsForAttendees(context, 1));
		return entries;
	}

	/**
	 * Returns the open cursor, sorted by dtstart, which the caller must close; rows carry weight
	 * 1.
	 */
	public Cursor queryUpcomingSingleEvents(Context context) {
		Set<String> emails = AccountEmails.getInstance(context).getEmails();
		String accountEmail = PreferenceManager.getDefaultSharedPreferences(
				context).getString("EmailAccountAddress", "");
		if (!TextUtils.isEmpty(accountEmail)) {
			emails.add(accountEmail);
		}
		// Organizer addresses are bound as arguments, an empty set matches an empty organizer
		List<String> organizerArgs = new ArrayList<String>(emails);
		// An empty IN () list is avoided by binding one empty string, which only matches an empty
		// organizer value.
		if (organizerArgs.isEmpty()) {
			organizerArgs.add("");
		}
		// Organizer arguments go first and the time last, matching placeholder order; with two
		// addresses a and b the selection starts "organizer IN (?,?)" and the arguments are [a, b,
		// now].
		List<String> selectionArgs = new ArrayList<String>(organizerArgs);
		selectionArgs.add(Long.toString(System.currentTimeMillis()));
		return resolver
				.query(eventsUri,
						eventColumnsWeight,
						"organizer IN (" + TextUtils.join(",", Collections.nCopies(organizerArgs.size(), "?")) + ") "
								+ " AND availability = "
								+ CalendarContract.Attendees.AVAILABILITY_BUSY
								+ " AND dtstart >= ? "
								+ " AND rrule IS NULL "
								+ " AND rdate IS NULL "
								+ " AND deleted = 0",
						selectionArgs.toArray(new String[selectionArgs.size()]), "dtstart");
	}

	/**
	 * Unlike queryUpcomingSingleEvents this has no organizer or availability filter; with
	 * forAllAttendees true it also requires hasAttendeeData = 1. The returned cursor must be
	 * closed by the caller.
	 */
	public Cursor queryNonRecurringEvents(boolean forAllAttendees) {
		final String selection = forAllAttendees ? 
				"dtstart >= ? "
				+ " AND rrule IS NULL "
				+ " AND rdate IS NULL "
				+ " AND deleted = 0"
				+" AND hasAttendeeData = 1"
				: "dtstart >= ? "
				+ " AND rrule IS NULL "
				+ " AND rdate IS NULL "
				+ " AND deleted = 0";
		return resolver
				.query(eventsUri,
						eventColumnsWeight,
						selection,
						new String[] { Long.toString(System
								.currentTimeMillis()) }, "dtstart ASC");
	}
	
	/**
	 * Finds the user's busy recurring events, those with an rrule or rdate, with no bound on
	 * dtstart; rows come back sorted by dtstart with weight -1.
	 */
	public List<CalendarEventEntry> getRecurringEvents(Context context) {
		Set<String> emails = AccountEmails.getInstance(context).getEmails();
		String accountEmail = PreferenceManager.getDefaultSharedPreferences(
				context).getString("EmailAccountAddress", "");
		if (!TextUtils.isEmpty(accountEmail)) {
			emails.add(accountEmail);
		}
		// Organizer addresses are bound as arguments, an empty set matches an empty organizer
		List<String> organizerArgs = new ArrayList<String>(emails);
		if (organizerArgs.isEmpty()) {
			organizerArgs.add("");
		}
		return queryEvents(eventsUri,
				"organizer IN (" + TextUtils.join(",", Collections.nCopies(organizerArgs.size(), "?")) + ") "
						+ " AND availability = "
						+ CalendarContract.Attendees.AVAILABILITY_BUSY
						+ " AND (rrule IS NOT NULL "
						+ " OR rdate IS NOT NULL ) AND deleted = 0",
				organizerArgs.toArray(new String[organizerArgs.size()]));
	}
	
	/**
	 * @param weightMode 0 returns past events weighted -1, 1 returns upcoming events weighted 1,
	 *                   any other value returns all events not starting now weighted -1
	 */
	public List<CalendarEventEntry> getEventsForAttendees(Context context, int weightMode) {
		Set<String> attendeeEmails = AccountEmails.getInstance(context).getEmails();
		String accountEmail = PreferenceManager.getDefaultSharedPreferences(
				context).getString("EmailAccountAddress", "");
		if (!TextUtils.isEmpty(accountEmail)) {
			attendeeEmails.add(accountEmail);
		}
		List<String> whereDefinitions = new ArrayList<String>();
		List<String> whereParams = new ArrayList<String>();
		for (String email : attendeeEmails) {
			// Addresses failing AppUtils.isValidEmail are skipped; each valid one adds a clause
			// that also requires accepted status, and the clauses are ORed.
			if(AppUtils.isValidEmail(email)) {
				whereDefinitions.add("(attendeeEmail LIKE ? "
						+ " AND attendeeStatus = "
						+ CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED + " )");
				whereParams.add(email);
			}
		}
		// With no valid address, "1=0" keeps the selection well formed and matches no attendee
		// rows.
		if(whereDefinitions.isEmpty()) {
			whereDefinitions.add("1=0");
		}
		Cursor attendeeCursor = resolver
				.query(CalendarContract.Attendees.CONTENT_URI,
						new String[] { CalendarContract.Attendees.EVENT_ID },
						TextUtils.join(" OR ", whereDefinitions),
						whereParams
								.toArray(new String[whereParams.size()]), null);
		// An event with several matching attendee rows yields its id more than once, which is
		// harmless because the ids only fill an IN list.
		List<Long> eventIds = new ArrayList<Long>();
		if (attendeeCursor != null) {
			while (attendeeCursor.moveToNext()) {
				long eventId = attendeeCursor
						.getLong(attendeeCursor
								.getColumnIndex(CalendarContract.Attendees.EVENT_ID));
				eventIds.add(eventId);
			}
			attendeeCursor.close();
		}
		// weightMode picks the time filter, sort direction and weight as documented above;
		// readEvents closes the events cursor.
		return readEvents(queryEventsByIds(eventIds, weightMode));
	}

	/**
	 * month is zero-based as in java.util.Calendar; for month 11 the end bound is set with month
	 * 12, which the lenient Calendar rolls over to January of year + 1.
	 */
	public List<CalendarEventEntry> getEventsInMonth(int month, int year) {
		Calendar currentMonthStart = Calendar.getInstance();
		currentMonthStart.set(year, month, 1);
		
		Calendar nextMonthStart = Calendar.getInstance();
		nextMonthStart.set(year, (month + 1), 1);
		
		// Both bounds are inclusive and all-day events are excluded; rows come back sorted by
		// dtstart with weight -1.
		return queryEvents(eventsUri,
				"dtstart >= ? "
						+ " AND dtstart <= ? "
						+ " AND allDay = 0 "
						+ " AND deleted = 0", 
						new String[]{
							Long.toString(currentMonthStart.getTimeInMillis()), 
							Long.toString(nextMonthStart.getTimeInMillis())
		}
		);
	}

	/**
	 * For an entity contact, addresses of its linked contacts are added after its own, so events
	 * of any linked person are found too. The caller must close the returned cursor.
	 */
	public Cursor queryEventsForContact(Contact contact, int weightMode) {
		List<Email> emails = new ArrayList<Email>();
		emails.addAll(contact.getEmails()); // First append email from current
											// contact
		if (contact.isEntity()) {
			ContactDataStore dataStore = new ContactDataStore(resolver, true);
			List<Contact> linkedContacts = dataStore.loadLinkedContacts(contact);
			for (Contact c : linkedContacts) {
				emails.addAll(c.getEmails());
			}
		}
		return queryEventsForEmails(emails, weightMode);
	}
	/**
	 * Same two-step lookup as getEventsForAttendees, but without the accepted-status condition, so
	 * any attendee status matches.
	 */
	private Cursor queryEventsForEmails(List<Email> emails, int weightMode) {
		List<String> whereDefinitions = new ArrayList<String>();
		List<String> whereParams = new ArrayList<String>();
		for (Email email : emails) {
			if(AppUtils.isValidEmail(email.getAddress())) {
				whereDefinitions.add("attendeeEmail LIKE ? ");
				whereParams.add(email.getAddress());
			}
		}
		if(whereDefinitions.isEmpty()) {
			whereDefinitions.add("1=0");
		}
		Cursor attendeeCursor = resolver
				.query(CalendarContract.Attendees.CONTENT_URI,
						new String[] { CalendarContract.Attendees.EVENT_ID },
						TextUtils.join(" OR ", whereDefinitions),
						whereParams
								.toArray(new String[whereParams.size()]), null);
		List<Long> eventIds = new ArrayList<Long>();
		if (attendeeCursor != null) {
			while (attendeeCursor.moveToNext()) {
				long eventId = attendeeCursor
						.getLong(attendeeCursor
								.getColumnIndex(CalendarContract.Attendees.EVENT_ID));
				eventIds.add(eventId);
			}
			attendeeCursor.close();
		}
		return queryEventsByIds(eventIds, weightMode);
	}
	
	/**
	 * Example: ids [3, 7] with mode 1 give "_id IN (3,7) AND dtstart >= ? AND deleted = 0" sorted
	 * "dtstart ASC" with weight 1; mode 0 uses "<=" and DESC, so the latest past event comes
	 * first.
	 */
	private Cursor queryEventsByIds(List<Long> eventIds, int weightMode) {
		// 0: events in the past, weight -1
		// 1: events in the future, weight 1
		// otherwise: events not starting right now, weight -1
		String comparissonSign;
		String sortingMode;
		String[] projection;
		switch(weightMode) {
		case 0:
			projection = eventColumnsNegWeight;
			comparissonSign = " <= ";
			sortingMode = " DESC";
			break;
		case 1:
			projection = eventColumnsWeight;
			comparissonSign = " >= ";
			sortingMode = " ASC";
			break;
		default:
			projection = eventColumnsNegWeight;
			comparissonSign = " <> ";
			sortingMode = " ASC";
			break;
		}
		
		// Ids are Long values joined straight into the SQL text; only the current time is bound as
		// an argument.
		return resolver.query(
				eventsUri,
				projection,
				"_id IN ("
						+ TextUtils.join(",", eventIds)
						+ ") "
						+ " AND dtstart"
						+ comparissonSign
						+ " ? "
						+ " AND deleted = 0",
				new String[] {
						Long.toString(System.currentTimeMillis()) },
				"dtstart" + sortingMode);
	}
	/**
	 * All events read here carry weight -1 and are sorted by dtstart.
	 */
	private List<CalendarEventEntry> queryEvents(Uri uri, String selection, String[] args) {
		Cursor cursor = resolver.query(uri, eventColumnsNegWeight, selection, args, "dtstart");
		return readEvents(cursor);
	}
	
	/**
	 * A null cursor gives an empty list; otherwise every row is converted and the cursor is closed
	 * afterwards.
	 */
	private List<CalendarEventEntry> readEvents(Cursor eventsCursor) {
		List<CalendarEventEntry> calendarEventEntries = new ArrayList<CalendarEventEntry>();
		if(eventsCursor != null) {
			while (eventsCursor.moveToNext()) {
				calendarEventEntries.add(readEvent(eventsCursor));
			}
			eventsCursor.close();
		}
		return calendarEventEntries;
	}
	
	/**
	 * The cursor must be positioned on a row that has the eventColumns projection, because each
	 * column is looked up by name.
	 */
	public CalendarEventEntry readEvent(Cursor cursor) {
		CalendarEventEntry entry = new CalendarEventEntry();
		entry.setId(cursor.getLong(cursor
				.getColumnIndex(CalendarContract.Events._ID)));
		entry.setCalendarId(cursor.getString(cursor
				.getColumnIndex(CalendarContract.Events.CALENDAR_ID)));
		entry.setStatus(cursor.getString(cursor
				.getColumnIndex(CalendarContract.Events.STATUS)));
		entry.setSelfAttendeeStatus(cursor.getString(cursor
				.getColumnIndex(CalendarContract.Events.SELF_ATTENDEE_STATUS)));
		entry.setAllDay(cursor.getInt(cursor
				.getColumnIndex(CalendarContract.Events.ALL_DAY)) == 1);
		// DTEND can be null, so it is checked before reading and stored as null rather than 0.
		int dtend = cursor.getColumnIndex(CalendarContract.Events.DTEND);
		entry.setDtend(cursor.isNull(dtend) ? null : cursor.getLong(dtend));
		entry.setDtstart(cursor.getLong(cursor
				.getColumnIndex(CalendarContract.Events.DTSTART)));
		entry.setDuration(cursor.getString(cursor
				.getColumnIndex(CalendarContract.Events.DURATION)));
		entry.setEventEndTimezone(cursor.getString(cursor
				.getColumnIndex(CalendarContract.Events.EVENT_END_TIMEZONE)));
		entry.setEventLocation(cursor.getString(cursor
				.getColumnIndex(CalendarContract.Events.EVENT_LOCATION)));
		entry.setEventTimezone(cursor.getString(cursor
				.getColumnIndex(CalendarContract.Events.EVENT_TIMEZONE)));
		entry.setExdate(cursor.getString(cursor
				.getColumnIndex(CalendarContract.Events.EXDATE)));
		entry.setExrule(cursor.getString(cursor
				.getColumnIndex(CalendarContract.Events.EXRULE)));
		entry.setRdate(cursor.getString(cursor
				.getColumnIndex(CalendarContract.Events.RDATE)));
		entry.setRrule(cursor.getString(cursor
				.getColumnIndex(CalendarContract.Events.RRULE)));
		entry.setColor(cursor.getInt(cursor
				.getColumnIndex(CalendarContract.Events.DISPLAY_COLOR)));
		entry.setAvailability(cursor.getString(cursor
				.getColumnIndex(CalendarContract.Events.AVAILABILITY)));
		entry.setOrganizerEmail(cursor.getString(cursor
				.getColumnIndex(CalendarContract.Events.ORGANIZER)));
		entry.setTitle(cursor.getString(cursor
				.getColumnIndex(CalendarContract.Events.TITLE)));
		entry.setDescription(cursor.getString(cursor
				.getColumnIndex(CalendarContract.Events.DESCRIPTION)));
		boolean hasAttendeeData = false;
		if (cursor.getInt(cursor
				.getColumnIndex(CalendarContract.Events.HAS_ATTENDEE_DATA)) == 1) {
			hasAttendeeData = true;
		}
		// Attendees are loaded only for events flagged with attendee data; for other events the
		// attendee list is never set.
		if (hasAttendeeData) {
			Cursor attendeeCursor = resolver.query(
					CalendarContract.Attendees.CONTENT_URI, 
					attendeeColumns, 
					"event_id = ? ", 
					new String[] { Long.toString(entry.getId()) }, 
					null);
			if (attendeeCursor != null) {
				List<CalendarAttendeeEntry> attendeeEntries = new ArrayList<CalendarAttendeeEntry>();
				while(attendeeCursor.moveToNext()) {
					CalendarAttendeeEntry attendeeEntry = new CalendarAttendeeEntry();
					attendeeEntry.setEmail(attendeeCursor.getString(attendeeCursor
							.getColumnIndex(CalendarContract.Attendees.ATTENDEE_EMAIL)));
					attendeeEntry.setName(attendeeCursor.getString(attendeeCursor
							.getColumnIndex(CalendarContract.Attendees.ATTENDEE_NAME)));
					attendeeEntry.setStatus(attendeeCursor.getString(attendeeCursor
							.getColumnIndex(CalendarContract.Attendees.ATTENDEE_STATUS)));
					attendeeEntries.add(attendeeEntry);
				}
				entry.setCalendarAttendeeEntries(attendeeEntries);
				attendeeCursor.close();
			}
		}
		return entry;
	}
}
