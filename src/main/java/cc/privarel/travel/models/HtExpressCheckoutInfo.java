/*
 * Serializable product summary for express checkout: identity, city, type, image, status, links,
 * flash-shipping flag, sales count, locations, land info groups, tags, comment statistics and
 * displayed prices.
 */
package cc.privarel.travel.models;

import java.io.Serializable;
import java.util.ArrayList;

public class HtExpressCheckoutInfo implements Serializable{

    public String product_id;
    public String name;
    public String summary;
    public String city_code;
    public String city_name;
    public String type;
    public String cover_image;
    public int status;
    public String link_url;
    public String link_url_m;
    public int flash_shipping;

    public String sale_num;

    /**
     * 商品的位置
     */
    public HTProductLocation[] product_location;

    public HTLandinfoGroup[] landinfo_groups;
    public ArrayList<HTTag> in_tags;

    /**
     * 评论统计数据
     */
    public CommentStat comment_stat;


    public ShowPrices show_prices;
}
