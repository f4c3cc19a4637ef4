/*
 * Converts between epoch milliseconds and text, by default in yyyy-MM-dd HH:mm:ss form using the
 * device's default locale and time zone.
 */
package com.solrodor.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    private static final DateFormat defaultFormat
            =new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    public static long parseTime(String time){
        return parseTime(time,defaultFormat);
    }

    /**
     * Returns -1 when the text can't be parsed, after printing the stack trace, so callers must
     * check for that value.
     */
    public static long parseTime(String time,DateFormat dateFormat){
        long millis=-1L;
        try {
            Date date=dateFormat.parse(time);
            millis=date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return millis;
    }

    public static String formatTime(long time){
        return formatTime(time,defaultFormat);
    }

    public static String formatTime(long time,DateFormat dateFormat){
        String strTime;
        strTime=dateFormat.format(new Date(time));
        return strTime;
    }
}
