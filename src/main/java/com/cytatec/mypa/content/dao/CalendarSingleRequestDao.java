package com.cytatec.mypa.content.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.cytatec.mypa.content.Contract;
import com.cytatec.mypa.content.bean.CalendarSingleRequest;
import com.cytatec.mypa.content.contact.Contact;
import com.cytatec.mypa.content.contact.Email;
import com.cytatec.mypa.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class CalendarSingleRequestDao extends ContentDao<CalendarSingleRequest> {

	/**
	 * Constant "1 AS weight" gives each row read with this projection a weight of 1; there is no
	 * server_id column here.
	 */
	private static String[] columns = {
		"_id",
		"contact_local_id",
		"contact_lookup_key",
		"contact_display_name",
		"contact_email",
		"event_email_id",
		"event_mailbox",
		"event_type",
		"event_location",
		"event_title",
		"event_description",
		"event_dtstart",
		"event_dtend",
		"event_availability_text",
		"created_at",
		"1 AS weight"
	};
	
	public CalendarSingleRequestDao(Context context) {
		super(context);
	}
	
	/**
	 * The caller must close the returned cursor.
	 */
	public Cursor queryForContact(Contact contact) {
		List<Email> emails = new ArrayList<>();
		emails.addAll(contact.getEmails());
		if(contact.isEntity()) {
			ContactDataStore contactStore = new ContactDataStore(resolver, true);
			List<Contact> linkedContacts = contactStore.loadLinkedContacts(contact);
			for(Contact c : linkedContacts) {
				emails.addAll(c.getEmails());
			}
		}
		return queryForEmails(emails);
	}
	
	public Cursor queryForEmails(List<Email> emails) {
		List<String> definitions = new ArrayList<String>();
		List<String> params = new ArrayList<String>();
		for(Email email : emails) {
			// Addresses failing AppUtils.isValidEmail are dropped; each valid one adds an ORed
			// "contact_email LIKE ?" clause.
			if(AppUtils.isValidEmail(email.getAddress())) {
				definitions.add("contact_email LIKE ? ");
				params.add(email.getAddress());
			}
		}
		// With no valid address, " 1 = 0 " keeps the SQL valid and returns no rows.
		if(definitions.isEmpty()) {
			definitions.add(" 1 = 0 ");
		}
		return resolver.query(
			contentUri(), 
			columns, 
			"("+TextUtils.join(" OR ", definitions)+")", 
			params.toArray(new String[params.size()]), 
			null
		);
	}
	
	@Override
	protected ContentValues toValues(CalendarSingleRequest entry) {
		return toContentValues(entry);
	}

	@Override
	protected Uri contentUri() {
		return Contract.CalendarSingleRequest.URI;
	}

	@Override
	public CalendarSingleRequest fromCursor(Cursor cursor) {
		return readRequest(cursor);
	}
	
	public CalendarSingleRequest readRequest(Cursor cursor)  {
		CalendarSingleRequest request = new CalendarSingleRequest();
		request.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		request.setContactLocalId(cursor.getLong(cursor.getColumnIndex("contact_local_id")));
		request.setContactLookupKey(cursor.getString(cursor.getColumnIndex("contact_lookup_key")));
		request.setContactDisplayName(cursor.getString(cursor.getColumnIndex("contact_display_name")));
		request.setContactEmail(cursor.getString(cursor.getColumnIndex("contact_email")));
		request.setEventType(cursor.getInt(cursor.getColumnIndex("event_type")));
		request.setEventLocation(cursor.getString(cursor.getColumnIndex("event_location")));
		request.setDtstart(cursor.getLong(cursor.getColumnIndex("event_dtstart")));
		request.setDtend(cursor.getLong(cursor.getColumnIndex("event_dtend")));
		request.setEventTitle(cursor.getString(cursor.getColumnIndex("event_title")));
		request.setEventDescription(cursor.getString(cursor.getColumnIndex("event_description")));
		request.setEventAvailabilityPlainText(cursor.getString(cursor.getColumnIndex("event_availability_text")));
		request.setEmailId(cursor.getString(cursor.getColumnIndex("event_email_id")));
		request.setMailbox(cursor.getString(cursor.getColumnIndex("event_mailbox")));
		request.setCreatedAt(cursor.getLong(cursor.getColumnIndex("created_at")));
		return request;
	}
	
	protected ContentValues toContentValues(CalendarSingleRequest request) {
		ContentValues values = new ContentValues();
		values.put("contact_local_id", request.getContactLocalId()); 
		values.put("contact_lookup_key", request.getContactLookupKey());
		values.put("contact_display_name", request.getContactDisplayName());
		values.put("contact_email", request.getContactEmail());
		values.put("event_type", request.getEventType());
		values.put("event_location", request.getEventLocation());
		values.put("event_dtstart", request.getDtstart());
		values.put("event_dtend", request.getDtend());
		values.put("event_title", request.getEventTitle());
		values.put("event_description", request.getEventDescription());
		values.put("event_availability_text", request.getEventAvailabilityPlainText());
		values.put("event_email_id", request.getEmailId());
		values.put("event_mailbox", request.getMailbox());
		// A null creation time is replaced by the current time at write time, which also applies
		// when toValues is used for updateById.
		if(request.getCreatedAt() == null) {
			values.put("created_at", System.currentTimeMillis());
		}
		else {
			values.put("created_at", request.getCreatedAt());
		}
		return values;
	}

}
