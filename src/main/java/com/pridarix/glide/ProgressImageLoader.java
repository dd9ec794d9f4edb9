/*
 * Loads a URL into an ImageView with Glide while driving an optional ProgressBar from download
 * progress. load registers a progress listener under the URL with ProgressAppGlideModule and
 * starts the request. It removes the listener when the load succeeds, fails or is cleared, and the
 * target adds it back when a load starts again. The optional LoadCallback receives the same
 * progress figures and the final outcome.
 */
package com.pridarix.glide;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.target.Target;

public class ProgressImageLoader {

    public interface LoadCallback {
        void onProgress(long bytesRead, long totalBytes);

        void onLoaded();

        void onFailed();
    }

    private ImageView imageView;
    private ProgressBar progressBar;
    /**
     * Optional, and read at callback time, so setting it after load still takes effect for that
     * load.
     */
    private LoadCallback listener;

    public ProgressImageLoader(ImageView imageView, ProgressBar progressBar) {
        this.imageView = imageView;
        this.progressBar = progressBar;
    }

    private void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called on both outcomes; it also makes the image view visible.
     */
    private void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        if (imageView != null) {
            imageView.setVisibility(View.VISIBLE);
        }
    }

    public void setListener(LoadCallback listener) {
        this.listener = listener;
    }

    public void load(final String url, RequestOptions options) {
        // A null url or options returns before anything happens, so the progress bar is not shown
        // and no callback fires.
        if ((url == null) || (options == null)) {
            return;
        }

        showProgress();

        // 添加进度监听
        final ProgressAppGlideModule.ProgressListener progressListener = new ProgressAppGlideModule.ProgressListener() {
            @Override
            public void onProgress(long bytesRead, long totalBytes) {
                if ((progressBar != null) && (totalBytes > 0)) {
                    // Integer percent: for example, 51,200 of 204,800 bytes gives 25. The
                    // totalBytes check skips unknown lengths of -1 and avoids dividing by zero.
                    progressBar.setProgress((int) (bytesRead * 100 / totalBytes));
                }

                if (listener != null) {
                    listener.onProgress(bytesRead, totalBytes);
                }
            }

            @Override
            public float getScale() {
                // A scale of 1 makes the dispatcher report each change of whole percent.
                return 1.0f;
            }
        };
        // Registered before the request starts, so the first bytes read already find a listener.
        ProgressAppGlideModule.addListener(url, progressListener);

        // imageView must be non-null here, as its context starts the request.
        // skipMemoryCache(true) means an image already held in the memory cache is not used, so
        // the load goes through the disk cache or the network.
        Glide.with(imageView.getContext())
                .load(url)
                .transition(DrawableTransitionOptions.withCrossFade())
                .apply(options.skipMemoryCache(true))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model,
                                     Target<Drawable> target, boolean isFirstResource) {
                        ProgressAppGlideModule.removeListener(url);

                        hideProgress();

                        if (listener != null) {
                            listener.onFailed();
                        }

                        // Returning false lets Glide go on to show the error drawable on the
                        // target; true would mark the failure as handled.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model,
                                     Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        ProgressAppGlideModule.removeListener(url);

                        hideProgress();

                        if (listener != null) {
                            listener.onLoaded();
                        }

                        // Returning false lets the target set the drawable with the cross-fade;
                        // true would leave the view unchanged.
                        return false;
                    }
                })
                .into(new DrawableImageViewTarget(imageView) {
                    @Override
                    public void onLoadStarted(Drawable placeholder) {
                        // A request cleared when its screen stopped starts again here, and needs
                        // the listener back.
                        ProgressAppGlideModule.addListener(url, progressListener);
                        super.onLoadStarted(placeholder);
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                        // A cleared request (screen stopped or closed, view reused) reaches neither
                        // outcome above.
                        ProgressAppGlideModule.removeListener(url);
                        super.onLoadCleared(placeholder);
                    }
                });
    }
}
