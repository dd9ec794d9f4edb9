/*
 * Shows one page of a shared file, described by a SharingFilePageInfo passed as a serializable
 * argument. onCreate reads the page info, and onViewCreated calls loadPage, which loads the page's
 * image URL through ProgressImageLoader at high priority. The loader's callbacks drive the
 * progress bar and retry button. imageUrl is never set in this class, so the base class's
 * loadImage path does not run. Taps and zoom changes are forwarded to the host through the base
 * class.
 */
package com.pridarix.ui.conference.fragment.viewer;

import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;
import com.pridarix.R;
import com.pridarix.glide.ProgressImageLoader;
import com.pridarix.ui.view.CircleProgressBar;
import com.obvora.model.sharing.SharingFilePageInfo;

public class SharingFilePageFragment extends BaseViewerFragment {
	
	private PhotoView photoView;
	private CircleProgressBar progressBar;
	private Button retryButton;

	private SharingFilePageInfo pageInfo;
	
	/**
	 * Same as ImageViewerFragment's options except for HIGH priority.
	 */
	private final RequestOptions glideOptions = new RequestOptions()
		.centerInside()
		.placeholder(R.drawable.ic_image_holder)
		.error(R.drawable.ic_image_fail)
		.priority(Priority.HIGH);

	public static Fragment newInstance(final SharingFilePageInfo pageInfo) {
		Fragment fragment = new SharingFilePageFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("KEY_SHARING_FILE_PAGE_INFO", pageInfo);
		fragment.setArguments(bundle);

		return fragment;
	}

	/**
	 * Left empty because the base calls it only for a non-empty imageUrl, which this class does
	 * not set.
	 */
	@Override
	protected void loadImage(final String imageUrl) {
	}		
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A null page info skips loading, and the progress bar keeps its layout default.
		if (pageInfo != null) {
			loadPage(pageInfo);
		}
	}

	/**
	 * pageInfo must be non-null. The retry path passes the same stored pageInfo.
	 */
	protected void loadPage(final SharingFilePageInfo pageInfo) {
		ProgressImageLoader pil = new ProgressImageLoader(photoView, null);
		pil.setListener(new ProgressImageLoader.LoadCallback() {
			@Override
			public void onProgress(long current, long total) {
				progressBar.setProgress(current, total);
			}

			@Override
			public void onLoaded() {
				progressBar.setVisibility(View.GONE);
				retryButton.setVisibility(View.GONE);
				// Reports the loaded page as a zoom event; the base forwards it only while the
				// menu is visible.
				notifyZoom(photoView);
			}

			@Override
			public void onFailed() {
				progressBar.setVisibility(View.GONE);
				retryButton.setVisibility(View.VISIBLE);
				retryButton.setText(R.string.retry);
			}
		});
		pil.load(pageInfo.getImageUrl(), glideOptions);
		
		// Progress is shown and retry hidden while the request runs; the callbacks above hide the
		// progress bar again.
		progressBar.setVisibility(View.VISIBLE);
		retryButton.setVisibility(View.GONE);
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		// Relies on the arguments set by newInstance; getArguments would return null for a
		// fragment built another way.
		pageInfo = (SharingFilePageInfo) args.getSerializable("KEY_SHARING_FILE_PAGE_INFO");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_sharing_file_item, container, false);
			photoView = (PhotoView) rootView.findViewById(R.id.pv_sharing_file);
			// Unlike ImageViewerFragment, there is no zoomable flag, so the matrix listener is
			// always attached and zoom is left at PhotoView's default.
			photoView.setOnMatrixChangeListener(new PhotoViewAttacher.OnMatrixChangedListener() {
				@Override
				public void onMatrixChanged(RectF rect) {
					notifyZoom(photoView);
				}
			});
			progressBar = (CircleProgressBar) rootView.findViewById(R.id.pb_sharing_file_loading);
			TextView pageIndexView = (TextView) rootView.findViewById(R.id.tv_sharing_file_page);
			retryButton = (Button) rootView.findViewById(R.id.bt_sharing_file_retry);
			retryButton.setOnClickListener(this);

			// Both the root view and the photo's tap listener forward a tap to the host.
			rootView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					notifyTap();
				}
			});
			
			photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
				@Override
				public void onViewTap(View view, float x, float y) {
					notifyTap();
				}
			});
		}
		// The reused root view may still have a parent from an earlier container, so it is
		// detached before being returned.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (null != parent) {
			parent.removeView(rootView);
		}
		
		return rootView;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.bt_sharing_file_retry) {
			// With no network, nothing is reloaded and the retry button stays visible.
			if (checkNetwork()) {
				loadPage(pageInfo);
				retryButton.setVisibility(View.GONE);
			
			}
			return;
		}
	}
	
}
