/*
 * Serializable list of favorite products for one city.
 */
package cc.privarel.travel.models;

import java.io.Serializable;
import java.util.List;

public class HtFavoriteProduct implements Serializable{

    public String city_code;
    public String city_name;

    public List<HTProduct> products;

}
