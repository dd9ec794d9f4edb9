/*
 * Over-scroll container whose inner pager is a HackyViewPager rather than a plain ViewPager; the
 * base class obtains that inner pager by calling createOverscrollView.
 */
package com.pridarix.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

import com.free.overscroll.OverscrollViewPager;
import com.pridarix.R;

public class OverscrollHackyViewPager extends OverscrollViewPager{
	public OverscrollHackyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OverscrollHackyViewPager(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected ViewPager createOverscrollView() {
		HackyViewPager pager = new HackyViewPager(getContext());
		// Gives the created pager the fixed id R.id.viewpager so it can be looked up by that id.
		pager.setId(R.id.viewpager);
		return pager;
	}
	
}
