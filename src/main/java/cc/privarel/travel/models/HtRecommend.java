/*
 * One recommend entry; type is an int, while status and both display fields are strings.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class HtRecommend implements Serializable {
    public String id;
    public int type;
    public String status;
    public String link_url;
    public String image_url;
    public String display_type;
    public String display_order;
    public String share_title;
}
