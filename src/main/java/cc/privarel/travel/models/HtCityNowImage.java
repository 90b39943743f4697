/*
 * Serializable image of a city info item with title, URL, cover flag and sort order.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class HtCityNowImage implements Serializable{
    public String image_id;
    public String info_id;
    public String title;
    public String url;
    public String as_cover;
    public String sort_order;
}
