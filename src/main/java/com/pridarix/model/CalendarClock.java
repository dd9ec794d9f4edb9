/*
 * Wraps a default-locale Calendar so that a millisecond timestamp can be stored and read back,
 * with the setter overwriting the time in place.
 */
package com.pridarix.model;

import java.util.Calendar;
import java.util.Locale;

public class CalendarClock {
    private Calendar calendar;

    public CalendarClock(long time) {
        calendar = Calendar.getInstance(Locale.getDefault());
        calendar.setTimeInMillis(time);
    }

    public long getTimeInMillis() {
        return calendar.getTimeInMillis();
    }

    public void setTimeInMillis(long time) {
        calendar.setTimeInMillis(time);
    }
}
