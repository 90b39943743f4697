/*
 * Serializable holder for comment statistics: a total, two average service levels kept as strings,
 * and the comment items.
 */
package cc.privarel.travel.models;

import java.io.Serializable;
import java.util.ArrayList;

public class CommentStat implements Serializable {
    public String total;
    public String avg_supplier_service_level;
    public String avg_privarel_service_level;
    public ArrayList<HTCommentItem> items;
}
