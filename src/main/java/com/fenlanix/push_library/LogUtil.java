/*
 * Adds printf-style overloads that build the message with String.format and pass it on as one
 * string; debug messages are logged through logInfo.
 */
package com.fenlanix.push_library;

import app.logging.LogUtils;

public class LogUtil extends LogUtils{


    public static void logVerbose(String tag, String format, Object... args) {
        logDebug(tag, String.format(format, args));
    }

    public static void logInfo(String tag, String format, Object... args) {
        logInfo(tag, String.format(format, args));
    }

    public static void logDebug(String tag, String format, Object... args) {
        logInfo(tag, String.format(format, args));
    }

}
