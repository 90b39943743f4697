/*
 * Serializable link from a comment id to one image URL.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class HTCommentImage implements Serializable {

    public String comment_image_id;
    public String comment_id;
    public String image_url;
}
