/*
 * Full merchant record: names and address in two languages, images, cost and counts as strings,
 * tags, menu, supplier, links, and both products_brief and the full products lists.
 */
package cc.privarel.travel.models;

import java.io.Serializable;
import java.util.ArrayList;

public class HtMerchant implements Serializable {
    /**
     * The nested classes here are non-static, so each instance needs an enclosing HtMerchant.
     */
    public class HtMerchantLink implements Serializable {
        public String detail;
        public String commnets;
        public String share_link;
    }

    public class HtMerchantImage implements Serializable {
        public String merchant_image_id;
        public String merchant_id;
        public String image_url;
        public String as_cover;
        public String sort_order;
        public String name;
        public String short_desc;
    }

    public String merchant_id;
    public String name;
    public String address_cn;
    public ArrayList<HtMerchantImage> images; // 图片
    public String cover_img;
    public String coordinate;
    public String arrival;
    public String average_cost;
    public String comment_num;
    public String sale_num;
    public String brief;
    public HTCommentStat comment;
    /**
     * Keeps only strings per kind; products below carries the full coupon, express and package
     * entries.
     */
    public HtMerchantProductBrief products_brief;
    public ArrayList<HTTag> in_tags;
    public String area_id;

    // 添加数据
    public int redactSort;
    // 距离当前位置
    public float distanceBetweenMe;
    /**
     * Defaults to false, so the distance stays hidden until this is set.
     */
    public boolean showDistanceBetweenMe = false;
    public HtMerchantMenu menu;
    public String cover_image;
    public HTAreaTag area;
    public String address_en;
    public String city_code;
    public String en_name;
    public String supplier_name;
    public String supplier_id;
    /**
     * Both rates are kept as strings.
     */
    public String privarel_rate;
    public String daodao_rate;
    public HTSupplier supplier;
    public HtMerchantLink links;
    public HtMerchantProduct products;
}
