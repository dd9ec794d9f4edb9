/*
 * Supplies an OverscrollContainer whose child is a plain ImageView that may always overscroll
 * horizontally at both ends. The field keeps the first ImageView that createOverscrollView builds,
 * and later calls return that same instance.
 */
package com.free.overscroll;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * <p>
 *     a overscroll ImageView
 * </p>
 */
public class OverscrollImageView extends OverscrollContainer<ImageView> {

    private ImageView imageView;

    public OverscrollImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OverscrollImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected OverscrollDirection getOverscrollDirection() {
        return OverscrollDirection.Horizontal;
    }

    @Override
    protected boolean canOverscrollStart() {
        return true;
    }

    @Override
    protected boolean canOverscrollEnd() {
        return true;
    }

    @Override
    protected ImageView createOverscrollView() {
        // Created only on the first call, so any further call hands back the view already made
        // rather than a new one.
        if (imageView == null) {
            imageView = new ImageView(getContext());
        }
        return imageView;
    }
}
