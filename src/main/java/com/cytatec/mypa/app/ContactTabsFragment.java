/*
 * Hosts two child fragments in a swipeable pager with matching tabs, a ContactListFragment first
 * and a ContactSectionListFragment second, each titled from a string resource.
 */
package com.cytatec.mypa.app;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cytatec.mypa.R;

public class ContactTabsFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contact_list, container, false);
        // The child fragment manager ties the pages to this fragment's lifecycle;
        // FragmentPagerAdapter calls getItem only when no fragment exists yet for a position, and
        // any position other than 0 yields the section list.
        android.support.v4.app.FragmentPagerAdapter adapter = new android.support.v4.app.FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public Fragment getItem(int position) {
                return (position == 0) ? new ContactListFragment() : new ContactSectionListFragment();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return (position == 0) ? getString(R.string.contact_list) : getString(R.string.entity_list);
            }
        };

        ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
        pager.setAdapter(adapter);

        TabLayout tabs = (TabLayout) view.findViewById(R.id.tabs);
        // Builds one tab per page from getPageTitle and keeps tab selection and swiping in step.
        tabs.setupWithViewPager(pager);

        return view;
    }
}
