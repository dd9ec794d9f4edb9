/*
 * Loads helper messages in two stages. It first reports the newest cached message and the unread
 * count from the per-user database. It then asks the server for messages starting from the newest
 * cached id, saves them, and reports the refreshed newest message and count. Both stages use one
 * HelperMessageCallback, and the local stage runs synchronously on the caller's thread before the
 * request is sent.
 */
package com.pridarix.model;

import android.content.Context;

import com.obvora.model.conference.SessionManager;

import app.net.callback.SessionAwareCallback;
import app.notify.CrashLogger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HelperMessageRepo {
    private HelperMessageDb db;

    public interface HelperMessageCallback {
        void onUnreadCounted(HelperMessage message, int count);
        void onLatestLoaded(HelperMessage newMessage, int count);
    }

    public HelperMessageRepo(Context context, String userId) {
        // The database file is chosen by userId, so a repo sees only that user's messages.
        db = new HelperMessageDb(context, userId);
    }

    public void loadMessages(final HelperMessageCallback callback) {
        // 取本地数据
        HelperMessage cachedMsg = db.queryLatest();

        if (callback != null) {
            int unread = db.countUnread();
            // The message is null when nothing is cached yet.
            callback.onUnreadCounted(cachedMsg, unread);
        }

        // 从服务器取最新消息
        String lastId = cachedMsg != null ? cachedMsg.id : "0";
        // With an empty cache the request starts from id "0"; otherwise it starts from the newest
        // cached id.
        SessionManager.getInstance().getNotifications(lastId, new SessionAwareCallback() {
            @Override
            public void onSuccess(String json) {
                // Messages parsed before a JSON error are still saved below.
                ArrayList<HelperMessage> messages = new ArrayList<>();
                try {
                    JSONArray array = new JSONArray(json);
                    for (int i=0; i<array.length(); i++) {
                        JSONObject jsonObj= array.optJSONObject(i);
                        messages.add(new HelperMessage(jsonObj, 0));
                    }
                } catch (Exception e) {
                    CrashLogger.logException(e);
                }

                for (HelperMessage message : messages) {
                    // save keeps the read time of messages already stored, so re-sent messages
                    // stay read.
                    db.save(message);
                }

                if (callback != null) {
                    // Re-reads the database instead of using the response, so the result is the
                    // newest by time across cached and new rows.
                    HelperMessage latest = db.queryLatest();
                    int unread = db.countUnread();
                    callback.onLatestLoaded(latest, unread);
                }
            }

            // Errors are dropped and onLatestLoaded is not called, leaving the caller with the
            // values from onUnreadCounted.
            @Override
            public void onSessionExpired(int oldSession, int errCode, String errMsg) {
                // ignored
            }

            @Override
            public void onApiError(int requestedCode, int responseCode, String errMsg) {
                // ignored
            }
        });
    }
}
