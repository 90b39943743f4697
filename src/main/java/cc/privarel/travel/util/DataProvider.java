/*
 * Holds app-wide shared state for the travel screens in a single lazily created instance. A
 * string-keyed map stores arbitrary objects, and three id-keyed pools store products, merchants
 * and orders. Group objects carry only id lists, and the getters resolve those ids against the
 * pools, so data must be put before it is read. loadOrderList fetches orders from the server and
 * fills the order list, the order pool, order groups, comment info and the upload token in one
 * pass. Static flags and request-code constants are plain shared fields that other screens read
 * and write directly.
 */
package cc.privarel.travel.util;

import android.os.Environment;

import cc.privarel.travel.account.AccountManager;
import cc.privarel.travel.models.HTCommentInfo;
import cc.privarel.travel.models.HTDestination;
import cc.privarel.travel.models.HTOrder;
import cc.privarel.travel.models.HTOrderGroup;
import cc.privarel.travel.models.HTProduct;
import cc.privarel.travel.models.HTProductDataHolder;
import cc.privarel.travel.models.HTProductGroup;
import cc.privarel.travel.models.HtMerchant;
import cc.privarel.travel.request.VolleyRequestManager;

import com.alibaba.fastjson.JSON;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DataProvider{
    public static final String COUNTRY_RECOMMEND_GROUP_ALL = "countryRecommendGroupAll";
    public static final String COUNTRY_DETAIL_BOTTOM = "countryDetailBottom";
    public static final String COUNTRY_GROUPS = "countryGroups";
    public static final String COUNTRY_BANNER = "countryBanner";
    public static final String COUNTRY_CITIES = "countryCities";

    public static final String PRODUCT_DATA_HOLDER = "product_data_holder";

    public static final String GETTING_LOCATION = "gettingLocation";
    public static final String NO_LOCATION_SERVICE = "noLocationService";
    public static final String IN_SERVICE = "inService";
    public static final String NOT_IN_SERVICE = "notInservice";

    public static boolean FROM_COUNTRY = false;
    /**
     * Starts as GETTING_LOCATION and is expected to hold one of the four status strings declared
     * above.
     */
    public static String LOCATION_STATUS = GETTING_LOCATION;
    public static boolean canUseLocationService = true;

    public static final int FLAG_DEPARTURE = 1002;//出发城市
    public static final int FLAG_SPECIAL = 1001;//特价产品出发城市

    public static final int FLAG_TOUR_DATE = 1000;//出发日期
    public static final int FLAG_ROOM_DATE = 1102;//入住日期
    public static final int FLAG_ROOM_SEARCH = 1101;//出行人选择
    public static final int FLAG_HOTEL_SEARCH = 1103;//酒店搜索城市选择
    public static final int FLAG_GTA_AGE = 1109;//gta 儿童年龄
    public static final int FLAG_ALL_CITY_ACTIVITY = 500;//所有产品列表页跳转到选择城市
    public static final int FLAG_LOGIN = 501;//去登录页面
    public static final int FLAG_SHOW_ORDER = 502;//登录之后显示订单列表


    public static boolean isLocationFragment = false;
    public static boolean needChangeLocationFragment = true;

    /**
     * Index 0 is the under-two entry; for any later index i the entry is age i+1. That gives 17
     * entries, with index 16 meaning 17.
     */
    public static final String[] GTA_CHILD_AGE = { "<2岁", "2岁", "3岁","4岁", "5岁", "6岁","7岁", "8岁", "9岁","10岁", "11岁", "12岁","13岁", "14岁", "15岁","16岁","17岁",};
    public static final int FLAG_PAX = 2001;//1成人1老人1小孩，存入到数据中心
    public static final int FLAG_CONTACT = 2002;//联系人
    public static final int FLAG_COUPON = 2003;//使用积分,进入优惠页面
    public static final int FLAG_RECENT_PASSENGER = 2004;//存入选择的常用出行人
    public static final int FLAG_RECENT_CONTACT = 2005;//存入选择的常用联系人
    public static final int FLAG_ENUM_META =2007;

    public static boolean selectCityThisTime = false;
    public static boolean selectCity = false;
    public static boolean inServiceLocation = false;
    public static boolean isGetInfo = true;

    public static boolean hasHotSale = false;

    public static final  int TAG_CATE = 1;
    public static final  int TAG_TICKET = 2;
    public static final  int TAG_TRAFFIC = 3;
    public static final  int TAG_ONEDAY_TOUR = 4;
    public static final  int TAG_HOME_GIFT = 5;
    public static final  int TAG_SHOW = 6;
    public static final  int TAG_TRY = 7;
    public static final  int TAG_PROTECT = 8;

    public static final  String TAG_CATE_TEXT = "美食大集合";
    public static final  String TAG_TICKET_TEXT = "景点门票";
    public static final  String TAG_TRAFFIC_TEXT = "公共交通、专车接送";
    public static final  String TAG_ONEDAY_TOUR_TEXT = "当地一日游";
    public static final  String TAG_GIFT_TEXT = "伴手礼";
    public static final  String TAG_SHOW_TEXT = "秀场演出";
    public static final  String TAG_TRY_TEXT = "体验项目";
    public static final  String TAG_PROTECT_TEXT = "服务保障";

    public static final int SORT_BY_COMMENT = 1;
    public static final int SORT_BY_LOCATION = 2;
    public static final int SORT_BY_PRICE = 3;
    public static final int SORT_BY_REDACT = 4;

    public static final  int GROUP = 2;
    public static final  int PRODUCT = 1;
    public static final  int ACTIVITY = 3;
    public static final  int CITYNOW = 4;
    public static final  int ARTICLE = 5;
    public static final  int DISCOUNT = 6;

    public static final  int FAV_PRODUCT = 21;
    public static final  int FAV_DISCOUNT = 22;
    public static final  int FAV_COUPON = 23;
    public static final  int FAV_ARTICLE = 24;

    public static final int IS_CITY_ITEM = 5000;

    public static final  int PUSH_EVENT_CITY = 5;
    public static final  int PUSH_EVENT_FRIDAYSALE = 4;
    public static final  int PUSH_EVENT_ACTIVITY = 3;
    public static final  int PUSH_EVENT_ARTICLE = 6;
    public static final  int PUSH_EVENT_PRODUCT = 2;
    public static final  int PUSH_EVENT_ORDER = 1;
    public static final  int PUSH_EVENT_GROUP = 7;
    public static final  int PUSH_EVENT_UNKONW = 0;
    public static final  int PUSH_EVENT_MERCHANT = 8;
    public static final  int PUSH_EVENT_COUPON_LIST = 9;
    public static final  int PUSH_EVENT_COMMENT_LIST = 10;
    public static final  int PUSH_EVENT_WEB_VIEW = 11;
    public static  final int PUSH_EVENT_HOT_SALE = 12;


    public static boolean needLoadCollection = true;
    /**
     * Set while an order-list request is in flight so overlapping loadOrderList calls are dropped;
     * both response listeners clear it.
     */
    private boolean isLoadingOrderList;
    private static DataProvider instance = null;
    /**
     * Values of mixed types are stored here and callers cast on read. Keys used in this class
     * include "cityAllProducts", "cityDataList", "ORDER_LIST", "order_groups",
     * "order_comment_info", "star_rule" and per-product data-holder keys.
     */
    final Map<String, Object> mDataMap;
    /**
     * Each pool is keyed by the object's own id, so storing an object whose id is already present
     * replaces the earlier entry.
     */
    public Map<String,HTProduct> productPool;
    public Map<String,HtMerchant> merchantPool;
    public Map<String,HTOrder> orderPool;
    public String getKefu(){
        // Picks a different service id for debug and release builds.
        return GlobalConfig.INSTANCE.isDebug() ? "cs_001" : "cs_100";
    }
    public String getRobotKefu(){
        // Both branches give the same value.
        return GlobalConfig.INSTANCE.isDebug() ? "cs_robot" : "cs_robot";
    }
    private DataProvider() {
        HTLog.e(DataProvider.class.toString(), "init DataProvider");
        this.productPool = new HashMap<>();
        this.merchantPool = new HashMap<>();
        this.mDataMap = new HashMap<>();
        this.orderPool = new HashMap<>();
    }

    /**
     * Builds the instance on the first call that finds none, then returns the stored object on
     * later calls.
     */
    public static DataProvider getInstance() {
        if (instance == null) {
            synchronized (DataProvider.class) {
                instance = new DataProvider();
            }
        }

        return instance;
    }

    public void put(String key, Object o) {
        mDataMap.put(key, o);
    }
    public boolean locationMode = false;
    /**
     * A null list is ignored, and products are indexed by product_id.
     */
    public void putProduct(List<HTProduct> products){
        if(products != null) {
            for (HTProduct product : products) {
                productPool.put(product.product_id, product);
            }
        }
    }

    public void putMerchant(List<HtMerchant> merchants){
        if(merchants != null) {
            for (HtMerchant merchant : merchants) {
                merchantPool.put(merchant.merchant_id, merchant);
            }
        }
    }
    public void putOrder(List<HTOrder> orders){
        if(orders != null) {
            for (HTOrder order : orders) {
                orderPool.put(order.order_id, order);
            }
        }
    }
    /**
     * Resolves ids in the given order and silently skips ids not in the pool. For example, ids [a,
     * b, c] with only a and c pooled give [a, c], and a repeated id appears twice. A null list
     * yields an empty list, never null.
     */
    public ArrayList<HTProduct> getProducts(List<String> productIds){
        ArrayList<HTProduct> products = new ArrayList<>();
        if(productIds != null) {
            for (String productId : productIds){
                if(productPool.containsKey(productId)) {
                    products.add(productPool.get(productId));
                }
            }
        }
        return products;
    }
    public ArrayList<HtMerchant> getMerchants(List<String> merchantIds){

        ArrayList<HtMerchant> merchants = new ArrayList<>();
        if(merchantIds != null) {
            for (String merchantId : merchantIds){
                if(merchantPool.containsKey(merchantId)) {
                    merchants.add(merchantPool.get(merchantId));
                }
            }
        }
        return merchants;
    }

    public ArrayList<HTOrder> getOrders(List<String> orderIds){
        ArrayList<HTOrder> orders = new ArrayList<>();
        if(orderIds != null) {
            for (String orderId : orderIds){
                if(orderPool.containsKey(orderId)) {
                    orders.add(orderPool.get(orderId));
                }
            }
        }
        return orders;
    }

    public Object get(String key) {
        return mDataMap.get(key);
    }

    public void clear(String key) {
        mDataMap.remove(key);
    }

    /**
     * Each group from "cityAllProducts" becomes a map with keys group_description, products and
     * merchants, all resolved through the pools. The list must already be stored under that key
     * because it is iterated without a null check.
     */
    public ArrayList<Map<String, Object>> getAllProducts(String cityCode) {
        ArrayList<Map<String, Object>> allProductGroupList = new ArrayList<>();
        List<HTProductGroup> rawProductGroupList = (List<HTProductGroup>) get("cityAllProducts");

        for(HTProductGroup group : rawProductGroupList){
            Map<String, Object> map = new HashMap<>();
            map.put("group_description", group.name);
            map.put("products", getProducts(group.product_ids));
            map.put("merchants",getMerchants(group.merchant_ids));
            allProductGroupList.add(map);
        }
        return allProductGroupList;
    }
    /**
     * Concatenates the resolved products of every group in group order, so a product listed in two
     * groups appears twice.
     */
    public ArrayList<HTProduct> getCityAllProducts(String cityCode) {
        ArrayList<HTProduct> allProducts = new ArrayList<>();
        List<HTProductGroup> rawProductGroupList = (List<HTProductGroup>) get("cityAllProducts");
        for(HTProductGroup group : rawProductGroupList){

            allProducts.addAll(getProducts(group.product_ids));
        }
        return allProducts;
    }


    public HTDestination getCityInfo(String cityCode) {
        // instanceof is false for a missing key, so an absent city list returns null instead of
        // failing. The first city whose code matches wins.
        if(get("cityDataList") instanceof List){
            List<HTDestination> cityList = (List<HTDestination>) get("cityDataList");
            if(cityList != null) {
                for (HTDestination city : cityList) {
                    if (city.code.equals(cityCode)) {
                        return city;
                    }
                }
            }
        }
        return null;
    }

    public void clearOrderList() {
        clear("ORDER_LIST");
    }

    public void putOrderList(List<HTOrder> orders) {
        // A null list leaves the previously stored order list in place.
        if(orders != null) {
            put("ORDER_LIST", orders);
        }
    }

    public ArrayList<HTOrder> getOrderList() {
        // Returns null for a logged-out user even when a list is still cached.
        if(!AccountManager.getInstance().isLogined()){
            return null;
        }
        return (ArrayList<HTOrder>) get("ORDER_LIST");
    }


    //get orders
    public void loadOrderList(boolean store,  LoadComplete completion){
        // While a request is pending, further calls return at once and their completion callback
        // is never invoked.
        if(!isLoadingOrderList) {
            isLoadingOrderList = true;
            HashMap<String, String> parameters = new HashMap<String, String>();
            // Requires a logged-in account, because currentAccount is dereferenced directly.
            parameters.put("customer_id", AccountManager.getInstance().currentAccount.getUserId());

            String url = URLProvider.createUrl(URLProvider.orderListWithGroupURL, parameters);
            VolleyRequestManager.getInstance().get(store, url, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // The flag is cleared before parsing, so a later call can retry even if the
                    // parsing below throws.
                    isLoadingOrderList = false;
                    // The "data" object is re-parsed with fastjson and must contain "orders",
                    // "groups" and "comment_info".
                    com.alibaba.fastjson.JSONObject dataBack = JSON.parseObject(response.opt("data").toString());

                    List<HTOrder> orders = JSON.parseArray(dataBack.get("orders").toString(), HTOrder.class);
                    // An empty order list replaces the previously cached ORDER_LIST.
                    if(orders != null) {
                        putOrderList(orders);
                    }


                    List<HTOrderGroup> orderGroups = JSON.parseArray(dataBack.get("groups").toString(),HTOrderGroup.class);
                    DataProvider.getInstance().put("order_groups", orderGroups);
                    // Orders are also indexed by order_id so that getOrders can resolve the ids
                    // held by order groups.
                    DataProvider.getInstance().putOrder(orders);
                    HTCommentInfo commentInfo = JSON.parseObject(dataBack.get("comment_info").toString(),HTCommentInfo.class);
                    DataProvider.getInstance().put("order_comment_info", commentInfo);

                    // The upload token from the comment info is kept on the instance for later
                    // uploads.
                    DataProvider.getInstance().qiniuToken = commentInfo.upload_token;
                    DataProvider.getInstance().put("star_rule", commentInfo.star_rule);
                    // Success is reported only after every value above is stored.
                    completion.onLoadFinished(true);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    isLoadingOrderList = false;
                    completion.onLoadFinished(false);
                }
            });

        }
    }

    public ArrayList<HTProduct> getGroupProduct(HTProductGroup productGroupDetail) {

        return getProducts(productGroupDetail.product_ids);
    }
    public ArrayList<HtMerchant> getGroupMerchant(HTProductGroup productGroupDetail) {

        return getMerchants(productGroupDetail.merchant_ids);
    }

    public void putProductDataHolder(String productId, HTProductDataHolder dataHolder){
       // For example, productId "123" is stored under "product_data_holder_123".
       put(PRODUCT_DATA_HOLDER + "_" + productId, dataHolder);
    }
    public HTProductDataHolder getProductDataHolder(String productId){
        return (HTProductDataHolder)get(PRODUCT_DATA_HOLDER + "_" + productId);
    }


    public String qiniuToken;

    /**
     * The parent Download folder is created before the privarel folder because mkdir makes only one
     * level.
     */
    public String localSavePath(){
        String local = "";
        // When external storage is not mounted, the fallback is an absolute path at the filesystem
        // root rather than an app directory.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            local =  Environment.getExternalStorageDirectory().toString() + "/Download/privarel/";
            checkDir(Environment.getExternalStorageDirectory().toString() + "/Download/");
        }else {
            checkDir("/Download/");
            local = "/Download/privarel/";
        }
        // Runs after the parent Download folder has been created, so the single-level mkdir can
        // succeed.
        checkDir(local);
        return local;
    }

    /**
     * Creates only the last path segment, and the result of mkdir is ignored, so a failure goes
     * unnoticed here.
     */
    private void checkDir(String path){
        File file = new File(path);
        if(!file.exists()){
            file.mkdir();
        }
    }

}
