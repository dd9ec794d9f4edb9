/*
 * Keeps the follower list of one room, paged by offset rather than by cursor: the offset is the
 * number of items already held. refresh requests offset 0, replaces the items and caches the
 * response. loadMore requests from items.size() and appends. Results go to a LoadListener.
 */
package com.pridarix.model.cache;

import app.net.callback.SessionAwareCallback;
import app.notify.CrashLogger;

import com.pridarix.model.FollowerInfo;
import com.obvora.model.conference.SessionManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowerList extends CachedList<FollowerInfo> {

    public FollowerList(String roomId) {
        super(roomId, 20, String.format("conf_roomId_%s_follower", roomId));
    }

    @Override
    protected boolean parse(String json, boolean reset) {
        // Clearing comes before parsing, so a refresh with an unparsable body leaves the list
        // empty and returns false.
        if (reset) this.items.clear();

        try {
            JSONObject jsonObject = new JSONObject(json);
            // A missing "data" gives null and adds no rows, yet the response still counts as
            // parsed.
            JSONArray jsonArray = jsonObject.optJSONArray("data");
            for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                this.items.add(new FollowerInfo(jsonArray.optJSONObject(i)));
            }
            return true;
        }
        catch (JSONException e) {
            CrashLogger.logException(e);
            return false;
        }
    }

    public void loadMore(LoadListener listener) {
        final long millis = System.currentTimeMillis();
        // The offset is read when the request is sent: with 40 items held, the next request starts
        // at 40 and asks for pageSize rows.
        SessionManager.getInstance().getConfroomFollowers(roomId, items.size(), pageSize, new SessionAwareCallback() {
            @Override
            public void onSuccess(String responseText) {
                int numberBeforeAppend = items.size();
                parse(responseText, false);
                if (null != listener) {
                    // endOfList is true when the page appended nothing. There is no server flag,
                    // so the list ends only after one empty or failed page.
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
        SessionManager.getInstance().getConfroomFollowers(roomId, 0, pageSize, new SessionAwareCallback() {
            @Override
            public void onSuccess(String responseText) {
                if (parse(responseText, true)) {
                    // Only the first page is cached; rows added later by loadMore are not written.
                    writeCache(responseText);
                }
                if (null != listener) {
                    // A short first page ends the list: 12 rows against pageSize 20 report
                    // endOfList true.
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
