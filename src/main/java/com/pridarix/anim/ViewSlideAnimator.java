/*
 * Slides a view along Y between its resting place and an offset given in dp, using a short
 * translation animation.
 */
package com.pridarix.anim;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;

import app.logging.DensityUtils;

public class ViewSlideAnimator {

    private static final int STATE_IDLE = 0;
    private static final int STATE_SHOW = 1;
    private static final int STATE_HIDE = 2;

    private Context context;
    private View view;
    private long duration = 150;

    /**
     * The animator starts idle, so the first show or hide always runs; after that, a repeated call
     * in the same direction returns early instead of restarting the animation.
     */
    private int state = STATE_IDLE;
    private float offset;

    public ViewSlideAnimator(Context context, View view, int offset) {
        this.context = context;
        this.view = view;
        // The value is converted once here, so callers pass dp, for example 56, and the animator
        // keeps pixels.
        this.offset = DensityUtils.dpToPx(offset, context);
    }

    public void show() {
        if (STATE_SHOW == state) return;

        state = STATE_SHOW;

        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, offset, 0);
        animator.setDuration(duration);
        animator.start();
    }

    public void hide() {
        if (STATE_HIDE == state) return;

        state = STATE_HIDE;

        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0, offset);
        animator.setDuration(duration);
        animator.start();
    }
}
