/*
 * One merchant express product with the coupon type's fields apart from area and the marker flag,
 * and with a String type.
 */
package cc.privarel.travel.models;

import java.io.Serializable;
import java.util.ArrayList;

public class HtMerchantExpress implements Serializable {

    public String type;
    public int status;
    public String product_id;
    public ShowPrices show_prices;
    public String name;
    public String summary;
    public String link_url;
    public String link_url_m;
    public String cover_image;
    public String city_code;
    public String city_name;
    public int flash_shipping;
    public String sale_num;
    /**
     * Locations and land-info groups are arrays; tags use an ArrayList.
     */
    public HTProductLocation[] product_location;
    public HTLandinfoGroup[] landinfo_groups;
    public CommentStat comment_stat;
    public ArrayList<HTTag> in_tags;


}
