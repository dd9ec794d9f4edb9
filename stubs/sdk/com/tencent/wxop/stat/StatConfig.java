// Stand-in for the Tencent MTA statistics SDK (com.tencent.wxop.stat, not served): only the members the app calls.
// Nothing is reported: the settings are only kept (StatService logs the strategy).
package com.tencent.wxop.stat;

public class StatConfig {
    private static int sessionTimeoutMillis = 30 * 1000;
    private static boolean debugEnable = false;
    private static StatReportStrategy statSendStrategy = StatReportStrategy.APP_LAUNCH;

    public static void setSessionTimoutMillis(int millis) {
        sessionTimeoutMillis = millis;
    }

    public static void setDebugEnable(boolean enable) {
        debugEnable = enable;
    }

    public static void setStatSendStrategy(StatReportStrategy strategy) {
        statSendStrategy = strategy;
    }

    public static StatReportStrategy getStatSendStrategy() {
        return statSendStrategy;
    }
}
