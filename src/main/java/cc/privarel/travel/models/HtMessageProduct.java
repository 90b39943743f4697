/*
 * One product pushed in a message; sale_num, total_comments and price are strings while type is an
 * int, and labels holds its hint texts.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class HtMessageProduct implements Serializable {
    public String is_flash_shipping;
    public String getSale_num;
    public String sale_num;
    public String cover_url;
    public String product_id;
    public String product_name;
    public HtMessageProductLabels labels;
    public String total_comments;
    public int type;
    public String price;
    public String summary;
}
