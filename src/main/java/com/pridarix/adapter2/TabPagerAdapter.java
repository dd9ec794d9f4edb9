/*
 * Serves a fixed array of tabs to a view pager, each tab supplying its title and fragment by
 * position.
 */
package com.pridarix.adapter2;

import androidx.fragment.app.Fragment;

import com.pridarix.model.TabItem;

public class TabPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

    private TabItem[] tabs;

    public TabPagerAdapter(androidx.fragment.app.FragmentManager fm, TabItem[] tabs) {
        super(fm);

        // A null array becomes empty, so getCount returns 0 instead of throwing.
        this.tabs = (tabs != null) ? tabs : new TabItem[]{};
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabs[position].getTitle();
    }

    @Override
    public Fragment getItem(int position) {
        return tabs[position].getFragment();
    }

    @Override
    public int getCount() {
        return tabs.length;
    }
}
