/*
 * Holds one price plan's raw fields and derives dates, weekday matches and display prices from
 * them. The date range is parsed from from_date and to_date on first use and cached. price_map may
 * be a map keyed by special id or a list. specialIdsByDate re-reads that map through fastjson and
 * keeps the special ids whose frequency covers the weekday of the given date.
 * getShowPricesBySpecicalId takes one special id's entry through getPriceMapBySpecialId and
 * reduces each ticket to its lowest price.
 */
package cc.privarel.travel.models;

import cc.privarel.travel.util.DateHelper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.google.gson.internal.LinkedTreeMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTPricePlan implements Serializable {
    public String to_date;
    public Object price_map;
    public String from_date;
    public String special_codes;
    public String valid_region;
    public int single_room_diff_price;
    public String need_tier_pricing;
    /**
     * Filled from the string fields on the first getter call and kept after that, so later changes
     * to from_date or to_date are not picked up.
     */
    private Date fromDate, toDate;

    public HTPricePlan() {
    }


    public Date getFromDate() {
        if (fromDate == null) {
            fromDate = DateHelper.stringToDate(from_date);
        }
        return fromDate;
    }

    public Date getToDate() {
        if (toDate == null) {
            toDate = DateHelper.stringToDate(to_date);
        }
        return toDate;
    }

    public boolean isMatchDate(Date date) {
        // Since && binds tighter than ||, a valid_region of "0" matches any date without parsing
        // the range. Otherwise both ends count as inside, so a date equal to the from or to date
        // matches.
        return "0".equals(valid_region) || !date.before(getFromDate()) && !date.after(getToDate());
    }

    public List<String> specialIdsByDate(Date date) {
        List<String> specialIdList = new ArrayList<String>();

        if (price_map != null && price_map instanceof Map) {
            // The map is serialized to a JSON string and parsed back, turning it into four nested
            // levels of string-keyed maps that can be walked with typed keys.
            LinkedTreeMap<String, LinkedTreeMap<String, LinkedTreeMap<String, LinkedTreeMap>>> map = JSON.parseObject(JSON.toJSONString(price_map),
                    new TypeReference<LinkedTreeMap<String, LinkedTreeMap<String, LinkedTreeMap<String, LinkedTreeMap>>>>() {
                    });
            for (String specialId : map.keySet()) {
                LinkedTreeMap<String, LinkedTreeMap<String, LinkedTreeMap>> ticketPriceMap = map.get(specialId);
                // Only the first inner map and its first entry are checked for each special id,
                // and an empty level makes next() throw.
                LinkedTreeMap<String, LinkedTreeMap> datePriceMap = ticketPriceMap.values().iterator().next();
                LinkedTreeMap dateObject = datePriceMap.values().iterator().next();
                String frequency = (String) dateObject.get("frequency");
                // An empty frequency string adds nothing for this special id.
                if (!frequency.isEmpty()) {

                    if ("wdall".equals(frequency) || "wd1;wd2;wd3;wd4;wd5;wd6;wd7".equals(frequency)) {
                        specialIdList.add(specialId);
                    } else {
                        // Stripping "wd" and splitting on ";" turns "wd1;wd3" into ["1","3"],
                        // which is compared with the calendar's weekday number as a string.
                        List weekdays = Arrays.asList(frequency.replaceAll("wd", "").split(";"));
                        Calendar calendar = DateHelper.getCalendar();
                        calendar.setTime(date);
                        int weekday = DateHelper.dayOfWeek(calendar);
                        String weekdayStr = "" + weekday;
                        if (weekdays.contains(weekdayStr)) {
                            specialIdList.add(specialId);
                        }
                    }
                }

            }
        }
        return specialIdList;
    }

    public  Map getPriceMapBySpecialId(String specialId) {
        // A map gives the entry for specialId, or null if there is none. A list gives its first
        // element whatever specialId is. Anything else, including null, gives an empty map.
        if (price_map instanceof Map) {

            return (Map) ((Map) price_map).get(specialId);
        } else if (price_map instanceof List) {
            return (Map) ((List) price_map).get(0);
        } else {
            return new HashMap();
        }


    }

    public Map<String, Integer> getShowPricesBySpecicalId(String specialId) {
        Map priceMap = getPriceMapBySpecialId(specialId);

        Map<String, Integer> showPriceMap = new HashMap<>();
        for (Object ticketId : priceMap.keySet()) {
            // Used as the starting minimum. A ticket with no entries reports 99999, and with
            // prices "120" and "95" the loop ends at 95.
            Integer price = 99999;
            for (Object priceItem : ((Map) priceMap.get(ticketId)).values()) {
                if (Integer.valueOf((String) ((Map) priceItem).get("price")) < price) {
                    price = Integer.valueOf((String) ((Map) priceItem).get("price"));
                }
            }
            showPriceMap.put((String) ticketId, price);
        }
        return showPriceMap;

    }
}
