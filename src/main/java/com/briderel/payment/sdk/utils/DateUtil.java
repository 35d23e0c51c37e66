/*
 * Formats and parses dates through a set of shared static SimpleDateFormat instances and shifts
 * times by a number of seconds. date2TimeString and timeString2Date lock on the formatter they are
 * given, so concurrent callers that go through them never use one instance at the same moment. The
 * offset helpers start from either the current time or a parsed time string, add seconds on a
 * Calendar, and format or return the result.
 */
package com.briderel.payment.sdk.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * 日期格式工具。SimpleDateFormat 不是线程安全的，本类方法使用传入的格式化器时在其上同步
 */
public class DateUtil {
    /**
     * These instances are shared by every caller; calling format or parse on them directly skips
     * the lock that the helper methods take.
     */
    public final static SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public final static SimpleDateFormat datetimeFormats = new SimpleDateFormat("yyyyMMddHHmmss");

    public final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    public final static SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy/MM/dd");
    public final static SimpleDateFormat dateFormats = new SimpleDateFormat("yyyyMMdd");

    public final static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    public final static SimpleDateFormat timeFormats = new SimpleDateFormat("HHmmss");
    public final static SimpleDateFormat timeFormat2 = new SimpleDateFormat("HH:mm");
    public final static SimpleDateFormat timeFormat2s = new SimpleDateFormat("HHmm");
    public final static SimpleDateFormat mtimeFormats = new SimpleDateFormat("HHmmssSSS");

    /**
     * 日历
     *
     * @return
     */
    public static Calendar calendar() {
        // Uses the Chinese locale with Monday as the first day of the week; that affects only
        // week-based fields, not the second offsets added elsewhere.
        Calendar cal = GregorianCalendar.getInstance(Locale.CHINESE);
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        return cal;
    }

    /**
     * 获取n秒后的时间字符串
     *
     * @param timeFormat
     * @param nextTime
     * @return
     */
    public static String getTimeString(final SimpleDateFormat timeFormat, int nextTime) {
        // Uses the default-locale calendar; a negative nextTime moves the time backward.
        Calendar laterTime = Calendar.getInstance();
        laterTime.add(Calendar.SECOND, nextTime);
        return date2TimeString(timeFormat, laterTime.getTime());
    }

    /**
     * 获取n秒后的时间
     *
     * @param nextTime
     * @return
     */
    public static Date getDateTime(int nextTime) {
        Calendar calendar = calendar();
        calendar.setTime(new Date());
        calendar.add(Calendar.SECOND, nextTime);
        return calendar.getTime();
    }

    /**
     * 获取n秒后的时间字符串（源时间字符串指定格式）
     *
     * @param srcTime
     * @param srcTimeFormat
     * @param dstTimeFormat
     * @param nextTime
     * @return
     * @throws ParseException
     */
    public static String formatTime(String srcTime, final SimpleDateFormat srcTimeFormat,
                                    final SimpleDateFormat dstTimeFormat, int nextTime) throws ParseException {
        Calendar calendar = calendar();
        // Parse, shift, then format. For example, "235959" with timeFormats and 2 seconds is read
        // as 23:59:59 on the formatter's base date and becomes "000001". Text that cannot be
        // parsed throws ParseException.
        calendar.setTime(timeString2Date(srcTimeFormat, srcTime));
        calendar.add(Calendar.SECOND, nextTime);
        return date2TimeString(dstTimeFormat, calendar.getTime());
    }

    public static String date2TimeString(final SimpleDateFormat timeFormat, Date date) {
        synchronized (timeFormat) {
            return timeFormat.format(date);
        }
    }

    public static Date timeString2Date(final SimpleDateFormat timeFormat, String dateTime) throws ParseException {
        synchronized (timeFormat) {
            return timeFormat.parse(dateTime);
        }
    }

}
