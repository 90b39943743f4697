/*
 * Serializable bundle for one city page. It holds the city record plus lists of products, groups,
 * recommendations, articles, city-now entries, merchants, discounts, tags and group ids.
 */
package cc.privarel.travel.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HTCityInfo implements Serializable {

    public HTCity city_info;
    public List<HTProduct> products;
    public List<HTProductGroup> groups;
    public List<HtCityRecommend> recommend;
    public List<HtArticle> articles;
    public List<HtCityNow> city_now;
    public List<HtMerchant> merchants;
    public List<HTDiscount> discounts;
    public List<HTCityTag> tags;
    public ArrayList<String> group_ids;
}
