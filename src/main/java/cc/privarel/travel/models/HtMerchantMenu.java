/*
 * A four-level menu: the menu holds groups, each group holds items, and each item holds content
 * entries with a name and a price as string. Every level is a non-static inner class, so each
 * instance is tied to the one enclosing it.
 */
package cc.privarel.travel.models;

import java.io.Serializable;
import java.util.List;

public class HtMerchantMenu implements Serializable{

    public String merchant_id;
    public String ment_id;
    public String status;
    public String image_url;
    public String title;
    public  List<HtMenuGroup> group;
    public class HtMenuGroup implements Serializable {
        public String menu_id;
        public String group_id;
        public String name;
        public String display_order;
        public List<HtMenuGroupItem> item;
        public class HtMenuGroupItem implements Serializable {
            public String item_id;
            public String group_id;
            public String display_order;
            public List<HtGroupItem> content;
            /**
             * Holds item_id again alongside its own content_id and language_id.
             */
            public class HtGroupItem implements Serializable {
                public String name;
                public String price;
                public String language_id;
                public String content_id;
                public String item_id;
            }
        }
    }
}
