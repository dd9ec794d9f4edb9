/*
 * A RecyclerView that settles touch conflicts with its parent: once a move from the down point is
 * at least as horizontal as vertical, the parent is asked not to intercept, and lifting the finger
 * releases that request.
 */
package com.pridarix.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

public class HorizontalRecyclerView extends RecyclerView {

    private float downX;

    private float downY;

    public HorizontalRecyclerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public HorizontalRecyclerView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                downX = event.getX();
                downY = event.getY();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                float dx = Math.abs(event.getX() - downX);
                float dy = Math.abs(event.getY() - downY);
                // A tie, including no movement, counts as horizontal, so the list keeps the
                // gesture.
                getParent().requestDisallowInterceptTouchEvent(dx >= dy);
                break;
            }
            case MotionEvent.ACTION_UP: {
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            }
        }
        // RecyclerView's own interception still decides what this method returns.
        return super.onInterceptTouchEvent(event);
    }
}
