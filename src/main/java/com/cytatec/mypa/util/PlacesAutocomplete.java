package com.cytatec.mypa.util;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Location suggestions for an AutoCompleteTextView.
 */
public class PlacesAutocomplete {

    /**
     * Suggests the places it is given (e.g. the contact's addresses). Its filter, ArrayAdapter's,
     * keeps those whose text or one of its words starts with what was typed, ignoring case.
     */
    public static class PlacesAutocompleteAdapter extends ArrayAdapter<String> {

        public PlacesAutocompleteAdapter(Context context, int resource, List<String> places) {
            super(context, resource, places);
        }
    }
}
