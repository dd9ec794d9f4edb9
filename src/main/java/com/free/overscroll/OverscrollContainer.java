/*
 * Wraps one child view, made by the subclass, so it can be dragged past its first or last position
 * and then springs back. onInterceptTouchEvent records the down point and claims the gesture once
 * the drag along the subclass's axis passes the touch slop, in a direction the subclass allows.
 * onTouchEvent then moves the child by half the clamped offset. On release it notifies the
 * horizontal listener and animates the translation back to zero. The dragging and fromStart fields
 * carry the decision from interception to handling, and each ACTION_DOWN resets it.
 */
package com.free.overscroll;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Holds one view and lets it be pulled past its first or last position: the view follows the
 * finger at half speed and springs back when released.
 */
public abstract class OverscrollContainer<T extends View> extends FrameLayout {

    public enum OverscrollDirection {
        Horizontal, Vertical
    }

    /**
     * The child moves half the finger distance: a 120 px pull translates it 60 px.
     */
    private static final float DRAG_RATIO = 0.5f;
    private static final long SPRING_BACK_MS = 250;

    private final T overscrollView;
    private final int touchSlop;
    private float downX;
    private float downY;
    /**
     * Set once a move is claimed; cleared by each ACTION_DOWN and by release or cancel.
     */
    private boolean dragging;
    /**
     * True when the pull began at the start edge (positive delta), false for the end edge.
     */
    private boolean fromStart;

    public OverscrollContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Called from this constructor, before any subclass field initializer or constructor body
        // runs, so an implementation cannot rely on its own subclass's fields.
        overscrollView = createOverscrollView();
        // The child fills the container, so translating it shows the whole content shifted.
        addView(overscrollView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Told when a pull past the first (start) or the last (end) page is let go. */
    public interface OnHorizontalOverscrollListener {
        void onOverscrollStart();

        void onOverscrollEnd();
    }

    private OnHorizontalOverscrollListener horizontalListener;

    public void setOnHorizontalOverscrollListener(OnHorizontalOverscrollListener listener) {
        this.horizontalListener = listener;
    }

    public T getOverscrollView() {
        return overscrollView;
    }

    protected abstract boolean canOverscrollStart();

    protected abstract boolean canOverscrollEnd();

    protected abstract T createOverscrollView();

    protected abstract OverscrollDirection getOverscrollDirection();

    /**
     * Signed distance from the down point on the subclass's axis; positive means right or down.
     */
    private float delta(MotionEvent ev) {
        return getOverscrollDirection() == OverscrollDirection.Horizontal ? ev.getX() - downX : ev.getY() - downY;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Once this returns true, the child gets ACTION_CANCEL and later events of the gesture go
        // to onTouchEvent.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float d = delta(ev);
                // With a slop of 16 px, d = 20 claims a start pull if canOverscrollStart allows
                // it, and d = -20 claims an end pull. A move within the slop leaves dragging as it
                // was.
                if (d > touchSlop && canOverscrollStart()) {
                    dragging = true;
                    fromStart = true;
                } else if (d < -touchSlop && canOverscrollEnd()) {
                    dragging = true;
                    fromStart = false;
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With no overscroll in progress, events get plain FrameLayout handling.
        if (!dragging) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float d = delta(ev);
                // The pull may not cross back over the edge it started from.
                float offset = fromStart ? Math.max(0, d) : Math.min(0, d);
                if (getOverscrollDirection() == OverscrollDirection.Horizontal) {
                    overscrollView.setTranslationX(offset * DRAG_RATIO);
                } else {
                    overscrollView.setTranslationY(offset * DRAG_RATIO);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // Only horizontal containers report. Cancel is reported like a release, and the
                // report comes even if the child ended back at offset 0.
                if (horizontalListener != null && getOverscrollDirection() == OverscrollDirection.Horizontal) {
                    if (fromStart) {
                        horizontalListener.onOverscrollStart();
                    } else {
                        horizontalListener.onOverscrollEnd();
                    }
                }
                // Both axes animate to zero, so one call covers either direction.
                overscrollView.animate().translationX(0).translationY(0).setDuration(SPRING_BACK_MS).start();
                return true;
            default:
                // Every other action is consumed while a drag is active.
                return true;
        }
    }
}
