/*
 * Inflates and binds rows of a note list: newView caches the description and icon views in a
 * ViewHolder set as the view's tag, and bindView reads that tag and fills the description from the
 * cursor's current row.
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

public class NoteView {

    public View newView(LayoutInflater inflater, Cursor cursor, ViewGroup parent) {
        View view = inflater.inflate(R.layout.item_list_note, parent, false);

        // Cache the child views so we don't constantly need to call findViewById()
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.descriptionView = (TextView) view.findViewById(R.id.description);
        viewHolder.iconView = (ImageView) view.findViewById(R.id.icon);

        // Associate the viewHolder for later retrieval
        view.setTag(viewHolder);

        return view;
    }

    public View bindView(View itemView, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) itemView.getTag();

        // getColumnIndex returns -1 when a column is absent, so the cursor's query must include
        // note_description.
        holder.descriptionView.setText(cursor.getString(
                cursor.getColumnIndex("note_description")));

        return itemView;
    }

    private class ViewHolder {
        TextView descriptionView;
        ImageView iconView;
    }
}
