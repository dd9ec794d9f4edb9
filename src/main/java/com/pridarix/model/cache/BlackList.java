/*
 * Holds the blacklisted contacts of one room, replaced wholesale by each load and mirrored into a
 * room-keyed cache. load fetches the list in one request and parses it with reset. It writes the
 * raw response to the cache only when parsing succeeds.
 */
package com.pridarix.model.cache;

import android.text.TextUtils;

import app.net.callback.SessionAwareCallback;
import app.notify.CrashLogger;

import com.pridarix.model.ContactEntity;
import com.obvora.model.conference.SessionManager;

import org.json.JSONArray;
import org.json.JSONException;

public class BlackList extends CachedList<ContactEntity> {
    public BlackList(String roomId) {
        super(roomId, 10, String.format("conf_roomId_%s_black_list", roomId));
    }

    @Override
    protected boolean parse(String json, boolean reset) {
        // An empty or null body returns false before the clear, so the existing items survive.
        if (TextUtils.isEmpty(json)) return false;
        if (reset) {
            items.clear();
        }
        try {
            // The body must be a top-level JSON array; any other shape throws and is logged.
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                this.items.add(new ContactEntity(jsonArray.optJSONObject(i)));
            }
            return true;
        } catch (JSONException e) {
            CrashLogger.logException(e);
            return false;
        }
    }

    public void load(LoadListener listener) {
        final long millis = System.currentTimeMillis();
        SessionManager.getInstance().getBlacklist(roomId, new SessionAwareCallback() {
            @Override
            public void onSuccess(String responseText) {
                if (BlackList.this.parse(responseText, true)) {
                    BlackList.this.writeCache(responseText);
                }
                if (null != listener) {
                    // The list is unpaged, so a successful load always reports end of list. quick
                    // is true when the round trip beat loadThresholdMs, for example 300 ms against
                    // the default 500.
                    listener.onLoaded(false, true, "", true, (System.currentTimeMillis()  - millis) < loadThresholdMs);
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
