/*
 * Receives the frame captured for shrinkToSize and, on KitKat and later, posts an
 * AnimateSnapshotRunnable to the preview's handler with the target width and height; on older
 * versions the bitmap is not used.
 */
package com.fenlanix.voip.video;

import android.graphics.Bitmap;
import android.os.Build;

class CaptureCallback implements VoIPGLSurfaceView.BitmapCallback {
    final VoIPCameraPreview preview;
    final int width;
    final int height;

    CaptureCallback(VoIPCameraPreview preview, int width, int height) {
        this.preview = preview;
        this.width = width;
        this.height = height;
    }

    @Override
    public void onBitmapCaptured(final Bitmap bitmap) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            preview.handler.post(new AnimateSnapshotRunnable(this, bitmap));
        }
    }
}
