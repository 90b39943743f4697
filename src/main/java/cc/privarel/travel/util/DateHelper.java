/*
 * Parses and formats dates through one shared calendar fixed to the GMT+8 zone. DateFormat objects
 * are cached per pattern string and bound to that calendar, so every format and parse uses that
 * zone. Day-shift helpers build their own default-zone Calendar and add days through lenient field
 * roll-over.
 */
package cc.privarel.travel.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class DateHelper {
    private static Calendar calendar;
    private static String gmt8TimeZoneStr = "GMT+8:00";
    private static Map<String, DateFormat> dateFormatMap = new HashMap<String, DateFormat>();

    public static Calendar getCalendar() {
        // The calendar is created once and reset to the current time on every call. Anyone who
        // changes the returned object also changes the calendar bound to the cached formats.
        if (calendar == null) {
            calendar = Calendar.getInstance(TimeZone.getTimeZone(gmt8TimeZoneStr));
        }
        calendar.setTime( new Date() );

        return calendar;
    }

    public static Date date() {
        return getCalendar().getTime();
    }

    public static DateFormat getDateFormat() {
        return getDateFormat("yyyy-MM-dd");
    }

    public static DateFormat getDateTimeFormat() {
        return getDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    public static DateFormat getTimeFormat() {
        return getDateFormat("HH:mm:ss");
    }

    public static DateFormat getDateFormat(String formatStyle) {
        // The first request for a pattern creates and caches a formatter, and later requests with
        // the same string reuse that same object.
        if (null == dateFormatMap.get(formatStyle)) {
            DateFormat df = new SimpleDateFormat(formatStyle);
            df.setCalendar(getCalendar());

            dateFormatMap.put(formatStyle, df);
        }
        return dateFormatMap.get(formatStyle);
    }

    public static Date stringToDate(String dateStr) {
        Date date = null;
        try {
            // Returns null when the text does not match yyyy-MM-dd.
            date = getDateFormat().parse(dateStr);
        } catch (ParseException e) {
        }
        return date;
    }

    public static int dayOfWeek(Calendar calendar) {
        int weekday = calendar.get(Calendar.DAY_OF_WEEK);

        // 换算为星期一为1，……，星期天为7
        if ((--weekday) <= 0) {
            weekday += 7;
        }
        return weekday;
    }

    public static String formatDate(String dateStr) {
        String s = null;
        try {
            // Round-trips through yyyy-MM-dd and returns null on parse failure.
            s = dateToString(getDateFormat().parse(dateStr));
        } catch (ParseException e) {
        }
        return s;
    }

    public static String dateToString(Date date) {
        return getDateFormat().format(date);
    }
    public static String dateChange(Date date, int changeDay) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);

        int day = c.get(Calendar.DATE);
        // Lenient calendars roll overflow into the next month. Day 30 plus 5 in a 31-day month
        // becomes day 4 of the next month, and a negative changeDay moves backwards.
        c.set(Calendar.DATE, day + changeDay);
       // The formatter is bound to the GMT+8 calendar while c uses the default zone, so the
       // printed day can differ near midnight.
       return getDateFormat("yyyy/MM/dd").format(c.getTime());

    }

    public static Date dateChangeBackDate(Date date, int changeDay) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);

        int day = c.get(Calendar.DATE);
        c.set(Calendar.DATE, day + changeDay);
        return  c.getTime();
    }
}
