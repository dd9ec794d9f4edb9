package app.logging;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;

/**
 * Screen measures in pixels.
 */
public class ScreenUtils {

    /** The display size of the activity's window manager (x width, y height). */
    public static Point getScreenSize(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    /** The system's status_bar_height, or 0 when it has none. */
    public static int getStatusBarHeight(Context context) {
        int resId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? context.getResources().getDimensionPixelSize(resId) : 0;
    }
}
