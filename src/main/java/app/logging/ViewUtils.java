package app.logging;

import android.util.SparseArray;
import android.view.View;

/**
 * View-holder helper for adapters: child views found once are kept in a SparseArray stored as the
 * row view's plain tag, so a recycled row does not search its tree again. Keyed tags
 * (setTag(int, Object)) stay free for the callers.
 */
public class ViewUtils {

    @SuppressWarnings("unchecked")
    public static <T extends View> T findViewCached(View view, int id) {
        SparseArray<View> cache = (SparseArray<View>) view.getTag();
        if (cache == null) {
            cache = new SparseArray<View>();
            view.setTag(cache);
        }
        View child = cache.get(id);
        if (child == null) {
            child = view.findViewById(id);
            cache.put(id, child);
        }
        return (T) child;
    }
}
