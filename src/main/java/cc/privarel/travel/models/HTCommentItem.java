/*
 * Serializable single comment holding its text, a service level string, its author and its
 * attached images.
 */
package cc.privarel.travel.models;

import java.io.Serializable;
import java.util.ArrayList;

public class HTCommentItem implements Serializable {

    public String content;
    public String privarel_service_level;
    public HTCustomer customer;
    public ArrayList<HTCommentImage> comment_image;

}
