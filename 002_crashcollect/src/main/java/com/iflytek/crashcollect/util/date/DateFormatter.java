/*
 * Formats and parses times with a new US-locale SimpleDateFormat on every call, so no formatter is
 * shared between threads; the default time zone applies.
 */
package com.iflytek.crashcollect.util.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatter {

    public static String format(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    public static String format(long millis, String pattern) {
        return format(new Date(millis), pattern);
    }

    /** Throws IllegalArgumentException for a time that doesn't fit the pattern. */
    public static long parseTime(String time, String pattern) {
        try {
            // parse may stop before the end of the text, so characters left over after a match are
            // ignored rather than rejected.
            return new SimpleDateFormat(pattern, Locale.US).parse(time).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
