/*
 * Holds the members who joined one conference, fetched in one request and replaced on each load.
 * Successfully parsed responses are cached under a key built from confId.
 */
package com.pridarix.model.cache;

import app.net.callback.SessionAwareCallback;
import app.notify.CrashLogger;

import com.obvora.model.Attendee;
import com.obvora.model.conference.SessionManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PresentList extends CachedList<Attendee> {
    private String confId;

    public PresentList(String confId) {
        super("noRoomId", 10, String.format("conf_present_%s", confId));
        this.confId = confId;
    }

    @Override
    protected boolean parse(String json, boolean reset) {
        // Clearing comes before parsing, so a failed parse on load empties the list.
        if (reset) this.items.clear();
        try {
            JSONObject jsonObject = new JSONObject(json);
            // getJSONArray throws when "data" is missing or not an array, which ends the parse
            // with false.
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            for (int i = 0; i < jsonArray.length(); i++) {
                // Each attendee is built from its position i in the response array as well as its
                // JSON object.
                this.items.add(Attendee.fromJson(i, jsonArray.optJSONObject(i)));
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
        SessionManager.getInstance().getJoinedMembers(confId, new SessionAwareCallback() {
            @Override
            public void onSuccess(String responseText) {
                // The listener still receives success when parse fails; only the cache write is
                // skipped.
                if (parse(responseText, true)) {
                    writeCache(responseText);
                }
                if (null != listener) {
                    // There is no paging, so success always reports end of list; quick means under
                    // loadThresholdMs, which defaults to 500 ms.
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
