/*
 * Lets one finger drag the children of a FrameLayout within its padded bounds, using
 * ViewDragHelper. The helper is created when the layout attaches to a window. Both the intercept
 * and touch handlers pass events to it. Children whose width or height is MATCH_PARENT are never
 * captured, so full-size views stay fixed while smaller overlays move.
 */
package com.pridarix.ui.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.customview.widget.ViewDragHelper;

import app.logging.LogUtils;

public class VideoDragableLayout extends FrameLayout {

  protected String tag = VideoDragableLayout.class.getSimpleName();

  private ViewDragHelper dragHelper;

  class DragCallback extends ViewDragHelper.Callback {

    @Override
    public int clampViewPositionHorizontal(View child, int target, int dx) {
      final int leftBound = getPaddingLeft();
      final int rightBound = getWidth() - getPaddingRight() - child.getWidth();
      return Math.min(Math.max(target, leftBound), rightBound);
    }

    @Override
    public int clampViewPositionVertical(View child, int target, int dy) {
      final int topBound = getPaddingTop();
      final int bottomBound = getHeight() - getPaddingBottom() - child.getHeight();
      return Math.min(Math.max(target, topBound), bottomBound);
    }

    @Override
    public boolean tryCaptureView(View child, int pointerId) {
      LogUtils.logInfo("VoIPVideoLayout", "tryCaptureView: " + pointerId);
      ViewGroup.LayoutParams params = child.getLayoutParams();
      return pointerId == 0 && params.width != ViewGroup.LayoutParams.MATCH_PARENT && params.height != ViewGroup.LayoutParams.MATCH_PARENT;
    }
  }

  public VideoDragableLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // A sensitivity of 1.0f keeps the helper's normal touch slop.
    dragHelper = ViewDragHelper.create(this, 1.0f, new DragCallback());
    LogUtils.logInfo(tag, "onAttachedToWindow: " + dragHelper);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    LogUtils.logInfo(tag, "onInterceptTouchEvent: " + event);
    // On up or cancel the helper drops any drag state and the event is not intercepted, so
    // children still receive it.
    if (event.getAction() == MotionEvent.ACTION_CANCEL
        || event.getAction() == MotionEvent.ACTION_UP) {
      dragHelper.cancel();
      return false;
    } else {
      // Otherwise the helper decides whether a drag has begun and the event should be taken from
      // the children.
      boolean b = dragHelper.shouldInterceptTouchEvent(event);
      LogUtils.logInfo(tag, "onInterceptTouchEvent: " + b);
      return b;
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Returning true means that, under Android touch dispatch, a gesture whose down event reaches
    // here keeps delivering its further events to this view.
    dragHelper.processTouchEvent(event);
    return true;
  }

  public VideoDragableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // The layout is made focusable, including in touch mode.
    setFocusable(true);
    setFocusableInTouchMode(true);
  }
}
