/*
 * Retries a failed image load by calling loadPhoto again with the view and url held in the given
 * ImageLoadCallback.
 */
package com.pridarix.ui.view;

import android.view.View;

class RetryClickListener implements View.OnClickListener {

    final ImageLoadCallback callback;

    RetryClickListener(ImageLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        callback.photoLoadingView.loadPhoto(callback.url);
    }

}
