/*
 * Draws a circular percentage indicator: a white ring, a blue arc drawn clockwise from the top in
 * proportion to progress over max, and the percentage in the middle. setProgress stores both
 * values and requests a redraw.
 */
package com.pridarix.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 可以设置比例的圆形进度条
 *
 */
public class CircleProgressBar extends View {

    private long max = 100;
    private long progress = 0;
    private int strokeWidth = 4;    // 设置圆环的宽度
    private RectF arcRect = new RectF();
    private Paint paint = new Paint();


    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgress(long progress, long max) {
        this.progress = progress;
        this.max = max;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // A view that is not square is drawn in the top-left square sized by its smaller side.
        if (width != height) {
            width = Math.min(width, height);
            height = width;
        }
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        canvas.drawColor(Color.TRANSPARENT);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        // Insetting by half the 4 px stroke keeps the ring inside the view edges.
        arcRect.left = strokeWidth / 2;
        arcRect.top = strokeWidth / 2;
        arcRect.right = width - strokeWidth / 2;
        arcRect.bottom = height - strokeWidth / 2;
        canvas.drawArc(arcRect, -90, 360, false, paint);
        paint.setColor(Color.rgb(87, 135, 182));
        // -90 degrees is 12 o'clock; a progress of 25 out of 100 sweeps 90 degrees, a quarter of
        // the ring.
        canvas.drawArc(arcRect, -90, ((float) progress) / max * 360, false, paint);
        paint.setStrokeWidth(1);

        // The value is truncated, so 2 out of 3 shows "66%". The text is drawn in the arc's blue,
        // the last colour set.
        String valueText = (int)(1.0 * progress / max * 100) + "%" ;
        int textSize = height/3;
        paint.setTextSize(textSize);
        int textWidth = (int) paint.measureText(valueText, 0, valueText.length());
        paint.setStyle(Paint.Style.FILL);
        // The text size is a third of the side, and the baseline half a text height below the
        // centre roughly centres the digits; a side of 90 gives size 30 at y 60.
        canvas.drawText(valueText, width / 2 - textWidth / 2, height / 2 + textSize/2, paint);
    }
}
