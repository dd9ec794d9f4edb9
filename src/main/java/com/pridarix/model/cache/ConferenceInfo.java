/*
 * Wraps one conference response: the "data" object becomes a ConferenceDetail, and flags and
 * counters come from the top level. Start and end times are preformatted as text. The state
 * helpers read the detail's state, not schedState.
 */
package com.pridarix.model.cache;

import app.logging.DateUtils;

import com.obvora.model.call.ConferenceDetail;

import org.json.JSONException;
import org.json.JSONObject;

public class ConferenceInfo {
    public final ConferenceDetail info;
    public final boolean enrolled;
    public final boolean invited;
    public final boolean joined;
    public final int appraise;
    public final int schedState;

    public final String json;
    public final String startTimeText;
    public final String endTimeText;

    public ConferenceInfo(JSONObject jsonObject) throws JSONException {
        this.json = jsonObject.toString();
        this.info = new ConferenceDetail();
        this.info.parseFromJson(jsonObject.getJSONObject("data"));
        this.enrolled = jsonObject.optBoolean("enrolled");
        this.invited = jsonObject.optBoolean("invited");
        this.joined = jsonObject.optBoolean("joined");
        this.appraise = jsonObject.optInt("appraise");
        // An absent "sched_state" defaults to 4; the other optional fields default to false or 0.
        this.schedState = jsonObject.optInt("sched_state", 4);

        // The pattern is chosen from the scheduled start alone and applied to both texts, so the
        // end time carries the start day's label.
        String dateFormat;
        if (DateUtils.isToday(info.getScheduleTimeMillis())) {
            dateFormat = "yyyy-MM-dd (\u4eca\u5929) HH:mm";
        } else if (DateUtils.isTomorrow(info.getScheduleTimeMillis())) {
            dateFormat = "yyyy-MM-dd (\u660e\u5929) HH:mm";
        } else {
            dateFormat = "yyyy-MM-dd HH:mm";
        }
        startTimeText = DateUtils.normalizeDateString(info.getScheduleTimeMillis(), dateFormat);
        endTimeText = DateUtils.normalizeDateString(info.getOpenTimeMillis(), dateFormat);
    }

    public boolean isEnded() {
        return info.getState() == 4;
    }

    public boolean isStarted() {
        // State 4 also passes this check, so an ended conference counts as started too.
        return info.getState() >= 3;
    }

    public boolean isScheduled() {
        return info.getState() == 2;
    }

    public boolean isWaiting() {
        return info.getState() == 1;
    }
}
