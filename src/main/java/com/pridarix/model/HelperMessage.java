/*
 * Immutable helper notice parsed from server JSON that keeps the original object so it can be
 * stored back as text, along with a read time supplied by the caller and a precomputed display
 * time.
 */
package com.pridarix.model;

import org.json.JSONObject;

import app.logging.DateUtils;

public class HelperMessage {
    public final String id;
    public final String title;
    public final String summary;
    public final String coverUrl;
    public final String contentUrl;
    public final long timestamp;
    public final long rtime;  // 是否已读
    public final String timeText;

    /**
     * Kept so toJsonString can persist exactly what the server sent, including fields not copied
     * into members.
     */
    public final JSONObject json;

    public HelperMessage(JSONObject json, long rtime) {
        this.id = json.optString("id");
        this.title = json.optString("title");
        this.summary = json.optString("summary");
        this.coverUrl = json.optString("coverUrl");
        this.contentUrl = json.optString("contentUrl");
        this.timestamp = json.optLong("timestamp");
        this.rtime = rtime;
        // The timestamp is stored in seconds, but DateUtils works in milliseconds, so 120 becomes
        // 120000.
        this.timeText = formatTime(timestamp * 1000);
        this.json = json;
    }

    private String formatTime(long timestamp) {
        // 今天：“HH:mm”
        // 昨天：“昨天 HH:mm”
        // 今年：“MM月dd日”
        // 跨年：“yyyy年MM月dd日”
        String pattern;
        // Checks run from narrowest to widest, so a time from today takes the first branch even
        // though it is also this year.
        if (DateUtils.isToday(timestamp)) {
            pattern = "HH:mm";
        } else if (DateUtils.isYesterday(timestamp)) {
            pattern = "昨天 HH:mm";
        } else if (DateUtils.isThisYear(timestamp)) {
            pattern = "MM月dd日";
        } else {
            pattern = "yyyy年MM月dd日";
        }
        return DateUtils.normalizeDateString(timestamp, pattern);
    }

    public String toJsonString() {
        // HelperMessageDb stores this string in its content column and re-parses it in its query
        // methods.
        return json.toString();
    }
}
