/*
 * Backend stand-in (test scope): coupon endpoints of the travel app.
 * Replaces the real server's getCouponList, validateCoupon, couponList and couponProductGroup,
 * and holds the coupon rules the order endpoint applies: owner, dates, use limits (counted from
 * the orders that still stand), minimum amount, item count, terminal and product/city/country scope.
 */
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Decides whether a coupon fits a booking: refusal runs its checks in a fixed order and returns
 * the first failing message, getCouponList keeps the customer's own coupons that pass, and
 * validateCoupon turns the message into a 400. discountOff takes a percentage (type P) of the sub
 * total, capped by a nonzero discount_upper_limit, or else a fixed amount, and keeps the result
 * between zero and the sub total, so 15% of 250 gives 37. For a nonzero valid_type, limit_ids is
 * matched against the product id, the city code or the country code, and could_use decides whether
 * a match allows or forbids use.
 */
final class CouponApi {

    private final Store store;
    private final Views views;

    CouponApi(Store store, Views views) {
        this.store = store;
        this.views = views;
    }

    /** The quantities of a booking form, {ticket_id: qty}. */
    static Map<String, Integer> quantities(Req req) {
        Map<String, Integer> result = new LinkedHashMap<>();
        JSONObject q = req.obj("quantities");
        if (q != null) {
            for (String key : q.keySet()) {
                int n;
                try {
                    n = (int) Math.round(Double.parseDouble(String.valueOf(q.get(key))));
                } catch (NumberFormatException e) {
                    throw new Reply.Refusal(400, "数量格式不正确");
                }
                if (n < 0) {
                    throw new Reply.Refusal(400, "数量不能为负");
                }
                result.put(key, n);
            }
        }
        return result;
    }

    /** Whether the product (and its running activity) lets coupons be used at all. */
    boolean couponsAllowed(JSONObject product) {
        JSONObject saleRule = Pricing.sale(product).getJSONObject("sale_rule");
        if (saleRule == null || !"1".equals(saleRule.getString("allow_use_coupon"))) {
            return false;
        }
        JSONObject activity = store.activityOf(product.getString("product_id"));
        return activity == null || views.activityStatus(activity) == 4 || "1".equals(activity.getString("allow_use_coupon"));
    }

    /** Why the coupon cannot be used for this booking, or null when it can. */
    String refusal(JSONObject c, String customerId, JSONObject product, int subTotal, int units) {
        long owner = c.getLongValue("customer_id");
        if (owner > 0 && !String.valueOf(owner).equals(customerId)) {
            return "该优惠券不属于当前账号";
        }
        if (store.account(customerId) == null) {
            return "请先登录";
        }
        if (!couponsAllowed(product)) {
            return "该商品不可使用优惠券";
        }
        if (views.couponExpired(c)) {
            return "优惠券已过期";
        }
        LocalDate start = Store.day(c.getString("date_start"));
        if (start != null && store.today().isBefore(start)) {
            return "优惠券尚未生效";
        }
        String couponId = c.getString("coupon_id");
        int usesTotal = intOf(c.getString("uses_total"));
        if (usesTotal > 0 && views.couponUses(couponId, null) >= usesTotal) {
            return "优惠券已被用完";
        }
        int usesCustomer = intOf(c.getString("uses_customer"));
        if (usesCustomer > 0 && views.couponUses(couponId, customerId) >= usesCustomer) {
            return "优惠券已使用";
        }
        float minimum = c.getString("total") == null ? 0 : Float.parseFloat(c.getString("total"));
        if (subTotal < minimum) {
            return "订单金额满" + (int) minimum + "元才可使用";
        }
        int min = intOf(c.getString("product_min"));
        int max = intOf(c.getString("product_max"));
        if ((min > 0 && units < min) || (max > 0 && units > max)) {
            return "购买数量不符合优惠券要求";
        }
        int access = c.getIntValue("access_type");
        if (access == 1 || access == 2 || access == 3) {
            return "该优惠券仅限网页使用";
        }
        int validType = c.getIntValue("valid_type");
        if (validType != 0) {
            String target;
            if (validType == 1) {
                target = product.getString("product_id");
            } else if (validType == 2) {
                target = product.getString("city_code");
            } else {
                JSONObject city = store.cities.get(product.getString("city_code"));
                target = city == null ? "" : city.getString("country_code");
            }
            boolean listed = false;
            for (Object limit : c.getJSONArray("limit_ids")) {
                if (target.equalsIgnoreCase(((JSONObject) limit).getString("product_id"))) {
                    listed = true;
                }
            }
            if (listed != (c.getIntValue("could_use") != 0)) {
                return "该商品不可使用此优惠券";
            }
        }
        return null;
    }

    /** Money off a sub total, never more than the sub total. */
    static int discountOff(JSONObject c, int subTotal) {
        int off;
        if ("P".equals(c.getString("type"))) {
            off = (int) (subTotal * c.getFloatValue("discount") / 100);
            float cap = c.getFloatValue("discount_upper_limit");
            if (cap != 0) {
                off = Math.min((int) cap, off);
            }
        } else {
            off = (int) c.getFloatValue("discount");
        }
        return Math.max(0, Math.min(off, subTotal));
    }

    static int intOf(String text) {
        try {
            return text == null || text.isEmpty() ? 0 : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    JSONObject bookingProduct(Req req) {
        JSONObject p = store.products.get(req.str("product_id"));
        if (p == null) {
            throw new Reply.Refusal(404, "商品不存在");
        }
        return p;
    }

    List<JSONObject> owned(String customerId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject c : store.coupons.values()) {
            if (String.valueOf(c.getLongValue("customer_id")).equals(customerId)) {
                list.add(c);
            }
        }
        return list;
    }

    /** The customer's coupons that fit this booking; 401 when the product takes no coupons. */
    Reply getCouponList(Req req) {
        JSONObject p = bookingProduct(req);
        if (!couponsAllowed(p)) {
            throw new Reply.Refusal(401, "该商品不可使用优惠券");
        }
        String customerId = req.str("customer_id");
        int subTotal = req.integer("sub_total", 0);
        int units = 0;
        for (int n : quantities(req).values()) {
            units += n;
        }
        JSONArray list = new JSONArray();
        for (JSONObject c : owned(customerId)) {
            if (refusal(c, customerId, p, subTotal, units) == null) {
                list.add(views.coupon(c, customerId));
            }
        }
        return Reply.ok(list);
    }

    JSONObject byCode(String code, String customerId) {
        for (JSONObject c : store.coupons.values()) {
            long owner = c.getLongValue("customer_id");
            if (c.getString("code").equalsIgnoreCase(code) && (owner == 0 || String.valueOf(owner).equals(customerId))) {
                return c;
            }
        }
        return null;
    }

    Reply validateCoupon(Req req) {
        JSONObject p = bookingProduct(req);
        String customerId = req.str("customer_id");
        String code = req.str("coupon_code");
        if (code.isEmpty()) {
            throw new Reply.Refusal(400, "请输入优惠码");
        }
        JSONObject c = byCode(code, customerId);
        if (c == null) {
            throw new Reply.Refusal(404, "优惠码不存在");
        }
        int units = 0;
        for (int n : quantities(req).values()) {
            units += n;
        }
        String why = refusal(c, customerId, p, req.integer("sub_total", 0), units);
        if (why != null) {
            throw new Reply.Refusal(400, why);
        }
        return Reply.ok("优惠码可用", views.coupon(c, customerId));
    }

    Reply couponList(Req req) {
        String customerId = req.str("customer_id");
        if (store.account(customerId) == null) {
            throw new Reply.Refusal(403, "请先登录");
        }
        JSONArray list = new JSONArray();
        for (JSONObject c : owned(customerId)) {
            list.add(views.coupon(c, customerId));
        }
        return Reply.ok(list);
    }

    /** The products a coupon can be used on, as a product group. */
    Reply couponProductGroup(Req req) {
        JSONObject c = store.coupons.get(req.str("coupon_id"));
        if (c == null) {
            throw new Reply.Refusal(404, "优惠券不存在");
        }
        List<String> ids = new ArrayList<>();
        for (JSONObject p : store.products.values()) {
            if (!"3".equals(p.getString("status")) || "11".equals(p.getString("type"))) {
                continue;
            }
            int validType = c.getIntValue("valid_type");
            boolean fits = true;
            if (validType != 0) {
                String target = validType == 1 ? p.getString("product_id")
                        : validType == 2 ? p.getString("city_code")
                        : Store.str(store.cities.get(p.getString("city_code")), "country_code");
                boolean listed = false;
                for (Object limit : c.getJSONArray("limit_ids")) {
                    if (target.equalsIgnoreCase(((JSONObject) limit).getString("product_id"))) {
                        listed = true;
                    }
                }
                fits = listed == (c.getIntValue("could_use") != 0);
            }
            if (fits && couponsAllowed(p)) {
                ids.add(p.getString("product_id"));
            }
        }
        JSONObject group = new JSONObject(true);
        group.put("group_id", "coupon" + c.getString("coupon_id"));
        group.put("type", "8");
        group.put("status", "1");
        group.put("city_code", ids.isEmpty() ? "" : store.products.get(ids.get(0)).getString("city_code"));
        group.put("name", c.getString("description") + " 可用商品");
        group.put("brief", c.getString("use_desc"));
        group.put("summary", c.getString("use_desc"));
        group.put("description", c.getString("special_note"));
        group.put("cover_image_url", "/files/cover.png");
        group.put("tag_image_url", "/files/tag.png");
        group.put("show_map", "0");
        group.put("show_search", "0");
        group.put("showMap", 0);
        group.put("tags_type", 0);
        group.put("on_top", 0);
        group.put("product_ids", ids);
        group.put("product_count", String.valueOf(ids.size()));
        for (String key : new String[]{"merchant_ids", "article_ids", "discount_ids", "group_ids", "owned_tags", "owned_areas", "owned_cities", "merchants"}) {
            group.put(key, new JSONArray());
        }
        group.put("products", views.productBriefs(ids));
        return Reply.ok(group);
    }
}
