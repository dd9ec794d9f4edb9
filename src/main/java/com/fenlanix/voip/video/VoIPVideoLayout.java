package com.fenlanix.voip.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds the remote video views and tiles them in a grid: one view fills the layout, more views
 * share it in rows of ceil(sqrt(n)) columns.
 */
public class VoIPVideoLayout extends FrameLayout {

    private static final long ANIMATION_MS = 200;

    public VoIPVideoLayout(Context context) {
        super(context);
    }

    public VoIPVideoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VoIPVideoLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Lays the visible children out over width x height. With animate, each view slides from its
     * old place to the new one.
     */
    public void updateLayout(int width, int height, boolean animate) {
        int count = 0;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getVisibility() != View.GONE) {
                count++;
            }
        }
        if (count == 0 || width <= 0 || height <= 0) {
            return;
        }
        int columns = (int) Math.ceil(Math.sqrt(count));
        int rows = (count + columns - 1) / columns;
        int cellWidth = width / columns;
        int cellHeight = height / rows;
        int index = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            int left = (index % columns) * cellWidth;
            int top = (index / columns) * cellHeight;
            index++;
            float oldX = child.getX();
            float oldY = child.getY();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(cellWidth, cellHeight);
            params.leftMargin = left;
            params.topMargin = top;
            child.setLayoutParams(params);
            if (animate && child.getWidth() > 0) {
                child.setTranslationX(oldX - left);
                child.setTranslationY(oldY - top);
                child.animate().translationX(0).translationY(0).setDuration(ANIMATION_MS).start();
            } else {
                child.setTranslationX(0);
                child.setTranslationY(0);
            }
        }
        requestLayout();
    }
}
