/*
 * Holds one hotel of a product: check-in and check-out times, phone, latlng as a single string,
 * summary, address and images.
 */
package cc.privarel.travel.models;

import java.io.Serializable;
import java.util.List;

public class HtHotelInfo implements Serializable {
    public String product_id;
    public String hotel_id;
    public String name;
    public String check_in_time;
    public String check_out_time;
    public String phone_no;
    public String latlng;
    public String summary;
    public String address;
    public List<HtImage> images;
}
