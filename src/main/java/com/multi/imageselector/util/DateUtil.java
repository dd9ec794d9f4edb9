/*
 * Formats millisecond timestamps as date strings in the China locale. getFileDate uses a file's
 * last-modified time and returns a fixed epoch date when the file does not exist.
 */
package com.multi.imageselector.util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    public static String formatDate(long date_time) {
        return formatTime(date_time,"yyyy-MM-dd");
    }

    public static String getFileDate(String path){
        File file = new File(path);
        if(file.exists()){
            return formatDate(file.lastModified());
        }else{
            return "1970-01-01";
        }
    }

    public static String formatTime(long date_time,String pattern) {
        // A new formatter is built on each call, so calls never share formatter state.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.CHINA);
        return format.format(new Date(date_time));
    }
}
