/*
 * Holds one destination's code, Chinese and English names, type, city, cover image, top search
 * terms and hot-sale flag.
 */
package cc.privarel.travel.models;

import java.io.Serializable;
import java.util.List;

public class HTDestination implements Serializable {
    public String code;
    public String cn_name;
    public String en_name;
    public String type;
    public String city_name;
    public String cover_url;
    public List<String> top_search;
    public boolean has_hot_sale;
}
