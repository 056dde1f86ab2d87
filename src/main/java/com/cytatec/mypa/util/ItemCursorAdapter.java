/*
 * CursorAdapter that starts without a cursor and also keeps a list of ListItemBinder items added
 * through addItem.
 */
package com.cytatec.mypa.util;

import android.content.Context;
import android.widget.CursorAdapter;

import com.cytatec.mypa.adapter.ListItemBinder;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemCursorAdapter extends CursorAdapter {
    private List<ListItemBinder> items;

    public ItemCursorAdapter(Context context) {
        super(context, null, 0);
        items = new ArrayList<>();
    }

    public void addItem(ListItemBinder item) {
        items.add(item);
        item.setListener(new ListItemBinder.Listener() {

        });
    }

    @Override
    public boolean isEmpty() {
        // Reports empty only when the cursor has no rows and no item has been added, so a single
        // added item keeps the adapter non-empty.
        return super.isEmpty() && hasNoItems();
    }

    private boolean hasNoItems() {
        return items.isEmpty();
    }
}
