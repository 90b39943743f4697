/*
 * Serializable hot-sale section for a city with its texts, images and products, given both as ids
 * and as objects.
 */
package cc.privarel.travel.models;

import java.io.Serializable;
import java.util.ArrayList;

public class HtCityHotSale implements Serializable{

    public String name;
    public String city_code;
    public String description;
    public String brief;
    public String cover_image_url;
    public String tag_image_url;

    /**
     * Ids and product objects are separate lists; nothing here keeps them in step.
     */
    public ArrayList<String> product_ids;
    public ArrayList<HTProduct> products;
}
