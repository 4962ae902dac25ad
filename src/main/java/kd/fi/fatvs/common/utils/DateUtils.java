/*
 * Computes day and month boundaries in the default time zone. Each boundary method truncates its
 * date to midnight with dayStart, then moves by calendar fields, and end-of-period values are one
 * millisecond before the next period starts. The comparison helpers read year and month through a
 * fresh Calendar on each call. One method counts whole days from a date given as Date.toString()
 * text up to today.
 */
package kd.fi.fatvs.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * 日期工具：月初月末、某天的开始和结束、同年同月判断。
 */
public final class DateUtils {

    private DateUtils() {
    }

    /** 当月（加 offset 个月）第一天 00:00:00.000 */
    public static Date getFirstMonthDay(Date date, int offset) {
        Calendar calendar = dayStart(date);
        // Moving the month before setting day 1 is fine because day 1 exists in every month: 31
        // March with offset -1 clamps to the end of February and then becomes 1 February.
        calendar.add(Calendar.MONTH, offset);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    /** 当月（加 offset 个月）最后一天 23:59:59.999 */
    public static Date getLastMonthDay(Date date, int offset) {
        Calendar calendar = dayStart(date);
        // Day 1 is set before adding months so the roll never clamps. From 31 January with offset
        // 0 it goes to 1 February, and one millisecond back gives 31 January 23:59:59.999.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, offset + 1);
        calendar.add(Calendar.MILLISECOND, -1);
        return calendar.getTime();
    }

    /** days 天前那一天的 00:00:00.000 */
    public static Date getFirstDayTime(Date date, int days) {
        Calendar calendar = dayStart(date);
        // A negative days value moves forward, so -1 gives tomorrow at midnight.
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        return calendar.getTime();
    }

    /** days 天前那一天的 23:59:59.999 */
    public static Date getLastDayTime(Date date, int days) {
        Calendar calendar = dayStart(date);
        // Steps to the midnight after the target day and then back one millisecond, so days 0
        // gives today at 23:59:59.999.
        calendar.add(Calendar.DAY_OF_MONTH, 1 - days);
        calendar.add(Calendar.MILLISECOND, -1);
        return calendar.getTime();
    }

    /** 开始日期取当天 00:00:00.000，结束日期取当天 23:59:59.999 */
    public static Date getDataFormat(Date date, boolean begin) {
        // Both branches pass 0 days, so the result always stays on the given date.
        return begin ? getFirstDayTime(date, 0) : getLastDayTime(date, 0);
    }

    public static boolean isSameYear(Date first, Date second) {
        // Compares years only, so dates in different months of the same year still match.
        return get(first, Calendar.YEAR) == get(second, Calendar.YEAR);
    }

    public static boolean isThisMonth(long millis) {
        return isThisMonth(new Date(millis));
    }

    public static boolean isThisMonth(Date date) {
        Date now = new Date();
        // The null check comes first, so null returns false before any Calendar is touched. The
        // year is compared too, because MONTH alone would match the same month of another year.
        return date != null && isSameYear(date, now) && get(date, Calendar.MONTH) == get(now, Calendar.MONTH);
    }

    /**
     * 自某日（Date.toString() 的文本）起到今天的天数。
     */
    public static String getDaysOfYear(String dateText) {
        try {
            // The pattern with Locale.US matches the English day and month names and the zone
            // abbreviation that Date.toString() writes.
            Date date = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(dateText);
            // Both ends are truncated to midnight before subtracting, so the time of day does not
            // matter, and a date after today gives a negative count.
            long days = TimeUnit.MILLISECONDS.toDays(dayStart(new Date()).getTimeInMillis() - dayStart(date).getTimeInMillis());
            return String.valueOf(days);
        } catch (ParseException e) {
            // Text that cannot be parsed becomes an unchecked exception whose message is that
            // text.
            throw new IllegalArgumentException(dateText, e);
        }
    }

    private static int get(Date date, int field) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(field);
    }

    /**
     * Shared truncation to 00:00:00.000 in the default zone; each call returns a new Calendar that
     * the caller may change.
     */
    private static Calendar dayStart(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
