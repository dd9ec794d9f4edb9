/*
 * Draws decoded remote video from a SurfaceTexture onto a GLSurfaceView. On surface creation it
 * builds an OES texture and wraps it in a SurfaceTexture, whose frame callbacks request a render,
 * then hands that to the view. Each draw latches the newest frame and applies its transform
 * matrix. It then draws through BeautyRenderer with the inherited vertex and texture buffers. The
 * view size sets the viewport and output size, and the video size sets the buffer size.
 */
package com.fenlanix.voip.video;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.fenlanix.voip.multipass.BeautyRenderer;
import com.fenlanix.voip.opengles.TextureFactory;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer of a VoIPGLSurfaceView: owns the SurfaceTexture the remote video is decoded into and
 * draws its frames into the view, fitted by the scale type. Runs on the GL thread.
 */
class VideoRenderer extends VideoRender implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {

    private final VoIPGLSurfaceView view;
    private final float[] texMatrix = new float[16];
    private BeautyRenderer drawer;
    private SurfaceTexture surfaceTexture;
    /**
     * -1 means no texture. A failed createOesTexture leaves it at -1, so no SurfaceTexture is made
     * and onDrawFrame only clears.
     */
    private int textureId = -1;
    /**
     * While set, onDrawFrame still draws but skips updateTexImage, so the last latched frame stays
     * on screen.
     */
    private boolean paused;
    private VoIPGLSurfaceView.BitmapCallback snapshotCallback;

    VideoRenderer(VoIPGLSurfaceView view) {
        this.view = view;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // The context may be new (the old one is kept across pauses, but not always), so all GL
        // objects are made again.
        releaseGl();
        drawer = new BeautyRenderer(view.getContext());
        drawer.init();
        textureId = TextureFactory.createOesTexture();
        if (textureId != -1) {
            surfaceTexture = new SurfaceTexture(textureId);
            // A positive inherited preview size becomes the new SurfaceTexture's buffer size;
            // otherwise the buffer keeps its default size.
            if (previewWidth > 0 && previewHeight > 0) {
                surfaceTexture.setDefaultBufferSize(previewWidth, previewHeight);
            }
            surfaceTexture.setOnFrameAvailableListener(this);
            view.notifyTextureAvailable(surfaceTexture);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        setOutputSize(width, height);
        if (drawer != null) {
            drawer.setDisplaySize(width, height);
        }
        if (surfaceTexture != null) {
            view.notifySizeChanged(surfaceTexture, width, height);
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Clearing comes before the null check, so a frame without a texture shows transparent
        // black instead of stale content.
        GLES20.glClearColor(0f, 0f, 0f, 0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (surfaceTexture == null || drawer == null) {
            return;
        }
        if (!paused) {
            surfaceTexture.updateTexImage();
        }
        surfaceTexture.getTransformMatrix(texMatrix);
        drawer.setTexMatrix(texMatrix);
        drawer.onDraw(textureId, vertexBuffer, textureBuffer);
        if (snapshotCallback != null) {
            // The field is cleared before the callback runs, so each takeSnapshot yields one
            // bitmap. A request made inside the callback waits for the next frame.
            VoIPGLSurfaceView.BitmapCallback callback = snapshotCallback;
            snapshotCallback = null;
            callback.onBitmapCaptured(readPixels());
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        // Arrival only schedules a render; the texture itself is updated later on the GL thread in
        // onDrawFrame.
        view.requestRender();
    }

    private Bitmap readPixels() {
        int width = outputWidth;
        int height = outputHeight;
        if (width <= 0 || height <= 0) {
            return null;
        }
        // Four bytes per RGBA pixel, so a 1280x720 output needs 3,686,400 bytes.
        ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        buffer.rewind();
        Bitmap flipped = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        flipped.copyPixelsFromBuffer(buffer);
        // GL rows run bottom-up.
        android.graphics.Matrix m = new android.graphics.Matrix();
        // Scaling y by -1 mirrors the rows, so the bitmap's top row is the framebuffer's top.
        m.preScale(1f, -1f);
        Bitmap bitmap = Bitmap.createBitmap(flipped, 0, 0, width, height, m, false);
        flipped.recycle();
        return bitmap;
    }

    /** The size of the decoded video. */
    void setVideoSize(int width, int height) {
        setPreviewSize(width, height);
        if (surfaceTexture != null && width > 0 && height > 0) {
            surfaceTexture.setDefaultBufferSize(width, height);
        }
    }

    /** The next drawn frame is read back and passed to the callback (null when nothing is shown). */
    void takeSnapshot(VoIPGLSurfaceView.BitmapCallback callback) {
        snapshotCallback = callback;
    }

    SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    void pause() {
        paused = true;
    }

    void resume() {
        paused = false;
    }

    void setScaleType(VoIPGLSurfaceView.ScaleType type) {
        // The view's enum is mapped by constant name, so both enums need matching names or valueOf
        // throws IllegalArgumentException.
        setScaleType(VideoRender.ScaleType.valueOf(type.name()));
    }

    /** Releases the texture, the SurfaceTexture and the program. */
    void detachFromGl() {
        releaseGl();
    }

    private void releaseGl() {
        if (surfaceTexture != null) {
            // The listener is removed before release, so no late frame callback requests a render
            // after the texture is gone.
            surfaceTexture.setOnFrameAvailableListener(null);
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if (textureId != -1) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = -1;
        }
        if (drawer != null) {
            drawer.destroy();
            drawer = null;
        }
    }
}
