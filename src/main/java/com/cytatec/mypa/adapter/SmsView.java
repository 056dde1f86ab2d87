/*
 * Inflates and binds rows of an SMS log list. newView caches the icon, date and body views in a
 * ViewHolder set as the view's tag. bindView reads that tag, turns the cursor's current row into
 * an SmsEntry through SmsDao, and fills the views from it.
 */
package com.cytatec.mypa.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytatec.mypa.R;
import com.cytatec.mypa.content.bean.SmsEntry;
import com.cytatec.mypa.content.dao.SmsDao;
import com.cytatec.mypa.util.FormatUtils;

public class SmsView {

    public View newView(LayoutInflater inflater, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_list_sms_log, parent, false);

        // Cache the child views so we don't constantly need to call findViewById()
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.iconView = (ImageView) view.findViewById(R.id.icon);
        viewHolder.dateView = (TextView) view.findViewById(R.id.date);
        viewHolder.bodyView = (TextView) view.findViewById(R.id.description);

        // Associate the viewHolder for later retrieval
        view.setTag(viewHolder);

        return view;
    }

    public View bindView(View itemView, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) itemView.getTag();
        // A new SmsDao is made on every bind; the cursor must already sit on the row to show.
        SmsEntry smsEntry = new SmsDao(context).readEntry(cursor);

        holder.smsId = smsEntry.getId();

        // getTypeIcon yields a drawable resource id, which is passed to setImageResource.
        holder.iconView.setImageResource(smsEntry.getTypeIcon());
        // The entry's date goes through FormatUtils with the Context rather than being shown raw.
        holder.dateView.setText(FormatUtils.formatRelativeDate(context, smsEntry.getDate()));
        holder.bodyView.setText(smsEntry.getBody());

        return itemView;
    }

    private class ViewHolder {
        TextView dateView;
        TextView bodyView;
        ImageView iconView;
        /**
         * Primitive long, so it reads 0 until the first bind sets it.
         */
        long smsId;
    }
}
