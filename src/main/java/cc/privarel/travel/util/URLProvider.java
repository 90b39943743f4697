/*
 * Builds every server address once, when the class is first used: API and WEB take server_url and
 * append "appV2/" or "m/", and each public field appends its endpoint to one of them. getServer,
 * getServerWithoutTrailingSlash and getHost read the resource again on each call instead.
 * getDefaultParameters supplies the identity parameters a form post merges in, and createUrl hands
 * query building to URLHelper. The address fields are static but not final, so assigning one
 * changes the address that every later reader sees.
 */
package cc.privarel.travel.util;

import cc.privarel.travel.R;
import cc.privarel.travel.application.HiApplication;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * Every server address of the app. All of them hang off one setting, the string resource
 * server_url (with a trailing "/"), so the class must not be loaded before the application has
 * started. Fields ending in "/" are prefixes the caller completes with an id; productComment and
 * merchantComment are String.format patterns with one %s.
 */
public class URLProvider {

    public static String getServer() {
        return HiApplication.getAppContext().getString(R.string.server_url);
    }

    public static String getServerWithoutTrailingSlash() {
        String server = getServer();
        return server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
    }

    /**
     * Host and, when the setting names one, port of the server: "127.0.0.1:18089".
     */
    public static String getHost() {
        URI uri = URI.create(getServer());
        return uri.getPort() == -1 ? uri.getHost() : uri.getHost() + ":" + uri.getPort();
    }

    /**
     * Parameters that identify the app on form posts (merged last, so they win over same-named
     * keys). Every caller passes true; the flag changes nothing.
     */
    public static Map<String, String> getDefaultParameters(boolean withIdentity) {
        // A new map on each call, so a caller may add to or change it without affecting later
        // calls.
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("app_id", ApplicationInfo.applicationId());
        parameters.put("serial_number", ApplicationInfo.serialNumber());
        parameters.put("terminal_id", ApplicationInfo.terminalId());
        parameters.put("app_version", ApplicationInfo.applicationVersion());
        return parameters;
    }

    /**
     * Delegates to URLHelper.createUrl: the parameters are URL-encoded and appended after "?" or
     * "&", and a null or empty map returns baseUrl unchanged.
     */
    public static String createUrl(String baseUrl, Map<String, String> params) {
        return URLHelper.createUrl(baseUrl, params);
    }

    /**
     * Static initialisers run in text order, so API and WEB must stay above every field that uses
     * them; moved below, those fields would start with "null". The fields are built once, at class
     * load, so a different server_url takes effect only in a new process.
     */
    private static final String API = getServer() + "appV2/";
    private static final String WEB = getServer() + "m/";

    // home / city
    public static String citiesURLV2 = API + "cities";
    public static String destinationsV2URLV2 = API + "destinations";
    public static String homeV2Url = API + "home";
    public static String homeAds = API + "homeAds";
    public static String getCityByLocationURL = API + "cityByLocation";
    public static String cityDataForApp = API + "cityDataForApp";
    public static String homeHotSale = API + "homeHotSale";
    public static String cityHotSaleTime = API + "cityHotSaleTime";
    public static String countryDetailURL = API + "countryDetail";
    public static String productGroupsURL = API + "productGroups";
    /**
     * Prefix: the caller appends the id, as in cityNowDataURL + "12".
     */
    public static String cityNowDataURL = API + "cityNowData/";
    public static String cityNowInfo = API + "cityNowInfo/";
    public static String searchInCityURL = API + "searchInCity";
    public static String articleDetailURL = API + "articleDetail";
    public static String discountDetail = API + "discountDetail";

    // products
    public static String productDataURL = API + "productData/";
    public static String productSaleDataURL = API + "productSaleData/";
    public static String activityStock = API + "activityStock/";
    public static String productDetailH5Url = WEB + "productDetail/";
    /**
     * Format pattern: String.format(productComment, "42") gives server_url +
     * "m/productComment/42".
     */
    public static String productComment = WEB + "productComment/%s";

    // booking / orders
    public static String addOrderURL = API + "addOrder";
    public static String getCouponListURL = API + "getCouponList";
    public static String validateCouponURL = API + "validateCoupon";
    public static String orderListWithGroupURL = API + "orderListWithGroup";
    public static String orderDetailWithVoucherURL = API + "orderDetailWithVoucher";
    public static String addComment = API + "addComment";

    // user / account
    public static String loginURL = API + "login";
    public static String wechatLoginURL = API + "wechatLogin";
    public static String registerURL = API + "register";
    public static String verificationCodeBySMSURL = API + "verificationCodeBySMS";
    public static String resetPasswordURL = API + "resetPassword";
    public static String changePasswordURL = API + "changePassword";
    public static String saveDeviceURL = API + "saveDevice";
    public static String aboutUsURL = WEB + "aboutUs";

    // favourites
    public static String myFavoriteURL = API + "myFavorite";
    public static String customerFavoriteURL = API + "customerFavorite";
    public static String addFav = API + "addFav";
    public static String delFavoriteURLV2 = API + "delFavoriteV2";
    public static String getFavoriteURL = API + "getFavorite";
    public static String delFavoriteURL = API + "delFavorite";

    // coupons
    public static String couponListURL = API + "couponList";
    public static String couponProductGroupURL = API + "couponProductGroup";

    // vouchers
    public static String voucherDetailURL = API + "voucherDetail";
    public static String getRedeemStatus = API + "redeemStatus";

    // merchants
    public static String supplierMerchantInfoV2 = API + "supplierMerchantInfo";
    public static String merchantComment = WEB + "merchantComment/%s";

    // GTA hotels
    public static String gtaHotelList = API + "gtaHotelList/";
    /**
     * Prefix like gtaHotelList; the caller appends the id.
     */
    public static String gtaRoomList = API + "gtaRoomList/";

    // express checkout
    public static String expressCheckOut = API + "expressCheckout";
    public static String canScanURL = API + "expressCheckoutDetail";
    public static String addExpressOrder = API + "addExpressOrder";
    public static String addExpressCheckoutOrder = API + "addExpressCheckoutOrder";
    public static String getExpressOrderTicketURL = API + "expressOrderTicket";

    // activities (flash sales)
    public static String activityGroupsURL = API + "activityGroups";
    public static String activityTimeURL = API + "activityTime";

    // chat
    public static String EMFirstChat = API + "EMFirstChat";
}
