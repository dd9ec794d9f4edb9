/*
 * Extends a conference summary with calendar labels for its schedule time: month text,
 * day-of-month text and a day label.
 */
package com.pridarix.model;

import app.logging.DateUtils;

import org.json.JSONObject;

public class WeekdaySummary extends ConferenceSummary {
    private static final String[] weekdayNames = {
            "星期日",
            "星期一",
            "星期二",
            "星期三",
            "星期四",
            "星期五",
            "星期六"
    };

    public final String monthText;
    public final String dayText;
    public final String dayLabel;

    public WeekdaySummary(JSONObject json) {
        super(json);
        monthText = DateUtils.normalizeDateString(scheduleTime, "MM月");
        dayText = DateUtils.normalizeDateString(scheduleTime, "dd");

        // Today and tomorrow get their own words. Any other day indexes the Sunday-first name
        // table, so getDayOfWeek must return 0 to 6.
        if (DateUtils.isToday(scheduleTime)) {
            dayLabel = "今天";
        } else if (DateUtils.isTomorrow(scheduleTime)) {
            dayLabel = "明天";
        } else {
            dayLabel = weekdayNames[DateUtils.getDayOfWeek(scheduleTime)];
        }
    }
}
