/*
 * Runs on the preview's handler after a frame capture: hides the live GL surface, then starts the
 * zoom animation with the captured bitmap toward the callback's target size.
 */
package com.fenlanix.voip.video;

import android.graphics.Bitmap;
import android.view.View;

class AnimateSnapshotRunnable implements Runnable {
    final CaptureCallback callback;
    final Bitmap bitmap;

    AnimateSnapshotRunnable(CaptureCallback callback, Bitmap bitmap) {
        this.callback = callback;
        this.bitmap = bitmap;
    }

    // 把截取图动画到跟View一样大小
    @Override
    public void run() {
        callback.preview.surfaceView.setVisibility(View.INVISIBLE);
        callback.preview.animateSnapshotTo(bitmap, callback.width, callback.height);
    }
}
