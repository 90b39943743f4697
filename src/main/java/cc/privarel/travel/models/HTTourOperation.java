/*
 * Serializable operating schedule of a tour: a date range and close-date rules as strings, parsed
 * lazily into cached Dates. isSelectable first calls dateInRanges, which relies on getFromDate and
 * getToDate, and then tests the date against each close-date entry. Because the parsed dates are
 * cached in public fields, later changes to from_date or to_date are not seen once a getter has
 * run.
 */
package cc.privarel.travel.models;

import cc.privarel.travel.util.DateHelper;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class HTTourOperation implements Serializable {

    public String frequency;
    public String from_date;
    public String to_date;
    public String close_dates;

    /**
     * Caches filled by the getters; a value set here directly is returned without parsing the
     * string field.
     */
    public Date fromDate;
    public Date toDate;

    // Utils methods
    public Date getFromDate() {
        if (fromDate == null) {
            fromDate = DateHelper.stringToDate(from_date);
        }

        return fromDate;
    }

    public Date getToDate() {
        // Parsed and shifted once; after that the cached end-exclusive value is reused.
        if (toDate == null) {
            toDate = DateHelper.stringToDate(to_date);

            // for that last date should have 00:00 of next day
            Calendar calTo = DateHelper.getCalendar();
            calTo.setTime(toDate);
            calTo.add(Calendar.DATE, 1);
            toDate = calTo.getTime();
        }

        return toDate;
    }

    public boolean dateInRanges(Date date) {
        // The start is inclusive and the end exclusive; since the end is midnight of the next day,
        // the whole last day counts as in range.
        return !date.before(getFromDate()) && date.before(getToDate());
    }

    public boolean isSelectable(Date date) {

        // Dates outside the operating range are rejected before any close rule is read.
        if (!dateInRanges(date)) {
            return false;
        }

        Calendar calTemp = DateHelper.getCalendar();

        // close_dates like  this, seperate with `;`
        // [YYYY-MM-DD/YYYY-MM-DD;周[1-7];YYYY-MM-DD]
        String[] closeDates = close_dates.split(";");
        for (String closeDate : closeDates) {

            // Skips blanks from separators such as a trailing ";".
            if (closeDate.isEmpty()) {
                continue;
            }

            // An entry like "周3" loses the prefix and is compared as 3 with DateHelper.dayOfWeek
            // of the date, so the numbering follows DateHelper.
            if (closeDate.startsWith("周")) {
                int weekDay = Integer.valueOf(closeDate.replaceAll("周", ""));
                calTemp.setTime(date);
                if (weekDay == DateHelper.dayOfWeek(calTemp)) {
                    return false;
                }
            } else {

                String[] dates = closeDate.split("/");
                if (dates.length == 1) {
                    // Uses Date.equals, so the date must match the parsed close date to the
                    // millisecond, not just the same day.
                    if (date.equals(DateHelper.stringToDate(dates[0]))) {
                        return false;
                    }
                } else if (dates.length >= 2) {

                    // A "from/to" entry closes both ends inclusively; any parts after the second
                    // are ignored.
                    if (!date.before(DateHelper.stringToDate(dates[0]))
                            && !date.after(DateHelper.stringToDate(dates[1]))) {
                        return false;
                    }
                }
            }

        }

        return true;
    }

}
