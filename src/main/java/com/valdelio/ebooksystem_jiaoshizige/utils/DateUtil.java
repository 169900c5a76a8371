/*
 * Date helpers built on Calendar and SimpleDateFormat.
 */
package com.valdelio.ebooksystem_jiaoshizige.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具类
 */
public class DateUtil {
    /**
     * 取得指定日期和偏移量的日期
     */
    public static Date getDateWithOffsetDay(Date date, int offDay) {
        Calendar dateNow = Calendar.getInstance();
        dateNow.setTime(date);
        // Calendar is lenient by default, so a day past month end rolls over: January 30 plus 5
        // gives February 4, and a negative offDay goes back.
        dateNow.set(Calendar.DAY_OF_MONTH, dateNow.get(Calendar.DAY_OF_MONTH) + offDay);
        return dateNow.getTime();
    }

    /**
     * 获取当前的年月日
     */
    public static String getYearMonthDay() {

        // Uses the zero-padded form year-month-day; a new formatter per call avoids sharing
        // SimpleDateFormat state.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        return formatter.format(new Date());
    }

}
