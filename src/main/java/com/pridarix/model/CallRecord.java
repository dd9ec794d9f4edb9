/*
 * Builds a display record for one past call from a JSON object. The second-based start time and
 * the duration are turned into ready-made text once, in the constructor, and the getters only
 * return the stored fields.
 */
package com.pridarix.model;

import app.logging.DateUtils;

import org.json.JSONObject;

public class CallRecord {
    private double amount;
    private int members;
    private String subject;
    private String timeText;
    private long time;
    private String durationText;
    private long duration;

    public CallRecord(JSONObject json) {
        subject = json.optString("subject");
        amount = json.optDouble("amount");
        members = json.optInt("members");
        time = json.optLong("time");
        duration = json.optLong("duration");

        // The JSON time is in seconds, so it is scaled to milliseconds before formatting.
        timeText = DateUtils.normalizeDateString(time * 1000, "yyyy-MM-dd HH:mm");
        durationText = formatDuration(duration);
    }

    /**
     * Turns seconds into Chinese minute and hour text. Under 60 s shows as one minute, up to 59
     * minutes shows whole minutes, and longer shows hours plus any leftover minutes. For example,
     * 3725 s is 62 minutes, shown as 1 hour 2 minutes, while 3600 s shows 1 hour with no minute
     * part.
     */
    private String formatDuration(long value) {
        String duration;

        if (value < 60) {
            duration = "1分钟";
        } else {
            int minutes = (int) (value / 60);
            if (minutes < 60) {
                duration = minutes + "分钟";
            } else {
                duration = minutes / 60 + "小时";
                if (minutes % 60 > 0) {
                    duration = duration + minutes % 60 + "分钟";
                }
            }
        }

        return duration;
    }

    public double getAmount() {
        return amount;
    }

    public int getMembers() {
        return members;
    }

    public String getDurationText() {
        return durationText;
    }

    public String getSubject() {
        return subject;
    }

    public String getTimeText() {
        return timeText;
    }
}
