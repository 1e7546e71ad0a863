/*
 * Checks DateUtils conversions among date strings, milliseconds and Date, and that durations round
 * down.
 */
package com.java.common.utils;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;

public class DateUtilsTest {

    @Test
    public void formatsParsesAndConverts() {
        assertEquals("2024 年 03 月 05 日", DateUtils.formatChineseDate("2024-03-05"));
        // not yyyy-MM-dd: given back as it is
        assertEquals("05/03/2024", DateUtils.formatChineseDate("05/03/2024"));
        long day = DateUtils.formatDate("2024-03-05");
        assertEquals("2024-03-05 00:00:00", DateUtils.formatDate2DateTime(new Date(day)));
        assertEquals("2024-03-05", DateUtils.formatDate2YearMonthDay(new Date(day + 1000)));
        assertEquals("05.03.2024", DateUtils.formatDate(day, "dd.MM.yyyy"));
    }

    @Test
    public void roundsDown() {
        // 125999 ms is 125.999 s, cut to 125 s, which is 2 min 5 s.
        assertEquals("02:05", DateUtils.getTime(125999));
        assertEquals("00:00", DateUtils.getTime(-5000));
        // 6000000 ms is 100 minutes, so the minute field grows past two digits.
        assertEquals("100:00", DateUtils.getTime(6000000));
        assertEquals(0, DateUtils.formatDateToDay(1000));
        // 172799999 ms is 1 ms short of two days, so it counts as 1.
        assertEquals(1, DateUtils.formatDateToDay(172799999));
    }
}
