/*
 * One content link in a message: title, image, description, keywords and the content and link ids.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class HtMessageLink implements Serializable {
    public String title;
    public String image_url;
    public String content_id;
    public String description;
    public String keywords;
    public String link_id;
}
