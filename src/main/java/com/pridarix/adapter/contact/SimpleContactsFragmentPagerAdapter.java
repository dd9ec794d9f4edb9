package com.pridarix.adapter.contact;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;

import com.pridarix.core.PagerItem;

public class SimpleContactsFragmentPagerAdapter extends FragmentPagerAdapter {
    private PagerItem[] pages;

    public SimpleContactsFragmentPagerAdapter(FragmentManager fm, PagerItem[] pages) {
        super(fm);
        // A null array becomes an empty one, so getCount returns 0 instead of throwing.
        this.pages = pages == null ? new PagerItem[0] : pages;
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    @Override
    public Fragment getItem(int position) {
        // Builds a new fragment on each call. FragmentPagerAdapter calls getItem only when no
        // fragment exists yet for that position.
        return pages[position].createFragment();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pages[position].getTitle();
    }
}
