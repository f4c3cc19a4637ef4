package com.solrodor.util;

import java.text.DateFormat;
import java.util.Date;

public class TimeUtils {

    public static String millis2String(long millis, DateFormat format) {
        return format.format(new Date(millis));
    }
}
