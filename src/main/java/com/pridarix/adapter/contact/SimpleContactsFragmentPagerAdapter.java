package com.pridarix.adapter.contact;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.pridarix.model.TabItem;

public class SimpleContactsFragmentPagerAdapter extends FragmentPagerAdapter {
    private TabItem[] pages;

    public SimpleContactsFragmentPagerAdapter(FragmentManager fm, TabItem[] pages) {
        super(fm);
        // A null array becomes an empty one, so getCount returns 0 instead of throwing.
        this.pages = pages == null ? new TabItem[0] : pages;
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    @Override
    public Fragment getItem(int position) {
        // Hands out the tab's own fragment. FragmentPagerAdapter calls getItem only when no
        // fragment exists yet for that position.
        return pages[position].getFragment();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pages[position].getTitle();
    }
}
