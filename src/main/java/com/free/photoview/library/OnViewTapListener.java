package com.free.photoview.library;

import android.view.View;

/**
 * Told of a single tap anywhere on the view, image or not.
 */
public interface OnViewTapListener {

    /**
     * @param x where the tap was, in view coordinates
     * @param y where the tap was, in view coordinates
     */
    void onViewTap(View view, float x, float y);
}
