package com.briderel.payment.sdk.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats the current time with a fixed pattern, building a new SimpleDateFormat on each call so
 * no formatter is shared; f11 and f12 both return "HHmmss", and fullDay uses a two-digit year.
 */
public class FormatUtils {

    public static String f11() {
        return format("HHmmss");
    }

    public static String f12() {
        return format("HHmmss");
    }

    public static String f13() {
        return format("MMdd");
    }

    public static String year() {
        return format("yyyy");
    }

    public static String fullDay() {
        return format("yyMMdd");
    }

    public static String format(String pattern) {
        DateFormat format = new SimpleDateFormat(pattern);
        return format.format(new Date());
    }

}
