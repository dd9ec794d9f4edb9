package app.logging;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date and duration texts. Times are milliseconds since the epoch in the default time zone;
 * durations are seconds.
 */
public class DateUtils {

    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    public static String formatDate(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    public static String normalizeDateString(long timeMillis, String pattern) {
        return formatDate(new Date(timeMillis), pattern);
    }

    public static String getCurrentTime(String pattern) {
        return normalizeDateString(System.currentTimeMillis(), pattern);
    }

    /** "yyyy-MM-dd HH:mm". */
    public static String formatDateTime(long timeMillis) {
        return normalizeDateString(timeMillis, "yyyy-MM-dd HH:mm");
    }

    /** "HH:mm". */
    public static String formatTime(long timeMillis) {
        return normalizeDateString(timeMillis, "HH:mm");
    }

    /**
     * Today "HH:mm", yesterday "昨天", earlier this year "MM-dd", otherwise "yyyy-MM-dd".
     */
    public static String formatSmartDate(long timeMillis) {
        if (isToday(timeMillis)) {
            return formatTime(timeMillis);
        } else if (isYesterday(timeMillis)) {
            return "昨天";
        } else if (isThisYear(timeMillis)) {
            return normalizeDateString(timeMillis, "MM-dd");
        }
        return normalizeDateString(timeMillis, "yyyy-MM-dd");
    }

    /**
     * Today "HH:mm", yesterday "昨天 HH:mm", earlier this year "MM-dd HH:mm", otherwise
     * "yyyy-MM-dd HH:mm".
     */
    public static String getRelativeDayTime(long timeMillis) {
        if (isToday(timeMillis)) {
            return formatTime(timeMillis);
        } else if (isYesterday(timeMillis)) {
            return "昨天 " + formatTime(timeMillis);
        } else if (isThisYear(timeMillis)) {
            return normalizeDateString(timeMillis, "MM-dd HH:mm");
        }
        return formatDateTime(timeMillis);
    }

    /**
     * "刚刚" under a minute, then "N分钟前", "N小时前", "N天前" up to a week, then the date.
     */
    public static String getTimeAgo(long timeMillis) {
        long diff = System.currentTimeMillis() - timeMillis;
        if (diff < MINUTE) {
            return "刚刚";
        } else if (diff < HOUR) {
            return (diff / MINUTE) + "分钟前";
        } else if (diff < DAY) {
            return (diff / HOUR) + "小时前";
        } else if (diff < 7 * DAY) {
            return (diff / DAY) + "天前";
        }
        return normalizeDateString(timeMillis, "yyyy-MM-dd");
    }

    /**
     * Seconds as a clock: "HH:mm:ss" when there are hours or showHours is set, else "mm:ss".
     */
    public static String formatDurationClock(long seconds, boolean showHours) {
        if (seconds < 0) {
            seconds = 0;
        }
        long h = seconds / 3600;
        long m = seconds % 3600 / 60;
        long s = seconds % 60;
        if (h > 0 || showHours) {
            return String.format(Locale.US, "%02d:%02d:%02d", h, m, s);
        }
        return String.format(Locale.US, "%02d:%02d", m, s);
    }

    /**
     * Seconds in words: "N小时M分钟", with "S秒" appended when withSeconds is set. Hours or
     * minutes that are zero are left out ("5分钟", "2小时").
     */
    public static String formatDuration(long seconds, boolean withSeconds) {
        long h = seconds / 3600;
        long m = seconds % 3600 / 60;
        long s = seconds % 60;
        StringBuilder sb = new StringBuilder();
        if (h > 0) {
            sb.append(h).append("小时");
        }
        if (m > 0) {
            sb.append(m).append("分钟");
        }
        if (withSeconds && s > 0) {
            sb.append(s).append("秒");
        }
        if (sb.length() == 0) {
            sb.append(withSeconds ? "0秒" : "0分钟");
        }
        return sb.toString();
    }

    public static boolean isToday(long timeMillis) {
        return isSameDay(timeMillis, 0);
    }

    public static boolean isTomorrow(long timeMillis) {
        return isSameDay(timeMillis, 1);
    }

    public static boolean isYesterday(long timeMillis) {
        return isSameDay(timeMillis, -1);
    }

    public static boolean isThisYear(long timeMillis) {
        Calendar now = Calendar.getInstance();
        Calendar other = calendarOf(timeMillis);
        return now.get(Calendar.YEAR) == other.get(Calendar.YEAR);
    }

    /**
     * True when the time falls in the current calendar week (the locale's first day of week).
     */
    public static boolean isThisWeek(long timeMillis) {
        Calendar start = Calendar.getInstance();
        clearTime(start);
        start.set(Calendar.DAY_OF_WEEK, start.getFirstDayOfWeek());
        if (start.getTimeInMillis() > System.currentTimeMillis()) {
            start.add(Calendar.DAY_OF_MONTH, -7);
        }
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.DAY_OF_MONTH, 7);
        return timeMillis >= start.getTimeInMillis() && timeMillis < end.getTimeInMillis();
    }

    /**
     * 0 = Sunday ... 6 = Saturday.
     */
    public static int getDayOfWeek(long timeMillis) {
        return calendarOf(timeMillis).get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
    }

    private static boolean isSameDay(long timeMillis, int dayOffset) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, dayOffset);
        Calendar other = calendarOf(timeMillis);
        return day.get(Calendar.YEAR) == other.get(Calendar.YEAR)
                && day.get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR);
    }

    private static Calendar calendarOf(long timeMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        return calendar;
    }

    private static void clearTime(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }
}
