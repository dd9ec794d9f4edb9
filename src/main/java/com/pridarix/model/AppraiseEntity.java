/*
 * Parses one rating entry from JSON into nickname, avatar, message, an integer appraise value, an
 * update time in milliseconds and a display string formatted from that time.
 */
package com.pridarix.model;

import app.logging.DateUtils;

import org.json.JSONObject;

public class AppraiseEntity {
    public final String nickname, avatar, message;
    public final int appraise;
    public final String updateTimeString;
    public final long updateTime;

    public AppraiseEntity(JSONObject object)
    {
        object.optString("userId"); // 客户端不需要该字段
        nickname = object.optString("nickname");
        avatar = object.optString("avatar");
        message = object.optString("message");
        appraise = object.optInt("appraise");

        // The value is multiplied by 1000 as seconds to milliseconds, e.g. 90 becomes 90000; a
        // missing key gives 0.
        updateTime = object.optLong("updatetime") * 1000;
        updateTimeString = DateUtils.formatSmartDate(updateTime);
    }
}
