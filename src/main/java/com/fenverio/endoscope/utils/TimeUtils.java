/*
 * Time formatting for file names and the record timer.
 */
package com.fenverio.endoscope.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {
    public static final String DEFAULT_DATE_FORMAT2 = "yyyyMMdd_HHmmss";
    public static final String RECORD_DATE_FORMAT = "HH:mm:ss";

    public static String getTime(long timeInMillis, String format) {
        // A new SimpleDateFormat on each call, since that class is not safe to share between
        // threads. Locale.US keeps ASCII digits whatever the phone's language, and the default
        // time zone applies.
        return new SimpleDateFormat(format, Locale.US).format(new Date(timeInMillis));
    }

    public static String getCurrentTimeInString(String format) {
        return getTime(System.currentTimeMillis(), format);
    }
}
