package app.logging;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Full screen on and off for an activity's window (hides the status bar).
 */
public class WindowUtils {

    public static void enterFullScreen(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static void exitFullScreen(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
