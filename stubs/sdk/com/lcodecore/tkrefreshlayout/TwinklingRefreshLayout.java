// Stand-in for lcodecore's TwinklingRefreshLayout (com.lcodecore:tkrefreshlayout, not served): only the members the app calls.
package com.lcodecore.tkrefreshlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

/**
 * A container around one scrolling view: pulling down while the content is at its top refreshes, pulling up
 * while it is at its bottom loads more (when enabled). Each stays running until the owner finishes it.
 */
public class TwinklingRefreshLayout extends RelativeLayout {
    private RefreshListenerAdapter listener;
    private boolean enableLoadmore = true;
    private boolean refreshing, loadingMore;
    private float downY;
    private boolean dragging;
    private final int touchSlop;

    public TwinklingRefreshLayout(Context context) {
        this(context, null);
    }

    public TwinklingRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TwinklingRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnRefreshListener(RefreshListenerAdapter listener) {
        this.listener = listener;
    }

    public void setEnableLoadmore(boolean enable) {
        enableLoadmore = enable;
    }

    /** Starts a refresh as if the user had pulled down (on the next loop pass, as the layout animates first). */
    public void startRefresh() {
        post(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
    }

    /**
     * Only clears the flag here; the library's layout also animates its header back out of view.
     */
    public void finishRefreshing() {
        refreshing = false;
    }

    public void finishLoadmore() {
        loadingMore = false;
    }

    private void refresh() {
        if (refreshing || loadingMore) return;
        refreshing = true;
        if (listener != null) listener.onRefresh(this);
    }

    private void loadMore() {
        if (!enableLoadmore || refreshing || loadingMore) return;
        loadingMore = true;
        if (listener != null) listener.onLoadMore(this);
    }

    private View content() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View content = content();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                boolean atTop = content == null || !content.canScrollVertically(-1);
                boolean atBottom = content == null || !content.canScrollVertically(1);
                if ((dy > touchSlop && atTop) || (dy < -touchSlop && atBottom && enableLoadmore)) dragging = true;
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_UP:
                float dy = ev.getY() - downY;
                if (dragging || Math.abs(dy) > touchSlop) {
                    if (dy > 0) refresh();
                    else loadMore();
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
            default:
                return true;
        }
    }
}
