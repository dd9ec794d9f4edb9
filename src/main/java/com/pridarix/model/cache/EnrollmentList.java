/*
 * Keeps a cursor-paged list of users enrolled in one conference, requested through SessionManager
 * with a fixed page size of 20. refresh fetches from cursor 0, replaces the items and caches the
 * response on a good parse. loadMore appends from the stored cursor until the server sends no next
 * cursor. Each parse updates nextCursor and hasNext, which loadMore reads on its next call.
 */
package com.pridarix.model.cache;

import android.text.TextUtils;

import app.net.callback.SessionAwareCallback;
import app.notify.CrashLogger;

import com.pridarix.model.UserSummary;
import com.obvora.model.conference.SessionManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnrollmentList extends CachedList<UserSummary> {
    private final String confId;
    private int nextCursor;
    /**
     * Starts true so loadMore sends a request before any page has been parsed.
     */
    private boolean hasNext = true;

    public EnrollmentList(String confId) {
        super("noRoomId", 20, String.format("conf_enrollment_%s", confId));
        this.confId = confId;
    }

    @Override
    protected boolean parse(String json, boolean reset) {
        // An empty or null body returns false before the clear, so a refresh with an empty body
        // keeps the current items.
        if (TextUtils.isEmpty(json)) {
            return false;
        }
        if (reset) {
            this.items.clear();
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            nextCursor = jsonObject.optInt("next");
            // isNull covers both a missing key and a JSON null. {"next":40} sets cursor 40 and
            // hasNext true, while {"next":null} sets cursor 0 and hasNext false.
            hasNext = !jsonObject.isNull("next");

            JSONArray jsonArray = jsonObject.optJSONArray("data");
            // optJSONArray returns null for a missing "data", which the loop treats as zero rows.
            for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                this.items.add(new UserSummary(jsonArray.optJSONObject(i)));
            }
            return true;
        } catch (JSONException e) {
            CrashLogger.logException(e);
            return false;
        }
    }

    public void loadMore(LoadListener listener) {
        final long millis = System.currentTimeMillis();
        if (!hasNext) {
            if (null != listener) {
                // Past the last page no request is made; the elapsed time is about zero, so quick
                // is true.
                listener.onLoaded(false, true, "", true, (System.currentTimeMillis() - millis) < loadThresholdMs);
            }
            return;
        }
        SessionManager.getInstance().getEnrollmentPage(confId, nextCursor, 20, new SessionAwareCallback() {
            @Override
            public void onSuccess(String responseText) {
                // endOfList is true when nothing was appended, which also happens when parse
                // returned false.
                int numberBeforeAppend = items.size();
                parse(responseText, false);
                if (null != listener) {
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
        SessionManager.getInstance().getEnrollmentPage(confId, 0, 20, new SessionAwareCallback() {
            @Override
            public void onSuccess(String responseText) {
                if (parse(responseText, true)) {
                    writeCache(responseText);
                }
                if (null != listener) {
                    // A first page shorter than 20 ends the list: 7 rows report endOfList true,
                    // and exactly 20 report false.
                    listener.onLoaded(false, true, "", items.size() < 20, (System.currentTimeMillis() - millis) < loadThresholdMs);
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
