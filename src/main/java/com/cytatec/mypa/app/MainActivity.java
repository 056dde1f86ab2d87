package com.cytatec.mypa.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cytatec.mypa.R;
import com.cytatec.mypa.content.Contract;
import com.cytatec.mypa.event.ProgressEvent;
import com.cytatec.mypa.service.NotificationReceiver;
import com.cytatec.mypa.util.ContactDialogs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * The launcher. Until the e-mail wizard is completed it hands over to EmailSettingActivity;
 * afterwards it shows the app's sections as tabs, each with its count badges, above the list of
 * the selected section. While shown, a progress dialog follows the server's jobs that
 * GcmIntentService announces.
 */
public class MainActivity extends BaseActivity {

    /**
     * Intent extra choosing the section to open: its index (int) or its name (String).
     */
    public static final String fragmentExtraKey = "fragmentExtraKey";

    /**
     * Section names in tab order. Index 0, the call pool, is what the incomplete-calls
     * notification opens.
     */
    public static final String[] SECTIONS = {"calls", "email", "unread", "need_reply", "priority", "followup", "calendar", "housekeeping", "contacts"};

    private static final int[] TITLES = {R.string.section_calls, R.string.section_email, R.string.non_read_email, R.string.need_reply_email,
            R.string.priority_email, R.string.followup_email, R.string.section_calendar, R.string.section_housekeeping, R.string.section_contacts};

    // The CountBadgeObserver types shown on each section's tab.
    private static final int[][] BADGES = {{4}, {}, {10}, {}, {}, {13}, {21, 22, 23}, {30}, {41, 42}};

    // The progress dialog's message for each ProgressEvent.ProgressType, in its order.
    private static final int[] PROGRESS_MESSAGES = {R.string.progress_read_emails, R.string.progress_duplicates,
            R.string.progress_find_entities, R.string.progress_invalid_emails};

    private static final int SHARE_ITEM_ID = 1;

    private TabLayout tabs;
    private List<CountBadgeObserver> observers = new ArrayList<>();
    private int section = 0;
    private ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("WizardCompleted", false)) {
            startActivity(new Intent(this, EmailSettingActivity.class));
            finish();
            return;
        }
        NotificationReceiver.scheduleNotifications(this);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Toolbar toolbar = new Toolbar(new ContextThemeWrapper(this, R.style.ThemeOverlay_AppCompat_Dark_ActionBar));
        toolbar.setBackgroundResource(R.color.primary);
        root.addView(toolbar, LinearLayout.LayoutParams.MATCH_PARENT, getActionBarHeight());
        tabs = new TabLayout(this);
        tabs.setTabMode(TabLayout.MODE_SCROLLABLE);
        root.addView(tabs, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        FrameLayout content = new FrameLayout(this);
        content.setId(android.R.id.tabcontent);
        root.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
        setupToolbar(toolbar);

        for (int i = 0; i < SECTIONS.length; i++) {
            LinearLayout tabView = new LinearLayout(this);
            tabView.setGravity(Gravity.CENTER_VERTICAL);
            TextView title = new TextView(this);
            title.setText(TITLES[i]);
            tabView.addView(title);
            for (int type : BADGES[i]) {
                addBadge(tabView, type);
            }
            tabs.addTab(tabs.newTab().setCustomView(tabView));
        }
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showFragment(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        Bundle extras = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        Object start = extras != null ? extras.get(fragmentExtraKey) : null;
        if (start instanceof String) {
            showSection((String) start);
        } else {
            showSection(start != null ? (Integer) start : 0);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(fragmentExtraKey, section);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!isFinishing()) {
            EventBus.getDefault().register(this);
            Application.verboseEventBus.register(this);
            Application.quietEventBus.register(this);
        }
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        Application.verboseEventBus.unregister(this);
        Application.quietEventBus.unregister(this);
        super.onStop();
    }

    /**
     * A server job's progress: its start shows a dialog naming it, its end hides the dialog.
     */
    public void onEventMainThread(ProgressEvent event) {
        if (event.state != ProgressEvent.ProgressState.ITEM_PROCESSED && progress != null) {
            progress.dismiss();
        }
        if (event.state == ProgressEvent.ProgressState.STARTED) {
            progress = ProgressDialog.show(this, null, getString(PROGRESS_MESSAGES[event.type.ordinal()]));
        }
    }

    @Override
    protected void onDestroy() {
        for (CountBadgeObserver observer : observers) {
            getContentResolver().unregisterContentObserver(observer);
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(Menu.NONE, SHARE_ITEM_ID, Menu.NONE, R.string.share_dialog_title);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == SHARE_ITEM_ID) {
            ContactDialogs.showShareDialog(this, getLayoutInflater(), new ContactDialogs.ResultCallback() {
                @Override
                public void onResult(long result) {
                    // Sharing unlocks the contact actions that ContactDetailInfoFragment keeps locked.
                    PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().putBoolean("SharedWithFriends", true).apply();
                }
            });
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the section with the given index in SECTIONS.
     */
    public void showSection(final int index) {
        if (tabs.getSelectedTabPosition() == index) {
            showFragment(index);
        } else {
            tabs.getTabAt(index).select();
        }
        // Before the first layout the tab strip cannot scroll to the tab yet.
        tabs.post(new Runnable() {
            @Override
            public void run() {
                tabs.setScrollPosition(index, 0f, true);
            }
        });
    }

    /**
     * Opens the section with the given name in SECTIONS; an unknown name is ignored.
     */
    public void showSection(String name) {
        int index = Arrays.asList(SECTIONS).indexOf(name);
        if (index >= 0) {
            showSection(index);
        }
    }

    private void showFragment(int index) {
        section = index;
        // The e-mail lists all use loader id 3 of this activity, and that loader keeps the filter
        // of the list that created it, so it is dropped before another list starts.
        getSupportLoaderManager().destroyLoader(3);
        getSupportFragmentManager().beginTransaction().replace(android.R.id.tabcontent, createFragment(index)).commit();
    }

    private Fragment createFragment(int index) {
        switch (index) {
            case 0:
                return new CallLogFragment();
            case 6:
                return new CalendarFutureFragment();
            case 7:
                return new HousekeepingListFragment();
            case 8:
                return new ContactTabsFragment();
            default:
                // Sections 1 to 5 are the e-mail filters 0 inbox, 1 unread, 2 need reply,
                // 3 priority and 4 follow-up.
                Bundle args = new Bundle();
                args.putInt("email_filter", index - 1);
                Fragment fragment = new EmailListFragment();
                fragment.setArguments(args);
                return fragment;
        }
    }

    /**
     * Adds a badge of the given count type to a tab, registered on the content it counts.
     */
    private void addBadge(LinearLayout tabView, int type) {
        TextView badge = new TextView(this);
        badge.setTextColor(getResources().getColor(R.color.accent));
        badge.setPadding(getResources().getDimensionPixelSize(R.dimen.margin_short), 0, 0, 0);
        tabView.addView(badge);

        CountBadgeObserver observer = new CountBadgeObserver(badge, this, type, new Handler());
        for (Uri uri : countedContent(type)) {
            getContentResolver().registerContentObserver(uri, true, observer);
        }
        observer.onChange(false);
        observers.add(observer);
    }

    private static Uri[] countedContent(int type) {
        switch (type) {
            case 4:
                return new Uri[]{Contract.CallPool.URI};
            case 10:
            case 13:
                return new Uri[]{Contract.EmailMessage.URI};
            case 21:
                return new Uri[]{CalendarContract.Events.CONTENT_URI};
            case 22:
                return new Uri[]{Contract.CalendarSingleRequest.URI, Contract.CalendarMultiRequest.URI};
            case 23:
                return new Uri[]{Contract.CalendarMultiRequest.URI};
            case 30:
                return new Uri[]{Contract.InvalidEmails.URI, Contract.DuplicateContacts.URI};
            default:
                // 41 persons and 42 entities: contacts and their group memberships
                return new Uri[]{ContactsContract.AUTHORITY_URI};
        }
    }
}
