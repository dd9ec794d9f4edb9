/*
 * Holds a room's live conferences as summaries ordered by scheduled time, fetched from
 * getConfroomLiveConferences in one request. Each parse appends the array rows and re-sorts the
 * whole list. load caches the response when parsing succeeds.
 */
package com.pridarix.model.cache;

import app.net.callback.SessionAwareCallback;
import app.notify.CrashLogger;

import com.pridarix.model.WeekdaySummary;
import com.obvora.model.conference.SessionManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collections;
import java.util.Comparator;

public class ScheduleList extends CachedList<WeekdaySummary> {
    public ScheduleList(String roomId) {
        super(roomId, 10, String.format("conf_roomId_%s_schedule_list", roomId));
    }

    @Override
    protected boolean parse(String json, boolean reset) {
        if (reset) this.items.clear();
        try {
            // The body must be a top-level JSON array. Any exception, including one from the
            // WeekdaySummary constructor, is logged and returns false.
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                this.items.add(new WeekdaySummary(jsonObject));
            }
            // The sort covers old and new items alike, so a list restored by loadCache is ordered
            // the same way.
            Collections.sort(this.items, new Comparator<WeekdaySummary>() {
                @Override
                public int compare(WeekdaySummary o1, WeekdaySummary o2) {
                    // Long.compare gives ascending order without the overflow that a subtraction
                    // cast to int could cause. Collections.sort is stable, so equal times keep the
                    // response order.
                    return Long.compare(o1.scheduleTime, o2.scheduleTime);
                }
            });
            return true;
        }
        catch (Exception e) {
            CrashLogger.logException(e);
            return false;
        }
    }

    public void load(LoadListener listener) {
        final long millis = System.currentTimeMillis();
        SessionManager.getInstance().getConfroomLiveConferences(roomId, new SessionAwareCallback() {
            @Override
            public void onSuccess(String responseText) {
                if (ScheduleList.this.parse(responseText, true)) {
                    ScheduleList.this.writeCache(responseText);
                }
                if (null != listener) {
                    // The list is unpaged, so success always reports end of list, whether or not
                    // parse succeeded.
                    listener.onLoaded(false, true, "", true, (System.currentTimeMillis() - millis) < loadThresholdMs);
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
