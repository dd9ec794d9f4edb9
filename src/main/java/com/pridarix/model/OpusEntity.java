/*
 * Turns one JSON work entry into display-ready fields. These are the subject, id, cover url, like
 * and play counts, an opening date string and a duration text.
 */
package com.pridarix.model;

import app.logging.DateUtils;

import org.json.JSONObject;

public class OpusEntity {
    public final String subject, id, openTime, durationText, coverUrl;
    public final int likes, plays;

    public OpusEntity(JSONObject object) {
        subject = object.optString("subject");
        id = object.optString("id");
        // opentime is multiplied by 1000 as seconds to milliseconds and formatted as
        // year-month-day.
        openTime = DateUtils.normalizeDateString(object.optLong("opentime") * 1000, "yyyy-MM-dd");
        coverUrl = object.optString("coverurl");
        // Duration is divided by 1000 before formatting, e.g. 95000 becomes 95; integer division
        // drops any remainder.
        durationText = DateUtils.formatDurationClock(object.optLong("duration") / 1000, false);
        likes = object.optInt("likes");
        plays = object.optInt("plays");
    }
}
