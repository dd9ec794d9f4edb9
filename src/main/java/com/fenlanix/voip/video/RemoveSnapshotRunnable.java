/*
 * Ends a zoom by showing the live surface again, detaching the snapshot ImageView and recycling
 * its bitmap; the view is removed before the recycle so it no longer draws the bitmap.
 */
package com.fenlanix.voip.video;

import android.view.View;

// 删除截屏
class RemoveSnapshotRunnable implements Runnable {
    final ZoomAnimationListener listener;

    RemoveSnapshotRunnable(ZoomAnimationListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.preview.surfaceView.setVisibility(View.VISIBLE);
        listener.container.removeView(listener.snapshotView);
        listener.bitmap.recycle();
    }
}
