/*
 * Binds the rows of an email message log. newView inflates a row and caches its views in a tag
 * holder, which bindView reads back, so newView must have run on a view first. bindView maps the
 * cursor row to a message, picks an incoming or outgoing icon, fills in the date, subject and a
 * one-line preview of the body, and wires a tap to the message detail screen.
 */
package com.cytatec.mypa.adapter;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytatec.mypa.R;
import com.cytatec.mypa.app.Application;
import com.cytatec.mypa.app.EmailMessageDetailActivity;
import com.cytatec.mypa.content.bean.EmailMessage;
import com.cytatec.mypa.content.dao.EmailMessageDao;
import com.cytatec.mypa.util.FormatUtils;

public class EmailMessageLogAdapter {

    public View newView(LayoutInflater inflater, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_list_email_message_log, parent, false);

        EmailMessageLogHolder holder = new EmailMessageLogHolder();
        holder.iconView = (ImageView) view.findViewById(R.id.icon);
        holder.titleView = (TextView) view.findViewById(R.id.title);
        holder.dateView = (TextView) view.findViewById(R.id.date);
        holder.descriptionView = (TextView) view.findViewById(R.id.description);
        view.setTag(holder);
        return view;
    }

    // click opens the email detail
    public View bindView(View view, final Context context, Cursor cursor) {
        // Relies on the holder that newView set as the tag.
        EmailMessageLogHolder holder = (EmailMessageLogHolder) view.getTag();

        final EmailMessageDao dao = new EmailMessageDao(context);
        final EmailMessage message = dao.readMessage(cursor);
        holder.emailId = message.getId();

        if (message.isIncoming(context)) {
            holder.iconView.setImageResource(R.drawable.email_incoming_grey);
        } else {
            holder.iconView.setImageResource(R.drawable.email_outgoing_grey);
        }

        holder.dateView.setText(FormatUtils.formatRelativeDate(context, message.getDate()));
        // firstNonEmpty falls back to the empty-subject string when the message has no subject
        // text.
        holder.titleView.setText(FormatUtils.firstNonEmpty(message.getSubject(), context.getString(R.string.email_empty_subject)));

        // Each line break becomes a space, so the preview stays on one line: "Hi\r\nthere" becomes
        // "Hi  there", with one space for each replaced character.
        holder.descriptionView.setText(message.getBodyShort().replaceAll("[\n\r]", " "));

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the detail screen only when the context is not the Application; with the
                // Application context the tap does nothing. NEW_TASK lets the start work from a
                // context that is not an activity. The message id goes in EXTRA_UID.
                if (!(context instanceof Application)) {
                    Intent intent = new Intent(context, EmailMessageDetailActivity.class);
                    intent.putExtra(Intent.EXTRA_UID, message.getId());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        });

        return view;
    }

    private class EmailMessageLogHolder {
        long emailId;
        ImageView iconView;
        TextView titleView;
        TextView dateView;
        TextView descriptionView;
    }
}
