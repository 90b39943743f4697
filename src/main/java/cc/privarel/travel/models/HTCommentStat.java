/*
 * Serializable comment statistics wrapper with a total, a nested CommentStat, an item array and a
 * star-rule map.
 */
package cc.privarel.travel.models;

import java.io.Serializable;
import java.util.Map;

public class HTCommentStat implements Serializable {

    public String total;
    public CommentStat state;
    public HTCommentItem[] items;
    public Map<String, String> star_rule;
}
