/*
 * Holds the event ids the screens report, and sends one event to Umeng's MobclickAgent with the
 * application context, so it can be called from any component without an activity at hand. Each id
 * is the exact string that is reported, so changing a value starts a new event in the reports
 * instead of renaming the old one.
 */
package cc.privarel.travel.util;

import cc.privarel.travel.application.HiApplication;

import com.umeng.analytics.MobclickAgent;

import java.util.Map;

/**
 * Ids of the app's analytics events (also used as the event names of MixpanelHelper) and the call
 * that reports one to Umeng with its attributes.
 */
public class UmengEvent {

    public static final String ACTIVITY = "activity";
    public static final String ACTIVITYGROUP = "activitygroup";
    public static final String ARTICLE = "article";
    public static final String ARTICLE_GROUP = "article_group";
    public static final String CHECKOUT = "checkout";
    public static final String CITY = "city";
    public static final String CITYNOW = "citynow";
    public static final String COUNTRY = "country";
    public static final String DISCOUNT = "discount";
    public static final String DISCOUNTLIST = "discountlist";
    public static final String FAVORITE = "favorite";
    public static final String GROUP = "group";
    public static final String GROUPS_GROUP = "groups_group";
    public static final String HOME_PROMOTION = "home_promotion";
    public static final String IM = "im";
    public static final String LINK = "link";
    public static final String MERCHANT = "merchant";
    public static final String MORECITY = "morecity";
    public static final String PAYORDER = "payorder";
    public static final String PRODUCT = "product";
    public static final String PRODUCTMORE = "productmore";
    public static final String PRODUCTPAXCRASH = "productpaxcrash";
    public static final String PRODUCTSGROUP = "productsgroup";
    public static final String PRODUCTSTOPGROUP = "productstopgroup";
    public static final String PRODUCT_HOT_SALE = "product_hot_sale";
    public static final String PRODUCT_HOT_SALE_GROUP = "product_hot_sale_group";

    /**
     * The attributes map goes to MobclickAgent unchanged; each entry becomes one attribute of the
     * event, so a screen might pass {"id": "12"} with PRODUCT.
     */
    public static void postUmengEvent(String eventId, Map<String, String> attributes) {
        MobclickAgent.onEvent(HiApplication.getAppContext(), eventId, attributes);
    }
}
