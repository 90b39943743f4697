/*
 * One merchant coupon product; unlike the express and package types its type is an int, it has an
 * area tag, and isCoupon defaults to true.
 */
package cc.privarel.travel.models;

import java.io.Serializable;
import java.util.ArrayList;

public class HtMerchantCoupon implements Serializable {
    public int type;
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
     * Locations and land-info groups are arrays here, while tags use an ArrayList.
     */
    public HTProductLocation[] product_location;
    public HTLandinfoGroup[] landinfo_groups;
    public HTAreaTag area;
    public CommentStat comment_stat;
    public ArrayList<HTTag> in_tags;
    public boolean isCoupon = true;

}
