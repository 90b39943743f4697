/*
 * Holds one home ad's image, link, share title and id.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class HtHomeAd implements Serializable {
    public String link_url;
    public String image_url;
    public String share_title;
    public String id;
}
