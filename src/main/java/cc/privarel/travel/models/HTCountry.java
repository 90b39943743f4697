/*
 * Serializable bundle for one country page: the country record, its products, groups, recommended
 * groups, cities and recommendations.
 */
package cc.privarel.travel.models;

import java.io.Serializable;
import java.util.List;

public class HTCountry implements Serializable {

    public HTCountryInfo country_info;
    public List<HTProduct> products;
    public List<HTProductGroup> groups;
    public List<HTProductGroup> recommend_groups;
    public List<HTCountryCity> cities;
    public List<HTCountryRecommend> recommend;

}
