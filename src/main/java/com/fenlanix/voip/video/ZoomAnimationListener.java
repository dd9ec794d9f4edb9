/*
 * Tracks the zoom tween started by animateSnapshotTo. At the start it hides and pauses the GL
 * surface so only the snapshot shows. At the end it notifies the control listener, resumes the
 * surface and, 100 ms later, posts RemoveSnapshotRunnable.
 */
package com.fenlanix.voip.video;

import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

// 删除截屏
class ZoomAnimationListener implements Animation.AnimationListener {
    final VoIPCameraPreview preview;
    final VoIPCameraPreview container;

    final Bitmap bitmap;
    final ImageView snapshotView;

    ZoomAnimationListener(VoIPCameraPreview preview, VoIPCameraPreview container, Bitmap bitmap) {
        this.preview = preview;
        this.container = container;
        this.bitmap = bitmap;
        // The snapshot view is read here, at construction, so a later reassignment of
        // preview.snapshotView, for example by flipSnapshot, does not change which view gets
        // removed.
        this.snapshotView = preview.snapshotView;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        preview.surfaceView.setVisibility(View.INVISIBLE);
        preview.surfaceView.onPause();
    }

    // 动画结束，恢复预览
    @Override
    public void onAnimationEnd(Animation animation) {
        if (preview.controlListener != null) {
            preview.controlListener.onZoomFinished();
        }
        preview.surfaceView.onResume();
        preview.handler.postDelayed(new RemoveSnapshotRunnable(this), 100);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
