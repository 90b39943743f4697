/*
 * Serializable product specification keyed by its group and code, with display fields, an optional
 * nested pax limit and identity defined by that key. specialWithGroup builds the key, and equals
 * and hashCode both use it, so two instances that differ only in names or titles count as the same
 * entry in hash sets and maps.
 */
package cc.privarel.travel.models;

import java.io.Serializable;
import java.util.Map;

public class HTSpecial implements Serializable {

    /**
     * 内部属性
     */
    public boolean showGroupTitle = false;
    /**
     * Set by callers for display; nothing in this class reads it.
     */
    public Map<String, Integer> showPrices;
    public String showPricesSummary;

    public String group_id;
    public String special_code;
    public String cn_name;
    public String en_name;
    public String product_origin_name;
    public String display_order;
    public String special_group_title;
    public String special_title;
    public String special_en_title;
    public String description;
    public String mapping_product_id;
    public String mapping_special_code;
    public String special;
    public String en_special;
    public String status;


    /**
     * Joins with a colon: group "1", code "A" gives "1:A"; null parts print as "null", so two
     * specials with null group_id and equal codes still share a key.
     */
    public String specialWithGroup() {
        return group_id + ":" + special_code;
    }

    public HtItemLimit item_limit;

    /**
     * Non-static inner class, so each instance is tied to the enclosing HTSpecial.
     */
    public class HtItemLimit implements Serializable {
        public int min_pax_num;
        public int max_pax_num;
        public String special_code;
        public String groud_id;
        public int limit_pax_num;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        if (o == this) return true;
        // Exact class comparison, so a subclass instance never equals an HTSpecial even with the
        // same key.
        if (getClass() != o.getClass()) return false;

        return specialWithGroup().equals(((HTSpecial) o).specialWithGroup());
    }

    @Override
    public int hashCode() {
        // Uses the same key as equals, which keeps the equals and hashCode contract for hashed
        // collections.
        return specialWithGroup().hashCode();
    }


}
