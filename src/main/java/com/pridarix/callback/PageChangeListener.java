/*
 * ViewPager page-change listener that stubs out the scroll callbacks, so subclasses need only
 * implement onPageSelected.
 */
package com.pridarix.callback;

import androidx.viewpager.widget.ViewPager;

public abstract class PageChangeListener implements ViewPager.OnPageChangeListener {

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int value) {
    }
}
