/*
 * Draws a white stroked rectangle along the drawable's bounds, one dp wide, and forwards alpha and
 * colour filter changes to its paint.
 */
package com.pridarix.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Frame of the crop window: a white border drawn along its bounds. CropImageView dims the area
 * outside the window itself.
 */
public class CropOverlay extends Drawable {

    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CropOverlay(Context context) {
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(Color.WHITE);
        // density is pixels per dp, so the stroke is 1 dp wide: e.g. 3 pixels at density 3.0.
        borderPaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRect(getBounds(), borderPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        borderPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        borderPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent because only the border is painted and the inside stays see-through.
        return PixelFormat.TRANSLUCENT;
    }
}
