package com.pridarix.ui;

import app.logging.LogUtils;

/**
 * The user that usage tracking is attributed to; set by MainTabActivity once a user is logged in.
 */
final class Tracker {
    private static String userId;

    private Tracker() {
    }

    static void setUserId(String id) {
        userId = id;
        LogUtils.logInfo("Tracker", "user " + id);
    }
}
