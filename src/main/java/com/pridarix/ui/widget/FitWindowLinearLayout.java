/*
 * LinearLayout that records the left, top and right system window insets into an array that
 * getInsets returns. On API 20 and later, onApplyWindowInsets passes only the bottom inset to the
 * default handling and zeroes the other three. The recorded values stay available to callers
 * through getInsets.
 */
package com.pridarix.ui.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.LinearLayout;

public class FitWindowLinearLayout extends LinearLayout {
    /**
     * Updated in place on each inset pass and returned as the same object by getInsets, so a
     * caller holding it sees later values.
     */
    private int[] insets = new int[4];

    public FitWindowLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public FitWindowLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressLint("NewApi")
    @Override
    protected final boolean fitSystemWindows(Rect insets) {
        // Below API 20 the call only delegates and nothing is recorded, so the array keeps its
        // zeros there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            return super.fitSystemWindows(insets);
        } else {
            this.insets[0] = insets.left;
            this.insets[1] = insets.top;
            this.insets[2] = insets.right;
            return super.fitSystemWindows(insets);
        }
    }

    /**
     * 获取系统在屏幕上各方向上占用的空间
     *
     * @return [0]-左侧占用宽度，[1]-顶部占用高度，[2]-右侧占用宽度
     */
    public final int[] getInsets() {
        return insets;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    @Override
    public final WindowInsets onApplyWindowInsets(WindowInsets insets) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            return insets;
        } else {
            // replaceSystemWindowInsets returns a new WindowInsets. For example, insets of (0, 72,
            // 0, 144) reach super as (0, 0, 0, 144).
            WindowInsets result = super.onApplyWindowInsets(
                    insets.replaceSystemWindowInsets(0, 0, 0, insets.getSystemWindowInsetBottom()));
            // Reads from the unmodified argument, so the real left, top and right insets are
            // stored, not the zeroed ones.
            this.insets[0] = insets.getSystemWindowInsetLeft();
            this.insets[1] = insets.getSystemWindowInsetTop();
            this.insets[2] = insets.getSystemWindowInsetRight();
            return result;
        }
    }
}
