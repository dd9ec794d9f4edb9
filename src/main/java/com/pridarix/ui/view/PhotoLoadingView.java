/*
 * Shows one image in a zoomable PhotoView with a status text over it and loads the image through
 * ProgressImageLoader. loadPhoto is the single entry point for both the first load and retries: it
 * attaches a fresh ImageLoadCallback, which updates statusView, and on failure RetryClickListener
 * calls back into loadPhoto.
 */
package com.pridarix.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import uk.co.senab.photoview.PhotoView;
import com.pridarix.R;
import com.pridarix.glide.ProgressImageLoader;

public class PhotoLoadingView extends LinearLayout {

    private final PhotoView photoView;
    private final RequestOptions requestOptions;
    /**
     * Package-private so that ImageLoadCallback can change its text, visibility and click
     * listener.
     */
    TextView statusView;

    public PhotoLoadingView(Context context, String url) {
        super(context);

        requestOptions = new RequestOptions()
                .centerInside()
                .placeholder(R.drawable.load_default)
                .error(R.drawable.load_failed)
                .priority(Priority.NORMAL);

        LayoutInflater.from(context).inflate(R.layout.photo_loading, this);
        statusView = (TextView) findViewById(R.id.status_view);
        photoView = (PhotoView) findViewById(R.id.photo_view);
        loadPhoto(url);
    }

    final void loadPhoto(String url) {
        ProgressImageLoader loader = new ProgressImageLoader(photoView, null);
        loader.setListener(new ImageLoadCallback(this, url));
        loader.load(url, requestOptions);
        statusView.setVisibility(VISIBLE);
        // Clears any retry listener left by a failed attempt, so tapping during a new load does
        // not start another one.
        statusView.setOnClickListener(null);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
