/*
 * Sends an exception to LogUtils, then to BuglyLog at error level with an empty tag and message.
 */
package app.notify;

import com.tencent.bugly.crashreport.BuglyLog;

import app.logging.LogUtils;

public class CrashLogger extends LogUtils {

    public static void logException(Throwable e) {
        LogUtils.logException(e);
        BuglyLog.e("", "", e);
    }

}
