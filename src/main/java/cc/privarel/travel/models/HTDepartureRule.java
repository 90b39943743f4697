/*
 * Describes when a product's departure point can be used: an optional inclusive date window and a
 * weekday list, plus pickup point, plan, code, time and status. isMatchDate checks a date against
 * both, reading the window through Dates that are parsed lazily and cached.
 */
package cc.privarel.travel.models;

import cc.privarel.travel.util.DateHelper;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

// 产品指定出发点的信息，如上车点和时间等，以及「有效日期」和「附加限制」
public class HTDepartureRule implements Serializable {
    public String valid_region; // 0 全部；其他 自定义日期
    public String from_date;
    public String to_date;
    public String additional_limit;

    public HTDeparture departure; // 出发点信息

    public String departure_plan_id; // 出发方案id
    public String departure_code; // 出发编码
    public String time; // 出发时间
    public String status; // 状态

    public String product_id;

    /**
     * Drops the seconds for display, e.g. 08:30:00 becomes 08:30; a null time or exactly 00:00:00
     * gives an empty string.
     */
    public String getFormatTime() {
        if (time != null && !time.equals("00:00:00")) {
            return time.substring(0, 5);
        } else {
            return "";
        }
    }

    public String getSummary() {
        return departure.departure_point + " " + getFormatTime();
    }

    private Date fromDate;

    /**
     * Parsed on the first call and then cached, so later changes to from_date are not seen;
     * getToDate works the same way.
     */
    public Date getFromDate() {
        if (fromDate == null) {
            fromDate = DateHelper.stringToDate(from_date);
        }
        return fromDate;
    }

    private Date toDate;

    public Date getToDate() {
        if (toDate == null) {
            toDate = DateHelper.stringToDate(to_date);
        }
        return toDate;
    }

    public boolean isMatchDate(Date givenDate) {
        boolean ret = true;
        // 第一步，验证valid_region
        if (!valid_region.equals("0")) {
            // The window is inclusive: a date equal to either end still matches.
            ret = !(givenDate.before(getFromDate()) || givenDate.after(getToDate()));
        }
        // 第二步，验证附加规则 additional_limit
        if (ret && !additional_limit.isEmpty()) {
            // 周X
            List<String> list = Arrays.asList(additional_limit.replaceAll("周", "").split(";"));
            // An additional_limit of 周1;周3 becomes the list [1, 3], and the date matches only if
            // DateHelper.dayOfWeek returns one of those values as text.
            Calendar c = DateHelper.getCalendar();
            c.setTime(givenDate);
            int dayOfWeek = DateHelper.dayOfWeek(c);
            ret = list.contains("" + dayOfWeek);
        }
        return ret;
    }
}
