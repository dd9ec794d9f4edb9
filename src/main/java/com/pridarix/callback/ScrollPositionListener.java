/*
 * Estimates how far a ListView has scrolled in pixels and reports the result to subclasses through
 * onOffsetChanged. On each scroll it records the height of the first visible row the first time
 * that position is seen. It then sums the known heights up to that position and fills in the rows
 * it has not seen with their average.
 */
package com.pridarix.callback;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;

public abstract class ScrollPositionListener implements AbsListView.OnScrollListener {

    private ListView listView;
    private Map<Integer, Integer> heightCache = new HashMap<>();

    public ScrollPositionListener(ListView listView) {
        this.listView = listView;
    }

    protected abstract void onOffsetChanged(int offset);

    /**
     * Example: first visible row 3, with cached heights of 100 for rows 0, 1 and 3, gives a sum of
     * 300 over 3 rows and an average of 100, so the estimated top is 300 + 100 × 1 = 400; with a
     * child bottom of 60 the offset is 340.
     */
    private int computeScrollOffset(int firstVisibleItem, View firstVisibleView) {
        int averageCount = 0;
        int acceptHeight = 0;
        for (int index = 0; index <= firstVisibleItem; index++) {
            Integer height = heightCache.get(index);
            if (height != null) {
                acceptHeight += height;
                averageCount += 1;
            }
        }

        if (0 == averageCount) {
            return 0;
        }

        int averageHeight = acceptHeight / averageCount;
        int visibleTop = acceptHeight + averageHeight * (firstVisibleItem + 1 - averageCount);
        return visibleTop - firstVisibleView.getBottom();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (null == listView || null == listView.getAdapter()) {
            return;
        }
        View firstVisibleView = listView.getChildAt(0);
        if (null == firstVisibleView) {
            return;
        }
        // Only the first measured height is kept for a position, and later scrolls past it reuse
        // that value.
        if (!heightCache.containsKey(firstVisibleItem)) {
            heightCache.put(firstVisibleItem, firstVisibleView.getHeight());
        }
        onOffsetChanged(computeScrollOffset(firstVisibleItem, firstVisibleView));
    }
}
