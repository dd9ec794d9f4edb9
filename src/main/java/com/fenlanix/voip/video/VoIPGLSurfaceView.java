/*
 * A GLSurfaceView that draws video through a VideoRenderer and sends most renderer calls to the GL
 * thread with queueEvent, requesting a frame where the change must show. Callers on the UI thread
 * set the size, scale type and capture requests here. The renderer reports its SurfaceTexture back
 * through notifyTextureAvailable and notifySizeChanged to the one registered listener. It can also
 * place a loading spinner in its parent, sized like itself.
 */
package com.fenlanix.voip.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.fenlanix.voip.DrawableIds;

import app.logging.LogUtils;

import com.fenlanix.voip.util.CrashLogger;

import java.lang.reflect.Method;

public class VoIPGLSurfaceView extends GLSurfaceView {
    protected Context context;
    protected SurfaceTextureListener surfaceTextureListener;
    protected boolean surfaceReady;
    protected int requestedWidth;
    protected int requestedHeight;
    /**
     * Defaults to CENTER_INSIDE until setScaleType is called; the camera preview switches it to
     * CENTER_CROP.
     */
    ScaleType scaleType = ScaleType.CENTER_INSIDE;

    protected static String TAG = VoIPGLSurfaceView.class.getSimpleName();

    private LoadingView loadingView;

    VideoRenderer renderer;

    public VoIPGLSurfaceView(Context context) {
        super(context);
        setupGl(context);
    }

    public VoIPGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupGl(context);
    }

    private void setupGl(Context ctx) {
        this.context = ctx;

        // init renderer
        setFocusable(true);
        setFocusableInTouchMode(true);

        // JELLY_BEAN and later ask for 8-bit RGBA with a 16-bit depth buffer; older versions ask
        // for RGB565 with 8-bit alpha and no depth.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        } else {
            setEGLConfigChooser(5, 6, 5, 8, 0, 0);
        }

        // GLSurfaceView only accepts the client version and config before setRenderer starts its
        // thread, so these calls must stay first. Preserving the context on pause asks to keep GL
        // objects across onPause and onResume.
        setEGLContextClientVersion(2);
        setPreserveEGLContextOnPause(true);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        setRenderer(renderer = new VideoRenderer(this));
        LogUtils.logInfo(TAG, "setrenderer");
    }

    /**
     * Runs detachFromGl on the GL thread, where the renderer's GL resources live; any exception
     * goes to the crash logger instead of being thrown there.
     */
    public void destroyRenderer() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                try {
                    renderer.detachFromGl();
                } catch (Exception e) {
                    CrashLogger.logException(e);
                }
            }
        });
    }

    void notifySizeChanged(SurfaceTexture surface, int width, int height) {
        if (surfaceTextureListener != null) {
            surfaceTextureListener.onTextureSizeChanged(surface, width, height);
        }
    }

    /**
     * surfaceReady becomes true only when a listener received the texture;
     * setSurfaceTexureCallback clears it again.
     */
    void notifyTextureAvailable(SurfaceTexture surface) {
        if (surfaceTextureListener != null) {
            surfaceTextureListener.onTextureAvailable(surface);
            surfaceReady = true;
        }
    }

    /**
     * Stores the size in fields that the queued runnable reads when it runs, so if several calls
     * queue up before the GL thread reaches them, each runs with the latest size.
     */
    public void setViewSize(int width, int height) {
        requestedWidth = width;
        requestedHeight = height;
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.setVideoSize(requestedWidth, requestedHeight);
                requestRender();
            }
        });
    }

    public interface BitmapCallback {
        void onBitmapCaptured(Bitmap bitmap);
    }

    /**
     * The capture is handed to the renderer on the GL thread and a frame is requested. The
     * callback is invoked from wherever the renderer delivers the bitmap, so callers in this code
     * post back to a handler before touching views.
     */
    public void requestCapture(final BitmapCallback callback) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.takeSnapshot(callback);
                requestRender();
            }
        });
    }


    public interface SurfaceTextureListener {
        public void onTextureAvailable(SurfaceTexture surface);
        public void onTextureSizeChanged(SurfaceTexture surface, int width, int height);
    }

    public enum ScaleType {
        CENTER_INSIDE,
        CENTER_CROP,
        FIT_XY,        //拉伸显示，使用此模式时会导致视频扭曲
    }

    public ScaleType getScaleType() {
        return scaleType;
    }

    public SurfaceTexture getSurfaceTexture() {
        return renderer.getSurfaceTexture();
    }

    /**
     * The renderer pause is queued before super.onPause pauses the GL thread; onResume likewise
     * queues the renderer resume before resuming the thread.
     */
    @Override
    public void onPause() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.pause();
            }
        });

        super.onPause();
    }

    @Override
    public void onResume() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.resume();
            }
        });

        super.onResume();
    }

    /**
     * Needs a parent, because the spinner is added beside this view with the same layout params so
     * it covers the same area; with no parent the call does nothing. Showing again replaces any
     * existing spinner instead of stacking another.
     */
    public void setLoading(boolean isLoading) {
        final ViewGroup parent = (ViewGroup)getParent();
        if (parent == null) {
            return;
        }
        if (isLoading) {
            if (loadingView != null) {
                parent.removeView(loadingView);
            }
            loadingView = new LoadingView(context);
            loadingView.setIndeterminateDrawable(DrawableIds.video_loading);
            ViewGroup.LayoutParams params = getLayoutParams();
            loadingView.setLayoutParams(params);
            parent.addView(loadingView);
        } else if (loadingView != null){
            parent.removeView(loadingView);
            loadingView = null;
        }
    }

    /**
     * As in setViewSize, the queued runnable reads the field rather than the argument, so the
     * renderer ends up with the last scale type set.
     */
    public void setScaleType(final ScaleType scaleType) {
        this.scaleType = scaleType;
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.setScaleType(VoIPGLSurfaceView.this.scaleType);
                requestRender();
            }
        });
    }

    /**
     * Clears surfaceReady so that it is not true for a listener that has not yet been given a
     * texture.
     */
    public void setSurfaceTexureCallback(SurfaceTextureListener listener) {
        surfaceReady = false;
        this.surfaceTextureListener = listener;
    }

    @Override
    public void setVisibility(int visibility) {

        // Unchanged values skip the super call and the log; the log prints "gone" for INVISIBLE as
        // well as GONE.
        if (visibility == getVisibility()) {
            return;
        }
        super.setVisibility(visibility);

        LogUtils.logInfo(TAG , "setVisibility: " + ((visibility == VISIBLE) ? "visible" : "gone") + "," + this);
    }

    /**
     * A transparent frame holding a centred, wrap-content ProgressBar, so that with the surface's
     * layout params the spinner sits in the middle of the video area.
     */
    private class LoadingView extends FrameLayout {
        ProgressBar progressBar;

        public LoadingView(Context context) {
            super(context);

            initProgressBar();
        }

        /**
         * Looks up a ProgressBar method by name with a (Drawable, boolean) signature, makes it
         * accessible and invokes it; any failure prints the stack trace and returns null.
         */
        private Drawable invokeDrawableMethod(String methodName, Object invoker, Object [] values) {
            Method method;
            Drawable result = null;
            try {
                method = ProgressBar.class.getDeclaredMethod(methodName, Drawable.class, boolean.class);
               method.setAccessible(true);
                result = (Drawable) method.invoke(invoker, values);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        private void initProgressBar() {
            progressBar = new ProgressBar(getContext());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            progressBar.setLayoutParams(params);
            addView(progressBar);
            this.setBackgroundColor(Color.TRANSPARENT);
        }

        @SuppressLint("NewApi")
        public void setIndeterminateDrawable(int drawableId) {
            Drawable rawDrawable = progressBar.getResources().getDrawable(drawableId);
            // Before LOLLIPOP, the ProgressBar method named tileify is called through reflection
            // with the raw drawable and false, and its result becomes the progress drawable. On
            // LOLLIPOP and later, the public tiled setter is used with SRC_ATOP tint mode.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                Object [] param = new Object[2];
                param[0] = rawDrawable;
                param[1] = false;
                Drawable drawable = invokeDrawableMethod("tileify", progressBar, param);
                progressBar.setProgressDrawable(drawable);
            } else {
                progressBar.setIndeterminateTintMode(PorterDuff.Mode.SRC_ATOP);
                progressBar.setIndeterminateDrawableTiled(rawDrawable);
            }
        }
    }
}
