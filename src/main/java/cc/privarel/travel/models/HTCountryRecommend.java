/*
 * Serializable recommendation entry for a country, with image, ordering and status strings and two
 * int codes. The public constants define kind codes 1 to 6.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class HTCountryRecommend implements Serializable {
    public static final int PRODUCT = 1;
    public static final int GROUP = 2;
    public static final int ACTIVITY = 3;
    public static final int CITY_NOW = 4;
    public static final int APP_ART = 5;
    public static final int APP_COUPON = 6;

    public String id;
    public String country_code;
    public String image_url;
    public String ref_id;
    public String display_order;
    public String status;
    public int product_type;
    /**
     * type is a plain int, so a value outside the constants is stored unchanged.
     */
    public int type;

}
