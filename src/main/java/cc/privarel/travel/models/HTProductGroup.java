/*
 * Plain serializable data for one product group: display fields, id lists of related groups,
 * products and merchants, and the nested tag, city and expert objects. The two boolean flags
 * default to false.
 */
package cc.privarel.travel.models;

import java.io.Serializable;
import java.util.ArrayList;

public class HTProductGroup implements Serializable {
    public String cover_image_url;
    public String group_id;
    public int tags_type;
    public String type;
    public String status;
    /**
     * Separate from the show_map string below; the two are distinct fields.
     */
    public int showMap;
    public int on_top;
    public String show_search;
    public String show_map;
    public String city_code;
    public ArrayList<String> group_ids;
    public ArrayList<String> discount_ids;
    public ArrayList<String> merchant_ids;
    public ArrayList<String> article_ids;
    public ArrayList<String> product_ids;
    public String product_count;
    public String name;
    public ArrayList<HTTag> owned_tags;
    public ArrayList<HTAreaTag> owned_areas;
    public String description;

    public String tag_image_url;
    public String summary;
    public String brief;
    public HTExpertShare expert;
    public ArrayList<HTGroupOwnedCity> owned_cities;
    //存放 HtMerchant
    public ArrayList<HtMerchant> merchants;
    //存放 HTProduct
    public ArrayList<HTProduct> products;
    //是否是推荐精选
    public boolean isRecommend = false;
    //专门用于区分目的地路线团
    public boolean isLineProductGroup = false;
}
