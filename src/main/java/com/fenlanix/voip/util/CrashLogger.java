/*
 * Sends each throwable both to LogUtils.logException and to BuglyLog at error level.
 */
package com.fenlanix.voip.util;

import com.tencent.bugly.crashreport.BuglyLog;

import app.logging.LogUtils;

public class CrashLogger extends LogUtils {

        public static void logException(final Throwable e) {
            LogUtils.logException(e);
            BuglyLog.e("", "", e);
        }
}
