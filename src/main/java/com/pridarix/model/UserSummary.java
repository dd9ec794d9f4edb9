/*
 * Builds a user's nickname, avatar and update time from JSON, with display text that shows only
 * the clock time for updates made today and the full date otherwise.
 */
package com.pridarix.model;

import org.json.JSONObject;

import app.logging.DateUtils;

public class UserSummary {
    public final String nickname;
    public final String avatar;
    public final long updateTime;
    public final String timeText;

    public UserSummary(JSONObject json) {
        json.optString("userId");
        nickname = json.optString("nickname");
        avatar = json.optString("avatar");
        // "updatetime" is in seconds, so 30 becomes 30000 ms; a missing key gives 0.
        updateTime = json.optLong("updatetime") * 1000L;

        // An update earlier today uses "HH:mm"; anything else, including a missing time of 0, uses
        // "yyyy/MM/dd".
        if (DateUtils.isToday(updateTime)) {
            timeText = DateUtils.normalizeDateString(updateTime, "HH:mm");
        } else {
            timeText = DateUtils.normalizeDateString(updateTime, "yyyy/MM/dd");
        }
    }
}
