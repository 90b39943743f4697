/*
 * Serializable city event with names, city, date fields, URL, cover image, status and related
 * product ids.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class HtCityNowActivity implements Serializable {
    public String info_id;
    public String cn_name;
    public String en_name;
    public String city_name;
    public String city_code;
    public String displaying_date;
    public String from_date;
    public String to_date;
    public String url;
    public String cover_image_url;
    public String status;
    public String relate_product_ids;
    /**
     * Boolean flag carried with the event; nothing in this class sets or reads it.
     */
    public boolean last;
}
