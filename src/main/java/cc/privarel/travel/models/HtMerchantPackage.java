/*
 * One merchant package product; it shares the express fields, including a String type, and adds
 * isPackage.
 */
package cc.privarel.travel.models;

import java.io.Serializable;
import java.util.ArrayList;

public class HtMerchantPackage implements Serializable {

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
    public HTProductLocation[] product_location;
    public HTLandinfoGroup[] landinfo_groups;
    public CommentStat comment_stat;
    public ArrayList<HTTag> in_tags;
    /**
     * Defaults to true to mark the kind, like isCoupon on the coupon type.
     */
    public boolean isPackage = true;
}
