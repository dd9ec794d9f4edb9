// Stand-in for the Tencent MTA statistics SDK (com.tencent.wxop.stat, not served): only the members the app calls.
package com.tencent.wxop.stat;

/** When reports would be sent; the stand-in sends none. */
public enum StatReportStrategy {
    INSTANT, ONLY_WIFI, BATCH, APP_LAUNCH, DEVELOPER, PERIOD, ONLY_WIFI_NO_CACHE
}
