/*
 * Serializable city info item with names, city, dates, URLs, expert, and arrays of calendar
 * entries, images and description strings.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class HtCityNowInfo implements Serializable {
    public String info_id;
    public String relate_product_ids;
    public String status;
    public String en_name;
    public String cn_name;
    public String city_code;
    public String from_date;
    public String to_date;
    public String url;
    public String share_url;
    public String expert_name;
    public String expert_avatar;
    public HtCityNowCalendar[] city_now_calendar;
    public HtCityNowImage[] city_now_image;
    public String[] city_now_description;
}
