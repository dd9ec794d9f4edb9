package app.logging;

import android.content.Context;
import android.util.Log;

/**
 * Static logging helpers over android.util.Log. Debug and info lines are written only in debug
 * mode; warnings, errors and exceptions are always written. Subclassed by the CrashLoggers and
 * push_library's LogUtil, which add their own static methods on top.
 */
public class LogUtils {

    protected static final String DEFAULT_TAG = "LogUtils";

    protected static boolean debugMode = false;
    protected static String defaultTag = DEFAULT_TAG;

    protected LogUtils() {
    }

    /**
     * Turns debug and info output on or off. The context's package name becomes the tag of the
     * lines that have none (exceptions and printLog).
     */
    public static void setDebugMode(Context context, boolean debug) {
        debugMode = debug;
        if (context != null) {
            defaultTag = context.getPackageName();
        }
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static void logDebug(String tag, String msg) {
        if (debugMode) {
            Log.d(tagOf(tag), String.valueOf(msg));
        }
    }

    public static void logInfo(String tag, String msg) {
        if (debugMode) {
            Log.i(tagOf(tag), String.valueOf(msg));
        }
    }

    public static void logWarning(String tag, String msg) {
        Log.w(tagOf(tag), String.valueOf(msg));
    }

    public static void logError(String tag, String msg) {
        Log.e(tagOf(tag), String.valueOf(msg));
    }

    /**
     * Writes the throwable with its stack trace under the default tag.
     */
    public static void logException(Throwable e) {
        Log.e(defaultTag, e == null ? "null" : String.valueOf(e.getMessage()), e);
    }

    /**
     * A debug line under the default tag.
     */
    public static void printLog(String msg) {
        logDebug(defaultTag, msg);
    }

    private static String tagOf(String tag) {
        return tag == null || tag.isEmpty() ? defaultTag : tag;
    }
}
