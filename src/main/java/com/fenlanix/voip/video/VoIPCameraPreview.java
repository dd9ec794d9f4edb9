/*
 * A draggable floating camera preview: a FrameLayout holding a VoIPGLSurfaceView with rounded
 * corners, plus close, switch and minimize controls that report through CameraControlListener.
 * Touches move the view by translation and pause the GL surface while a finger is down. On release
 * a touch either counts as a click or snaps the view to the nearer side edge inside the screen.
 * Two snapshot animations share the snapshotView field: the switch button flips a captured frame
 * out of view, and shrinkToSize captures a frame and zooms the whole preview to a target size
 * centred on screen. Listener objects then remove the snapshot and recycle its bitmap.
 */
package com.fenlanix.voip.video;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.fenlanix.voip.ColorResources;
import com.fenlanix.voip.LayoutIds;
import com.fenlanix.voip.ViewIds;

import app.logging.LogUtils;

import java.lang.ref.WeakReference;

public class VoIPCameraPreview extends FrameLayout {
    protected static String TAG = VoIPCameraPreview.class.getSimpleName();

    private Context context;
    CameraControlListener controlListener;
    /**
     * Created in init on the constructing thread, so posted runnables run on that thread's looper;
     * capture callbacks use it to get back from the renderer before touching views.
     */
    Handler handler;

    VoIPGLSurfaceView surfaceView;

    private ImageButton closeButton;
    private Button switchButton;
    private Button minimizeButton;
    private View toolsView;

    ImageView snapshotView;

    private WindowManager windowManager;
    private int screenWidth;
    private int screenHeight;

    /**
     * Offset between raw screen coordinates and this view's parent coordinates. It is taken at a
     * touch-down while the view is untranslated and kept for later drags.
     */
    private PointF dragOffset = new PointF();

    /**
     * Touch point at ACTION_DOWN in parent coordinates without translation: the touch's local
     * position plus the view's layout left or top.
     */
    private float touchOffsetX;
    private float touchOffsetY;

    /**
     * Raw screen position of ACTION_DOWN, used with downTime to tell a tap from a drag.
     */
    private int downRawX;
    private int downRawY;

    /**
     * Pixel slop: a tap must move less than this on both axes, and the snap leaves this gap to the
     * side edge.
     */
    private int touchSlop = 20;

    PointF touchPoint = new PointF();

    long downTime;

    /**
     * Creates the handler and reads the screen size before the layout is inflated; the context
     * field must already be set, because updateScreenSize reads it.
     */
    private void init(Context c) {
        handler = new Handler();
        updateScreenSize();
    }

    public VoIPCameraPreview(Context c) {
        this(c, null);
    }

    public VoIPCameraPreview(Context c, AttributeSet attrs) {
        super(c, attrs);
        this.context = c;
        init(c);

        LayoutInflater.from(c).inflate(LayoutIds.layout_camera_preview, this, true);
        surfaceView = findViewById(ViewIds.camera_preview_surface);
        // The surface is drawn above the window and other media surfaces, with a translucent
        // format, so the preview stays on top of other surfaces.
        surfaceView.setZOrderOnTop(true);
        surfaceView.setZOrderMediaOverlay(true);
        surfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        surfaceView.setTag("camera");
        surfaceView.setScaleType(VoIPGLSurfaceView.ScaleType.CENTER_CROP);

        // On LOLLIPOP and later the surface is clipped to a rounded rectangle of radius 10 px.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            surfaceView.setOutlineProvider(new RoundOutlineProvider(10));
            surfaceView.setClipToOutline(true);
        }

        closeButton = findViewById(ViewIds.camera_preview_close);
        closeButton.setVisibility(GONE);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controlListener != null) {
                    controlListener.onMinimizeRequested();
                    controlListener.onCloseRequested();
                }
            }
        });

        ColorStateList csl = c.getResources().getColorStateList(ColorResources.video_tool_btn_color);

        toolsView = findViewById(ViewIds.camera_preview_tools);
        toolsView.setVisibility(GONE);

        switchButton = findViewById(ViewIds.camera_preview_switch);
        switchButton.setVisibility(GONE);
        switchButton.setTextColor(csl);
        switchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getSurfaceView().requestCapture(new VoIPGLSurfaceView.BitmapCallback() {
                    @Override
                    public void onBitmapCaptured(final Bitmap bitmap) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    flipSnapshot(bitmap);
                                }
                            }
                        });
                    }
                });
            }
        });

        minimizeButton = findViewById(ViewIds.camera_preview_minimize);
        minimizeButton.setVisibility(GONE);
        minimizeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controlListener != null) {
                    controlListener.onMinimizeRequested();
                }
            }
        });
    }

    /**
     * Called through AnimateSnapshotRunnable on the handler. An ImageView copy of the frame is put
     * on top, and then the whole preview, not only the snapshot, is tweened for 1000 ms by the
     * scale and translation below.
     */
    final void animateSnapshotTo(Bitmap bitmap, int width, int height) {
        snapshotView = new ImageView(context);
        VoIPGLSurfaceView.ScaleType scaleType = surfaceView.getScaleType();
        // Mirrors the GL surface's scale type so the still frame is cropped or fitted like the
        // live video; any other type leaves the ImageView default.
        if (scaleType == VoIPGLSurfaceView.ScaleType.CENTER_INSIDE) {
            snapshotView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        } else if (scaleType == VoIPGLSurfaceView.ScaleType.CENTER_CROP) {
            snapshotView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else if (scaleType == VoIPGLSurfaceView.ScaleType.FIT_XY) {
            snapshotView.setScaleType(ImageView.ScaleType.FIT_XY);
        }

        addView(snapshotView);
        snapshotView.setImageBitmap(bitmap);
        snapshotView.bringToFront();
        // Copies the surface's params so the snapshot covers exactly the surface's area without
        // sharing its params object.
        FrameLayout.LayoutParams params = (LayoutParams) getSurfaceView().getLayoutParams();
        params = new FrameLayout.LayoutParams(params);
        snapshotView.setLayoutParams(params);

        AnimationSet animationSet = new AnimationSet(false);
        // The delta is the target left or top minus the current left or top, translation included.
        // Example: screenWidth 1080, width 720, getLeft() 700 and translationX 0 give (1080 - 720)
        // / 2 - 700 = -520, which moves the left edge to 180.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, (screenWidth - width) / 2.0f - getLeft() - getTranslationX(), 0, (screenHeight - height) / 2.0f - getTop() - getTranslationY());
        translateAnimation.setDuration(1000);

        // The pivot is the view's top-left (relative 0,0), so the translation alone places that
        // corner. Example: getWidth() 270 and width 720 give an x scale of about 2.67, so the
        // drawn view becomes 720 wide.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1, 1.0f * width / getWidth(), 1, 1.0f * height / getHeight(), Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        scaleAnimation.setDuration(1000);

        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(translateAnimation);
        animationSet.setDuration(1000);
        // preview and container are both this view; the listener captures snapshotView now and
        // handles the pause, resume, removal and recycling.
        animationSet.setAnimationListener(new ZoomAnimationListener(this, this, bitmap));

        // A view tween changes only how the view is drawn, not its layout size or position.
        this.startAnimation(animationSet);
    }

    /**
     * Starts the capture only when the preview is currently narrower than the target width;
     * otherwise it returns without animating.
     */
    public void shrinkToSize(final int width, final int height) {
        if (getWidth() >= width) {
            return;
        }
        surfaceView.requestCapture(new CaptureCallback(this, width, height));
    }

    /**
     * Returns true, except for a tap, which returns performClick's result. DOWN records positions
     * and pauses the surface, MOVE follows the finger, and UP and CANCEL resume the surface and
     * snap.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        touchPoint.x = ev.getRawX();
        touchPoint.y = ev.getRawY();
        final int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                touchOffsetX = ev.getX() + getLeft();
                touchOffsetY =  ev.getY() + getTop();

                downRawX = (int)touchPoint.x;
                downRawY = (int)touchPoint.y;
                downTime = System.currentTimeMillis();

                // dragOffset is refreshed only at zero translation, because only then does
                // ev.getX() + getLeft() match the finger's parent position. At a later down with
                // translation t, raw - touchOffset - dragOffset equals t, so the drag continues
                // from where the view is.
                if (getTranslationX() == 0 && getTranslationY() == 0) {
                    dragOffset.x = downRawX - touchOffsetX;
                    dragOffset.y = downRawY - touchOffsetY;
                }

                // The GL surface stays paused while the finger is down and is resumed on UP or
                // CANCEL.
                surfaceView.onPause();
                break;
            case MotionEvent.ACTION_MOVE:
                dragTo(touchPoint, false);
                break;
            case MotionEvent.ACTION_UP:
                surfaceView.onResume();

                // A release within 1000 ms that moved less than touchSlop on both axes counts as a
                // click and skips the snap. Example: down at (500,800) and up at (510,812) after
                // 300 ms give deltas 10 and 12, both under 20, so performClick runs.
                if (System.currentTimeMillis() - downTime < 1000) {
                    LogUtils.logInfo(TAG, "onTouchEvent: up  " + (touchPoint.x - downRawX) + " deltaY " + (touchPoint.y - downRawY));
                    LogUtils.logInfo(TAG, "onTouchEvent: up (" + downRawX + "," + downRawY + "), start (" + touchPoint.x + "," + touchPoint.y + ")");
                    if (Math.abs(touchPoint.x - downRawX) < touchSlop && Math.abs(touchPoint.y - downRawY) < touchSlop) {
                        LogUtils.logInfo(TAG, "onTouchEvent: performClick");
                        return performClick();
                    }
                }

                // Snap to the nearer horizontal edge and keep the view vertically on screen
                if (touchPoint.x <= screenWidth / 2) {
                    // touchPoint is rewritten so that dragTo yields translation touchSlop -
                    // getLeft(), which puts the left edge 20 px from the parent's left.
                    touchPoint.x = touchOffsetX + dragOffset.x - getLeft() + touchSlop;
                } else {
                    // Here the translation becomes screenWidth - getLeft() - getWidth() -
                    // touchSlop. Example: screenWidth 1080, getLeft() 0 and width 270 put the left
                    // edge at 790, leaving the right edge 20 px short of 1080.
                    touchPoint.x = touchOffsetX + dragOffset.x + screenWidth - getLeft() - getWidth() - touchSlop;
                }

                // Clamps the vertical translation between -getTop() and screenHeight - getHeight()
                // - getTop(), so the top stays at or below 0 and the bottom at or above
                // screenHeight.
                if (touchPoint.y < dragOffset.y + (touchOffsetY - getTop())) {
                    touchPoint.y = dragOffset.y + (touchOffsetY - getTop());
                } else if (touchPoint.y > screenHeight - getHeight() + dragOffset.y + (touchOffsetY - getTop())) {
                    touchPoint.y = screenHeight - getHeight() + dragOffset.y + (touchOffsetY - getTop());
                }

                dragTo(touchPoint, true);
                break;
            case MotionEvent.ACTION_CANCEL:
                surfaceView.onResume();

                // CANCEL snaps the same way as UP but never counts as a click.
                if (touchPoint.x <= screenWidth / 2) {
                    touchPoint.x = touchOffsetX + dragOffset.x - getLeft() + touchSlop;
                } else {
                    touchPoint.x = touchOffsetX + dragOffset.x + screenWidth - getLeft() - getWidth() - touchSlop;
                }

                if (touchPoint.y < dragOffset.y + (touchOffsetY - getTop())) {
                    touchPoint.y = dragOffset.y + (touchOffsetY - getTop());
                } else if (touchPoint.y > screenHeight - getHeight() + dragOffset.y + (touchOffsetY - getTop())) {
                    touchPoint.y = screenHeight - getHeight() + dragOffset.y + (touchOffsetY - getTop());
                }

                dragTo(touchPoint, true);
                break;
            default:
                break;
        }
        return true;
    }

    public VoIPGLSurfaceView getSurfaceView() {
        return surfaceView;
    }

    /**
     * The translation is the finger position minus the down position in parent coordinates, minus
     * dragOffset; fractions are truncated to whole pixels.
     */
    private void dragTo(PointF point, boolean checkBoundary) {
        int x = (int) (point.x - touchOffsetX - dragOffset.x);
        int y = (int) (point.y - touchOffsetY - dragOffset.y);

        setTranslationX(x);
        setTranslationY(y);
    }

    private void setDragable(boolean dragable) {
        if (!dragable) {
            setTranslationX(0);
            setTranslationY(0);
        }
    }

    /**
     * Re-reads the display size and resets the translation to 0, so the next touch-down recomputes
     * dragOffset and the snap uses the new bounds. Without a window service it changes nothing.
     */
    public void updateScreenSize() {
        windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            windowManager.getDefaultDisplay().getRotation();
            setTranslationY(0);
            setTranslationX(0);
            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metrics);
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
        }
    }

    public void setOnCameraControl(CameraControlListener listener) {
        this.controlListener = listener;
    }

    public void setOnDoubleClickListener(final OnClickListener l) {
    }

/**
 * Inner listener for the flip animator. It holds the preview weakly so the running animator does
 * not keep it alive. On end it reports onFlipFinished and removes the animated view; on cancel it
 * only removes the view. The bitmap is recycled in both cases, even if the preview is gone.
 */
class PreviewAnimatorListener implements Animator.AnimatorListener {
    WeakReference<VoIPCameraPreview> previewRef;
    Bitmap bitmap;

    public PreviewAnimatorListener(VoIPCameraPreview preview, Bitmap bitmap) {
        previewRef = new WeakReference<>(preview);
        this.bitmap = bitmap;
    }

    @Override
    public void onAnimationStart(Animator animator) {

    }

    @Override
    public void onAnimationEnd(Animator animator) {
        VoIPCameraPreview preview = previewRef.get();
        if (preview != null) {
            if (preview.controlListener != null) {
                preview.controlListener.onFlipFinished();
            }
            // The animator's target is the snapshot ImageView passed to ofFloat in flipSnapshot.
            preview.removeView((View) ((ObjectAnimator) animator).getTarget());
        }
        bitmap.recycle();
    }

    @Override
    public void onAnimationCancel(Animator animator) {
        VoIPCameraPreview preview = previewRef.get();
        if (preview != null) {
            preview.removeView((View) ((ObjectAnimator) animator).getTarget());
        }
        bitmap.recycle();
    }

    @Override
    public void onAnimationRepeat(Animator animator) {

    }
}

    /**
     * Overlays the captured frame with the surface's layout params and turns it about the vertical
     * axis from 0 to 90 degrees over 1000 ms, ending edge-on.
     */
    private void flipSnapshot(Bitmap bitmap) {
        snapshotView = new ImageView(context);
        addView(snapshotView);
        snapshotView.setImageBitmap(bitmap);
        snapshotView.bringToFront();
        FrameLayout.LayoutParams params = (LayoutParams) getSurfaceView().getLayoutParams();
        params = new FrameLayout.LayoutParams(params);
        snapshotView.setLayoutParams(params);

        ObjectAnimator animatorFirst = ObjectAnimator.ofFloat(snapshotView, "rotationY", 0,90);
        animatorFirst.setDuration(1000);
        animatorFirst.addListener(new PreviewAnimatorListener(this, bitmap));
        animatorFirst.start();
    }

    /**
     * Shows or hides the tools area and all three buttons together; hidden means GONE, so they
     * take no space.
     */
    public void setControlsVisible(boolean visible) {
        int visibility = VISIBLE;
        if (visible) {
            visibility = VISIBLE;
        } else {
            visibility = GONE;
        }

        toolsView.setVisibility(visibility);
        switchButton.setVisibility(visibility);
        minimizeButton.setVisibility(visibility);
        closeButton.setVisibility(visibility);
    }

    /**
     * onFlipFinished follows the flip animator's end, onZoomFinished follows the zoom tween's end,
     * and the other two carry the close and minimize button requests.
     */
    public interface CameraControlListener {
        void onFlipFinished();

        void onZoomFinished();

        void onCloseRequested();

        void onMinimizeRequested();
    }

    /**
     * Also applies the visibility to the GL surface and the tools view.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        surfaceView.setVisibility(visibility);
        View view = findViewById(ViewIds.camera_preview_tools);
        view.setVisibility(visibility);
    }

    /**
     * Outline for rounded clipping: a rectangle at 0,0 sized to the part of the view that is
     * visible through its ancestors, rounded by radius. Example: a 270 x 480 view with 70 px
     * clipped on the right gets a 200 x 480 outline.
     */
    public class RoundOutlineProvider extends ViewOutlineProvider {
        private float radius;
        public RoundOutlineProvider(float rad) {
            radius = rad;
        }
        @Override
        public void getOutline(View view, Outline outline) {
            Rect rect = new Rect();
            view.getGlobalVisibleRect(rect);
            Rect selfRect = new Rect(0,0,rect.right - rect.left - 0,rect.bottom - rect.top - 0);
            outline.setRoundRect(selfRect, radius);
        }
    }
}
