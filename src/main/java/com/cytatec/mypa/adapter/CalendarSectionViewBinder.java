/*
 * Binds day section headers for the calendar list. The section key is a "yyyyMMdd" string turned
 * into a day's time, shown as a day number and weekday. The header is colored by whether the day
 * is today, past or ahead.
 */
package com.cytatec.mypa.adapter;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cytatec.mypa.R;
import com.cytatec.mypa.util.FormatUtils;

public class CalendarSectionViewBinder {

    public View newView(LayoutInflater inflater, ViewGroup root) {
            View view = inflater.inflate(R.layout.item_list_calendar_section, root, false);
        SectionViewHolder holder = new SectionViewHolder();

        holder.dayNumber = (TextView) view.findViewById(R.id.section_date_number);
        holder.dayName = (TextView) view.findViewById(R.id.section_date_text);

        view.setTag(holder);
        return view;
    }

    /**
     * Hidden rather than removed; bindView makes the view visible again when it is reused.
     */
    public void hideView(View view) {
        view.setVisibility(View.GONE);
    }

    public View bindView(View view, Context context, Object section) {
        SectionViewHolder holder = (SectionViewHolder) view.getTag();
        // section must be a String in yyyyMMdd form; any other type fails the cast.
        Long dayStart =  FormatUtils.parseDate((String) section, "yyyyMMdd");

        view.setVisibility(View.VISIBLE);

        holder.dayNumber.setText(FormatUtils.formatDayOfMonth(dayStart));
        holder.dayName.setText(FormatUtils.formatWeekday(dayStart));

        // Today is checked first because its parsed time is already before now and would otherwise
        // take the grey branch. Each branch sets both colors, so a recycled header never keeps
        // another day's color.
        if (DateUtils.isToday(dayStart)) {
            holder.dayNumber.setTextColor(context.getResources().getColor(R.color.primary_light));
            holder.dayName.setTextColor(context.getResources().getColor(R.color.primary_light));
        } else if (System.currentTimeMillis() > dayStart) {
            holder.dayNumber.setTextColor(context.getResources().getColor(R.color.grey));
            holder.dayName.setTextColor(context.getResources().getColor(R.color.grey));
        } else {
            holder.dayNumber.setTextColor(context.getResources().getColor(R.color.black));
            holder.dayName.setTextColor(context.getResources().getColor(R.color.black));
        }
        return view;
    }

    private class SectionViewHolder {
        TextView dayNumber;
        TextView dayName;
    }
}
