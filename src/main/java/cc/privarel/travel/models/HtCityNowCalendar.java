/*
 * Serializable calendar entry of a city info item: names, time and date range, explanation and
 * rule texts, arrival and local fields, descriptions, sort order, status and bilingual address.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class HtCityNowCalendar implements Serializable {
    public String calendar_id;
    public String info_id;
    public String cn_name;
    public String en_name;
    public String time;
    public String from_date;
    public String to_date;
    public String explain;
    public String rule;
    public String calendar_arrive;
    public String calendar_local;
    public String[] city_now_calendar_description;
    public String sort_order;
    public String status;
    public String cn_calendar_address;
    public String en_calendar_address;
}
