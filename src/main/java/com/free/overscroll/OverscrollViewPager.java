/*
 * Wraps a ViewPager in an OverscrollContainer and lets it overscroll horizontally only past its
 * first or last page. Each edge check reads the setOverscroll flag first, then requires an adapter
 * and compares the current item with the adapter's range, so a pager without an adapter never
 * overscrolls.
 */
package com.free.overscroll;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pridarix.R;

public class OverscrollViewPager extends OverscrollContainer<ViewPager> {
    /**
     * Starts as true; setOverscroll(false) closes both edges at once.
     */
    private boolean overscrollEnabled = true;

    public OverscrollViewPager(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OverscrollViewPager(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOverscroll(boolean enabled) {
        overscrollEnabled = enabled;
    }

    @Override
    protected boolean canOverscrollStart() {
        if (!overscrollEnabled) {
            return false;
        }
        final ViewPager overscrollView = getOverscrollView();
        PagerAdapter adapter = overscrollView.getAdapter();
        return adapter != null && overscrollView.getCurrentItem() == 0;
    }

    @Override
    protected boolean canOverscrollEnd() {
        if (!overscrollEnabled) {
            return false;
        }
        ViewPager overscrollView = getOverscrollView();
        final PagerAdapter adapter = overscrollView.getAdapter();
        // With 5 pages the end edge opens only on item 4; the count check keeps an empty adapter,
        // whose last index would be -1, from ever matching.
        return adapter != null &&
                adapter.getCount() > 0 &&
                overscrollView.getCurrentItem() == adapter.getCount() - 1;
    }

    @Override
    protected ViewPager createOverscrollView() {
        ViewPager pager = new ViewPager(getContext());
        // The pager gets a fixed resource id instead of having none.
        pager.setId(R.id.default_viewpager);
        return pager;
    }

    @Override
    protected OverscrollDirection getOverscrollDirection() {
        return OverscrollDirection.Horizontal;
    }
}
