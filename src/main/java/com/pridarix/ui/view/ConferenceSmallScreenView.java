/*
 * Wraps an overscroll pager with a page-count label. Every paging call (adapter, listeners,
 * current item, lock) goes to the inner ViewPager obtained from the wrapper, while
 * getViewPagerScreen hands out the wrapper itself.
 */
package com.pridarix.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.pridarix.R;
import com.pridarix.adapter.DocumentPagerAdapter;
import com.pridarix.callback.PageChangeListener;

public class ConferenceSmallScreenView extends RelativeLayout {

    private TextView pagesNumText;
    private OverscrollHackyViewPager overscrollPager;
    private ViewPager viewPager;

    public ConferenceSmallScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_conference_small_screen, this);
        pagesNumText = (TextView) findViewById(R.id.pagesNumText);
        overscrollPager = (OverscrollHackyViewPager) findViewById(R.id.viewPagerScreen);
        viewPager = overscrollPager.getOverscrollView();
        // setPageMargin takes pixels, so the gap between pages is 4 px regardless of screen
        // density.
        viewPager.setPageMargin(4);
        viewPager.setOverScrollMode(ViewPager.OVER_SCROLL_NEVER);

    }

    public void addPageChangeListener(PageChangeListener listener) {
        viewPager.addOnPageChangeListener(listener);
    }

    public OverscrollHackyViewPager getViewPagerScreen() {
        return overscrollPager;
    }

    public void setAllowScroll(boolean allowScroll) {
        // Locking applies only when the inner pager is a HackyViewPager; any other pager type
        // ignores this call.
        if (viewPager instanceof HackyViewPager) {
            ((HackyViewPager) viewPager).setLocked(!allowScroll);
        }
    }

    public void setCurrentItemPosition(int position) {
        // Asking for the page already shown returns without calling setCurrentItem.
        if (position == viewPager.getCurrentItem()) {
            return;
        }
        viewPager.setCurrentItem(position);
    }

    public void setFilePageInfoAdapter(DocumentPagerAdapter adapter) {
        viewPager.setAdapter(adapter);
    }

    public void setPagesNum(String pageNum) {
        pagesNumText.setText(pageNum);
    }

    public void setPagesNumVisible(boolean visible) {
        // INVISIBLE keeps the label's space, so neighbouring views do not shift when it is hidden.
        pagesNumText.setVisibility(visible ? VISIBLE : INVISIBLE);
    }
}
