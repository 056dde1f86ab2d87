package com.cytatec.mypa.util;

import android.database.AbstractCursor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Merges several cursors into one, ordered by weight first and then by sort value, both read as
 * longs. Cursor i is sorted by its column sortColumns[i] and weighted by weightColumns[i]; a null
 * weight array weights every row alike, and a cursor whose weight column is null ranks as a
 * historic row (weight -1), below the timeline's divider (0). Rows that compare equal keep the
 * order of the cursors and of their rows. As with MergeCursor, the columns are those of the
 * cursor the current row comes from.
 */
public class SortedMergeCursor extends AbstractCursor {

    public enum SortOrder { ASC, DESC }

    private static final long NO_WEIGHT = -1;

    private final Cursor[] cursors;
    // Row i of this cursor is row rowPositions[i] of cursor rowCursors[i]
    private final int[] rowCursors;
    private final int[] rowPositions;
    private Cursor cursor;

    public SortedMergeCursor(Cursor[] cursors, String[] sortColumns, String[] weightColumns, final SortOrder order) {
        this.cursors = cursors;
        List<long[]> rows = new ArrayList<>();
        for (int i = 0; i < cursors.length; i++) {
            Cursor c = cursors[i];
            int sortIndex = c.getColumnIndex(sortColumns[i]);
            int weightIndex = weightColumns == null || weightColumns[i] == null ? -1 : c.getColumnIndex(weightColumns[i]);
            c.moveToPosition(-1);
            while (c.moveToNext()) {
                long weight = weightColumns == null ? 0 : weightIndex == -1 ? NO_WEIGHT : c.getLong(weightIndex);
                rows.add(new long[]{weight, c.getLong(sortIndex), i, c.getPosition()});
            }
        }
        // Collections.sort is stable, so equal rows keep their order
        Collections.sort(rows, new Comparator<long[]>() {
            @Override
            public int compare(long[] a, long[] b) {
                int i = a[0] != b[0] ? 0 : 1;
                int result = a[i] < b[i] ? -1 : a[i] > b[i] ? 1 : 0;
                return order == SortOrder.DESC ? -result : result;
            }
        });
        rowCursors = new int[rows.size()];
        rowPositions = new int[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            rowCursors[i] = (int) rows.get(i)[2];
            rowPositions[i] = (int) rows.get(i)[3];
        }
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        cursor = cursors[rowCursors[newPosition]];
        return cursor.moveToPosition(rowPositions[newPosition]);
    }

    @Override
    public int getCount() {
        return rowCursors.length;
    }

    @Override
    public String[] getColumnNames() {
        // Before the first move the first cursor's columns stand for all
        return cursor != null ? cursor.getColumnNames() : cursors.length > 0 ? cursors[0].getColumnNames() : new String[0];
    }

    @Override
    public String getString(int column) {
        return cursor.getString(column);
    }

    @Override
    public short getShort(int column) {
        return cursor.getShort(column);
    }

    @Override
    public int getInt(int column) {
        return cursor.getInt(column);
    }

    @Override
    public long getLong(int column) {
        return cursor.getLong(column);
    }

    @Override
    public float getFloat(int column) {
        return cursor.getFloat(column);
    }

    @Override
    public double getDouble(int column) {
        return cursor.getDouble(column);
    }

    @Override
    public byte[] getBlob(int column) {
        return cursor.getBlob(column);
    }

    @Override
    public int getType(int column) {
        return cursor.getType(column);
    }

    @Override
    public boolean isNull(int column) {
        return cursor.isNull(column);
    }

    @Override
    public void close() {
        for (Cursor c : cursors)
            c.close();
        super.close();
    }

    @Override
    public void registerContentObserver(ContentObserver observer) {
        for (Cursor c : cursors)
            c.registerContentObserver(observer);
    }

    @Override
    public void unregisterContentObserver(ContentObserver observer) {
        for (Cursor c : cursors)
            c.unregisterContentObserver(observer);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        for (Cursor c : cursors)
            c.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        for (Cursor c : cursors)
            c.unregisterDataSetObserver(observer);
    }
}
