/*
 * Lets the user position and zoom an image behind a fixed, centred window, then exports what the
 * window shows as a bitmap. setImageDrawable or loadImage stores the image and flags layout as
 * pending. The next onDraw sizes the window from the output size and fits the image to cover it.
 * Touch handling moves the image bounds in cropRect with one pointer or resizes them with two,
 * then redraws. getCropImage reads the same three rectangles, so it needs the view laid out and an
 * image set.
 */
package com.pridarix.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.notify.CrashLogger;
import com.pridarix.util.ImageUtil;

/**
 * 裁剪图片视图
 */
public class CropImageView extends View {

    protected Context context;

    protected Drawable drawable;

    /**
     * Intrinsic width divided by intrinsic height, fixed at layout; every resize derives height
     * from width with it so the image never stretches.
     */
    protected float aspectRatio = 0;
    /**
     * Image bounds chosen at first layout; the zoom limits and getCropImage's scale factor are
     * both measured against its width.
     */
    protected Rect displayRect = new Rect();

    /**
     * Current bounds the drawable is drawn into; drags offset it and pinches resize it around its
     * centre, and it may extend past the view.
     */
    protected Rect cropRect = new Rect();

    /**
     * The fixed crop window, centred, with the output's aspect ratio; everything outside it is
     * dimmed and only its pixels are exported.
     */
    protected Rect imageRect = new Rect();

    protected boolean needsLayout = true;

    protected CropOverlay cropOverlay;

    /**
     * Last single-pointer position; each drag step measures its offset from here and then moves it
     * to the current point.
     */
    private float touchDownX = 0;

    private float touchDownY = 0;

    /**
     * Pointer positions at the previous pinch step, so each scale factor is relative to the last
     * move rather than to the gesture start.
     */
    private float firstPointerX = 0;

    private float firstPointerY = 0;

    private float secondPointerX = 0;

    private float secondPointerY = 0;

    /**
     * 1 is single-pointer drag, 2 means a second pointer was just seen and start positions were
     * recorded, 3 is active pinch scaling.
     */
    private int touchMode = 1;

    /**
     * Read as dp when sizing the window in layoutImage and as pixels for the bitmap returned by
     * getCropImage.
     */
    private int outputWidth = 300;

    private int outputHeight = 300;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        try {
            // Software rendering is requested from API 11 on; any exception is logged and
            // construction continues.
            if (Build.VERSION.SDK_INT >= 11) {
                setLayerType(LAYER_TYPE_SOFTWARE, null);
            }
        } catch (Exception e) {
            CrashLogger.logException(e);
        }

        cropOverlay = new CropOverlay(context);

    }

    /**
     * Shifts the image, without resizing it, so no gap is left between it and the window. Example
     * with window 100..400 and image 150..550: left > 100, so l becomes 100 and the image moves to
     * 100..500. With image -50..350, right < 400, so l = 400 - 400 = 0. The right and bottom
     * checks run last, so they win if both sides of an axis show a gap.
     */
    protected void clampCropRect() {
        boolean invalidate = false;
        int l = cropRect.left;
        int t = cropRect.top;

        if (cropRect.left > imageRect.left) {
            l = imageRect.left;
            invalidate = true;
        }
        if (cropRect.top > imageRect.top) {
            t = imageRect.top;
            invalidate = true;
        }
        if (cropRect.right < imageRect.right) {
            l = imageRect.right - cropRect.width();
            invalidate = true;
        }
        if (cropRect.bottom < imageRect.bottom) {
            t = imageRect.bottom - cropRect.height();
            invalidate = true;
        }
        cropRect.offsetTo(l, t);
        if (invalidate) {
            invalidate();
        }
    }

    /**
     * Works in two stages: the window is fitted inside the view at the output ratio, then the
     * image is sized to cover it. Example with view 1080x1920, density 3, output 300x300: the
     * window is 900x900 at (90,510). A 768x1024 drawable (ratio 0.75) gives min(1080, 2304) = 1080
     * wide by 1440 high, large enough, so displayRect is (0,240)-(1080,1680).
     */
    protected void layoutImage() {
        if (needsLayout) {
            aspectRatio = (float) drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
            int iw = dpToPx(context, this.outputWidth);
            int ih = dpToPx(context, this.outputHeight);


            if (iw > getWidth()) {
                iw = getWidth();
                // Shrinking one side rescales the other with integer math to keep the output
                // ratio, e.g. width 1080 for 300x400 gives height 1440.
                ih = iw * outputHeight / outputWidth;
            }
            if (ih > getHeight()) {
                ih = getHeight();
                iw = ih * outputWidth / outputHeight;
            }
            int ix = (getWidth() - iw) / 2;
            int iy = (getHeight() - ih) / 2;
            imageRect.set(ix, iy, ix + iw, iy + ih);


            // The intrinsic width is treated as dp and capped at the view width; the checks below
            // grow it, keeping the ratio, until it covers the window on both axes.
            iw = Math.min(getWidth(), dpToPx(context, drawable.getIntrinsicWidth()));
            ih = (int) (iw / aspectRatio);
            if (iw < imageRect.width()) {
                iw = imageRect.width();
                ih = (int) (iw / aspectRatio);
            }
            if (ih < imageRect.height()) {
                ih = imageRect.height();
                iw = (int) (ih * aspectRatio);
            }
            ix = (getWidth() - iw) / 2;
            iy = (getHeight() - ih) / 2;

            displayRect.set(ix, iy, ix + iw, iy + ih);
            cropRect.set(displayRect);
            needsLayout = false;
        }
        // Runs on every draw, so changes that touch handling makes to cropRect appear after
        // invalidate.
        drawable.setBounds(cropRect);
        cropOverlay.setBounds(imageRect);
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel: 300 dp at density 2.625 is 787.5,
     * giving 788.
     */
    public int dpToPx(Context context, float dp) {
        // Get the screen's density scale
        final float scale = context.getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (int) (dp * scale + 0.5f);
    }

    /**
     * 768x1024 is passed to the decoder as the desired size; a null result keeps the current
     * image.
     */
    public void loadImage(String filePath, int outputWidth, int outputHeight) {
        int desiredWidth = 768;
        int desiredHeight = 1024;

        Bitmap bitmap = ImageUtil.decodeFileSampled(filePath, desiredWidth, desiredHeight);
        if (bitmap == null) {
            return;
        }

        Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        setImageDrawable(drawable, outputWidth, outputHeight);
    }

    /**
     * A null drawable is ignored; otherwise the next draw recomputes window and image bounds for
     * the new output size.
     */
    public void setImageDrawable(Drawable drawable, int outputWidth, int outputHeight) {
        if (drawable == null) {
            return;
        }
        this.drawable = drawable;
        this.outputWidth = outputWidth;
        this.outputHeight = outputHeight;

        needsLayout = true;
        invalidate();
    }

    /**
     * Renders only the drawable at its current bounds into a view-sized RGB_565 bitmap, so dimming
     * and overlay are not exported. The window area is then cut out, scaled back to the
     * first-layout zoom, and resized to outputWidth x outputHeight pixels.
     */
    public Bitmap getCropImage() {
        Bitmap bmp = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bmp);
        this.drawable.draw(canvas);


        Matrix matrix = new Matrix();
        // Undoes the user's zoom: with displayRect 1080 wide and the image pinched to 2160, scale
        // is 0.5, so a 900x900 window becomes 450x450 before the final resize.
        float scale = (float) displayRect.width() / cropRect.width();
        matrix.postScale(scale, scale);
        int x = imageRect.left;
        int y = imageRect.top;
        Bitmap dstBmp = Bitmap.createBitmap(bmp, x, y, imageRect.width(), imageRect.height(), matrix, true);

        bmp.recycle();

        bmp = Bitmap.createScaledBitmap(dstBmp, this.outputWidth, this.outputHeight, false);

        // createScaledBitmap may return its input when the size already matches, so dstBmp is
        // recycled only when it is a different object.
        if (bmp != dstBmp) {
            dstBmp.recycle();
        }

        return bmp;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (drawable == null) {
            return;
        }
        // A zero intrinsic size is skipped because layoutImage divides by the intrinsic height.
        if (drawable.getIntrinsicWidth() != 0 && drawable.getIntrinsicHeight() != 0) {
            layoutImage();

            drawable.draw(canvas);

            // The DIFFERENCE clip confines the translucent fill to the area outside the window;
            // restore removes the clip before the overlay is drawn.
            canvas.save();
            canvas.clipRect(imageRect, Region.Op.DIFFERENCE);
            canvas.drawColor(Color.parseColor("#a0000000"));
            canvas.restore();

            cropOverlay.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Mode comes from the pointer count before the action switch: the first multi-pointer
        // event records start positions, the next enables scaling, and one pointer resets to drag.
        if (event.getPointerCount() > 1) {
            if (touchMode == 1) {
                touchMode = 2; // two pointers: record start positions
                firstPointerX = event.getX(0);
                firstPointerY = event.getY(0);
                secondPointerX = event.getX(1);
                secondPointerY = event.getY(1);
            } else if (touchMode == 2) {
                touchMode = 3;  // two pointers: scaling
            }
        } else {
            // The drag origin moves to the remaining pointer, so ending a pinch does not make the
            // image jump.
            if (touchMode == 2 || touchMode == 3) {
                firstPointerX = 0;
                firstPointerY = 0;
                secondPointerX = 0;
                secondPointerY = 0;
                touchDownX = event.getX();
                touchDownY = event.getY();
            }
            touchMode = 1;
        }
        // Secondary-pointer down and up actions differ from the four values handled here, so they
        // reach only the mode logic above.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                touchDownX = event.getX();
                touchDownY = event.getY();
            }
            break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Drags may leave gaps inside the window; release or cancel snaps the image back.
                this.clampCropRect();
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                // Height always follows width through aspectRatio. Example: pointers 200 apart
                // horizontally moving to 220 with little vertical change give 1.1, so a 1080-wide
                // image becomes 1188 wide.
                if (touchMode == 3) {  // only process when scaling with two pointers
                    float newFirstPointerX = event.getX(0);
                    float newFirstPointerY = event.getY(0);
                    float newSecondPointerX = event.getX(1);
                    float newSecondPointerY = event.getY(1);

                    float oldXDistance = Math.abs(secondPointerX - firstPointerX);
                    float oldYDistance = Math.abs(secondPointerY - firstPointerY);
                    float newXDistance = Math.abs(newSecondPointerX - newFirstPointerX);
                    float newYDistance = Math.abs(newSecondPointerY - newFirstPointerY);

                    float scale;
                    float diffXDistance = Math.abs(newXDistance - oldXDistance);
                    float diffYDistance = Math.abs(newYDistance - oldYDistance);
                    // Scale along the axis whose pointer distance changed more
                    boolean vertical = (diffYDistance > diffXDistance);
                    if (vertical) {
                        scale = newYDistance / oldYDistance;
                    } else {
                        scale = newXDistance / oldXDistance;
                    }

                    int cx = cropRect.centerX();
                    int cy = cropRect.centerY();
                    int width = (int) (cropRect.width() * scale);
                    int height = (int) (width / aspectRatio);
                    // Width is limited to between one third and five times the first-layout width,
                    // then raised if needed so the image still covers the window.
                    float r = (float) width / displayRect.width();
                    if (r >= 5.0F) {
                        width = (int) (displayRect.width() * 5.0F);
                        height = (int) (width / aspectRatio);
                    } else if (r <= 0.333333F) {
                        width = (int) (displayRect.width() * 0.333333F);
                        height = (int) (width / aspectRatio);
                    }
                    if (width < imageRect.width()) {
                        width = imageRect.width();
                        height = (int) (width / aspectRatio);
                    }
                    if (height < imageRect.height()) {
                        height = imageRect.height();
                        width = (int) (height * aspectRatio);
                    }

                    // The image is rebuilt around its old centre; its position is not clamped
                    // during the pinch.
                    cropRect.set(cx - width / 2, cy - height / 2, cx + width / 2, cy + height / 2);

                    invalidate();

                    firstPointerX = newFirstPointerX;
                    firstPointerY = newFirstPointerY;
                    secondPointerX = newSecondPointerX;
                    secondPointerY = newSecondPointerY;
                } else if (touchMode == 1) { // only process when a single pointer drags
                    // Offsets are truncated to whole pixels; when both are zero no redraw is
                    // requested.
                    int tx = (int) (event.getX() - touchDownX);
                    int ty = (int) (event.getY() - touchDownY);

                    touchDownX = event.getX();
                    touchDownY = event.getY();
                    if (tx == 0 && ty == 0) {
                        break;
                    }
                    cropRect.offset(tx, ty);

                    invalidate();
                }
            }
            break;
        }
        // Returning true keeps every event of the gesture coming to this view.
        return true;
    }

    public void setBitmapResource(String filePath) {
        this.loadImage(filePath, 300, 300);
    }
}
