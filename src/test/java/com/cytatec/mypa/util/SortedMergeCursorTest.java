package com.cytatec.mypa.util;

import android.database.Cursor;
import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SortedMergeCursorTest {

    private static MatrixCursor rows(String marker, Object[]... rows) {
        MatrixCursor c = new MatrixCursor(new String[]{"_id", "date", "weight", marker});
        for (Object[] row : rows) c.addRow(row);
        return c;
    }

    private static List<String> names(Cursor merged) {
        List<String> out = new ArrayList<>();
        while (merged.moveToNext()) {
            // Each row keeps the columns of its own cursor, as the timeline adapter needs.
            String marker = merged.getColumnNames()[3];
            out.add(marker + ":" + merged.getString(merged.getColumnIndex(marker)));
        }
        return out;
    }

    /** The timeline's order: weight first (note, pending, divider, history), then date, both descending;
     *  a source without a weight column ranks with the history. */
    @Test
    public void mergesByWeightThenDate() {
        Cursor note = rows("note", new Object[]{1, 0, 10, "n"});
        Cursor pending = rows("pending", new Object[]{2, 100, 1, "p100"}, new Object[]{3, 300, 1, "p300"});
        Cursor divider = rows("divider", new Object[]{4, 0, 0, "d"});
        Cursor calls = rows("call", new Object[]{5, 500, null, "c500"}, new Object[]{6, 50, null, "c50"});
        Cursor sms = rows("sms", new Object[]{7, 200, -1, "s200"});
        Cursor merged = new SortedMergeCursor(new Cursor[]{sms, calls, divider, pending, note},
                new String[]{"date", "date", "date", "date", "date"},
                new String[]{"weight", null, "weight", "weight", "weight"}, SortedMergeCursor.SortOrder.DESC);
        assertEquals(Arrays.asList("note:n", "pending:p300", "pending:p100", "divider:d", "call:c500", "sms:s200", "call:c50"),
                names(merged));

        // Without weights (the calendar list) only the dates count, ascending.
        Cursor a = rows("a", new Object[]{1, 30, 5, "a30"}, new Object[]{2, 10, 5, "a10"});
        Cursor b = rows("b", new Object[]{3, 20, -1, "b20"});
        assertEquals(Arrays.asList("a:a10", "b:b20", "a:a30"),
                names(new SortedMergeCursor(new Cursor[]{a, b}, new String[]{"date", "date"}, null, SortedMergeCursor.SortOrder.ASC)));
    }
}
