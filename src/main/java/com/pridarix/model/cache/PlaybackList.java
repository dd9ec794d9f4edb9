/*
 * Keeps a room's playback entries, paged by offset: the offset sent is the number of items already
 * held, and the server decides the page length. refresh requests offset 0, replaces the items and
 * caches the response. loadMore appends from items.size(). Responses are top-level JSON arrays.
 */
package com.pridarix.model.cache;

import android.text.TextUtils;

import app.net.callback.SessionAwareCallback;
import app.notify.CrashLogger;

import com.pridarix.model.OpusEntity;
import com.obvora.model.conference.SessionManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaybackList extends CachedList<OpusEntity> {
    public PlaybackList(String roomId) {
        super(roomId, 10, String.format("conf_roomId_%s_playback", roomId));
    }

    @Override
    protected boolean parse(String json, boolean reset) {
        // An empty or null body returns false before the clear, so the current items stay.
        if (TextUtils.isEmpty(json)) {
            return false;
        }
        if (reset) items.clear();
        try {
            // Any exception is caught, so a failure inside the OpusEntity constructor also returns
            // false. Rows added before that failure stay in the list.
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                items.add(new OpusEntity(jsonObject));
            }
            return true;
        }
        catch (Exception e) {
            CrashLogger.logException(e);
            return false;
        }
    }

    public void loadMore(LoadListener listener) {
        final long millis = System.currentTimeMillis();
        // No page size is sent here; with 30 items held, the request starts at offset 30.
        SessionManager.getInstance().getPlaybacks(roomId, items.size(), new SessionAwareCallback() {
            @Override
            public void onSuccess(String responseText) {
                int numberBeforeAppend = items.size();
                parse(responseText, false);
                if (null != listener) {
                    // endOfList is true when nothing was appended, which includes a failed parse.
                    listener.onLoaded(false, true, "", numberBeforeAppend == items.size(), (System.currentTimeMillis() - millis) < loadThresholdMs);
                }
            }

            @Override
            public void onApiError(int code, int errorCode, String message) {
                if (null != listener) {
                    listener.onLoaded(false, false, message, true, false);
                }
            }

            @Override
            public void onSessionExpired(int code, int errorCode, String message) {
                if (null != listener) {
                    listener.onLoaded(true, false, message, true, false);
                }
            }
        });
    }

    public void refresh(LoadListener listener) {
        final long millis = System.currentTimeMillis();
        SessionManager.getInstance().getPlaybacks(roomId, 0, new SessionAwareCallback() {
            @Override
            public void onSuccess(String responseText) {
                if (PlaybackList.this.parse(responseText, true)) {
                    // Only the first page is cached, so loadCache restores at most those rows.
                    PlaybackList.this.writeCache(responseText);
                }
                if (null != listener) {
                    // pageSize 10 is used only in this check: 6 rows report end of list, and 10
                    // rows do not.
                    listener.onLoaded(false, true, "", items.size() < pageSize, (System.currentTimeMillis() - millis) < loadThresholdMs);
                }
            }

            @Override
            public void onApiError(int code, int errorCode, String message) {
                if (null != listener) {
                    listener.onLoaded(false, false, message, true, false);
                }
            }

            @Override
            public void onSessionExpired(int code, int errorCode, String message) {
                if (null != listener) {
                    listener.onLoaded(true, false, message, true, false);
                }
            }
        });
    }
}
