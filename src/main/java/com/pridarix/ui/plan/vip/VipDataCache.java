/*
 * Reads two cached JSON documents from session storage by key. It also refreshes the expansion
 * member list from the server, storing the raw response only after it parses. The readers return
 * null for a missing, empty or malformed entry, so callers need only a null check.
 */
package com.pridarix.ui.plan.vip;

import android.text.TextUtils;

import app.net.callback.ApiErrorCallback;
import app.notify.CrashLogger;
import com.obvora.model.conference.SessionManager;

import org.json.JSONObject;

public class VipDataCache {

    public static JSONObject getCachedPrivilegeTotal() {
        String cached = SessionManager.getInstance().readValue("privilege_total.json");
        // TextUtils.isEmpty covers both a null value and a zero-length one.
        if (TextUtils.isEmpty(cached)) {
            return null;
        }
        try {
            return new JSONObject(cached);
        } catch (Exception e) {
            CrashLogger.logException(e);
        }
        return null;
    }

    public static JSONObject getCachedExpansionMembers() {
        String cached = SessionManager.getInstance().readValue("expansion_members.json");
        if (TextUtils.isEmpty(cached)) {
            return null;
        }
        try {
            return new JSONObject(cached);
        } catch (Exception e) {
            CrashLogger.logException(e);
        }
        return null;
    }

    /**
     * The callback may be null; the cache is still updated in that case.
     */
    public static void fetchExpansionMembers(final ApiErrorCallback callback) {
        SessionManager.getInstance().getExpansionMembers(new ApiErrorCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    // parsed only to reject invalid JSON before it is cached
                    new JSONObject(response);
                    SessionManager.getInstance().writeValue("expansion_members.json", response);
                    if (callback != null) {
                        callback.onSuccess(response);
                    }
                } catch (Exception e) {
                    CrashLogger.logException(e);
                }
            }

            @Override
            public void onApiError(int httpCode, int errorCode, String errorMsg) {
                if (callback != null) {
                    callback.onApiError(httpCode, errorCode, errorMsg);
                }
            }
        });
    }
}
