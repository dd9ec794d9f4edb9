/*
 * Shows a single image from a URL in a PhotoView, with a circular progress bar and a retry button.
 * newInstance stores the URL and a zoomable flag as arguments, and onCreate copies them into
 * imageUrl and zoomable before onCreateView uses the flag. The base onViewCreated then calls
 * loadImage. That starts a ProgressImageLoader whose callbacks move the progress bar, hide it and
 * report a zoom on success, or reveal the retry button on failure. The root view is built once and
 * reused across view recreations.
 */
package com.pridarix.ui.conference.fragment.viewer;

import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;
import com.pridarix.R;
import com.pridarix.glide.ProgressImageLoader;
import com.pridarix.ui.view.CircleProgressBar;

import pl.droidsonroids.gif.GifImageView;

public class ImageViewerFragment extends BaseViewerFragment {
	private PhotoView photoView;
	private GifImageView gifView;
	private CircleProgressBar progressBar;
	private Button retryButton;

	private boolean zoomable = true;
	
	/**
	 * centerInside with placeholder and error drawables, at normal priority
	 * (SharingFilePageFragment uses high).
	 */
	private final RequestOptions glideOptions = new RequestOptions()
		.centerInside()
		.placeholder(R.drawable.ic_image_holder)
		.error(R.drawable.ic_image_fail)
		.priority(Priority.NORMAL);

	public static Fragment newInstance(final String imageUrl, boolean zoomable) {
		Fragment fragment = new ImageViewerFragment();
		Bundle bundle = new Bundle();
		// Stored as a Serializable but read back with getString, which works because the value is
		// a String. Both key strings must match the ones read in onCreate.
		bundle.putSerializable("com.pridarix.ui.conference.fragment.viewer.KEY_SHARING_FILE_IMAGE_URL", imageUrl);
		bundle.putBoolean("key_zoomable", zoomable);
		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	protected void loadImage(final String imageUrl) {
		// The loader draws into photoView, so photoView and progressBar must already exist, which
		// onCreateView ensures before onViewCreated calls this.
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
				// Reports the loaded image as a zoom event; the base only forwards it while the
				// menu is visible.
				notifyZoom(photoView);
			}

			@Override
			public void onFailed() {
				progressBar.setVisibility(View.GONE);
				retryButton.setVisibility(View.VISIBLE);
				// On failure the retry button becomes visible; onClick uses it to start the load
				// again.
				retryButton.setText(R.string.retry);
			}
		});
		pil.load(imageUrl, glideOptions);		

		// While the request is in flight the progress bar shows and the retry button stays hidden.
		progressBar.setVisibility(View.VISIBLE);
		retryButton.setVisibility(View.GONE);

		// Only photoView is used for this load, so the GIF view is kept invisible to avoid drawing
		// over it.
		photoView.setVisibility(View.VISIBLE);
		gifView.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (null != args) {
			// With no arguments the field keeps its default of true; with arguments from
			// newInstance the key is always present.
			zoomable = args.getBoolean("key_zoomable");
			imageUrl = args.getString("com.pridarix.ui.conference.fragment.viewer.KEY_SHARING_FILE_IMAGE_URL");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// rootView is reused, so on later calls the views and listeners below are not rebuilt and
		// keep the zoomable setting from the first inflation.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_sharing_file_item, container, false);
			photoView = (PhotoView) rootView.findViewById(R.id.pv_sharing_file);
			gifView = (GifImageView) rootView.findViewById(R.id.giv_sharing_file);
			gifView.setVisibility(View.INVISIBLE);
			// zoomable must already have been read in onCreate.
			photoView.setZoomable(zoomable);
			if (zoomable) {
				// Each matrix change, such as a pinch or double-tap zoom, is reported to the host,
				// but only when zoom is enabled.
				photoView.setOnMatrixChangeListener(new PhotoViewAttacher.OnMatrixChangedListener() {
					@Override
					public void onMatrixChanged(RectF rect) {
						notifyZoom(photoView);
					}
				});
			}
			progressBar = (CircleProgressBar) rootView.findViewById(R.id.pb_sharing_file_loading);
			retryButton = (Button) rootView.findViewById(R.id.bt_sharing_file_retry);
			retryButton.setOnClickListener(this);

			// Both the root view and the photo's own tap listener report a tap, so a tap is
			// forwarded whether it lands on the image or outside it.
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
		// The reused root view may still be attached to its previous container, and adding a view
		// that already has a parent throws, so it is detached first.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (null != parent) {
			parent.removeView(rootView);
		}
		
		return rootView;
	}

	@Override
	public void onClick(View v) {
		// Only the retry button is handled. If checkNetwork returns false, nothing reloads and the
		// button stays visible.
		if (v.getId() == R.id.bt_sharing_file_retry) {
			if (checkNetwork()) {
				loadImage(imageUrl);
				retryButton.setVisibility(View.GONE);
			}
			
			return;
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
}
