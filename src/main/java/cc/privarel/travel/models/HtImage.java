/*
 * One hotel image; as_cover and display_order are kept as strings, not flags or numbers.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class HtImage implements Serializable {
    public String image_id;
    public String hotel_id;
    public String as_cover;
    public String image_url;
    public String display_order;
}
