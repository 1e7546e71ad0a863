/*
 * Formats and parses dates through three shared static patterns: date-time, date only, and a
 * Chinese year-month-day form. Parsing always uses the date-only pattern. The remaining helpers
 * turn millisecond counts into whole days or a minutes:seconds string.
 */
package com.java.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * DateFormat
 */

public class DateUtils {

    public static SimpleDateFormat formattime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
    public static SimpleDateFormat chineseFormat = new SimpleDateFormat("yyyy 年 MM 月 dd 日");

    public static String formatDate2DateTime() {
        return formattime.format(new Date());
    }

    /**
     * 转换一个日期格式 yyyy-MM-dd -> yyyy年MM月dd日
     *
     * @param dateStr
     * @return
     */
    public static String formatChineseDate(String dateStr) {
        try {
            // The date is parsed with the date-only pattern and re-rendered with the Chinese one;
            // input that fails to parse is returned unchanged.
            return chineseFormat.format(format.parse(dateStr));
        } catch (ParseException e) {
            return dateStr;
        }
    }



    public static String formatDate2DateTime(Date date) {
        return formattime.format(date);
    }

    public static String formatDate2YearMonthDay() {
        return format.format(new Date());
    }

    public static String formatDate2YearMonthDay(Date date) {
        return format.format(date);
    }

    public static String formatDate(Long l, String pattern) {
        // A new formatter is built on each call from the caller's pattern, and the long is read as
        // epoch milliseconds.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.format(new Date(l));
    }

    /**
     * 去除时分秒
     *
     * @param dateStr
     * @return
     */
    public static long formatDate(String dateStr) {
        Date date = null;
        try {
            // Parsing with the date-only pattern drops any time of day, giving midnight of that
            // day in the default time zone.
            date = format.parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date.getTime();
    }

    /**
     * 日期格式化到天,并返回
     *
     * @param time
     * @return
     */
    public static long formatDateToDay(long time) {
        long day = 0;

        // Times of 1000 ms or less give 0; otherwise days are counted by truncating division, e.g.
        // 90000000 ms gives 1.
        if (time > 1000L) {
            day = time / 1000L / 60 / 60 / 24;
        }

        return day;
    }


    /***
     * 粗略进行转换
     * @param time 单位毫秒
     * @return
     */
    public static String getTime(int time) {

        // Example: 125000 ms gives min 2 and sec (125000 - 120000) / 1000 = 5, so "02:05".
        int min = (int) (time / 1000 / 60.00f);

        int sec = (time - min * 60 * 1000) / 1000;

        // Any negative input clamps both parts to zero, so the result is "00:00".
        if (min < 0)
            min = 0;

        if (sec < 0)
            sec = 0;

        // Each part is zero-padded to two digits, and minutes above 99 keep all their digits.
        String minText = min + "";
        if (min < 10)
            minText = "0" + min;
        String secText = sec + "";
        if (sec < 10)
            secText = "0" + sec;
        return minText + ":" + secText;
    }

}
