/*
 * A tab row, one tab per ViewPager page, whose indicator follows the pager. setViewPager builds
 * the tabs from the adapter's titles and registers a PageListener. As the pager scrolls, the
 * listener passes position and offset to TabStrip, which redraws the indicator between two tabs,
 * and scrolls the row. Tab clicks move the pager, and onPageSelected then marks the matching tab
 * selected. The tab layout and even-distribution settings are read only while tabs are built, so
 * they must be set before setViewPager.
 */
package com.cytatec.mypa.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs, one per page of a ViewPager, under which an indicator follows the pager as it
 * scrolls. Tapping a tab selects its page; the row scrolls to keep the selected tab in view.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    private final TabStrip tabStrip;
    /**
     * A value of 0 means each tab is a plain TextView instead of an inflated layout.
     */
    private int tabViewLayoutId;
    private int tabViewTextViewId;
    private boolean distributeEvenly;
    private ViewPager viewPager;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Lets evenly distributed tabs fill the whole width
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Each tab is inflated from layoutResId, its title set on the TextView textViewId in it.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
    }

    /**
     * The indicator colours, used in turn for the tabs.
     */
    public void setSelectedIndicatorColors(int... colors) {
        // The array is stored as given and must hold at least one colour, since TabStrip.onDraw
        // takes position modulo its length.
        tabStrip.colors = colors;
        tabStrip.invalidate();
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setViewPager(ViewPager pager) {
        tabStrip.removeAllViews();
        viewPager = pager;
        // The pager must already have an adapter, because populateTabStrip reads its count and
        // titles at once.
        if (pager != null) {
            pager.addOnPageChangeListener(new PageListener());
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View tabView;
            TextView titleView;
            if (tabViewLayoutId != 0) {
                tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
                // tabViewTextViewId must name a TextView inside the inflated layout.
                titleView = (TextView) tabView.findViewById(tabViewTextViewId);
            } else {
                titleView = new TextView(getContext());
                tabView = titleView;
            }
            if (distributeEvenly) {
                // Inflating with tabStrip as parent gives LinearLayout params; a plain TextView
                // has none yet, so new ones are made.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                if (lp == null)
                    lp = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
                // Zero width with weight 1 splits the strip's width equally; for example, 3 tabs
                // in 900 px are 300 px each.
                lp.width = 0;
                lp.weight = 1;
                tabView.setLayoutParams(lp);
            }
            titleView.setText(adapter.getPageTitle(i));
            // A final copy of the index for the anonymous click listener to capture.
            final int position = i;
            tabView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            tabView.setSelected(i == viewPager.getCurrentItem());
            tabStrip.addView(tabView);
        }
        // Starts the indicator under the current page before any scroll event arrives.
        tabStrip.position = viewPager.getCurrentItem();
    }

    private void scrollToTab(int position, float offset) {
        View tab = tabStrip.getChildAt(position);
        if (tab != null)
            scrollTo(tab.getLeft() + (int) (offset * tab.getWidth()), 0);
    }

    private class PageListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // position is the leftmost visible page and positionOffset the fraction of the way to
            // the next one.
            tabStrip.position = position;
            tabStrip.offset = positionOffset;
            tabStrip.invalidate();
            scrollToTab(position, positionOffset);
        }

        @Override
        public void onPageSelected(int position) {
            // Only the tabs' selected state changes here; the indicator moves through
            // onPageScrolled.
            for (int i = 0; i < tabStrip.getChildCount(); i++)
                tabStrip.getChildAt(i).setSelected(i == position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    /**
     * Holds the tabs and draws the indicator under the selected one, sliding toward the next tab
     * by the pager's scroll offset.
     */
    private static class TabStrip extends LinearLayout {

        private final Paint paint = new Paint();
        private final int indicatorHeight;
        int[] colors = {0xFF33B5E5};
        int position;
        float offset;

        TabStrip(Context context) {
            super(context);
            // LinearLayout skips onDraw by default; this turns drawing on so the indicator
            // appears.
            setWillNotDraw(false);
            // 3 dp in pixels; for example, density 2 gives 6 px.
            indicatorHeight = (int) (3 * getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            View tab = getChildAt(position);
            if (tab == null)
                return;
            int left = tab.getLeft();
            int right = tab.getRight();
            View next = getChildAt(position + 1);
            // Blends the edges of this tab and the next by offset; for example, a tab at 0–100 and
            // the next at 100–250 with offset 0.4 give left 40 and right 160.
            if (offset > 0f && next != null) {
                left = (int) (offset * next.getLeft() + (1f - offset) * left);
                right = (int) (offset * next.getRight() + (1f - offset) * right);
            }
            // Colours cycle by page; with two colours, page 2 uses colors[0].
            paint.setColor(colors[position % colors.length]);
            // The indicator is a bar across the bottom of the strip.
            canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), paint);
        }
    }
}
