/*
 * Base class for the viewer pages. It holds an image URL, which onViewCreated passes to the
 * subclass's loadImage when the URL is not empty. It also forwards zoom and tap events to the
 * hosting activity when that activity implements the matching listener interface. A zoom is
 * forwarded only while menuVisible is true, and setMenuVisibility keeps that flag in step with the
 * fragment's menu visibility.
 */
package com.pridarix.ui.conference.fragment.viewer;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.pridarix.BaseFragment;

import app.notify.CrashLogger;

public abstract class BaseViewerFragment extends BaseFragment implements View.OnClickListener {
	protected String imageUrl;

	protected boolean menuVisible = false;

	/**
	 * Does nothing for a null view, a hidden menu, or a host that is not an OnZoomListener.
	 */
	protected void notifyZoom(View imageView) {
		try {
			if (menuVisible && imageView != null && this.getActivity() instanceof OnZoomListener) {
				((OnZoomListener) this.getActivity()).onZoom(imageView);
			}
		} catch (Exception e) {
			// Any exception thrown by the host's listener is logged and swallowed, so a failing
			// listener does not propagate out of the view callback.
			CrashLogger.logException(e);
		}
	}

	protected void notifyTap() {
		try {
			if (this.getActivity() instanceof OnTapListener) {
				((OnTapListener) this.getActivity()).onTap();
			}
		} catch (Exception e) {
			CrashLogger.logException(e);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A null or empty URL skips loading, which lets subclasses that never set imageUrl load
		// content their own way.
		if (!TextUtils.isEmpty(imageUrl)) {
			loadImage(imageUrl);
		}
	}

	protected abstract void loadImage(final String fileUrl);

	@Override
	public void setMenuVisibility(boolean isVisible) {
		super.setMenuVisibility(isVisible);
		menuVisible = isVisible;
	}
	
	public interface OnZoomListener {
		public void onZoom(View imageView);
	}
	
	public interface OnTapListener {
		public void onTap();
	}
}
