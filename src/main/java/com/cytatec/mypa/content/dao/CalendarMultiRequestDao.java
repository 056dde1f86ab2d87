package com.cytatec.mypa.content.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.cytatec.mypa.content.Contract;
import com.cytatec.mypa.content.bean.CalendarMultiRequest;
import com.cytatec.mypa.content.bean.CalendarSlot;
import com.cytatec.mypa.content.contact.Contact;
import com.cytatec.mypa.content.contact.Email;
import com.cytatec.mypa.util.AppUtils;
import com.cytatec.mypa.util.FormatUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CalendarMultiRequestDao extends ContentDao<CalendarMultiRequest> {

	/**
	 * The trailing "1 AS weight" gives every row from these projections a constant weight of 1;
	 * queries via ContentDao.queryList use a null projection instead.
	 */
	private static String[] columns = {
		"_id", // Index 0
		"server_id", // Index 1
		"contact_local_id", // Index 2
		"contact_lookup_key", // Index 3
		"contact_display_name", // Index 4
		"contact_email", // Index 5
		"event_email_id", // Index 6
		"event_mailbox", // Index 7
		"event_type", // Index 8
		"event_location", // Index 9
		"event_title", // Index 10
		"event_description", //Index 11
		"event_duration", // Index 12
		"event_availability", // Index 13
		"event_availability_text", // Index 14
		"created_at", //Index 15
		"1 AS weight"
	};
	
	private Gson gson;
	
	public CalendarMultiRequestDao(Context context) {
		super(context.getContentResolver());
		gson = FormatUtils.createSnakeCaseGson(); 
	}

	/**
	 * Returns the first matching row, or null when none matches.
	 */
	public CalendarMultiRequest findByServerId(String serverId) {
		List<CalendarMultiRequest> result = queryList(contentUri(), "server_id = ? ", new String[]{serverId}, null);
		return !result.isEmpty() ? result.get(0) : null;
	}
	
	public Cursor queryAllSynced() {
		return resolver.query(contentUri(), columns, "server_id IS NOT NULL ", null, null);
	}
	
	public Cursor queryUnsynced() {
		// Unsynced rows come back newest first by created_at.
		return resolver.query(contentUri(), columns, "server_id IS NULL ", null, "created_at DESC");
	}
	
	public Cursor queryUnsyncedForEmails(List<Email> emails) {
		List<String> definitions = new ArrayList<String>();
		List<String> params = new ArrayList<String>();
		for(Email email : emails) {
			if(AppUtils.isValidEmail(email.getAddress())) {
				definitions.add("contact_email LIKE ? ");
				params.add(email.getAddress());
			}
		}
		// With no valid address, " 1 = 0 " makes the query match nothing.
		if(definitions.size() < 1) {
			definitions.add(" 1 = 0 ");
		}
		// The parentheses keep the OR list together: without them "a OR b AND server_id IS NULL"
		// would apply the server_id test only to b.
		return resolver.query(
			contentUri(), 
			columns, 
			"("+TextUtils.join(" OR ", definitions)+") AND server_id IS NULL ", 
			params.toArray(new String[params.size()]),
			null
		);
	}
	
	/**
	 * The contact's stored requests, its linked people's too for an entity. A request is stored only
	 * once the server has it, with its server_id, so these are the rows querySyncedForEmails finds.
	 */
	public Cursor querySyncedForContact(Contact contact) {
		List<Email> emails = new ArrayList<>();
		emails.addAll(contact.getEmails());
		if(contact.isEntity()) {
			ContactDataStore contactStore = new ContactDataStore(resolver, true);
			List<Contact> subContacts = contactStore.loadLinkedContacts(contact);
			for(Contact c : subContacts) {
				emails.addAll(c.getEmails());
			}
		}
		return querySyncedForEmails(emails);
	}	
	/**
	 * Same construction as queryUnsyncedForEmails, only requiring server_id to be set instead of
	 * null.
	 */
	public Cursor querySyncedForEmails(List<Email> emails) {
		List<String> definitions = new ArrayList<String>();
		List<String> params = new ArrayList<String>();
		for(Email email : emails) {
			if(AppUtils.isValidEmail(email.getAddress())) {
				definitions.add("contact_email LIKE ? ");
				params.add(email.getAddress());
			}
		}
		if(definitions.isEmpty()) {
			definitions.add(" 1 = 0 ");
		}
		return resolver.query(
			contentUri(), 
			columns, 
			"("+TextUtils.join(" OR ", definitions)+") AND server_id IS NOT NULL ", 
			params.toArray(new String[params.size()]),
			null
		);
	}
	
	@Override
	protected ContentValues toValues(CalendarMultiRequest entry) {
		return toContentValues(entry);
	}

	@Override
	protected Uri contentUri() {
		return Contract.CalendarMultiRequest.URI;
	}

	@Override
	public CalendarMultiRequest fromCursor(Cursor cursor) {
		return readRequest(cursor);
	}
	
	public CalendarMultiRequest readRequest(Cursor cursor)  {
		CalendarMultiRequest request = new CalendarMultiRequest();
		request.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		request.setServerId(cursor.getString(cursor.getColumnIndex("server_id")));
		request.setContactLocalId(cursor.getLong(cursor.getColumnIndex("contact_local_id")));
		request.setContactLookupKey(cursor.getString(cursor.getColumnIndex("contact_lookup_key")));
		request.setContactDisplayName(cursor.getString(cursor.getColumnIndex("contact_display_name")));
		request.setContactEmail(cursor.getString(cursor.getColumnIndex("contact_email")));
		request.setEmailId(cursor.getString(cursor.getColumnIndex("event_email_id")));
		request.setMailbox(cursor.getString(cursor.getColumnIndex("event_mailbox")));
		request.setEventType(cursor.getInt(cursor.getColumnIndex("event_type")));
		request.setEventLocation(cursor.getString(cursor.getColumnIndex("event_location")));
		request.setEventTitle(cursor.getString(cursor.getColumnIndex("event_title")));
		request.setEventDescription(cursor.getString(cursor.getColumnIndex("event_description")));
		request.setEventDuration(cursor.getLong(cursor.getColumnIndex("event_duration")));
		request.setEventAvailabilityPlainText(cursor.getString(cursor.getColumnIndex("event_availability_text")));
		request.setCreatedAt(cursor.getLong(cursor.getColumnIndex("created_at")));
		
		// The event_availability column must hold a JSON array of slots; toContentValues writes it
		// on every insert and update made through this DAO.
		CalendarSlot[] slots = gson.fromJson(cursor.getString(cursor.getColumnIndex("event_availability")), CalendarSlot[].class);
		request.setEventAvailability(Arrays.asList(slots));
		return request;
	}
	
	protected ContentValues toContentValues(CalendarMultiRequest request) {
		ContentValues values = new ContentValues();
		
		values.put("server_id", request.getServerId());
		values.put("contact_local_id", request.getContactLocalId()); 
		values.put("contact_lookup_key", request.getContactLookupKey());
		values.put("contact_display_name", request.getContactDisplayName());
		values.put("contact_email", request.getContactEmail());
		values.put("event_email_id", request.getEmailId());
		values.put("event_mailbox", request.getMailbox());
		values.put("event_type", request.getEventType());
		values.put("event_location", request.getEventLocation());
		values.put("event_title", request.getEventTitle());
		values.put("event_description", request.getEventDescription());
		values.put("event_duration", request.getEventDuration());
		values.put("event_availability_text", request.getEventAvailabilityPlainText());
		// A missing creation time is filled with the current time on every write, so an update
		// with null createdAt also gets a fresh timestamp.
		if(request.getCreatedAt() == null) {
			values.put("created_at", System.currentTimeMillis());
		}
		else {
			values.put("created_at", request.getCreatedAt());
		}
		// getEventAvailability must be non-null; the list is stored as a JSON array that
		// readRequest parses back into CalendarSlot objects.
		values.put("event_availability", gson.toJson(request.getEventAvailability().toArray(), CalendarSlot[].class));
		
		return values;
	}
}
