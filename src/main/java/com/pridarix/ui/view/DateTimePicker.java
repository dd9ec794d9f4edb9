/*
 * Builds a three-column picker of date, hour and minute wheels that do not wrap around.
 * setDateRange fills the column labels and records each label's value in valueByItem.
 * getSelectedMillis reads the selected labels back through that map into one epoch time with
 * seconds zeroed. setDateRange has to run before getSelectedMillis or setInit, since both look up
 * the filled lists; each wheel's listener prints the resulting time.
 */
package com.pridarix.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.weigan.loopview.LoopView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class DateTimePicker extends LinearLayout {

    private LoopView dateView;

    private LoopView hourView;

    private LoopView minuteView;

    /**
     * Reused as the loop cursor in setDateRange and left one day past the end afterwards; its time
     * of day is the one captured at construction, since only year, month and day are set.
     */
    private Calendar startCalendar;

    private Calendar endCalendar;

    private final ArrayList<String> dateItems = new ArrayList<>();

    private final ArrayList<String> hourItems = new ArrayList<>();

    private final ArrayList<String> minuteItems = new ArrayList<>();

    /**
     * Maps each date label to that day's epoch millis and each hour or minute label to its number;
     * the 时 and 分 suffixes keep hour and minute keys apart. It is not cleared when the range
     * changes.
     */
    private final HashMap<String, Long> valueByItem = new HashMap<>();

    public DateTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        startCalendar = Calendar.getInstance();
        endCalendar = Calendar.getInstance();
        initViews(context);
    }

    private void initViews(Context context) {
        setOrientation(HORIZONTAL);
        // The 1:2:2 weights over a sum of 5 split the row's spare width between date, hour and
        // minute.
        setWeightSum(5.0f);

        dateView = new LoopView(context);
        hourView = new LoopView(context);
        minuteView = new LoopView(context);

        dateView.setNotLoop();
        hourView.setNotLoop();
        minuteView.setNotLoop();

        dateView.setListener(new com.weigan.loopview.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                System.out.println(formatTime(getSelectedMillis(), "yyyy-MM-dd EE HH:mm:ss"));
            }
        });
        hourView.setListener(new com.weigan.loopview.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                System.out.println(formatTime(getSelectedMillis(), "yyyy-MM-dd EE HH:mm:ss"));
            }
        });
        minuteView.setListener(new com.weigan.loopview.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                System.out.println(formatTime(getSelectedMillis(), "yyyy-MM-dd EE HH:mm:ss"));
            }
        });

        // Must follow the three constructor calls, since setTextSize forwards to every wheel.
        setTextSize(18);
        addView(dateView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1.0f));
        addView(hourView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 2.0f));
        addView(minuteView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 2.0f));
    }

    private String formatTime(long timestamp, String format) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());
        return dateFormat.format(new Date(timestamp));
    }

    /**
     * Both arguments go to setTimeInMillis, so they are read as epoch milliseconds. Days are
     * listed inclusively: a start and end three days apart yield four labels.
     */
    public void setDateRange(long startSeconds, long endSeconds) {
        dateItems.clear();
        hourItems.clear();
        minuteItems.clear();

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(startSeconds);
        int sy = c.get(Calendar.YEAR);
        int sm = c.get(Calendar.MONTH);
        int sd = c.get(Calendar.DAY_OF_MONTH);
        startCalendar.set(sy, sm, sd);

        c.setTimeInMillis(endSeconds);
        int ey = c.get(Calendar.YEAR);
        int em = c.get(Calendar.MONTH);
        int ed = c.get(Calendar.DAY_OF_MONTH);
        endCalendar.set(ey, em, ed);

        while (startCalendar.getTimeInMillis() <= endCalendar.getTimeInMillis()) {
            String date = formatTime(startCalendar.getTimeInMillis(), "yyyy-MM-dd EE");
            valueByItem.put(date, startCalendar.getTimeInMillis());
            dateItems.add(date);
            startCalendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        for (int i = 0; i < 24; i++) {
            String value;
            // Values below 10 get a leading zero, e.g. 5 becomes 05时, mapped back to 5.
            if (i < 10) {
                value = String.format(Locale.getDefault(), "0%d时", i);
            } else {
                value = String.format(Locale.getDefault(), "%d时", i);
            }
            hourItems.add(value);
            valueByItem.put(value, (long) i);
        }
        for (int i = 0; i < 60; i++) {
            String value;
            if (i < 10) {
                value = String.format(Locale.getDefault(), "0%d分", i);
            } else {
                value = String.format(Locale.getDefault(), "%d分", i);
            }
            minuteItems.add(value);
            valueByItem.put(value, (long) i);
        }

        dateView.setItems(dateItems);
        hourView.setItems(hourItems);
        minuteView.setItems(minuteItems);
    }

    /**
     * 获取选中时间的毫秒数
     */
    public long getSelectedMillis() {
        // Starts from the selected day's stored millis, then overwrites hour and minute with the
        // mapped numbers and zeroes seconds and milliseconds, so the stored time of day does not
        // leak through.
        Calendar c = Calendar.getInstance();
        String selectedDate = dateItems.get(dateView.getSelectedItem());
        c.setTimeInMillis(valueByItem.get(selectedDate));

        String selectedHour = hourItems.get(hourView.getSelectedItem());
        c.set(Calendar.HOUR_OF_DAY, valueByItem.get(selectedHour).intValue());

        String selectedMinute = minuteItems.get(minuteView.getSelectedItem());
        c.set(Calendar.MINUTE, valueByItem.get(selectedMinute).intValue());

        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }


    /**
     * The argument is read as milliseconds. A date outside the current range leaves the date wheel
     * as it is; hour and minute serve directly as positions because their lists run from 0 in
     * steps of one.
     */
    public void setInit(long timeSeconds) {
        int index = -1;
        String dateStr = formatTime(timeSeconds, "yyyy-MM-dd EE");
        for (int i = 0; i < dateItems.size(); i++) {
            if (TextUtils.equals(dateItems.get(i), dateStr)) {
                index = i;
                break;
            }
        }

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeSeconds);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        if (index >= 0) {
            dateView.setInitPosition(index);
        }
        hourView.setInitPosition(hour);
        minuteView.setInitPosition(minute);
    }


    public void setTextSize(float size) {
        dateView.setTextSize(size);
        hourView.setTextSize(size);
        minuteView.setTextSize(size);
    }
}
