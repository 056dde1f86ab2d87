/*
 * Keeps a table of contact pairs flagged as possible duplicates and, for pairs with an accuracy of
 * 1 or more, merges them in the system contacts provider right away. addDuplicate first checks for
 * the pair with exists. It then inserts the row through the ContentDao base, which builds the
 * values with toValues. For a high-accuracy pair it merges with mergeContacts, stores the outcome
 * with updateResponse and reports it with DuplicateContactsRequest. A row counts as unresolved
 * while its response column is NULL, and the two query methods that select unresolved rows filter
 * on that.
 */
package com.cytatec.mypa.content.dao;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;

import com.cytatec.mypa.api.DuplicateContactsRequest;
import com.cytatec.mypa.content.Contract;
import com.cytatec.mypa.content.bean.DuplicateContacts;
import com.cytatec.mypa.content.contact.Contact;
import com.cytatec.mypa.util.AnalyticsHelper;

import egle.android.api.ApiClient.ResponseCallback;
import egle.android.api.ApiClient.ResultStatus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class DuplicateContactsDao extends ContentDao {

	public DuplicateContactsDao(Context context) {
		super(context);
	}
	
	/**
	 * Inserts a new entry in the duplicate_contacts table.
	 * If accuracy is high enough the contacts are merged automatically
	 * and the merge is reported to the server.
	 */
	public Uri addDuplicate(DuplicateContacts entry, Context context) {
		// If the check query returns a null cursor, exists still reports true, so nothing is
		// inserted and null is returned.
		if (exists(entry))
			return null; // exists
		
		Uri uri = super.insert(entry);
		// The new row id is read from the last path segment of the insert Uri and kept on the
		// entry, because updateResponse below addresses the row by that id.
		entry.setId(Long.parseLong(uri.getLastPathSegment()));
		
		// An accuracy of 1 or more skips the user question. The pair is merged, marked answered
		// and reported to the server. A pair that cannot be merged is answered and reported as
		// not merged.
		if (entry.getAccuracy() >= 1) { 
			// merge local contacts
			try {
				JSONObject details = new JSONObject();
				details.put("Name 1", entry.getContact1Name());
				details.put("Name 2", entry.getContact2Name());
				AnalyticsHelper.getMixpanel(context).track("HouseKeeping duplicate contact automatic", details);
			} catch(Exception e) {
				AnalyticsHelper.logError(context, e);
			}
			// The response is set to true first because mergeContacts merges only when getResponse
			// is true. Its result then replaces that value, so a merge that fails is stored and
			// reported as false.
			entry.setResponse(true);
			entry.setResponse(mergeContacts(entry));
			updateResponse(entry);
			// The callback only logs when the send does not succeed. The local response written
			// just above is kept either way.
			DuplicateContactsRequest.send(entry, context,
				new ResponseCallback<Boolean>() {

					@Override
					public void onResult(ResultStatus status, Boolean response) {
						if (status != ResultStatus.SUCCESS) {
							AnalyticsHelper.logMessage(context, "DuplicateContactsDAO: merge not update on server");
						}
					}
			});
		}
		return uri;
	}
	
	/**
	 * Query entries by a contact ID
	 */
	public Cursor queryByContact(Contact contact) {
		return queryUnresolvedByContactId(contact.getLocalId());
	}

	/**
	 * Queries all unresolved entries for a single contact
	 */
	public Cursor queryUnresolvedByContactId(long localId) {
		// A contact can sit on either side of a pair, so both columns are tested and the id is
		// passed twice. Answered rows are left out, and the newest rows come first.
		String selection = "( contact1_local_id = ? OR contact2_local_id = ? ) AND response IS NULL ";
		return resolver.query(contentUri(), projection, selection, 
				new String[] { Long.toString(localId), Long.toString(localId) }, "created_at DESC");
	}
	
	/**
	 * Queries unresolved duplicates
	 */
	public Cursor queryUnresolved() {
		// Returns every unanswered pair, oldest first.
		return resolver.query(Contract.DuplicateContacts.URI, projection, "response IS NULL ", null, "created_at ASC");
	}
	
	/**
	 * Joins the two contacts if answer is positive
	 */
	public boolean mergeContacts(DuplicateContacts entry) {
		// When the response is false, nothing is touched and the method still returns true.
		if (entry.getResponse()) {
			ContactDataStore cds = new ContactDataStore(resolver, false);
			Contact leftContact = cds.loadContactByLookup(entry.getContact1LookupKey(), entry.getContact1LocalId());
			if (leftContact == null)
				return false;
			Contact rightContact = cds.loadContactByLookup(entry.getContact2LookupKey(), entry.getContact2LocalId());
			// The merge is refused when the two lookups resolve to the same local contact.
			if (rightContact == null || leftContact.getLocalId().equals(rightContact.getLocalId()))
				return false;
			List<Long> leftRawIds = cds.getRawContactIds(leftContact.getLocalId());
			if (leftRawIds.size() < 1)
				return false;
			List<Long> rightRawIds = cds.getRawContactIds(rightContact.getLocalId());
			if (rightRawIds.size() < 1)
				return false;
			
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			// Adds one KEEP_TOGETHER aggregation exception for each pair of raw contacts. For
			// example, 2 raw ids on the left and 3 on the right give 6 operations.
			for(Long leftId : leftRawIds) {
				for(Long rightId : rightRawIds) {
					ContentProviderOperation aggregate = ContentProviderOperation.newUpdate(AggregationExceptions.CONTENT_URI)
					.withValue(AggregationExceptions.TYPE, AggregationExceptions.TYPE_KEEP_TOGETHER)
					.withValue(AggregationExceptions.RAW_CONTACT_ID1, leftId)
					.withValue(AggregationExceptions.RAW_CONTACT_ID2, rightId)
					.build();
					ops.add(aggregate);
				}
			}
			
			try {
				// All operations go to the contacts authority in one batch. Either checked
				// exception turns into a false result.
				resolver.applyBatch(ContactsContract.AUTHORITY, ops);
			} catch (OperationApplicationException oae) {
				oae.printStackTrace();
				return false;
			} catch (RemoteException re) {
				re.printStackTrace();
				return false;
			}
			ops.clear();
		}
		return true;
	}
	
	/**
	 * Updates the response field for a duplicate contact and sets a response_at date
	 */
	public int updateResponse(DuplicateContacts entry) {
		ContentValues values = new ContentValues();
		values.put("response", entry.getResponse());
		// response_at records the time of the answer in epoch milliseconds.
		values.put("response_at", System.currentTimeMillis());
		return resolver.update(buildEntryUri(entry.getId()), values, null, null);
	}
	
	/**
	 * Content Provider - Duplicate Contacts table
	 */
	@Override
	protected Uri contentUri() {
		return Contract.DuplicateContacts.URI;
	}
	
	/**
	 * Extracts the duplicate contact data from a cursor.
	 */
	public DuplicateContacts readDuplicate(Cursor cursor) {
		DuplicateContacts contacts = new DuplicateContacts();
		contacts.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		contacts.setContact1LocalId(cursor.getLong(cursor.getColumnIndex("contact1_local_id")));
		contacts.setContact1LookupKey(cursor.getString(cursor.getColumnIndex("contact1_lookup_key")));
		contacts.setContact1Name(cursor.getString(cursor.getColumnIndex("contact1_name")));
		contacts.setContact2LocalId(cursor.getLong(cursor.getColumnIndex("contact2_local_id")));
		contacts.setContact2LookupKey(cursor.getString(cursor.getColumnIndex("contact2_lookup_key")));
		contacts.setContact2Name(cursor.getString(cursor.getColumnIndex("contact2_name")));
		contacts.setAccuracy(cursor.getFloat(cursor.getColumnIndex("accuracy")));
		contacts.setAreEntities(cursor.getInt(cursor.getColumnIndex("are_entities")) == 1);
		contacts.setCreatedAt(cursor.getLong(cursor.getColumnIndex("created_at")));
		// A null response (not answered yet) stays null.
		int response = cursor.getColumnIndex("response");
		// isNull is checked first because getInt would read a NULL as 0, which would look like a
		// "no" answer.
		contacts.setResponse(cursor.isNull(response) ? null : cursor.getInt(response) == 1);
		contacts.setResponseAt(cursor.getLong(cursor.getColumnIndex("response_at")));
		return contacts;
	}
	
	@Override
	protected ContentValues toValues(Object object) {
		return toValues((DuplicateContacts) object);
	}
	
	protected ContentValues toValues(DuplicateContacts entry) {
		ContentValues values = new ContentValues();
		values.put("contact1_local_id", entry.getContact1LocalId());
		values.put("contact1_lookup_key", entry.getContact1LookupKey());
		values.put("contact1_name", entry.getContact1Name());
		values.put("contact2_local_id", entry.getContact2LocalId());
		values.put("contact2_lookup_key", entry.getContact2LookupKey());
		values.put("contact2_name", entry.getContact2Name());
		values.put("accuracy", entry.getAccuracy());
		values.put("are_entities", entry.getAreEntities());
		// created_at falls back to the current time when the entry has none, so created_at
		// ordering in the queries has a value to sort on.
		if (entry.getCreatedAt() == null)
			values.put("created_at", System.currentTimeMillis());
		else
			values.put("created_at", entry.getCreatedAt());
		return values;
	}
	
	@Override
	public Object fromCursor(Cursor cursor) {
		return readDuplicate(cursor);
	}
	
	/**
	 * Verifies if this contacts are already detected as duplicates.
	 */
	private boolean exists(DuplicateContacts entry) {
		boolean exists = true;
		// The pair matches in either order, by local ids or by lookup keys. For example, stored
		// (5, 9) matches a new entry of (9, 5).
		Cursor cursor = resolver.query(
				contentUri(),
				new String[] { "_id" },
				"( contact1_local_id = ? AND contact2_local_id = ? ) OR "
					+ "( contact2_local_id = ? AND contact1_local_id = ? ) OR "
					+ "( contact1_lookup_key = ? AND contact2_lookup_key = ? ) OR "
					+ "( contact2_lookup_key = ? AND contact1_lookup_key = ? )",
				new String[] {
						Long.toString(entry.getContact1LocalId()),
						Long.toString(entry.getContact2LocalId()),
						Long.toString(entry.getContact1LocalId()),
						Long.toString(entry.getContact2LocalId()),
						entry.getContact1LookupKey(),
						entry.getContact2LookupKey(),
						entry.getContact1LookupKey(),
						entry.getContact2LookupKey()
				},
				null);
		if (cursor != null) {
			exists = cursor.getCount() != 0;
			cursor.close();
		}
		return exists;
	}

	/**
	 * Besides the table columns, every row carries a constant weight column of value 1.
	 */
	private static String[] projection = new String[] {
		"_id",
		"contact1_local_id",
		"contact1_lookup_key",
		"contact1_name",
		"contact2_local_id",
		"contact2_lookup_key",
		"contact2_name",
		"are_entities",
		"accuracy",
		"response",
		"response_at",
		"created_at",
		"1 AS weight"
	};

	
} // class
