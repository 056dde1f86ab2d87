package com.cytatec.mypa.content.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public abstract class ContentDao<T> {

	protected ContentResolver resolver;
	
	public ContentDao(Context ctx) {
		this.resolver = ctx.getContentResolver();
	}
	
	/**
	 * Lets a subclass share an existing resolver instead of taking it from a Context.
	 */
	public ContentDao(ContentResolver resolver) {
		this.resolver = resolver;
	}
	
	public Uri insert(T entry) {
		ContentValues values = toValues(entry);
		return resolver.insert(baseUri(), values);
	}
	
	public T findById(long id) {
		// Uses a null projection, so every provider column is returned; gives null when no row
		// comes back.
		List<T> list = queryList(buildRowUri(id), null, null, null);
		return list.size() > 0 ? list.get(0) : null;
	}
	
	public boolean deleteById(long id) {
		// True only when exactly one row was deleted; zero or several rows give false.
		return resolver.delete(buildItemUri(id), null, null) == 1;
	}

	public boolean updateById(T entry, long id) {
		// Builds the same "contentUri/id" form as buildRowUri and succeeds only when exactly one
		// row changes.
		return resolver.update(Uri.withAppendedPath(contentUri(), Long.toString(id)), toValues(entry), null, null) == 1;
	}
	
	/*
	 * Build a URI for the deletion of a specific item.
	 */
	protected Uri buildItemUri(long itemId) {
		return Uri.parse(contentUri()+"/"+itemId);
	}

	/*
	 * Build a URI for a row of items in the dataset.
	 */
	protected Uri buildRowUri(long rowId) {
		return Uri.parse(contentUri()+"/"+rowId);
	}

	/*
	 * Build a URI to insert a new row of items in the dataset.
	 */
	protected Uri baseUri() {
		return contentUri();
	}

	/*
	 * Build a URI for a specific entry.
	 */
	protected Uri buildEntryUri(long entryId) {
		return Uri.parse(contentUri()+"/"+entryId);
	}

	/**
	 * A null cursor yields an empty list; otherwise each row goes through fromCursor and the
	 * cursor is closed.
	 */
	protected List<T> readList(Cursor cursor) {
		List<T> list = new ArrayList<T>();
		if(cursor != null) {
			while(cursor.moveToNext()) {
				list.add(fromCursor(cursor));
			}
			cursor.close();
		}
		return list;
	}

	protected List<T> queryList(Uri uri, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = resolver.query(uri, null, selection, selectionArgs, sortOrder);
		return readList(cursor);
	}
	
	public Cursor queryAll() {
		return resolver.query(contentUri(), null, null, null, null);
	}
	
	protected Integer readInteger(Cursor cursor, String column) {
		int index = cursor.getColumnIndex(column);
		// Turns SQL NULL into a Java null instead of 0.
		return cursor.isNull(index) ? null : cursor.getInt(index);
	}
	protected abstract ContentValues toValues(T entry);
	public abstract T fromCursor(Cursor cursor);
	protected abstract Uri contentUri();

}
