/*
 * An order's special-info record with an id, a group_info string and an array of items;
 * SpecialInfoItem is static, so it needs no enclosing instance.
 */
package cc.privarel.travel.models;

import java.io.Serializable;

public class HtOrderSpecialInfo implements Serializable {
    /**
     * display_order and status are strings, not numbers.
     */
    public static class SpecialInfoItem implements Serializable {
        public String special_code;
        public String group_id;
        public String group_title;
        public String group_title_en;
        public String cn_name;
        public String en_name;
        public String description;
        public String product_origin_name;
        public String display_order;
        public String mapping_product_id;
        public String status;
    }

    public String special_id;
    public String group_info;
    public SpecialInfoItem[] items;
}
