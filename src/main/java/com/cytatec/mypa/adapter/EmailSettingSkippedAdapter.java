/*
 * Supplies a single list item whose button opens the email setting screen with the force extra
 * set. Whether the item is selectable comes from a stored preference.
 */
package com.cytatec.mypa.adapter;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.cytatec.mypa.R;
import com.cytatec.mypa.app.EmailSettingActivity;

public class EmailSettingSkippedAdapter extends ListItemBinder {

    public EmailSettingSkippedAdapter(Context context) {
        super(context);
    }

    @Override
    public boolean isSelectable() {
        // Reads the "EmailSettingSkipped" flag from the default shared preferences; it is true
        // when the flag was never stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("EmailSettingSkipped", true);
    }

    @Override
    public View newView(LayoutInflater inflater, ViewGroup parent) {

        View view = inflater.inflate(R.layout.alert_email_setting_skipped, parent, false);

        view.findViewById(R.id.configure_email_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // context is inherited from ListItemBinder. No NEW_TASK flag is added to this
                // intent.
                Intent intent = new Intent(context, EmailSettingActivity.class);
                intent.putExtra(EmailSettingActivity.EXTRA_FORCE, true);
                context.startActivity(intent);
            }
        });

        // The inflated view is wrapped in a new vertical LinearLayout built from the inflater's
        // context, and the wrapper is what gets returned.
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(view);

        return layout;
    }
}
