/*
 * Holds one chat-list entry whose timestamp, given in seconds, is turned into display text at
 * construction; the unread count stays mutable.
 */
package com.pridarix.model;

import app.logging.DateUtils;

public class ChatMessage {
    public final String name;
    public final String content;
    public final String timeText;
    public int unread;

    public ChatMessage(String uname, String text, long sec, int num) {
        name = uname;
        content = text;

        timeText = formatTime(sec * 1000);
        unread = num;
    }

    /**
     * Picks the coarsest format that still fits: clock time for today, a yesterday prefix with
     * clock time, month and day within this year, otherwise the full date.
     */
    private String formatTime(long ms) {
        String format;
        String timeText;

        if (DateUtils.isToday(ms)) {
            format = "HH:mm";
        } else if (DateUtils.isYesterday(ms)) {
            format = "昨天 HH:mm";
        } else if (DateUtils.isThisYear(ms)) {
            format = "MM月dd日";
        } else {
            format = "yyyy年MM月dd日";
        }

        timeText = DateUtils.normalizeDateString(ms, format);

        return timeText;
    }
}
