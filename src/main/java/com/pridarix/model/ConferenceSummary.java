/*
 * Parses one conference list entry from JSON into immutable fields. Schedule and open times are
 * converted from seconds to milliseconds, and an open-time label is precomputed from them.
 */
package com.pridarix.model;

import app.logging.DateUtils;

import org.json.JSONObject;

public class ConferenceSummary extends BaseModel {
    public final String confId;
    public final String owner;
    public final String ownerName;
    public final String logo;
    public final String subject;

    public final boolean privacy;
    public final float appraise;
    public final int appraiseCount;
    public final int members;
    public final int records;

    public final int state;

    public final String openTimeText;

    public final long scheduleTime;
    public final long openTime;

    public ConferenceSummary(JSONObject json) {
        confId = json.optString("confid");
        subject = json.optString("subject");
        privacy = json.optBoolean("privacy");
        state = json.optInt("state");
        int status = json.optInt("status");
        members = json.optInt("members");
        records = json.optInt("records");
        int sharings = json.optInt("sharings");
        // The rating is read as a double and narrowed to float.
        appraise = (float) json.optDouble("appraise");
        appraiseCount = json.optInt("appraise_count");
        logo = json.optString("logo");
        owner = json.optString("owner");
        ownerName = json.optString("ownername");
        // Times arrive in seconds; storing milliseconds lets subclasses and the date helpers use
        // them directly.
        scheduleTime = json.optLong("schedtime") * 1000;
        openTime = json.optLong("opentime") * 1000;
        long updateTime = json.optLong("updatetime");

        openTimeText = formatOpenTime(openTime);
    }

    /**
     * Expects milliseconds. Within the current year, the label drops the year and adds the clock
     * time as MM-dd HH:mm. Otherwise it shows only yyyy-MM-dd, so older entries lose the time of
     * day.
     */
    public static String formatOpenTime(long val) {
        String format = "yyyy-MM-dd";
        if (DateUtils.isThisYear(val)) {
            format = "MM-dd HH:mm";
        }

        return DateUtils.normalizeDateString(val, format);
    }
}
