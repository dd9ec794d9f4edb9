package com.pridarix.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches a root view for the soft keyboard: when the visible part of the window shrinks by more
 * than a quarter of the root's height the keyboard counts as shown, and as hidden when it grows
 * back. Reports each change once, between start and stop.
 */
public class OrientationMonitor implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface Listener {
        void onShow();

        void onHide();
    }

    private final Activity activity;
    private final View rootView;
    private Listener listener;
    private boolean started = false;
    private boolean shown = false;

    public OrientationMonitor(Activity activity, View rootView) {
        this.activity = activity;
        this.rootView = rootView;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void start() {
        if (started || rootView == null) {
            return;
        }
        started = true;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void stop() {
        if (!started) {
            return;
        }
        started = false;
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        int height = rootView.getRootView().getHeight();
        if (height == 0 || activity.isFinishing()) {
            return;
        }
        Rect visible = new Rect();
        rootView.getWindowVisibleDisplayFrame(visible);
        boolean keyboard = height - visible.bottom > height / 4;
        if (keyboard == shown) {
            return;
        }
        shown = keyboard;
        if (listener != null) {
            if (keyboard) {
                listener.onShow();
            } else {
                listener.onHide();
            }
        }
    }
}
