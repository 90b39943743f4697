/*
 * Date rules that turn string fields into the earliest and latest dates to offer. getStartDate
 * counts forward from today by an advance-booking number of days, and adds one more day when
 * flash_shipping is 1 and the current time has passed buy_in_advance_time. With day_type 1 it
 * skips weekend days, and it never returns a date before start. getEndDate caches end plus one
 * day.
 */
package cc.privarel.travel.models;

import cc.privarel.travel.util.DateHelper;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HTDateRule implements Serializable {

    public String start;
    public String end;
    public String close_dates;
    public String day_type;
    public String need_tour_date;
    public String buy_in_advance;
    public String flash_shipping;
    public String buy_in_advance_time;
    public List<HTTourOperation> operations;

    private Date startDate;
    private Date endDate;

    public Date getStartDate() {
        // startDate is parsed once and cached. The returned value is still recomputed on every
        // call, because it depends on the current time.
        if (startDate == null) {
            startDate = DateHelper.stringToDate(start);
        }

        // A default lead of 2 days applies when buy_in_advance has no leading digits. Example:
        // "3d" gives 3.
        int bias = 2;
        Date today = new Date();
        Date comparisonDate = today;
        Pattern p = Pattern.compile("^\\d+");
        Matcher m = p.matcher(buy_in_advance);
        if (m.find()) {
            bias = Integer.valueOf(m.group());
        }

        String todayTimeStr = DateHelper.getDateFormat("HH:mm:ss").format(today);

        // flash_shipping must hold an integer; surrounding spaces are trimmed first.
        int ff = Integer.valueOf(flash_shipping.trim());
        // The cutoff is compared as text, which orders zero-padded HH:mm:ss strings correctly.
        // With a cutoff of "15:00:00", a current time of "16:30:00" compares greater and adds a
        // day.
        if (ff == 1 && (todayTimeStr.compareToIgnoreCase(buy_in_advance_time) >= 0)) {
            bias++;
        }

        Calendar calendar = DateHelper.getCalendar();
        calendar.setTime(comparisonDate);
        // Each pass steps one day, and with day_type 1 any weekend day it lands on is stepped
        // past. Example: starting on a Thursday with bias 2, the first pass reaches Friday and the
        // second lands on Saturday and moves on to Monday.
        for (int i = 0; i < bias; i++) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            if (Integer.valueOf(day_type) == 1) {
                // skip weekend days (DateHelper numbers them 6 and 7)
                int dayOfWeek = DateHelper.dayOfWeek(calendar);
                while (dayOfWeek == 6 || dayOfWeek == 7) {
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                    comparisonDate = calendar.getTime();
                    dayOfWeek = DateHelper.dayOfWeek(calendar);
                }
            }
            comparisonDate = calendar.getTime();
        }

        // If the rule has not opened yet, the lead-time date is raised to start.
        if (comparisonDate.before(startDate)) {
            comparisonDate = startDate;
        }

        // The result round-trips through DateHelper's string form, so it keeps only what that
        // format holds.
        String returnStartDateStr = DateHelper.dateToString(comparisonDate);

        return DateHelper.stringToDate(returnStartDateStr);
    }

    public Date getEndDate() {
        // endDate is computed on the first call and cached, so later changes to end are not seen.
        if (endDate == null) {
            endDate = DateHelper.stringToDate(end);
            Calendar calendar = DateHelper.getCalendar();
            calendar.setTime(endDate);
            calendar.add(Calendar.DAY_OF_MONTH, 1);//最后一天，可以展示
            endDate = calendar.getTime();
        }
        return endDate;
    }

    public boolean isNeedTourDate() {
        // Only the exact string "1" counts as true; a null value gives false.
        return need_tour_date != null && need_tour_date.equals("1");
    }
}
