/*
 * Builds one contact search row for an email address, choosing between two fillings of the same
 * view. If a stored contact has that address, the row shows its name, initials and organization
 * and opens its detail page. Otherwise it shows the address's own display name with a plus sign
 * and offers to create a contact from it.
 */
package com.cytatec.mypa.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cytatec.mypa.R;
import com.cytatec.mypa.content.bean.EmailAddress;
import com.cytatec.mypa.content.contact.Contact;
import com.cytatec.mypa.content.dao.ContactDataStore;
import com.cytatec.mypa.content.async.ContactItemCountTask;
import com.cytatec.mypa.util.ContactActions;
import com.cytatec.mypa.util.EntityLinkDialogs;
import com.cytatec.mypa.util.FormatUtils;

import egle.android.util.CallbackAsyncTask;

public class ContactSearchRowBinder {

    /**
     * Static and uncached: each call inflates a new row and queries the contact store for the
     * address on the calling thread.
     */
    public static View createView(final Context context,
                                  final EmailAddress address,
                                  final ViewGroup parent) {

        final View convert = LayoutInflater.from(context).inflate(
                R.layout.item_list_contact_search, parent, false);
        final TextView contactName = (TextView) convert.findViewById(R.id.contact_name);
        final TextView contactDescription = (TextView) convert.findViewById(R.id.contact_description);
        final TextView contactLetter = (TextView) convert.findViewById(R.id.contact_letter);
        final TextView contactPendingCounter = (TextView) convert.findViewById(R.id.contact_pending_counter);

        ContactDataStore contactStore = new ContactDataStore(context);
        // Only the first contact matching the address is used.
        final Contact contact = contactStore.loadFirstContactByEmail(address.getAddress());

        if (contact != null) {
            // Marquee scrolling of a long name only runs while the text view is single line and
            // selected.
            contactName.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            contactName.setSelected(true);
            contactName.setSingleLine(true);
            contactName.setText(contact.getDisplayName());
            contactLetter.setText(FormatUtils.getInitials(contact.getDisplayName()));
            contactDescription.setText(EntityLinkDialogs.getOrganizationNames(contact));
            // The pending counter starts hidden and appears only when the background count returns
            // a positive number, so a zero or null count keeps it hidden; a count of 3, for
            // example, shows "3".
            contactPendingCounter.setVisibility(View.GONE);

            ContactItemCountTask countTask = new ContactItemCountTask(
                    contact.getLocalId(), context,
                    new CallbackAsyncTask.ResultCallback<Long>() {
                        @Override
                        public void onResult(CallbackAsyncTask<Long> task,
                                             Long count) {
                            if (count != null && count > 0) {
                                contactPendingCounter.setVisibility(View.VISIBLE);
                                contactPendingCounter.setText(count.toString());
                            }
                        }
                    });
            countTask.execute();

            convert.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ContactActions.openContactDetail(context, contact.getLocalId());
                }
            });

        } else {
            contactName.setText(address.getDisplayName());
            contactLetter.setText("+");
            contactDescription.setText(address.getAddress());
            contactPendingCounter.setVisibility(View.GONE);
            convert.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The insert form is prefilled with the email address and display name, with
                    // no phone number.
                    ContactActions.insertContact(context, null, address.getAddress(), address.getDisplayName());
                }
            });
        }
        return convert;
    }
}
