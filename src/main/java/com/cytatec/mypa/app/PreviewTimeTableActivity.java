/*
 * Parses the slot array from the launching intent and shows one list row per slot: the start's
 * weekday and date, then its time on a second line, in the platform's simple one-line list item.
 * The end of each slot is not shown.
 */
package com.cytatec.mypa.app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.cytatec.mypa.content.bean.CalendarSlot;
import com.cytatec.mypa.util.FormatUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the times of the proposed slots. The slots arrive in Intent.EXTRA_TEXT as the snake-case
 * JSON array that CalendarTryScheduleActivity hands over.
 */
public class PreviewTimeTableActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CalendarSlot[] slots = FormatUtils.createSnakeCaseGson().fromJson(getIntent().getStringExtra(Intent.EXTRA_TEXT), CalendarSlot[].class);
        List<String> times = new ArrayList<>();
        // Gson yields null when the extra is missing, so the screen then shows an empty list.
        if (slots != null) {
            for (CalendarSlot slot : slots) {
                times.add(FormatUtils.formatWithPattern("EEEE, d MMM yyyy", slot.getDtstart()) + "\n" + FormatUtils.formatTime(slot.getDtstart()));
            }
        }

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, times));
        setContentView(list);
    }
}
