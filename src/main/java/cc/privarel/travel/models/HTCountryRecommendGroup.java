/*
 * Serializable recommended group for a country. It has the same fields as HTCountryGroup, except
 * that it adds product_count and lacks the owned area and tag lists.
 */
package cc.privarel.travel.models;

import java.io.Serializable;
import java.util.ArrayList;

public class HTCountryRecommendGroup implements Serializable {

    public String city_code;
    public String country_code;
    public String group_id;
    public String name;
    public String status;
    public String brief;
    public String description;
    public String display_order;
    public String summary;
    public String tab_id;
    public String type;
    public String link_url;
    public String cover_image_url;
    public String product_count;
    public String show_detail;
    public ArrayList<String> product_ids;
    public boolean show_search;

}
