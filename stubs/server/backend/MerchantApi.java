/*
 * Backend stand-in (test scope): merchant and express-checkout ("快捷买单") endpoints of the travel app.
 * Replaces the real server's supplierMerchantInfo, expressCheckout, expressCheckoutDetail,
 * addExpressOrder, addExpressCheckoutOrder and expressOrderTicket. An express order is the local
 * bill the user typed, less the product's discount rule or the merchant's discount steps, converted
 * to CNY with the currency's rate, exactly as the app shows it.
 */
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;

final class MerchantApi {

    private final Store store;
    private final Views views;

    MerchantApi(Store store, Views views) {
        this.store = store;
        this.views = views;
    }

    Reply merchantInfo(Req req) {
        JSONObject m = store.merchants.get(req.str("merchant_id"));
        if (m == null) {
            throw new Reply.Refusal(404, "商户不存在");
        }
        return Reply.ok(views.merchantFull(m));
    }

    private JSONObject expressProduct(String productId) {
        JSONObject p = store.products.get(productId);
        if (p == null || !"11".equals(p.getString("type")) || !"3".equals(p.getString("status"))) {
            throw new Reply.Refusal(404, "没找到对应商品");
        }
        return p;
    }

    private JSONObject currency(String code) {
        return store.seed.getJSONObject("currencies").getJSONObject(code);
    }

    private JSONObject checkout(JSONObject p, JSONObject m) {
        JSONObject express = p.getJSONObject("express");
        JSONObject steps = m == null ? null : m.getJSONObject("express_checkout");
        JSONObject data = new JSONObject(true);
        data.put("name", steps != null ? steps.getString("name") : express.getJSONArray("discount_rule").getJSONObject(0).getString("name"));
        data.put("product_id", p.getString("product_id"));
        data.put("product_name", p.getString("name"));
        data.put("express_id", steps != null ? steps.getString("express_id") : p.getString("product_id"));
        data.put("merchant_id", p.getString("merchant_id"));
        data.put("product", views.productBrief(p));
        data.put("cover_img", p.getString("cover"));
        data.put("discount_type", steps != null ? steps.getString("discount_type") : "P");
        data.put("limit_text", steps != null ? steps.getString("limit_text") : express.getJSONArray("discount_rule").getJSONObject(0).getString("coupon_limit"));
        data.put("scan_promotion", steps != null ? steps.getIntValue("scan_promotion") : 0);
        data.put("discount", steps != null ? steps.getJSONArray("discount") : new JSONArray());
        data.put("discount_rule", express.getJSONArray("discount_rule"));
        data.put("currency", currency(steps != null ? steps.getString("currency") : express.getString("currency")));
        return data;
    }

    Reply expressCheckout(Req req) {
        return Reply.ok(checkout(expressProduct(req.str("product_id")), null));
    }

    Reply expressCheckoutDetail(Req req) {
        JSONObject m = store.merchants.get(req.str("merchant_id"));
        if (m == null || m.getJSONObject("express_checkout") == null) {
            throw new Reply.Refusal(404, "该商户暂不支持快捷买单");
        }
        return Reply.ok(checkout(expressProduct(m.getJSONObject("express_checkout").getString("product_id")), m));
    }

    /**
     * Fills discount, total and currency of an express order from its typed local amount: the
     * merchant's steps (percent paid) when a merchant is given, otherwise the product's first rule.
     */
    static void priceExpress(Store store, JSONObject order, JSONObject p, JSONObject merchant) {
        int amount = order.getIntValue("orig_local_price");
        JSONObject express = p.getJSONObject("express");
        int discount = 0;
        String currencyCode;
        if (merchant != null && merchant.getJSONObject("express_checkout") != null) {
            JSONObject checkout = merchant.getJSONObject("express_checkout");
            currencyCode = checkout.getString("currency");
            JSONArray steps = checkout.getJSONArray("discount");
            for (int i = 0; i < steps.size(); i++) {
                JSONObject step = steps.getJSONObject(i);
                int start = step.getIntValue("start_price");
                int end = step.getIntValue("end_price");
                if (start <= amount && (end == 999999 || amount <= end)) {
                    discount = (int) (amount * (100.0F - step.getFloatValue("discount_rate")) * 0.01);
                    break;
                }
            }
        } else {
            currencyCode = express.getString("currency");
            JSONObject rule = express.getJSONArray("discount_rule").getJSONObject(0);
            LocalDate end = Store.day(rule.getString("date_end"));
            if (end == null || !end.isBefore(store.today())) {
                if ("P".equals(rule.getString("discount_type"))) {
                    discount = (int) (amount * Float.valueOf(rule.getString("discount")) / 100);
                } else if (amount >= rule.getFloatValue("min_total")) {
                    discount = Float.valueOf(rule.getString("discount")).intValue();
                }
            }
        }
        JSONObject currency = store.seed.getJSONObject("currencies").getJSONObject(currencyCode);
        int total = Math.round((amount - discount) / currency.getFloatValue("specific_value"));
        order.put("currency", currencyCode);
        order.put("local_discount", discount);
        order.put("sub_total", total);
        order.put("market_total", Math.round(amount / currency.getFloatValue("specific_value")));
        order.put("coupon_discount", 0);
        order.put("total", total);
    }

    private Reply placeExpress(Req req, JSONObject p, JSONObject merchant) {
        String customerId = req.str("customer_id");
        if (store.account(customerId) == null) {
            throw new Reply.Refusal(403, "请先登录");
        }
        String method = req.str("payment_method");
        if (!OrderApi.PAYMENT_METHODS.contains(method)) {
            throw new Reply.Refusal(400, "请选择支付宝或微信支付");
        }
        int amount = req.integer("orig_local_price", 0);
        if (amount <= 0) {
            throw new Reply.Refusal(400, "请输入消费金额");
        }
        JSONObject order = new JSONObject(true);
        String id = String.valueOf(store.nextOrderId);
        order.put("order_id", id);
        order.put("customer_id", customerId);
        order.put("product_id", p.getString("product_id"));
        order.put("merchant_id", merchant != null ? merchant.getString("merchant_id") : p.getString("merchant_id"));
        order.put("checkout", merchant != null ? "merchant" : "product");
        order.put("orig_local_price", amount);
        order.put("payment_method", method);
        priceExpress(store, order, p, merchant);
        if (order.getIntValue("total") < 1) {
            throw new Reply.Refusal(400, "支付金额不能少于1元");
        }
        order.put("status_id", "1");
        order.put("date_added", store.now().format(Store.TIME));
        store.nextOrderId++;
        store.orders.put(id, order);
        Store.log("express order %s by %s: %d %s -> ￥%d", id, customerId, amount, order.getString("currency"), order.getIntValue("total"));
        JSONObject data = new JSONObject(true);
        data.put("order_id", id);
        data.put("total", String.valueOf(order.getIntValue("total")));
        data.put("payment_url", req.base() + "/pay/" + id + "/payment_method/" + method);
        return Reply.ok("下单成功", data);
    }

    Reply addExpressOrder(Req req) {
        return placeExpress(req, expressProduct(req.str("product_id")), null);
    }

    Reply addExpressCheckoutOrder(Req req) {
        JSONObject m = store.merchants.get(req.str("merchant_id"));
        if (m == null || m.getJSONObject("express_checkout") == null) {
            throw new Reply.Refusal(404, "该商户暂不支持快捷买单");
        }
        String productId = req.str("product_id").isEmpty() ? m.getJSONObject("express_checkout").getString("product_id") : req.str("product_id");
        return placeExpress(req, expressProduct(productId), m);
    }

    Reply expressOrderTicket(Req req) {
        JSONObject order = store.orders.get(req.str("order_id"));
        if (order == null || !order.getString("customer_id").equals(req.str("customer_id"))) {
            throw new Reply.Refusal(404, "订单不存在");
        }
        JSONObject p = store.products.get(order.getString("product_id"));
        if (!"11".equals(p.getString("type"))) {
            throw new Reply.Refusal(400, "不是快捷买单订单");
        }
        JSONObject currency = currency(order.getString("currency"));
        JSONObject supplier = store.suppliers.get(p.getString("supplier_id"));
        JSONObject data = new JSONObject(true);
        data.put("order_id", order.getString("order_id"));
        data.put("supplier_id", p.getString("supplier_id"));
        data.put("supplier_name", Store.str(supplier, "cn_name"));
        data.put("product_id", p.getString("product_id"));
        data.put("product_en_name", p.getString("en_name"));
        data.put("product_cn_name", p.getString("name"));
        data.put("currency_name", currency.getString("title"));
        data.put("orig_local_price", String.valueOf(order.getIntValue("orig_local_price")));
        data.put("trade_time", order.containsKey("paid_at") ? order.getString("paid_at") : order.getString("date_added"));
        data.put("merchant_id", order.getString("merchant_id"));
        data.put("total", String.valueOf(order.getIntValue("total")));
        data.put("allow_comment", views.canComment(order) ? "1" : "0");
        data.put("currency_symbol_left", currency.getString("symbol_left"));
        data.put("currency_symbol_right", "");
        data.put("status_id", order.getString("status_id"));
        data.put("status_name", Views.statusName(order.getString("status_id"), false));
        data.put("local_supports", views.localSupports(p));
        return Reply.ok(data);
    }
}
