/*
 * Keeps one feedback draft in private shared preferences and sends or loads feedback through the
 * session manager for the current user. The UI saves the draft with saveContent and reads it back
 * with getContent, and a successful send removes it. Every server outcome goes to one
 * FeedbackCallback as a success flag plus text: the text is empty on send success, raw JSON for
 * history, or the server's error message on failure.
 */
package com.pridarix.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.obvora.model.conference.SessionManager;

import app.net.callback.SessionAwareCallback;
import app.net.callback.SessionEndCallback;

public class FeedbackRepo {
    /**
     * Private preferences file that holds only the draft, under the "content" key.
     */
    private final SharedPreferences prefs;

    public FeedbackRepo(Context context) {
        prefs = context.getSharedPreferences("feedback.io", Context.MODE_PRIVATE);
    }

    public void clear() {
        // apply() writes to disk in the background but updates the in-memory copy at once, so a
        // getContent right after this returns "".
        prefs.edit().remove("content").apply();
    }

    public interface FeedbackCallback {
        void onResult(boolean success, String text);
    }

    public void sendFeedback(String content, final FeedbackCallback callback) {
        // Requires a logged-in user, because getUser() is used directly; the id is read at call
        // time, not cached.
        String userId = SessionManager.getInstance().getUser().getUserId();
        SessionManager.getInstance().sendFeedback(userId, content, 5,
                new SessionEndCallback() {
                    @Override
                    public void onComplete() {
                        clear();    // 保存成功后删除本地副本
                        // The callback is optional; with a null callback the draft is still
                        // cleared on success.
                        if (callback != null) {
                            callback.onResult(true, "");
                        }
                    }

                    // Expired sessions and API errors both report false with the server message
                    // and leave the draft stored, so the user can retry.
                    @Override
                    public void onApiError(int requestedCode, int responseCode, String errMsg) {
                        if (callback != null) {
                            callback.onResult(false, errMsg);
                        }
                    }

                    @Override
                    public void onSessionExpired(int oldSession, int errCode, String errMsg) {
                        if (callback != null) {
                            callback.onResult(false, errMsg);
                        }
                    }
                });
    }

    public void loadHistory(final FeedbackCallback callback) {
        String userId = SessionManager.getInstance().getUser().getUserId();
        // History comes back as the unparsed JSON string; parsing is left to the caller.
        SessionManager.getInstance().getUserFeedback(userId, new SessionAwareCallback() {
            @Override
            public void onSuccess(String json) {
                if (callback != null) {
                    callback.onResult(true, json);
                }
            }

            @Override
            public void onApiError(int requestedCode, int responseCode, String errMsg) {
                if (callback != null) {
                    callback.onResult(false, errMsg);
                }
            }

            @Override
            public void onSessionExpired(int oldSession, int errCode, String errMsg) {
                if (callback != null) {
                    callback.onResult(false, errMsg);
                }
            }
        });
    }

    public String getContent() {
        // Returns "" when no draft was saved or after clear().
        return prefs.getString("content", "");
    }

    // 保存编辑状态的反馈内容
    public void saveContent(String content) {
        // Null or empty content is ignored rather than stored, so saving an emptied editor keeps
        // the previous draft; only clear() removes it.
        if (!TextUtils.isEmpty(content)) {
            prefs.edit().putString("content", content).apply();
        }
    }
}
