/*
 * Keeps a cursor-paged list of appraisal entries for one conference, filled by SessionManager
 * requests and backed by a cached copy of the first page. refresh fetches from cursor 0 and
 * replaces the list. loadMore appends the next page using the cursor and hasNext state that each
 * parse updates. Both report through a LoadListener, and only refresh writes the cache.
 */
package com.pridarix.model.cache;

import app.net.callback.SessionAwareCallback;
import app.notify.CrashLogger;

import com.pridarix.model.AppraiseEntity;
import com.obvora.model.conference.SessionManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppraisalList extends CachedList<AppraiseEntity> {
    private final String confId;
    private int nextCursor = 0;
    private boolean hasNext = true;

    public AppraisalList(String confId) {
        super("noRoomId", 20, String.format("conf_appraise_%s", confId));
        this.confId = confId;
    }

    @Override
    protected boolean parse(String json, boolean refresh) {
        // The clear runs before parsing, so a refresh whose body fails to parse leaves the list
        // empty and returns false.
        if (refresh) this.items.clear();

        try {
            final JSONObject jsonObject = new JSONObject(json);
            final JSONArray jsonArray = jsonObject.optJSONArray("data");
            this.nextCursor = jsonObject.optInt("next");
            // isNull is true for a missing key or a JSON null. So {"next":40} gives cursor 40 and
            // hasNext true, while {"next":null} gives cursor 0 and hasNext false.
            this.hasNext = !jsonObject.isNull("next");
            // A missing or non-array "data" yields null, which the loop condition treats as zero
            // rows.
            for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                this.items.add(new AppraiseEntity(jsonArray.optJSONObject(i)));
            }
            return true;
        }
        catch (JSONException e) {
            CrashLogger.logException(e);
            return false;
        }
    }

    public void loadMore(LoadListener callback) {
        final long timeThreshold = System.currentTimeMillis();
        if (!hasNext) {
            if (null != callback) {
                // Once the server has reported no next page, no request is made; the elapsed time
                // is near zero, so quick is reported true.
                callback.onLoaded(false, true, "", true, (System.currentTimeMillis() - timeThreshold) < loadThresholdMs);
            }
            return;
        }
        SessionManager.getInstance().getAppraises(confId, nextCursor, this.pageSize, new SessionAwareCallback() {
            @Override
            public void onSuccess(String responseText) {
                // endOfList is true when this page added no rows, which includes a parse that
                // failed and appended nothing.
                int numberBeforeAppend = items.size();
                parse(responseText, false);
                if (null != callback) {
                    callback.onLoaded(false, true, "", numberBeforeAppend == items.size(), (System.currentTimeMillis() - timeThreshold) < loadThresholdMs);
                }
            }

            @Override
            public void onApiError(int code, int errorCode, String message) {
                if (null != callback) {
                    callback.onLoaded(false, false, message, true, false);
                }
            }

            @Override
            public void onSessionExpired(int code, int errorCode, String message) {
                if (null != callback) {
                    callback.onLoaded(true, false, message, true, false);
                }
            }
        });
    }

    public void refresh(LoadListener callback) {
        final long timeThreshold = System.currentTimeMillis();
        SessionManager.getInstance().getAppraises(confId, 0, this.pageSize, new SessionAwareCallback() {
            @Override
            public void onSuccess(String responseText) {
                if (parse(responseText, true)) {
                    // Only a successfully parsed first page is cached, so loadCache restores at
                    // most that page.
                    writeCache(responseText);
                }
                if (null != callback) {
                    // A first page shorter than pageSize ends the list: with pageSize 20, 13 rows
                    // report endOfList true.
                    callback.onLoaded(false, true, "", items.size() < pageSize, (System.currentTimeMillis() - timeThreshold) < loadThresholdMs);
                }
            }

            @Override
            public void onApiError(int code, int errorCode, String message) {
                if (null != callback) {
                    callback.onLoaded(false, false, message, true, false);
                }
            }

            @Override
            public void onSessionExpired(int code, int errorCode, String message) {
                if (null != callback) {
                    callback.onLoaded(true, false, message, true, false);
                }
            }
        });
    }
}
