/*
 * Serializable hotel details: check-in and check-out times, location, arrival way, star level, two
 * pairs of rate and order strings, Chinese and English addresses, and coordinates in latlng.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class HTHotelIntro implements Serializable {
    public String product_id;
    public String check_in_time;
    public String check_out_time;
    public String location;
    public String arrival_way;
    public String star_level;
    public String booking_rate;
    public String daodao_rate;
    public String booking_order;
    public String daodao_order;
    public String address_zh;
    public String address_en;
    public String latlng;// 经纬度信息
}
