/*
 * ScrollView that forwards each scroll-position change to one optional listener after the platform
 * has handled it, passing itself along with the new and old horizontal and vertical offsets.
 */
package com.pridarix.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ObservableScrollView extends ScrollView {
	
	public interface OnScrollChangedListener {
		public void onScrollChanged(ObservableScrollView who, int l, int t, int oldl, int oldt);
	}

	private OnScrollChangedListener mOnScrollChangedListener = null;
	
	public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mOnScrollChangedListener != null) {
			mOnScrollChangedListener.onScrollChanged(this, l, t, oldl, oldt);
		}
	}
	
	/**
	 * Replaces any earlier listener; passing null stops the notifications.
	 */
	public void setScrollViewListener(OnScrollChangedListener l) {
		mOnScrollChangedListener = l;
	}
}
