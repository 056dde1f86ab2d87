/*
 * Lets the user view, add and remove links between a contact and its organization contacts, all
 * stored through ContactDataStore. Two name helpers turn linked contacts into one comma-separated
 * string. showLinkDialog and showUnlinkDialog list candidates through OrganizationAdapter and
 * notify a LinkChangeListener after a link changes. Both list dialogs need a cursor with a
 * DISPLAY_NAME column, since that is the column the adapter reads for its labels.
 */
package com.cytatec.mypa.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.cytatec.mypa.R;
import com.cytatec.mypa.content.contact.Contact;
import com.cytatec.mypa.content.dao.ContactDataStore;

import java.util.ArrayList;
import java.util.List;

public class EntityLinkDialogs {

	/**
	 * Joins the display names of the queryLinkedContacts results with ", ". For example, links
	 * named A and B give "A, B", and no links give an empty string.
	 */
	public static String getDisplayNames(Context context, long contactId) {
		String names = "";
		ContactDataStore dataStore = new ContactDataStore(context, false);
		List<Contact> links = dataStore.queryLinkedContacts(contactId);
		if (!links.isEmpty()) {
			List<String> namesList = new ArrayList<>();
			for (Contact link : links) {
				namesList.add(link.getDisplayName());
			}
			names = TextUtils.join(", ", namesList);
		}
		return names;
	}

	/**
	 * Reads the organizations already held on the contact instead of querying the store; an empty
	 * list joins to an empty string.
	 */
	public static String getOrganizationNames(Contact contact) {
		List<String> namesList = new ArrayList<>();
		for (Contact organization : contact.getMypaOrganizations()) {
			namesList.add(organization.getDisplayName());
		}
		return TextUtils.join(", ", namesList);
	}

	/**
	 * Lists contacts that are not yet organizations of this contact, plus a create button that
	 * builds a new entity already linked to it.
	 */
	public static void showLinkDialog(final Activity activity, final Contact contact, final LinkChangeListener listener) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getString(R.string.contact_detail_pick_entity));
		final Cursor cursor = new ContactDataStore(activity).queryContactsNotIn(contact.getMypaOrganizations());
		// A null or empty cursor shows a plain message in place of the list, but the create button
		// still works.
		if (cursor != null && cursor.getCount() != 0) {
			builder.setAdapter(new OrganizationAdapter(activity, cursor, 0), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which is the tapped row's position, so the third row gives 2, and the cursor
					// must be moved there before contact_id is read.
					cursor.moveToPosition(which);
					Long linkedId = cursor.getLong(cursor.getColumnIndex("contact_id"));
					// Closed right after the read; the dismiss listener checks isClosed, so it
					// does not close the cursor a second time.
					cursor.close();
					// The listener is notified only when addOrganizationLink reports success.
					if (new ContactDataStore(activity).addOrganizationLink(contact.getLocalId(), linkedId)) {
						AnalyticsHelper.getMixpanel(activity).track("Entity linkage manual", null);
						listener.onChanged();
					}
				}
			});
		} else {
			TextView textView = new TextView(activity);
			textView.setText(activity.getResources().getText(R.string.contact_detail_pick_entity_empty));
			textView.setPadding(16, 16, 16, 16);
			builder.setView(textView);
		}
		builder.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(activity.getString(R.string.create), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ContactDialogs.showCreateEntityDialog(activity, activity.getLayoutInflater(), contact.getLocalId(), new ContactDialogs.ResultCallback() {

					@Override
					public void onResult(long result) {
						listener.onChanged();
					}
				});
			}
		});
		final AlertDialog dialog = builder.create();
		// Closes the cursor when the dialog goes away without a pick, such as after cancel or
		// create.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		});
		dialog.show();
	}

	public static void showUnlinkDialog(final Activity activity, final Contact contact, final LinkChangeListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getString(R.string.contact_detail_remove_entity));
		// Builds an in-memory cursor from the contact's organizations, with the _ID and
		// DISPLAY_NAME columns that the click handler and OrganizationAdapter read.
		final MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Data._ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME});
		for (Contact organization : contact.getMypaOrganizations()) {
			cursor.addRow(new Object[]{organization.getLocalId(), organization.getDisplayName()});
		}
		builder.setAdapter(new OrganizationAdapter(activity, cursor, 0), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The count check guards an empty list. The link removed is the one for the row's
				// _ID, which holds the organization's local id.
				if (cursor.getCount() > 0) {
					cursor.moveToPosition(which);
					Long linkedId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data._ID));
					cursor.close();
					new ContactDataStore(activity).removeOrganizationLink(contact.getLocalId(), linkedId);
					listener.onChanged();
				}
			}
		});
		builder.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	public interface LinkChangeListener {
		void onChanged();
	}

	/**
	 * Shows each row's DISPLAY_NAME in the platform simple_list_item_1 layout. newView casts the
	 * context to Activity to get its inflater, so the adapter needs an Activity context.
	 */
	public static class OrganizationAdapter extends CursorAdapter {

		public OrganizationAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			final View view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);

			final ViewHolder holder = new ViewHolder();
			holder.label = (TextView) view.findViewById(android.R.id.text1);
			// bindView sets the same label again, which keeps a reused row view showing its new
			// cursor row.
			holder.label.setText(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)));

			view.setTag(holder);
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			final ViewHolder holder = (ViewHolder) view.getTag();
			holder.label.setText(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)));
		}

		private class ViewHolder {
			TextView label;
		}
	}

}
