// Stand-in for the weigan LoopView wheel picker (com.weigan:loopview, not served): only the members the app calls.
package com.weigan.loopview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** A vertical wheel of strings: shows the selected item between its neighbours; dragging moves the selection. */
public class LoopView extends View {
    private List<String> items = new ArrayList<>();
    private int selected;
    private boolean loop = true;
    private OnItemSelectedListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float downY;

    public LoopView(Context context) {
        this(context, null);
    }

    public LoopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        setTextSize(16);
    }

    public void setNotLoop() {
        loop = false;
    }

    public void setListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public void setItems(List<String> items) {
        this.items = items == null ? new ArrayList<String>() : items;
        if (selected >= this.items.size()) selected = 0;
        invalidate();
    }

    public void setInitPosition(int position) {
        if (position >= 0 && position < items.size()) selected = position;
        invalidate();
    }

    public int getSelectedItem() {
        return selected;
    }

    public void setTextSize(float size) {
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics()));
        requestLayout();
    }

    private float itemHeight() {
        return paint.getTextSize() * 2f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int h = resolveSize((int) (itemHeight() * 5), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (items.isEmpty()) return;
        float cy = getHeight() / 2f, ih = itemHeight();
        for (int d = -2; d <= 2; d++) {
            int i = selected + d;
            if (loop) i = ((i % items.size()) + items.size()) % items.size();
            else if (i < 0 || i >= items.size()) continue;
            paint.setColor(d == 0 ? Color.BLACK : Color.GRAY);
            canvas.drawText(items.get(i), getWidth() / 2f, cy + d * ih + paint.getTextSize() / 3f, paint);
        }
    }

    /**
     * Dragging moves the selection in whole item heights and stops when the finger lifts, with no
     * fling; the real LoopView also flings, scrolling on with inertia after a quick swipe.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (items.isEmpty()) return false;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            int steps = (int) ((downY - event.getY()) / itemHeight());
            if (steps != 0) {
                int i = selected + steps;
                selected = loop ? ((i % items.size()) + items.size()) % items.size() : Math.max(0, Math.min(items.size() - 1, i));
                downY = event.getY();
                invalidate();
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
            listener.onItemSelected(selected);
        }
        return true;
    }
}
