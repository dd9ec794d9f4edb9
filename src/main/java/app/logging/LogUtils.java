package app.logging;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static logging helpers over android.util.Log. Debug and info lines are written only in debug
 * mode; warnings, errors and exceptions are always written. Each line written also goes, one line
 * per call, to the day's file in the external cache's "logs" folder, which LogUploadTask uploads
 * and ExtraTaskIntentService keeps for 5 days. Subclassed by the CrashLoggers and
 * push_library's LogUtil, which add their own static methods on top.
 */
public class LogUtils {

    protected static final String DEFAULT_TAG = "LogUtils";

    protected static boolean debugMode = false;
    protected static String defaultTag = DEFAULT_TAG;
    private static Context logContext;

    protected LogUtils() {
    }

    /**
     * Turns debug and info output on or off. The context's package name becomes the tag of the
     * lines that have none (exceptions and printLog), and its external cache the folder of the log
     * files.
     */
    public static void setDebugMode(Context context, boolean debug) {
        debugMode = debug;
        if (context != null) {
            defaultTag = context.getPackageName();
            logContext = context.getApplicationContext();
        }
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static void logDebug(String tag, String msg) {
        if (debugMode) {
            Log.d(tagOf(tag), String.valueOf(msg));
            writeFile("D", tagOf(tag), String.valueOf(msg));
        }
    }

    public static void logInfo(String tag, String msg) {
        if (debugMode) {
            Log.i(tagOf(tag), String.valueOf(msg));
            writeFile("I", tagOf(tag), String.valueOf(msg));
        }
    }

    public static void logWarning(String tag, String msg) {
        Log.w(tagOf(tag), String.valueOf(msg));
        writeFile("W", tagOf(tag), String.valueOf(msg));
    }

    public static void logError(String tag, String msg) {
        Log.e(tagOf(tag), String.valueOf(msg));
        writeFile("E", tagOf(tag), String.valueOf(msg));
    }

    /**
     * Writes the throwable with its stack trace under the default tag.
     */
    public static void logException(Throwable e) {
        Log.e(defaultTag, e == null ? "null" : String.valueOf(e.getMessage()), e);
        writeFile("E", defaultTag, String.valueOf(e));
    }

    /**
     * A debug line under the default tag.
     */
    public static void printLog(String msg) {
        logDebug(defaultTag, msg);
    }

    /**
     * Appends "time level/tag: message" to today's file (yyyyMMdd.log); line breaks in the message
     * become spaces. Nothing is written before setDebugMode gave a context, or without external
     * storage.
     */
    private static synchronized void writeFile(String level, String tag, String msg) {
        File cache = logContext != null ? logContext.getExternalCacheDir() : null;
        File logDir = cache != null ? new File(cache, "logs") : null;
        if (logDir == null || (!logDir.isDirectory() && !logDir.mkdirs())) {
            return;
        }
        Date now = new Date();
        File file = new File(logDir, new SimpleDateFormat("yyyyMMdd", Locale.US).format(now) + ".log");
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now) + " " + level + "/" + tag
                    + ": " + msg.replace('\n', ' ') + "\n");
        } catch (IOException e) {
            Log.w(DEFAULT_TAG, "cannot write " + file, e);
        }
    }

    private static String tagOf(String tag) {
        return tag == null || tag.isEmpty() ? defaultTag : tag;
    }
}
