/*
 * Receives load events for a PhotoLoadingView and drives its status text: a percentage while
 * loading, hidden on success, and a retry prompt on failure.
 */
package com.pridarix.ui.view;

import android.view.View;

import com.pridarix.glide.ProgressImageLoader;

class ImageLoadCallback implements ProgressImageLoader.LoadCallback {
    final String url;
    final PhotoLoadingView photoLoadingView;

    ImageLoadCallback(PhotoLoadingView photoLoadingView, String url) {
        this.photoLoadingView = photoLoadingView;
        this.url = url;
    }

    @Override
    public void onProgress(long progress, long max) {
        // The percentage is computed in floating point and then truncated; for example, progress
        // 512 of max 2048 gives 25.
        photoLoadingView.statusView.setText("正在加载 " + (int) (progress * 1.0 / max * 100) + "%");
    }

    @Override
    public void onLoaded() {
        photoLoadingView.statusView.setVisibility(View.GONE);
    }

    @Override
    public void onFailed() {
        photoLoadingView.statusView.setText("图片获取失败\n点击屏幕重试");
        // Tapping the status text then reloads through RetryClickListener, which keeps this
        // callback to reach both the view and the url.
        photoLoadingView.statusView.setOnClickListener(new RetryClickListener(this));
    }
}
