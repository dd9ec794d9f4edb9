package com.pridarix.listener;

import androidx.viewpager.widget.ViewPager;

/**
 * Empty defaults for the scroll callbacks, so subclasses only have to implement onPageSelected,
 * which stays abstract.
 */
public abstract class OnTabPageChangeListener implements ViewPager.OnPageChangeListener {

    /*
    * This method will be invoked when the current page is scrolled, either as part
    * of a programmatically initiated smooth scroll or a user initiated touch scroll.
    * */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /*Called when the scroll state changes. Useful for discovering when the user begins dragging,
    * when the pager is automatically settling to the current page, or when it is fully stopped/idle.
    * */
    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
