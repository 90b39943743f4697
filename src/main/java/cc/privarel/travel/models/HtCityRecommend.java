/*
 * Serializable city recommendation with an integer type, product type, image, referenced id,
 * display order and status.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class HtCityRecommend implements Serializable {

    /**
     * Six distinct codes, 1 to 6; this class declares them but never compares them with type.
     */
    public final static int PRODUCT = 1;
    public final static int GROUP = 2;
    public final static int ACTIVITY = 3;
    public final static int CITY_NOW = 4;
    public final static int APP_ART = 5;
    public final static int APP_COUPON = 6;

    public String id;
    public String city_code;
    public int type;
    public int product_type;
    public String image_url;
    public String ref_id;
    public int display_order;
    public int status;
}
