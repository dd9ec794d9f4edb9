package com.free.photoview.library;

import android.graphics.RectF;

/**
 * Told each time the displayed image moves or is zoomed.
 */
public interface OnMatrixChangedListener {

    /**
     * @param rect where the image is now drawn, in view coordinates
     */
    void onMatrixChanged(RectF rect);
}
