/*
 * Checks how the model classes turn raw values from the server into the texts the lists show: call
 * durations and times, chat message times relative to today, schedule day labels, conference open
 * times and playback clocks. The helpers build calendars in the default time zone and turn them
 * into epoch seconds, so each expected text is in local time. Tests that depend on today's date
 * build their dates from the current day and work out their expected text from that same day.
 */
package com.pridarix.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The date and duration texts that the lists show. */
@RunWith(RobolectricTestRunner.class)
public class ListTextTest {

    /** Today shifted by days, at hh:mm, in the default time zone. */
    private static Calendar day(int days, int hh, int mm) {
        // Starts from the current moment, so results depend on the day the test runs; seconds and
        // milliseconds are zeroed so the minute shown is exactly mm.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.HOUR_OF_DAY, hh);
        c.set(Calendar.MINUTE, mm);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private static Calendar date(int y, int m, int d, int hh, int mm) {
        Calendar c = Calendar.getInstance();
        // clear() drops the current time, so the unset seconds and milliseconds are zero; m is
        // 1-based while Calendar months are 0-based, so date(2021, 3, 5, ...) sets March.
        c.clear();
        c.set(y, m - 1, d, hh, mm);
        return c;
    }

    private static long secs(Calendar c) {
        // Integer division gives whole epoch seconds; the calendars built here have zero
        // milliseconds, so nothing is lost.
        return c.getTimeInMillis() / 1000;
    }

    private static String callDuration(long seconds) throws Exception {
        // The record gets a JSON object holding only "duration" in seconds.
        return new CallRecord(new JSONObject().put("duration", seconds)).getDurationText();
    }

    @Test
    public void callUnderAMinuteCountsAsOneMinute() throws Exception {
        // 30 seconds shows as one minute rather than zero.
        assertEquals("1分钟", callDuration(30));
    }

    @Test
    public void callMinutesAreTruncated() throws Exception {
        // 179 s is 2 min 59 s and shows 2 minutes, so past the first minute the leftover seconds
        // are dropped.
        assertEquals("2分钟", callDuration(179));
    }

    @Test
    public void callOfAnHourOrMoreShowsHoursAndMinutes() throws Exception {
        // 3725 = 3600 + 120 + 5 gives 1 hour 2 minutes with the 5 s dropped; 7200 is exactly 2
        // hours, and the minute part is left out when it is zero.
        assertEquals("1小时2分钟", callDuration(3725));
        assertEquals("2小时", callDuration(7200));
    }

    @Test
    public void callTimeShowsDateAndMinutes() throws Exception {
        CallRecord r = new CallRecord(new JSONObject().put("time", secs(date(2021, 3, 5, 14, 7))));
        assertEquals("2021-03-05 14:07", r.getTimeText());
    }

    private static String messageTime(Calendar c) {
        // Only the third argument, epoch seconds, changes between these tests.
        return new ChatMessage("n", "t", secs(c), 0).timeText;
    }

    @Test
    public void messageOfTodayShowsTimeOnly() {
        assertEquals("09:05", messageTime(day(0, 9, 5)));
    }

    @Test
    public void messageOfYesterdayIsMarkedYesterday() {
        assertEquals("昨天 23:40", messageTime(day(-1, 23, 40)));
    }

    @Test
    public void messageOfEarlierThisYearShowsMonthAndDay() {
        // Skipped on 1 and 2 January, when 1 January would be today or yesterday and get those
        // labels instead.
        assumeTrue(Calendar.getInstance().get(Calendar.DAY_OF_YEAR) > 2);
        int year = Calendar.getInstance().get(Calendar.YEAR);
        assertEquals("01月01日", messageTime(date(year, 1, 1, 8, 0)));
    }

    @Test
    public void messageOfAnotherYearShowsFullDate() {
        // A year other than the current one adds the year to the text.
        assertEquals("2019年11月30日", messageTime(date(2019, 11, 30, 8, 0)));
    }

    private static WeekdaySummary schedule(Calendar c) throws Exception {
        // The summary reads "schedtime" as epoch seconds.
        return new WeekdaySummary(new JSONObject().put("schedtime", secs(c)));
    }

    @Test
    public void scheduleOfTodayAndTomorrowIsNamedSo() throws Exception {
        assertEquals("今天", schedule(day(0, 20, 0)).dayLabel);
        assertEquals("明天", schedule(day(1, 8, 0)).dayLabel);
    }

    @Test
    public void laterScheduleShowsWeekdayMonthAndDay() throws Exception {
        // A day well past tomorrow gets a weekday name, a month text and a two-digit day.
        WeekdaySummary s = schedule(date(2030, 7, 4, 10, 0));   // a Thursday
        assertEquals("星期四", s.dayLabel);
        assertEquals("07月", s.monthText);
        assertEquals("04", s.dayText);
    }

    @Test
    public void openTimeOfThisYearShowsDayAndTime() {
        Calendar c = day(0, 9, 30);
        // The expected text comes from the same calendar, so the test holds on any day; month + 1
        // turns the 0-based Calendar month into the shown month.
        String expected = String.format("%02d-%02d 09:30", c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
        // Unlike the other inputs here, formatOpenTime takes milliseconds.
        assertEquals(expected, ConferenceSummary.formatOpenTime(c.getTimeInMillis()));
    }

    @Test
    public void openTimeOfAnotherYearShowsDateOnly() {
        assertEquals("2019-11-30", ConferenceSummary.formatOpenTime(date(2019, 11, 30, 9, 30).getTimeInMillis()));
    }

    @Test
    public void playbackDurationIsAClockOfWholeSeconds() throws Exception {
        // Here duration is in milliseconds: 90500 ms is 90.5 s and shows 01:30 with the half
        // second dropped; 3661000 ms is 1 h 1 min 1 s, and the hour field is added.
        assertEquals("01:30", new OpusEntity(new JSONObject().put("duration", 90500)).durationText);
        assertEquals("01:01:01", new OpusEntity(new JSONObject().put("duration", 3661000)).durationText);
    }
}
