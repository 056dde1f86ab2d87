package com.cytatec.mypa.content.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.text.TextUtils;

import com.github.johnpersano.supertoasts.SuperToast;
import com.github.johnpersano.supertoasts.util.Style;
import com.cytatec.mypa.R;
import com.cytatec.mypa.content.Contract;
import com.cytatec.mypa.content.bean.CallLogEntry;
import com.cytatec.mypa.content.contact.Contact;
import com.cytatec.mypa.content.contact.Phone;
import com.cytatec.mypa.util.AnalyticsHelper;
import com.cytatec.mypa.util.FormatUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Pool of calls awaiting follow-up, keyed by normalized number. pool_type is 0 for a missed call,
 * 1 for pending and 2 for priority.
 */
public class CallPoolDao extends ContentDao {

	/**
	 * Calls shorter than this many seconds count as unanswered and keep the number in the pool.
	 */
	public static int shortCallDuration = 5; // seconds

	/**
	 * Accesses the call_pool table
	 */
	public CallPoolDao(ContentResolver resolver) {
		super(resolver);
	}
	
	public CallPoolDao(Context context) {
		super(context.getContentResolver());
	}

	/**
	 * Adds a call to the pending calls pool.
	 */
	public Uri addPendingCall(String number, Contact contact, Context context) {
		// Only one pool row per number is meant to exist. Deleting also removes its related calls,
		// so the new row starts with no history.
		CallLogEntry existing = findByNumber(number);
		
		// remove the existing entry to bring this call to the front
		if (existing != null) {
			deleteById(existing.getPoolId());
		}
		
		CallLogEntry entry = new CallLogEntry();
		entry.setType(android.provider.CallLog.Calls.OUTGOING_TYPE);
		entry.setDuration(0);
		entry.setNormalizedNumber(FormatUtils.normalizePhoneNumber(number));
		entry.setDate(System.currentTimeMillis());
		entry.setCachedContactId(contact.getLocalId());
		entry.setCachedContactLookupKey(contact.getLookupKey());
		entry.setCachedName(contact.getDisplayName());
		entry.setPoolType(1);
		
		Uri uri = insertEntry(entry);
		showToast(context.getString(R.string.call_added_pending), context);
		return uri;
	}

	/**
	 * Adds a CallLogEntry to the pending pool or sets it as a missed call with priority.
	 */
	public Uri addCallLogEntry(CallLogEntry entry, Contact cachedContact, Context context, boolean showToast) {
		Uri uri = null;
		// The lookup runs before the cached contact is applied, because it depends only on the
		// normalized number.
		CallLogEntry existing = findByNumber(entry.getNormalizedNumber());
		
		if (cachedContact != null) {
			entry.setCachedContactId(cachedContact.getLocalId());
			entry.setCachedContactLookupKey(cachedContact.getLookupKey());
		}

		// A missed call on a number already pooled raises it to priority and links this call to
		// it. No row is inserted, so null is returned. The method returns a Uri only when a new
		// pool row is created.
		if (entry.getType() == CallLog.Calls.MISSED_TYPE) {
			if (existing != null) {
				updatePoolType(existing.getPoolId(), 2L);
				addRelatedCall(existing.getPoolId(), entry.getId());
				if (showToast) showToast(context.getString(R.string.call_added_priority), context);
			} else {
				entry.setPoolType(0);
				uri = insertEntry(entry);
				if (showToast) showToast(context.getString(R.string.call_added_missed), context);
			}
			
		} else if ( (entry.getType() == CallLog.Calls.OUTGOING_TYPE && entry.getDuration() < shortCallDuration) 
				|| (entry.getType() == CallLog.Calls.INCOMING_TYPE && entry.getDuration() < shortCallDuration) ) {
			// short calls leave the number pending
			if (existing != null) {
				updatePoolType(existing.getPoolId(), 1L);
				addRelatedCall(existing.getPoolId(), entry.getId());
			} else {
				entry.setPoolType(1);
				uri = insertEntry(entry);
			}
			if (showToast) showToast(context.getString(R.string.call_added_pending), context);

		} else if ((entry.getType() == CallLog.Calls.OUTGOING_TYPE && entry.getDuration() >= shortCallDuration)
				|| (entry.getType() == CallLog.Calls.INCOMING_TYPE && entry.getDuration() >= shortCallDuration) ) {
			// A completed call of at least the threshold resolves the number, and its pool row and
			// related calls are removed.
			if (existing != null) {
				deleteById(existing.getPoolId());
				if (showToast) showToast(context.getString(R.string.call_pool_clean), context);
			}
		} 
		return uri;
	}
	
	/**
	 * Adds a call entry directly to the pool.
	 */
	public Uri insertEntry(CallLogEntry entry) {
		return resolver.insert(contentUri(), toValues(entry));
	}

	/**
	 * Shows a toast notification to the user.
	 */
	public void showToast(String message, Context context) {
		try {
			// Display failures are logged and not rethrown, so the pool writes already done stand.
			SuperToast.create(context, message, SuperToast.Duration.LONG,
					Style.getStyle(Style.BLUE, SuperToast.Animations.FLYIN)).show();
		} catch(RuntimeException e) {
			AnalyticsHelper.logError(context, e);
		}

	}
	
	/**
	 * Registers a call log entry as related to an existing CallLogEntry
	 */
	public Uri addRelatedCall(long poolId, long relatedLogId) {
		ContentValues values = new ContentValues();
		values.put("master_call_pool_id", poolId);
		values.put("related_call_log_id", relatedLogId);
		return resolver.insert(Contract.CallPoolRelated.URI, values);
	}
	
	/**
	 * Updates the pool_type column for a CallLogEntry within the pool.
	 */
	public boolean updatePoolType(long poolId, long poolType) {
		ContentValues values = new ContentValues();
		values.put("pool_type", poolType);
		// Success means exactly one row changed. An unknown poolId returns false.
		int affected = resolver.update(buildEntryUri(poolId), values, null, null);
		return affected == 1;
	}
	
	/**
	 * Removes an entry from the pending pool.
	 */
	@Override
	public boolean deleteById(long id) {
		// Related rows are keyed by master_call_pool_id and are removed even when the parent
		// delete reports false.
		boolean deleted = super.deleteById(id);
		// clean all related calls
		resolver.delete(Contract.CallPoolRelated.URI, 
				"master_call_pool_id = ? ", new String[] { Long.toString(id) } );
		return deleted;
	}
	
	/**
	 * Returns the pending calls associated with a Contact
	 */
	public Cursor queryByContact(Contact contact) {
		List<Phone> phones = new ArrayList<Phone>();
		phones.addAll(contact.getPhones());
		if (contact.isEntity()) {
			for(Contact c : new ContactDataStore(resolver, true).queryLinkedContacts(contact.getLocalId())) {
				phones.addAll(c.getPhones());
			}
		}
		return queryByPhones(phones);
	}

	/**
	 * Queries the CallPool with a set matching phone numbers.
	 */
	private Cursor queryByPhones(List<Phone> phones) {
		List<String> numberSelections = new ArrayList<String>();
		List<String> selectionArgs = new ArrayList<String>();
		for(Phone p : phones) {
			// Numbers that normalize to empty are skipped. Each remaining phone adds one
			// placeholder and one argument, in the same order.
			String normalized = FormatUtils.normalizePhoneNumber(p.getNumber());
			if (!TextUtils.isEmpty(normalized)) {
				numberSelections.add("normalized_number = ? ");
				selectionArgs.add(FormatUtils.normalizePhoneNumber(p.getNumber()));
			}
		}
		// no usable number must match nothing instead of the whole pool
		if (numberSelections.isEmpty()) {
			numberSelections.add("1 = 0");
		}
		String selection = TextUtils.join(" OR ", numberSelections);
        // Newest pool rows first.
        return resolver.query(contentUri(), projection, selection, selectionArgs.toArray(new String[selectionArgs.size()]), "_id DESC");
	}

	
	/**
	 * Returns an entry that is associated with a phone number.
	 */
	public CallLogEntry findByNumber(String number) {
		CallLogEntry entry = null;
		number = FormatUtils.normalizePhoneNumber(number);
		if (!TextUtils.isEmpty(number)) {
			Cursor cursor = queryByNumber(number);
			if (cursor != null) {
				// Only the first row is read. No sort order is given, so if several rows share a
				// number, the provider decides which one is returned.
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					entry = readEntry(cursor);
				}
				cursor.close();
			}
		}
		return entry;
	}
	
	/**
	 * Queries the pending call pool by its phone number.
	 */
	public Cursor queryByNumber(String number) {
		String selection = "normalized_number = ? ";
        return resolver.query(contentUri(), projection, selection, new String[] { number }, null);
	}
	
	/**
	 * Extracts a pool entry from a cursor and completes it with its call log details.
	 */
	public CallLogEntry readEntry(Cursor cursor) {
		// The pool stores only call_log_id, type, number, date and contact. Duration, call type
		// and name come from the linked call log row. Each row read costs an extra call log query,
		// and possibly a contact lookup as well.
		CallLogEntry entry = new CallLogEntry();
		entry.setId(cursor.getLong(cursor.getColumnIndex("call_log_id")));
		entry.setPoolId(cursor.getLong(cursor.getColumnIndex("_id")));
		entry.setPoolType(cursor.getInt(cursor.getColumnIndex("pool_type")));
		entry.setNormalizedNumber(cursor.getString(cursor.getColumnIndex("normalized_number")));
		// This is a placeholder until the linked call supplies the number as logged.
		entry.setNumber(cursor.getString(cursor.getColumnIndex("normalized_number")));
		entry.setDate(cursor.getLong(cursor.getColumnIndex("date")));
		entry.setCachedContactId(cursor.getLong(cursor.getColumnIndex("contact_id")));
		entry.setCachedContactLookupKey(cursor.getString(cursor.getColumnIndex("contact_lookup_key")));
		// read linked call for details
		CallLogEntry linkedEntry = new CallLogDao(resolver).getCallById(entry.getId());
		// When the call log row still exists, its date, duration, number, type and name override
		// the pool values.
		if (linkedEntry != null) {
			entry.setCachedName(linkedEntry.getCachedName());
			entry.setDate(linkedEntry.getDate());
			entry.setDuration(linkedEntry.getDuration());
			entry.setNumber(linkedEntry.getNumber());
			entry.setType(linkedEntry.getType());
		}
		// Fallback name order is the contact's display name, then the normalized number.
		if (entry.getCachedName() == null) {
			ContactDataStore cds = new ContactDataStore(resolver, false);
			Contact contact = cds.loadContactByLookup(entry.getCachedContactLookupKey(), entry.getCachedContactId());
			entry.setCachedName(contact != null ? contact.getDisplayName() : entry.getNormalizedNumber());
		}
		return entry;
	}
	
	@Override
	protected ContentValues toValues(Object object) {
		return toValues((CallLogEntry) object);
	}
	
	/**
	 * Duration, call type and name are not stored. readEntry restores them through call_log_id.
	 */
	protected ContentValues toValues(CallLogEntry entry) {
		ContentValues values = new ContentValues();
		values.put("call_log_id", entry.getId());
		values.put("pool_type", entry.getPoolType());
		values.put("normalized_number", entry.getNormalizedNumber());
		values.put("date", entry.getDate());
		values.put("contact_id", entry.getCachedContactId());
		values.put("contact_lookup_key", entry.getCachedContactLookupKey());
		return values; 
	}

	
	private static String[] projection = new String[] {  
		"_id", 
		"call_log_id", 
		"contact_id",
		"contact_lookup_key",
		"normalized_number",
		"pool_type",
		"date",
		"1 AS weight"
		};
	
	
	@Override
	protected Uri contentUri() {
		return Contract.CallPool.URI;
	}

	@Override
	public Uri insert(Object object) {
		return insertEntry((CallLogEntry) object);
	}

	@Override
	public Object fromCursor(Cursor cursor) {
		return readEntry(cursor);
	}



	
} // class CallPoolDao
