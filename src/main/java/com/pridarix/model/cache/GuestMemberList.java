/*
 * Holds one conference's guests from getInvitees as a single unpaged list, replaced on each load
 * and cached under a key built from confId. load parses with reset and writes the raw response to
 * the cache only when parsing succeeds.
 */
package com.pridarix.model.cache;

import app.net.callback.SessionAwareCallback;
import app.notify.CrashLogger;

import com.pridarix.model.Guest;
import com.obvora.model.conference.SessionManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuestMemberList extends CachedList<Guest> {
    private final String confId;

    public GuestMemberList(String confId) {
        super("noRoomId", 10, String.format("conf_guest_member_%s", confId));
        this.confId = confId;
    }

    @Override
    protected boolean parse(String json, boolean reset) {
        try {
            // Although the clear sits inside the try, it still runs before parsing, so a bad body
            // on load empties the list and returns false.
            if (reset) {
                this.items.clear();
            }
            JSONObject jsonObject = new JSONObject(json);
            // getJSONArray throws for a missing or non-array "data", so that response is logged
            // and not cached.
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            for (int i = 0; i < jsonArray.length(); i++) {
                this.items.add(new Guest(jsonArray.optJSONObject(i)));
            }
            return true;
        } catch (JSONException e) {
            CrashLogger.logException(e);
            return false;
        }
    }

    public void load(LoadListener listener) {
        final long millis = System.currentTimeMillis();
        SessionManager.getInstance().getInvitees(confId, new SessionAwareCallback() {
            @Override
            public void onSuccess(String responseText) {
                // The listener is told success even when parse fails; only a network or session
                // error changes the flags.
                if (GuestMemberList.this.parse(responseText, true)) {
                    GuestMemberList.this.writeCache(responseText);
                }
                if (null != listener) {
                    // This list always reports end of list. A 200 ms round trip against 500 gives
                    // quick true.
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
