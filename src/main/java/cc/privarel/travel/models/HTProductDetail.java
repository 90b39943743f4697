/*
 * Product detail model filled by fastjson. Its type and status string codes drive the predicates
 * at the end of the class, and HTProductDataHolder reads type, product_id, description and
 * activity_info when it builds booking rows and request parameters. Every predicate calls equals
 * on type or status, so the relevant field must be non-null before any of them is called.
 */
package cc.privarel.travel.models;

import java.io.Serializable;
import java.util.List;

public class HTProductDetail implements Serializable {
    /** 介绍 */
    public HTIntroduction introduction;

    /** 更多精彩介绍，该字段包含多种产品的介绍信息*/
    public HTHotelIntro hotel_intro;
    /** 关联产品 */
    public List<HTProduct> related;

    /** 产品类型，用于界面加载的时候判断使用 */
    public String type;

    /** 摘要信息 */
    public HTProductDescription description;
    /** 购买按钮文字 */
    public String buy_label;

    /** 产品状态 */
    public String status;
    public HTProductImages images;
    /** 是否有详情页 */
    public boolean has_detail;
    /** 销量 */
    public String sale_num;
    /** 评论相关 */
    public HTCommentStat comments;
    /** 讲解 */
    public HTExpertShare expert_share;
    public String is_combo;

    public ShowPrices show_prices;

    /**
     * product_id is sent in both of HTProductDataHolder's request maps.
     */
    public String product_id, delay_redeem, discount_info, city_code;

    /**
     * When activity_id is non-null, it is sent as activity_id in both request maps.
     */
    public HTActivityInfo activity_info;

    public HTHotelService hotel_service;
    public String link_url, link_url_m;
    public List<HtHotelInfo> hotel_info;

    /** 机票信息 */
    public HtFlightInfo[] flight_info;
    public HTProductLocation[] product_location;
    public HTPickLandinfoGroups[] pick_landinfo_groups;

    public String standard_info;
    public String supplier_id, supplier_product_id;

    public HtMerchantMenu menu;
    public HtMerchant merchant;
    /** 集合地点列表 */
    public List<List<HTLandinfo>> land_info_groups;
    public List<HTLandinfo> pick_land_info_groups;

    public String source_url;

    public String flight_introduction;

    /**
     * True for type codes "12", "13", "14" and "19"; since isGift checks only "19", every gift is
     * also a merchant product.
     */
    public boolean isMerchant() {
        return type.equals("12") || type.equals("13") || type.equals("14") || type.equals("19");
    }

    public boolean isGift() {
        return type.equals("19");
    }

    public boolean hasHighLight() {
        return type.equals("1") ||
                type.equals("2") ||
                type.equals("3") ||
                type.equals("4") ||
                type.equals("5") ||
                type.equals("6") ||
                type.equals("20");
    }
    public boolean isHotelAir() {
        return type.equals("15") ||
                type.equals("17");
    }
    /**
     * Only status "3" counts as available; buyLable uses the same check.
     */
    public boolean isAvailable() {
        return status.equals("3");
    }
    public String buyLable() {
        // For example, status "1" with type "4" gives the removed-from-sale text, and any other
        // type gives the coming-soon text.
        return status.equals("3") ? "购买" : (type.equals("4") ? "商品已下架" : "敬请期待");
    }


}
