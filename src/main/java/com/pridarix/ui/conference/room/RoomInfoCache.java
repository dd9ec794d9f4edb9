/*
 * Holds one room's MeetingInfo, read from a per-room stored value or fetched from the server.
 * loadFromCache reads the stored JSON at most once per instance, while fetchRoomInfo parses the
 * server response, stores it only when it parses, and then reports to an optional callback.
 */
package com.pridarix.ui.conference.room;

import android.text.TextUtils;

import com.pridarix.model.MeetingInfo;
import com.obvora.model.conference.SessionManager;

import app.net.callback.SessionAwareCallback;
import app.notify.CrashLogger;

import org.json.JSONObject;

public class RoomInfoCache {
    private final String roomId;
    private final String cacheKey;

    /**
     * Starts as an empty MeetingInfo, so getRoomInfo never returns null; replaced only when a
     * parse succeeds.
     */
    private MeetingInfo roomInfo = new MeetingInfo();
    private boolean cacheLoaded;

    public interface RoomInfoCallback {
        void onSuccess();
        void onFailure(boolean expire, int code, int errorCode, String message);
    }

    public RoomInfoCache(String roomId) {
        this.roomId = roomId;
        // Per-room storage key; room 42 uses conf_roomId_42.
        cacheKey = String.format("conf_roomId_%s", roomId);
    }

    /**
     * Empty content or invalid JSON returns false and keeps the previous info.
     */
    private boolean parseRoomInfo(String content) {
        if (TextUtils.isEmpty(content)) {
            return false;
        }
        try {
            JSONObject object = new JSONObject(content);
            roomInfo = new MeetingInfo(object);
            return true;
        } catch (Exception e) {
            CrashLogger.logException(e);
            return false;
        }
    }

    public MeetingInfo getRoomInfo() {
        return roomInfo;
    }

    /**
     * Returns false on every call after the first, even when the first call found data.
     */
    public boolean loadFromCache() {
        if (cacheLoaded) {
            return false;
        }
        cacheLoaded = true;

        String content = SessionManager.getInstance().readValue(cacheKey);
        return parseRoomInfo(content);
    }

    public void fetchRoomInfo(final RoomInfoCallback callback) {
        SessionManager.getInstance().fetchConfroomInfo(roomId, new SessionAwareCallback() {
            @Override
            public void onSuccess(String content) {
                // onSuccess is reported even when parsing fails, and the previous info is then
                // kept.
                if (parseRoomInfo(content)) {
                    SessionManager.getInstance().writeValue(cacheKey, content);
                }
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onApiError(int code, int errorCode, String message) {
                if (callback != null) {
                    callback.onFailure(false, code, errorCode, message);
                }
            }

            // expire set to true separates session expiry from ordinary API errors.
            @Override
            public void onSessionExpired(int code, int errorCode, String message) {
                if (callback != null) {
                    callback.onFailure(true, code, errorCode, message);
                }
            }
        });
    }
}
