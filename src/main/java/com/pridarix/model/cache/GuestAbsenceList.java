/*
 * Holds one conference's guest list from getUninvitedInvitees, replaced by each load and cached
 * under a key built from confId. load makes one request and parses with reset. It writes the raw
 * response to the cache only on success.
 */
package com.pridarix.model.cache;

import app.net.callback.SessionAwareCallback;
import app.notify.CrashLogger;

import com.pridarix.model.Guest;
import com.obvora.model.conference.SessionManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuestAbsenceList extends CachedList<Guest> {
    private final String confId;

    public GuestAbsenceList(String confId) {
        super("noRoomId", 10, String.format("conf_absence_%s", confId));
        this.confId = confId;
    }

    @Override
    protected boolean parse(String json, boolean reset) {
        // The clear runs before parsing, so a failed parse on load leaves the list empty.
        if (reset) {
            this.items.clear();
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            // getJSONArray throws when "data" is missing or not an array, so such a response
            // returns false and is not cached.
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            for (int i = 0; i < jsonArray.length(); i++) {
                // optJSONObject yields null for a non-object element, and that null is passed to
                // the Guest constructor.
                this.items.add(new Guest(jsonArray.optJSONObject(i)));
            }
            return true;
        }
        catch (JSONException e) {
            CrashLogger.logException(e);
            return false;
        }
    }

    public void load(LoadListener listener) {
        final long millis = System.currentTimeMillis();
        SessionManager.getInstance().getUninvitedInvitees(confId, new SessionAwareCallback() {
            @Override
            public void onSuccess(String responseText) {
                if (GuestAbsenceList.this.parse(responseText, true)) {
                    GuestAbsenceList.this.writeCache(responseText);
                }
                if (null != listener) {
                    // The list is not paged, so success always reports end of list; quick is true
                    // when the round trip is under loadThresholdMs.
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
