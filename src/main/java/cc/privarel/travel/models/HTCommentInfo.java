/*
 * Serializable comment settings: a string-to-string star-rule map, two string lists, a URL and an
 * upload token.
 */
package cc.privarel.travel.models;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class HTCommentInfo implements Serializable {

    public Map<String, String> star_rule;
    public List<String> need_comment_list;
    public List<String> comment_rule;
    public String best_comment_url;
    public String upload_token;
}
