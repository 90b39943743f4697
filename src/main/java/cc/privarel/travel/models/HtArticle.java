/*
 * Serializable article with author, city, status and link fields, and two switches that map the
 * integer type to a label and a hex color.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class HtArticle implements Serializable{

    public String article_id;
    public String title;
    public String cover_image_url;
    public String brief;
    public String expert_name;
    public String expert_brief;
    public String expert_id;
    public String expert_avatar;
    public String city_code;
    public String city_name;
    public String country_name;
    public String keyword;
    public String status;
    public String date_added;
    public String link_to;
    public String share_link;
    public int type;
    public String head_image_url;
    public int is_recommend;
    public int cotegory;

    /**
     * Types 1, 3 and 4 give "#"-prefixed labels, 2 gives "逛" and any other value keeps the default
     * "食".
     */
    public String getType(){
        String type_back = "食";
        switch (type) {
            case 1:
                type_back = "#美食";
                break;
            case 2:
                type_back = "逛";
                break;
            case 3:
                type_back = "#娱乐";
                break;
            case 4:
                type_back = "#购物";
                break;
            default:
                break;
        }
        return type_back;
    }

    /**
     * Types 1 and 2 share "#d7351a", 3 gives "#287cc3", 4 gives "#f29005" and any other value
     * "#FF0000".
     */
    public String getTypeColor(){
        String color = "#FF0000";
        switch (type) {
            case 1:
                color = "#d7351a";
                break;
            case 2:
                color = "#d7351a";
                break;
            case 3:
                color = "#287cc3";
                break;
            case 4:
                color = "#f29005";
                break;
            default:
                break;
        }
        return color;
    }
}
