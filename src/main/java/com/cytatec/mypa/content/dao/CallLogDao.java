package com.cytatec.mypa.content.dao;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.text.TextUtils;

import com.cytatec.mypa.content.bean.CallLogEntry;
import com.cytatec.mypa.content.contact.Contact;
import com.cytatec.mypa.content.contact.Phone;
import com.cytatec.mypa.util.FormatUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Read-only access to the system call log. Every query returns the columns in projection, so
 * readEntry can rely on them.
 */
public final class CallLogDao {

	private ContentResolver resolver;

	/**
	 * DAO to access the phone's call log.
	 */
	public CallLogDao(ContentResolver resolver) {
		this.resolver = resolver;
	}

	/**
	 * The Uri of the call log data.
	 */
	private Uri callLogUri() {
		return android.provider.CallLog.Calls.CONTENT_URI;
	}
	
	/**
	 * Returns the call log entries for the phone numbers of a Contact and of its linked contacts.
	 */
	public Cursor queryByContact(Contact contact) {
		List<Phone> phones = new ArrayList<Phone>();
		phones.addAll(contact.getPhones());
		if (contact.isEntity()) {
			for(Contact c : new ContactDataStore(resolver, true).loadLinkedContacts(contact)) {
				phones.addAll(c.getPhones());
			}
		}
		return queryByPhones(phones);
	}
	
	/**
	 * Queries the CallLog with a set matching phone numbers.
	 */
	private Cursor queryByPhones(List<Phone> phones) {
		List<String> numberSelections = new ArrayList<String>();
		List<String> selectionArgs = new ArrayList<String>();
		for(Phone p : phones) {
			// Each phone is matched twice, once as stored and once normalized, because the log may
			// hold either form. Arguments are added in the same order as the placeholders, so 3
			// phones give 6 "number = ?" terms and 6 arguments.
			numberSelections.add("number = ? ");
			selectionArgs.add(p.getNumber());
			numberSelections.add("number = ? ");
			selectionArgs.add(FormatUtils.normalizePhoneNumber(p.getNumber()));
		}
		// Joining an empty list would give an empty selection, which matches the whole log. An
		// always-false term returns no rows instead.
		if (phones.isEmpty()) {
			numberSelections.add("1=0");
		}
		String selection = TextUtils.join(" OR ", numberSelections);
        // Sorted newest first.
        return resolver.query(callLogUri(), projection, selection, selectionArgs.toArray(new String[selectionArgs.size()]), android.provider.CallLog.Calls.DATE + " DESC");
	}

	/**
	 * Returns the call log entries newer than a given date.
	 */
	public List<CallLogEntry> getRecentCalls(long since) {
		// DATE is in milliseconds since the epoch. The comparison is strict, so a call logged
		// exactly at since is excluded.
		return queryEntries(callLogUri(), "date > ?", new String[] { Long.toString(since) });
	}
	
	/**
	 * Returns a call by its Id
	 */
	public CallLogEntry getCallById(long id) {
		// Appending the id addresses a single row. Any result other than exactly one row yields
		// null.
		List<CallLogEntry> entries = queryEntries(Uri.withAppendedPath(callLogUri(), Long.toString(id)), null, null);
		return entries.size() == 1 ? entries.get(0) : null;
	}
	
	/**
	 * Executes a query on the call log and returns its entries.
	 */
	private List<CallLogEntry> queryEntries(Uri queryUri, String selection, String[] selectionArgs) {
		List<CallLogEntry> entries = new ArrayList<CallLogEntry>();
		Cursor cursor = resolver.query(queryUri, projection, selection, selectionArgs, android.provider.CallLog.Calls._ID + " ASC");
		if (cursor != null) {
			while(cursor.moveToNext()) {
				entries.add(readEntry(cursor));
			}
			cursor.close();
		}
		return entries;
	}

	/**
	 * Extracts fields from a cursor to a CallLogEntry
	 */
	public CallLogEntry readEntry(Cursor cursor) {
		CallLogEntry entry = new CallLogEntry();
		entry.setId(cursor.getLong(cursor.getColumnIndex(CallLog.Calls._ID)));
		entry.setNumber(cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER)));
		// The normalized number is derived on read and is not a column of the log.
		entry.setNormalizedNumber(FormatUtils.normalizePhoneNumber(cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER))));
		entry.setDate(cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE)));
		entry.setDuration(cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DURATION)));
		entry.setType(cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE)));
		entry.setCachedName(cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME)));
		return entry;
	}
	
	private static String[] projection = new String[] {
		CallLog.Calls._ID,
		CallLog.Calls.NUMBER,
		CallLog.Calls.DATE,
		CallLog.Calls.DURATION,
		CallLog.Calls.TYPE,
		CallLog.Calls.CACHED_NAME
	};

}
