/*
 * Builds and fills one row of a call history list in the usual two steps of a cursor adapter.
 * newView inflates the row layout and stores its child views in a holder set as the view's tag.
 * bindView reads that tag back, parses the cursor's current row into an entry and writes its
 * values into the cached views.
 */
package com.cytatec.mypa.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cytatec.mypa.R;
import com.cytatec.mypa.content.bean.CallLogEntry;
import com.cytatec.mypa.content.dao.CallLogDao;
import com.cytatec.mypa.util.FormatUtils;

public class CallLogRowBinder {

    /**
     * Caches the row's child views so bindView does not look them up again each time the view is
     * recycled; phoneNumber keeps the number last bound to the row.
     */
    private class CallLogViewHolder {

        TextView date;
        TextView number;
        TextView name;
        TextView duration;
        ImageView icon;
        String phoneNumber;
    }

    public View newView(LayoutInflater inflater, Cursor cursor, ViewGroup parent) {
        View convert = inflater.inflate(R.layout.item_list_call_log, parent, false);

        CallLogViewHolder holder = new CallLogViewHolder();
        holder.date = (TextView) convert.findViewById(R.id.date);
        holder.name = (TextView) convert.findViewById(R.id.number);
        holder.number = (TextView) convert.findViewById(R.id.description);
        holder.duration = (TextView) convert.findViewById(R.id.duration);
        holder.icon = (ImageView) convert.findViewById(R.id.icon);

        convert.setTag(holder);
        return convert;
    }

    public View bindView(View view, final Context context, Cursor cursor) {
        CallLogViewHolder holder = (CallLogViewHolder) view.getTag();

        CallLogDao callLogDao = new CallLogDao(context.getContentResolver());
        CallLogEntry entry = callLogDao.readEntry(cursor);

        holder.phoneNumber = entry.getNumber();
        holder.icon.setImageResource(entry.getTypeIcon());
        holder.date.setText(FormatUtils.formatRelativeDate(context, entry.getDate()));
        holder.number.setText(entry.getNumber());

        // Missed calls get an empty duration rather than none at all, so a recycled row never
        // keeps the duration of an earlier call.
        if(entry.getType() != CallLog.Calls.MISSED_TYPE){
            holder.duration.setText(FormatUtils.formatDuration(entry.getDuration()));
        } else {
            holder.duration.setText("");
        }
        // With no cached contact name the number itself is shown, so the name view is always
        // overwritten on each bind.
        if (entry.getCachedName() != null) {
            holder.name.setText(entry.getCachedName());
        } else {
            holder.name.setText(entry.getNumber());
        }

        return view;
    }
}
