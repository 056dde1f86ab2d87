/*
 * Abstract base for list item binders: it holds the context given at construction and an optional
 * listener, while subclasses supply the row view and say whether the row is selectable.
 */
package com.cytatec.mypa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class ListItemBinder {

    public static interface Listener {

    }

    protected Context context;

    private Listener listener = null;

    public ListItemBinder(Context context) {
        this.context = context;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public abstract View newView(LayoutInflater inflater, ViewGroup parent);

    public abstract boolean isSelectable();

}
