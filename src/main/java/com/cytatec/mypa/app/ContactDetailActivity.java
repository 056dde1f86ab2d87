/*
 * Shows one contact's details under a collapsing header made of a Ken Burns photo, an overlay, a
 * title and sliding tabs above a two-page ViewPager of detail fragments. onCreate builds the views
 * and the pager, and onResume loads the contact through loadContact, then fills in the photo and
 * name or closes the screen. When onScrollChanged reports a scroll from the visible page, the
 * offset is clamped and used in two ways: updateHeaderViews moves and fades the header, and
 * syncFragmentScroll stores the offset in the adapter and moves the other live pages to match.
 * Linking or unlinking an entity reloads the contact, rebuilds the menu and gives the pager a new
 * adapter.
 */
package com.cytatec.mypa.app;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.flaviofaria.kenburnsview.KenBurnsView;
import com.flaviofaria.kenburnsview.RandomTransitionGenerator;
import com.github.ksoichiro.android.observablescrollview.CacheFragmentStatePagerAdapter;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.github.ksoichiro.android.observablescrollview.Scrollable;
import com.cytatec.mypa.R;
import com.cytatec.mypa.content.contact.Contact;
import com.cytatec.mypa.content.dao.ContactDataStore;
import com.cytatec.mypa.util.AnalyticsHelper;
import com.cytatec.mypa.util.ContactActions;
import com.cytatec.mypa.util.EntityLinkDialogs;
import com.cytatec.mypa.util.SlidingTabLayout;

public class ContactDetailActivity extends BaseActivity {

    /**
     * Intent extra holding the contact lookup key; when it is present, loadContact also reads
     * Intent.EXTRA_UID as the local id, defaulting to 0.
     */
    public static String EXTRA_LOOKUP_KEY = "extraLookupKey";

    private KenBurnsView image;
    private View overlay;
    private TextView title;
    private SlidingTabLayout slidingTabs;
    private ContactPagerAdapter pagerAdapter;
    private ViewPager pager;
    /**
     * Header height in pixels; flexibleSpaceImageHeight minus tabHeight is the largest scroll
     * offset the header reacts to, the point where the tabs reach the top.
     */
    private int flexibleSpaceImageHeight;
    private int tabHeight;

    /**
     * Null until the first load; loadContact replaces it on every call, and the menu code checks
     * it for null.
     */
    private Contact contact;
    /**
     * Set from the intent or from the loaded contact, and handed to every page fragment the
     * adapter creates.
     */
    private Long localId;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The action bar title is cleared because the contact name is shown in the separate header
        // title view.
        setTitle(null);
        setContentView(R.layout.activity_contact_detail);

        Toolbar toolbar = (Toolbar)findViewById(R.id.appbar);
        setupToolbar(toolbar);
        if(getSupportActionBar() != null) getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_CUSTOM);

        // Setup kenburns view with image.
        image = (KenBurnsView) findViewById(R.id.activity_contact_detail_image);
        overlay = findViewById(R.id.activity_contact_detail_overlay);
        title = (TextView) findViewById(R.id.activity_contact_detail_title);

        // Use an accelerate/decelerate interpolator for the Ken Burns transitions.
        final RandomTransitionGenerator kenBurnsGenerator = new RandomTransitionGenerator();
        kenBurnsGenerator.setTransitionInterpolator(new AccelerateDecelerateInterpolator());
        image.setTransitionGenerator(kenBurnsGenerator);

        // Set up the ViewPager with the sections adapter.
        initViewPager();

        // Prepare some dimensions during onCreate
        flexibleSpaceImageHeight = getResources().getDimensionPixelSize(R.dimen.flexible_space_image_height);
        tabHeight = getResources().getDimensionPixelSize(R.dimen.tab_height);

        slidingTabs = (SlidingTabLayout) findViewById(R.id.activity_contact_detail_sliding_tabs);
        slidingTabs.setCustomTabView(R.layout.tab_indicator, android.R.id.text1);
        slidingTabs.setSelectedIndicatorColors(getResources().getColor(R.color.white));
        slidingTabs.setDistributeEvenly(true);// initially equivalenty space

        // Lay out the header once the tabs have been laid out.
        slidingTabs.setViewPager(pager);
        // Deferred until the tabs are laid out, so that overlay.getHeight() in updateHeaderViews
        // returns a real height; offset 0 draws the fully expanded header.
        ScrollUtils.addOnGlobalLayoutListener(slidingTabs, new Runnable() {
            @Override
            public void run() {
                updateHeaderViews(0, false);
            }
        });
    }

    /**
     * Reloads the contact on every resume, so changes made on another screen, for example through
     * the edit action, appear on return; the photo is replaced only when a local id exists and a
     * photo loads.
     */
    @Override
    protected void onResume() {
        super.onResume();

        loadContact();
        if (contact == null) {
            finish();
        } else {

            if(contact.getLocalId() != null) {
                Bitmap photo = ContactActions.loadContactPhoto(contact.getLocalId(), getApplicationContext(), true);
                if(photo != null) {
                    image.setImageBitmap(photo);
                }
            }

            // Start kenburns effect when activity resumed and the contact is successfully fetched.
            image.resume();

            // Set title and let it scroll when it is too long.
            title.setText(contact.getDisplayName());
            // A marquee only scrolls when the view is single-line and selected, so all three
            // settings are needed.
            title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            title.setSelected(true);
            title.setSingleLine(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stop kenburns effect when the activity paused.
        image.pause();
    }

    /**
     * Reacts only when callbackView is the scroll view of the current page, so scrolls that other
     * pages make while being synced are ignored.
     */
    public void onScrollChanged(int scrollY, Scrollable callbackView) {
        // pagerAdapter.getCount() == 2
        BaseContactDetailFragment fragment = (BaseContactDetailFragment) pagerAdapter.getItemAt(pager.getCurrentItem());
        if (fragment == null){
            return;
        }
        View fragmentView = fragment.getView();
        if (fragmentView == null) {
            return;
        }

        // only react to scrolls of the current fragment's scrollable view
        Scrollable scrollable = (Scrollable) fragmentView.findViewById(R.id.fragment_contact_detail_scroll);
        if (scrollable == null) {
            // fragment view not created
            return;
        }
        if (scrollable != callbackView) {
            return;
        }
        // 'scrollY' and 'adjustedScrollY' are not the same, because the tabs should not scroll,
        // but 'scrollY' can become a bigger value because of the flexible space
        final int adjustedScrollY = Math.min(scrollY, flexibleSpaceImageHeight - tabHeight);
        // For example, with flexibleSpaceImageHeight 240 and tabHeight 48 the cap is 192, so a
        // scrollY of 300 is handled as 192.
        updateHeaderViews(adjustedScrollY, false);
        syncFragmentScroll(adjustedScrollY);
    }


    /**
     * Recomputes the same dimensions as the fields. The overlay moves up with the scroll and the
     * image moves at half speed (integer division) for a parallax effect. Both are clamped between
     * headerTranslationY (tabHeight minus the overlay height) and 0. The overlay's alpha grows as
     * scrollY divided by headerHeight, clamped to 0..1.
     */
    private void updateHeaderViews(int scrollY, boolean animated) {
        int flexibleSpaceImageHeight = getResources().getDimensionPixelSize(R.dimen.flexible_space_image_height);
        int tabHeight = getResources().getDimensionPixelSize(R.dimen.tab_height);
        float tabsHeight = flexibleSpaceImageHeight - tabHeight;
        float headerHeight = flexibleSpaceImageHeight - getActionBarHeight();

        int hiddenHeaderHeight = overlay.getHeight();
        int headerTranslationY = tabHeight - hiddenHeaderHeight;

        ViewHelper.setTranslationY(overlay, ScrollUtils.getFloat(-scrollY, headerTranslationY, 0f));
        ViewHelper.setTranslationY(image, ScrollUtils.getFloat(-scrollY / 2, headerTranslationY, 0f));

        // Change alpha of overlay
        ViewHelper.setAlpha(overlay, ScrollUtils.getFloat(scrollY / headerHeight, 0f, 1f));


        // The title grows by at most 30%. With headerHeight 184 (240 minus a 56 action bar) and
        // tabHeight 48: at scrollY 0 the ratio 136/184 is 0.74, clamped to 0.3, giving a scale of
        // 1.3. At scrollY 136 or more the ratio is 0 or below, giving 1.
        float scale = 1 + ScrollUtils.getFloat((headerHeight - scrollY - tabHeight) / headerHeight, 0f, 0.3f);
        adjustTitleLayout(title);

        ViewHelper.setPivotY(title, 0f);
        ViewHelper.setScaleX(title, scale);
        ViewHelper.setScaleY(title, scale);
        // With the numbers above, the title sits at y = 136 - scrollY and drifts right by
        // scrollY/10 pixels (integer division) beyond the long margin.
        ViewHelper.setTranslationY(title, flexibleSpaceImageHeight - tabHeight - getActionBarHeight() - scrollY);
        ViewHelper.setTranslationX(title, (getResources().getDimensionPixelSize(R.dimen.margin_long)+scrollY/10));

        // Translate tabs
        ViewPropertyAnimator.animate(slidingTabs).cancel();

        // The tabs sit at tabsHeight - scrollY, clamped to [0, tabsHeight]: 192 at scroll 0 and 0
        // (the top) at scroll 192.
        float tabsY = ScrollUtils.getFloat(-scrollY + tabsHeight, 0f, tabsHeight);
        if (animated) {
            ViewPropertyAnimator.animate(slidingTabs).translationY(tabsY).setDuration(200L).start();
        } else {
            ViewHelper.setTranslationY(slidingTabs, tabsY);
        }
    }

    /**
     * Sets the pivot the title scales around: its left edge normally, or the content width for
     * right-to-left layouts on API 17 and later, where getLayoutDirection exists. The View passed
     * in is the title itself, which findViewById matches by its own id.
     */
    @TargetApi(17)
    private void adjustTitleLayout(View view) {
        TextView title = (TextView)view.findViewById(R.id.activity_contact_detail_title);
        Configuration configuration = getResources().getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 &&
                (configuration.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)) {
            // RTL layouts use the full content width
            ViewHelper.setPivotX(title, findViewById(android.R.id.content).getWidth());
        } else {
            ViewHelper.setPivotX(title, 0.f);
        }
    }

    /**
     * Stores the offset so that pages created later start at it, then scrolls every other page
     * that the adapter has cached with a view. The current page is skipped because the scroll came
     * from it.
     */
    private void syncFragmentScroll(final int adjustedScroll) {

        // record the scroll in pagerAdapter
        pagerAdapter.setPosition(adjustedScroll);

        // update other fragments
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            if (i == pager.getCurrentItem()) {
                continue;
            }

            BaseContactDetailFragment f = ((BaseContactDetailFragment) pagerAdapter.getItemAt(i));
            if(f == null || f.getView() == null) {
                continue;
            }
            f.scrollToPosition(adjustedScroll, flexibleSpaceImageHeight);
            f.applyScroll(adjustedScroll);
        }
    }

    /**
     * For entity contacts both the link and the unlink items are hidden; if the contact is not
     * loaded yet, no item is hidden.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.person_detail, menu);

        if(contact != null) {
            if(contact.isEntity()) {
                menu.findItem(R.id.action_tie_to_entity).setVisible(false);
                menu.findItem(R.id.action_untie_to_entity).setVisible(false);
            }
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        if(contact != null) {
            if(contact.isPerson()) {
                // for only persons set the unlink option if at least one organization exixts
                menu.findItem(R.id.action_untie_to_entity).setVisible(!contact.getMypaOrganizations().isEmpty());
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Uses the loaded contact's local id and lookup key, so the contact must be non-null here.
        if (id == R.id.action_edit) {
            ContactActions.editContact(this, contact.getLocalId(), contact.getLookupKey());
            return true;
        } else if (id == R.id.action_tie_to_entity) {
            // After a link change the contact is reloaded, the menu is rebuilt, and the pager gets
            // a new adapter so that its pages are recreated with the new data.
            EntityLinkDialogs.showLinkDialog(this, contact, new EntityLinkDialogs.LinkChangeListener() {
                @Override
                public void onChanged() {
                    loadContact();
                    invalidateOptionsMenu();
                    initViewPager();
                }
            });
            return true;
        } else if (id == R.id.action_untie_to_entity) {
            EntityLinkDialogs.showUnlinkDialog(this, contact, new EntityLinkDialogs.LinkChangeListener() {
                @Override
                public void onChanged() {
                    loadContact();
                    invalidateOptionsMenu();
                    initViewPager();
                }
            });
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Picks a source in this order: reload the current contact by its lookup key and id, then the
     * stored localId, then the intent's lookup key (with EXTRA_UID, default 0), then EXTRA_UID
     * alone. If no source applies, contact is already null and stays null. A null result logs,
     * shows a toast and finishes; otherwise localId is taken from the loaded contact.
     */
    private Contact loadContact() {
        final Contact localContact;

        if(contact != null) {
            ContactDataStore store = new ContactDataStore(this);
            localContact = store.loadContactByLookup(contact.getLookupKey(), contact.getLocalId());
            contact = localContact;
        } else if(localId != null) {
            ContactDataStore store = new ContactDataStore(this);
            localContact = store.loadContactById(localId);
            contact = localContact;
        } else if(getIntent().hasExtra(EXTRA_LOOKUP_KEY)) {
            String lookupKey = getIntent().getStringExtra(EXTRA_LOOKUP_KEY);
            localId = getIntent().getLongExtra(Intent.EXTRA_UID, 0L);
            ContactDataStore store = new ContactDataStore(this);
            localContact = store.loadContactByLookup(lookupKey, localId);
            contact = localContact;
        } else if(getIntent().hasExtra(Intent.EXTRA_UID)) {
            localId = getIntent().getLongExtra(Intent.EXTRA_UID, 0L);
            ContactDataStore store = new ContactDataStore(this);
            localContact = store.loadContactById(localId);
            contact = localContact;
        } else {
            localContact = contact;
        }

        if (contact == null) {
            AnalyticsHelper.logMessage(this, "error opening person with contactId");
            Toast.makeText(getApplicationContext(),  getString(R.string.contact_detail_not_exists), Toast.LENGTH_SHORT).show();
            finish();
        } else {
            localId = contact.getLocalId();
        }

        return localContact;
    }

    /**
     * Each call creates a new adapter, whose stored scroll offset starts at 0, and attaches it to
     * the pager.
     */
    private void initViewPager() {
        // Set up the ViewPager with the sections adapter.
        pagerAdapter = new ContactPagerAdapter(getSupportFragmentManager());
        pager = (ViewPager) findViewById(R.id.activity_contact_detail_pager);
        pager.setAdapter(pagerAdapter);
    }

    /**
     * Two pages whose titles come from TITLES: the historic fragment at position 0 and the info
     * fragment at every other position. Each new fragment receives the last synced scroll offset
     * and the activity's localId as arguments.
     */
    private class ContactPagerAdapter extends CacheFragmentStatePagerAdapter
    {
        private final String TITLES[];
        /**
         * A scroll offset in pixels rather than a page index, even though the method parameters
         * here are also named position.
         */
        private int position;

        public ContactPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);

            TITLES = new String[] {
                    ContactDetailActivity.this.getString(R.string.contact_detail_historic_fragment_title),
                    ContactDetailActivity.this.getString(R.string.contact_detail_info_fragment_title)
            };
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }

        @Override
        protected Fragment createItem(int position) {

            BaseContactDetailFragment f;
            switch (position) {
                case 0:
                    f = new ContactDetailHistoricFragment();
                    break;
                default:
                    f = new ContactDetailInfoFragment();
                    break;
            }

            // Uses the values current at creation time, so a page first created after scrolling
            // starts aligned with the header.
            f.putScrollAndContactArgs(this.position, ContactDetailActivity.this.localId);

            return f;
        }

        public void setPosition(int position) {
            this.position = position;
        }
    }

}
