/*
 * Backend stand-in (test scope): builds the JSON the app parses into its models
 * (cc.privarel.travel.models, fastjson, field names as in the Java classes) from the store.
 * Replaces the real server's serialisers. Counts that change with use (sales, stock, comments,
 * coupon uses, activity countdowns) are computed here from the orders and comments in memory.
 * Image paths stay "/files/..." and page links "/m/..."; the dispatcher makes them absolute.
 */
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Views {

    /** Order statuses that no longer hold stock, coupons or sales. */
    static final Set<String> VOID_STATUSES = new LinkedHashSet<>(Arrays.asList("7", "11", "25"));
    static final Map<String, String[]> STATUS_NAMES = new LinkedHashMap<>();

    static {
        String[][] names = {
            {"1", "待付款", "待付款"}, {"2", "待发货", "出票中"}, {"3", "已发货", "已出票"}, {"4", "等待确认", "确认中"},
            {"5", "库存不足", "库存不足"}, {"6", "发货失败", "出票失败"}, {"7", "已取消", "已取消"},
            {"8", "退货审核中", "退货中"}, {"9", "退货已确认", "退货中"}, {"10", "退货被拒绝", "退货被拒"},
            {"11", "退款成功", "已退款"}, {"12", "退货失败", "退货失败"}, {"19", "退款失败", "退款失败"},
            {"20", "退款中", "退款中"}, {"21", "付款成功", "已付款"}, {"22", "付款失败", "待付款"},
            {"23", "申请退货", "退货中"}, {"24", "超出退货时间", "已出票"}, {"25", "未支付已过期", "已过期"},
            {"26", "已过期", "已过期"}};
        for (String[] n : names) {
            STATUS_NAMES.put(n[0], new String[]{n[1], n[2]});
        }
    }

    final Store store;

    Views(Store store) {
        this.store = store;
    }

    // ---- places ----

    JSONObject city(JSONObject c) {
        JSONObject o = new JSONObject(true);
        o.put("city_code", c.getString("city_code"));
        o.put("code", c.getString("city_code"));
        o.put("cn_name", c.getString("cn_name"));
        o.put("en_name", c.getString("en_name"));
        o.put("city_name", c.getString("cn_name"));
        o.put("top_search", c.getJSONArray("top_search"));
        o.put("cover_url", c.getString("cover_url"));
        o.put("type", 1);
        o.put("country_code", c.getString("country_code"));
        return o;
    }

    JSONObject destination(JSONObject place, boolean country) {
        JSONObject o = new JSONObject(true);
        String code = country ? place.getString("country_code") : place.getString("city_code");
        o.put("code", code);
        o.put("city_code", code);
        o.put("cn_name", place.getString("cn_name"));
        o.put("en_name", place.getString("en_name"));
        o.put("type", country ? "2" : "1");
        o.put("city_name", place.getString("cn_name"));
        o.put("cover_url", place.getString("cover_url"));
        o.put("top_search", country ? new JSONArray() : place.getJSONArray("top_search"));
        o.put("has_hot_sale", !country && place.getBooleanValue("has_hot_sale"));
        return o;
    }

    JSONObject tag(Object id) {
        JSONObject t = store.tag(id);
        JSONObject o = new JSONObject(true);
        o.put("tag_id", t.getIntValue("tag_id"));
        o.put("name", t.getString("name"));
        o.put("en_name", t.getString("en_name"));
        o.put("parent_tag_id", t.getIntValue("parent_tag_id"));
        o.put("display_order", t.getIntValue("display_order"));
        return o;
    }

    JSONObject area(Object id) {
        JSONObject a = store.area(id);
        JSONObject o = new JSONObject(true);
        if (a == null) {
            return o;
        }
        o.put("area_id", a.getIntValue("area_id"));
        o.put("city_code", a.getString("city_code"));
        o.put("cn_name", a.getString("cn_name"));
        o.put("tags", new JSONArray());
        return o;
    }

    JSONArray tagList(JSONObject item) {
        JSONArray list = new JSONArray();
        JSONArray ids = item.getJSONArray("tag_ids");
        if (ids != null) {
            for (Object id : ids) {
                list.add(tag(id));
            }
        }
        return list;
    }

    // ---- products ----

    /** Units sold (orders that still count), optionally only those booked inside an activity. */
    int sold(String productId, String activityId) {
        int total = 0;
        for (JSONObject order : store.orders.values()) {
            if (!productId.equals(order.getString("product_id")) || VOID_STATUSES.contains(order.getString("status_id"))) {
                continue;
            }
            if (activityId != null && !activityId.equals(order.getString("activity_id"))) {
                continue;
            }
            total += units(order);
        }
        return total;
    }

    static int units(JSONObject order) {
        JSONObject quantities = order.getJSONObject("quantities");
        if (quantities == null || quantities.isEmpty()) {
            return 1;
        }
        int total = 0;
        for (String key : quantities.keySet()) {
            total += quantities.getIntValue(key);
        }
        return total;
    }

    String saleNum(JSONObject p) {
        return String.valueOf(p.getIntValue("sale_num_base") + sold(p.getString("product_id"), null));
    }

    JSONObject stock(JSONObject p) {
        String productId = p.getString("product_id");
        JSONObject activity = store.activityOf(productId);
        int all;
        int current;
        JSONObject o = new JSONObject(true);
        o.put("product_id", productId);
        if (activity != null) {
            all = activity.getJSONObject("stock").getIntValue(productId);
            current = Math.max(0, all - sold(productId, activity.getString("activity_id")));
            o.put("activity_id", activity.getString("activity_id"));
            o.put("payment_reservation_duration", activity.getString("payment_reservation"));
        } else {
            all = p.getIntValue("stock_all");
            current = Math.max(0, all - sold(productId, null));
            o.put("activity_id", "");
            o.put("payment_reservation_duration", "0");
        }
        o.put("sale_date", store.today().format(Store.DAY));
        o.put("all_stock_num", String.valueOf(all));
        o.put("current_stock_num", String.valueOf(current));
        o.put("status", current > 0 ? "1" : "0");
        return o;
    }

    JSONArray locations(JSONObject p) {
        JSONArray list = p.getJSONArray("locations");
        return list == null ? new JSONArray() : list;
    }

    JSONObject supplier(String supplierId) {
        JSONObject s = store.suppliers.get(supplierId);
        JSONObject o = new JSONObject(true);
        if (s != null) {
            for (String key : s.keySet()) {
                if (!"local_supports".equals(key)) {
                    o.put(key, s.get(key));
                }
            }
        }
        return o;
    }

    JSONArray localSupports(JSONObject p) {
        JSONArray result = new JSONArray();
        JSONObject s = store.suppliers.get(p.getString("supplier_id"));
        if (s != null) {
            for (Object support : s.getJSONArray("local_supports")) {
                JSONObject copy = new JSONObject(true);
                copy.putAll((JSONObject) support);
                copy.put("product_id", p.getString("product_id"));
                result.add(copy);
            }
        }
        return result;
    }

    JSONObject productBrief(JSONObject p) {
        String id = p.getString("product_id");
        JSONObject o = new JSONObject(true);
        o.put("product_id", id);
        o.put("name", p.getString("name"));
        o.put("product_name", p.getString("name"));
        o.put("product_en_name", p.getString("en_name"));
        o.put("alias_name", p.getString("alias_name"));
        o.put("product_alias", p.getString("alias_name"));
        o.put("status", p.getString("status"));
        o.put("type", p.getIntValue("type"));
        o.put("product_type", p.getString("type"));
        o.put("group_type", "");
        o.put("city_code", p.getString("city_code"));
        o.put("city_name", store.cityName(p.getString("city_code")));
        o.put("cover_image", p.getString("cover"));
        o.put("product_cover", p.getString("cover"));
        o.put("summary", p.getString("summary"));
        o.put("benefit", p.getString("benefit"));
        o.put("buy_label", p.getString("buy_label"));
        o.put("flash_shipping", p.getString("flash_shipping"));
        o.put("sale_num", saleNum(p));
        o.put("show_prices", Pricing.showPrices(p, store.today()));
        o.put("comment_stat", commentState(id, false));
        o.put("in_tags", tagList(p));
        o.put("area", area(p.get("area_id")));
        o.put("product_location", locations(p));
        o.put("link_url", "/m/productDetail/" + id);
        o.put("link_url_m", "/m/productDetail/" + id);
        o.put("supplier_id", p.getString("supplier_id"));
        o.put("supplier_name", Store.str(store.suppliers.get(p.getString("supplier_id")), "cn_name"));
        o.put("supplier_logo", Store.str(store.suppliers.get(p.getString("supplier_id")), "img_url"));
        JSONObject dateRule = Pricing.sale(p).getJSONObject("date_rule");
        o.put("need_tour_date", dateRule == null ? 0 : dateRule.getIntValue("need_tour_date"));
        o.put("is_combo", p.getIntValue("is_combo"));
        o.put("is_main", 1);
        o.put("redeem_type", p.getString("redeem_type"));
        o.put("stock", stock(p));
        if (p.containsKey("line_info")) {
            o.put("line_info", p.get("line_info"));
        }
        JSONObject activity = store.activityOf(id);
        o.put("activityId", activity == null ? "" : activity.getString("activity_id"));
        return o;
    }

    JSONArray productBriefs(List<String> ids) {
        JSONArray list = new JSONArray();
        for (String id : ids) {
            JSONObject p = store.products.get(id);
            if (p != null) {
                list.add(productBrief(p));
            }
        }
        return list;
    }

    JSONObject shippingRule(JSONObject p) {
        JSONObject rule = new JSONObject(true);
        rule.putAll(store.settings.getJSONObject("default_shipping_rule"));
        JSONObject own = p.getJSONObject("shipping_rule");
        if (own != null) {
            rule.putAll(own);
        }
        rule.put("redeem_type", p.getString("redeem_type"));
        rule.put("product_id", p.getString("product_id"));
        return rule;
    }

    JSONObject voucherRule(JSONObject p) {
        JSONObject sale = Pricing.sale(p);
        JSONObject paxRule = sale.getJSONObject("pax_rule");
        JSONObject rule = new JSONObject(true);
        rule.put("product_id", p.getString("product_id"));
        rule.put("language_id", "2");
        rule.put("lead_ids", paxRule == null ? new JSONArray() : paxRule.getJSONArray("lead_ids"));
        rule.put("lead_fields", paxRule == null ? "" : paxRule.getString("lead_fields"));
        rule.put("id_map", paxRule == null ? new JSONObject() : paxRule.getJSONObject("id_map"));
        rule.put("pay_cert", "0");
        rule.put("need_pay_cert", "0");
        rule.put("need_signature", "0");
        rule.put("attached_pdf", "");
        rule.put("need_origin_name", "0");
        rule.put("voucher_base_url", "/files/vouchers/");
        JSONObject own = p.getJSONObject("voucher_rule");
        if (own != null) {
            rule.putAll(own);
        }
        return rule;
    }

    JSONObject paxMeta(JSONObject p) {
        JSONObject map = new JSONObject(true);
        JSONObject all = store.seed.getJSONObject("pax_meta");
        for (String id : Store.ids(Pricing.sale(p), "pax_meta_ids")) {
            map.put(id, all.getJSONObject(id));
        }
        return map;
    }

    JSONObject descriptions(JSONObject p) {
        JSONObject map = new JSONObject(true);
        map.put("1", p.getJSONObject("description_en"));
        map.put("2", p.getJSONObject("description"));
        return map;
    }

    JSONObject productDetail(JSONObject p) {
        String id = p.getString("product_id");
        JSONObject o = new JSONObject(true);
        o.put("product_id", id);
        o.put("type", p.getString("type"));
        o.put("status", p.getString("status"));
        o.put("city_code", p.getString("city_code"));
        o.put("buy_label", p.getString("buy_label"));
        o.put("has_detail", p.getBooleanValue("has_detail"));
        o.put("sale_num", saleNum(p));
        o.put("is_combo", p.getString("is_combo"));
        o.put("delay_redeem", p.getString("delay_redeem"));
        o.put("discount_info", p.getString("discount_info"));
        o.put("standard_info", p.getString("standard_info"));
        o.put("supplier_id", p.getString("supplier_id"));
        o.put("supplier_product_id", "SP" + id);
        o.put("link_url", "/m/productDetail/" + id);
        o.put("link_url_m", "/m/productDetail/" + id);
        o.put("source_url", "");
        o.put("description", p.getJSONObject("description"));
        JSONObject images = new JSONObject(true);
        JSONObject cover = new JSONObject(true);
        cover.put("image_url", p.getString("cover"));
        images.put("cover", cover);
        images.put("sliders", p.getJSONArray("sliders"));
        o.put("images", images);
        o.put("comments", commentStat(id));
        JSONObject expert = new JSONObject(true);
        expert.put("name", "玩途达人小林");
        expert.put("avatar", "/files/avatar.png");
        expert.put("brief", p.getString("summary"));
        o.put("expert_share", expert);
        o.put("show_prices", Pricing.showPrices(p, store.today()));
        JSONObject activity = store.activityOf(id);
        if (activity != null) {
            o.put("activity_info", activityInfo(activity));
        }
        o.put("introduction", p.getJSONObject("introduction"));
        o.put("product_location", locations(p));
        for (String key : new String[]{"hotel_intro", "hotel_service", "line_info", "flight_introduction"}) {
            if (p.containsKey(key)) {
                o.put(key, p.get(key));
            }
        }
        o.put("hotel_info", p.containsKey("hotel_info") ? p.get("hotel_info") : new JSONArray());
        o.put("flight_info", p.containsKey("flight_info") ? p.get("flight_info") : new JSONArray());
        o.put("pick_landinfo_groups", new JSONArray());
        o.put("land_info_groups", new JSONArray());
        o.put("pick_land_info_groups", new JSONArray());
        o.put("related", productBriefs(Store.ids(p, "related_ids")));
        JSONObject merchant = store.merchants.get(p.getString("merchant_id"));
        if (merchant != null) {
            o.put("merchant", merchantBrief(merchant));
            JSONObject menu = menu(merchant);
            if (menu != null) {
                o.put("menu", menu);
            }
        }
        return o;
    }

    // ---- comments ----

    List<JSONObject> commentsOf(String productId) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = store.comments.size() - 1; i >= 0; i--) {
            if (productId.equals(store.comments.get(i).getString("product_id"))) {
                list.add(store.comments.get(i));
            }
        }
        return list;
    }

    JSONObject commentItem(JSONObject c) {
        JSONObject o = new JSONObject(true);
        o.put("content", c.getString("content"));
        o.put("privarel_service_level", c.getString("level"));
        JSONObject customer = new JSONObject(true);
        boolean anonymous = "1".equals(c.getString("anonymous"));
        customer.put("customer_id", c.getIntValue("customer_id"));
        customer.put("firstname", anonymous ? "匿名用户" : c.getString("firstname"));
        customer.put("avatar_url", anonymous ? "/files/avatar.png" : c.getString("avatar_url"));
        o.put("customer", customer);
        JSONArray images = new JSONArray();
        int n = 1;
        for (Object url : c.getJSONArray("images")) {
            JSONObject image = new JSONObject(true);
            image.put("comment_image_id", c.getString("comment_id") + "-" + n++);
            image.put("comment_id", c.getString("comment_id"));
            image.put("image_url", url);
            images.add(image);
        }
        o.put("comment_image", images);
        o.put("date_added", c.getString("date_added"));
        return o;
    }

    /** CommentStat: totals and averages, with the latest items when asked. */
    JSONObject commentState(String productId, boolean withItems) {
        List<JSONObject> list = commentsOf(productId);
        double sum = 0;
        for (JSONObject c : list) {
            sum += c.getDoubleValue("level");
        }
        JSONObject o = new JSONObject(true);
        o.put("total", String.valueOf(list.size()));
        String avg = list.isEmpty() ? "0" : String.format("%.1f", sum / list.size());
        o.put("avg_supplier_service_level", avg);
        o.put("avg_privarel_service_level", avg);
        JSONArray items = new JSONArray();
        if (withItems) {
            for (JSONObject c : list.subList(0, Math.min(3, list.size()))) {
                items.add(commentItem(c));
            }
        }
        o.put("items", items);
        return o;
    }

    JSONObject commentStat(String productId) {
        JSONObject state = commentState(productId, true);
        JSONObject o = new JSONObject(true);
        o.put("total", state.getString("total"));
        o.put("state", state);
        o.put("items", state.getJSONArray("items"));
        o.put("star_rule", store.settings.getJSONObject("star_rule"));
        return o;
    }

    // ---- merchants ----

    JSONObject menu(JSONObject m) {
        JSONArray groups = m.getJSONArray("menu_groups");
        if (groups == null || groups.isEmpty()) {
            return null;
        }
        String merchantId = m.getString("merchant_id");
        JSONObject menu = new JSONObject(true);
        menu.put("merchant_id", merchantId);
        menu.put("ment_id", merchantId);
        menu.put("status", "1");
        menu.put("image_url", m.getString("cover_image"));
        menu.put("title", m.getString("name") + " 菜单");
        JSONArray list = new JSONArray();
        int itemId = 1;
        for (int g = 0; g < groups.size(); g++) {
            JSONObject source = groups.getJSONObject(g);
            JSONObject group = new JSONObject(true);
            String groupId = merchantId + "-" + (g + 1);
            group.put("menu_id", merchantId);
            group.put("group_id", groupId);
            group.put("name", source.getString("name"));
            group.put("display_order", String.valueOf(g + 1));
            JSONArray items = new JSONArray();
            JSONArray entries = source.getJSONArray("items");
            for (int i = 0; i < entries.size(); i++) {
                JSONArray entry = entries.getJSONArray(i);
                JSONObject item = new JSONObject(true);
                item.put("item_id", String.valueOf(itemId));
                item.put("group_id", groupId);
                item.put("display_order", String.valueOf(i + 1));
                JSONObject content = new JSONObject(true);
                content.put("name", entry.getString(0));
                content.put("price", entry.getString(1));
                content.put("language_id", "2");
                content.put("content_id", String.valueOf(itemId));
                content.put("item_id", String.valueOf(itemId));
                JSONArray contents = new JSONArray();
                contents.add(content);
                item.put("content", contents);
                items.add(item);
                itemId++;
            }
            group.put("item", items);
            list.add(group);
        }
        menu.put("group", list);
        return menu;
    }

    JSONObject merchantComments(JSONObject m) {
        JSONArray items = new JSONArray();
        JSONArray seedComments = m.getJSONArray("comments");
        double sum = 0;
        for (int i = 0; i < seedComments.size(); i++) {
            JSONObject c = seedComments.getJSONObject(i);
            JSONObject item = new JSONObject(true);
            item.put("content", c.getString("content"));
            item.put("privarel_service_level", c.getString("level"));
            JSONObject customer = new JSONObject(true);
            customer.put("firstname", c.getString("name"));
            customer.put("avatar_url", "/files/avatar.png");
            item.put("customer", customer);
            item.put("comment_image", new JSONArray());
            items.add(item);
            sum += c.getDoubleValue("level");
        }
        JSONObject state = new JSONObject(true);
        state.put("total", String.valueOf(items.size()));
        String avg = items.isEmpty() ? "0" : String.format("%.1f", sum / items.size());
        state.put("avg_supplier_service_level", avg);
        state.put("avg_privarel_service_level", avg);
        state.put("items", items);
        JSONObject o = new JSONObject(true);
        o.put("total", String.valueOf(items.size()));
        o.put("state", state);
        o.put("items", items);
        o.put("star_rule", store.settings.getJSONObject("star_rule"));
        return o;
    }

    JSONObject merchantBrief(JSONObject m) {
        String id = m.getString("merchant_id");
        JSONObject o = new JSONObject(true);
        for (String key : new String[]{"merchant_id", "name", "en_name", "city_code", "address_cn", "address_en", "coordinate",
                "arrival", "average_cost", "privarel_rate", "daodao_rate", "brief", "cover_image", "supplier_id"}) {
            o.put(key, m.getString(key));
        }
        o.put("cover_img", m.getString("cover_image"));
        o.put("images", m.getJSONArray("images"));
        o.put("area_id", m.getString("area_id"));
        o.put("area", area(m.get("area_id")));
        o.put("in_tags", tagList(m));
        // A merchant is its own supplier in the app (push kind 8 opens a merchant by supplier_id).
        o.put("supplier_name", m.getString("name"));
        o.put("supplier", supplier(m.getString("supplier_id")));
        JSONObject comment = merchantComments(m);
        o.put("comment", comment);
        o.put("comment_num", comment.getString("total"));
        int sales = 0;
        JSONObject brief = new JSONObject(true);
        String[][] kinds = {{"merchant_coupon", "coupon_ids"}, {"merchant_package", "package_ids"}, {"merchant_express", "express_ids"}};
        for (String[] kind : kinds) {
            JSONArray names = new JSONArray();
            for (String productId : Store.ids(m, kind[1])) {
                JSONObject p = store.products.get(productId);
                if (p != null) {
                    names.add(p.getString("name"));
                    sales += Integer.parseInt(saleNum(p));
                }
            }
            brief.put(kind[0], names);
        }
        o.put("products_brief", brief);
        o.put("sale_num", String.valueOf(sales));
        JSONObject links = new JSONObject(true);
        links.put("detail", "/m/merchant/" + id);
        links.put("commnets", "/m/merchantComment/" + id);
        links.put("share_link", "/m/merchant/" + id);
        o.put("links", links);
        return o;
    }

    JSONObject merchantFull(JSONObject m) {
        JSONObject o = merchantBrief(m);
        JSONObject menu = menu(m);
        if (menu != null) {
            o.put("menu", menu);
        }
        JSONObject products = new JSONObject(true);
        String[][] kinds = {{"merchant_coupon", "coupon_ids"}, {"merchant_express", "express_ids"}, {"merchant_package", "package_ids"}};
        for (String[] kind : kinds) {
            JSONArray list = new JSONArray();
            for (String productId : Store.ids(m, kind[1])) {
                JSONObject p = store.products.get(productId);
                if (p == null) {
                    continue;
                }
                JSONObject item = new JSONObject(true);
                item.put("type", p.getString("type"));
                item.put("status", p.getIntValue("status"));
                item.put("product_id", productId);
                item.put("show_prices", Pricing.showPrices(p, store.today()));
                item.put("name", p.getString("name"));
                item.put("summary", p.getString("summary"));
                item.put("link_url", "/m/productDetail/" + productId);
                item.put("link_url_m", "/m/productDetail/" + productId);
                item.put("cover_image", p.getString("cover"));
                item.put("city_code", p.getString("city_code"));
                item.put("city_name", store.cityName(p.getString("city_code")));
                item.put("flash_shipping", p.getIntValue("flash_shipping"));
                item.put("sale_num", saleNum(p));
                item.put("product_location", locations(p));
                item.put("landinfo_groups", new JSONArray());
                item.put("area", area(p.get("area_id")));
                item.put("comment_stat", commentState(productId, false));
                item.put("in_tags", tagList(p));
                list.add(item);
            }
            products.put(kind[0], list);
        }
        o.put("products", products);
        return o;
    }

    JSONArray merchantBriefs(List<String> ids) {
        JSONArray list = new JSONArray();
        for (String id : ids) {
            JSONObject m = store.merchants.get(id);
            if (m != null) {
                list.add(merchantBrief(m));
            }
        }
        return list;
    }

    // ---- groups, articles, discounts, city events ----

    JSONObject group(JSONObject g, boolean embed) {
        JSONObject o = new JSONObject(true);
        for (String key : new String[]{"group_id", "type", "status", "city_code", "name", "brief", "summary", "description",
                "cover_image_url", "tag_image_url", "show_search", "show_map"}) {
            o.put(key, g.getString(key));
        }
        o.put("tags_type", g.getIntValue("tags_type"));
        o.put("on_top", g.getIntValue("on_top"));
        o.put("showMap", "1".equals(g.getString("show_map")) ? 1 : 0);
        o.put("expert", g.getJSONObject("expert"));
        List<String> productIds = Store.ids(g, "product_ids");
        List<String> merchantIds = Store.ids(g, "merchant_ids");
        for (String key : new String[]{"product_ids", "merchant_ids", "article_ids", "discount_ids", "group_ids"}) {
            o.put(key, g.getJSONArray(key));
        }
        int count = productIds.size() + merchantIds.size() + Store.ids(g, "article_ids").size()
                + Store.ids(g, "discount_ids").size() + Store.ids(g, "group_ids").size();
        o.put("product_count", String.valueOf(count));
        LinkedHashSet<String> tagIds = new LinkedHashSet<>();
        LinkedHashSet<String> areaIds = new LinkedHashSet<>();
        Map<String, Integer> cityCounts = new LinkedHashMap<>();
        List<JSONObject> members = new ArrayList<>();
        for (String id : productIds) {
            if (store.products.containsKey(id)) {
                members.add(store.products.get(id));
            }
        }
        for (String id : merchantIds) {
            if (store.merchants.containsKey(id)) {
                members.add(store.merchants.get(id));
            }
        }
        for (JSONObject member : members) {
            for (String tagId : Store.ids(member, "tag_ids")) {
                tagIds.add(tagId);
            }
            areaIds.add(member.getString("area_id"));
            cityCounts.merge(member.getString("city_code"), 1, Integer::sum);
        }
        JSONArray ownedTags = new JSONArray();
        for (String tagId : tagIds) {
            ownedTags.add(tag(tagId));
        }
        JSONArray ownedAreas = new JSONArray();
        for (String areaId : areaIds) {
            if (store.area(areaId) != null) {
                // The group's tags found in the area: picking the area narrows the tag filter to them.
                LinkedHashSet<String> areaTagIds = new LinkedHashSet<>();
                for (JSONObject member : members) {
                    if (areaId.equals(member.getString("area_id"))) {
                        areaTagIds.addAll(Store.ids(member, "tag_ids"));
                    }
                }
                JSONArray areaTags = new JSONArray();
                for (String tagId : areaTagIds) {
                    areaTags.add(tag(tagId));
                }
                JSONObject area = area(areaId);
                area.put("tags", areaTags);
                ownedAreas.add(area);
            }
        }
        JSONArray ownedCities = new JSONArray();
        for (Map.Entry<String, Integer> entry : cityCounts.entrySet()) {
            JSONObject city = new JSONObject(true);
            city.put("city_code", entry.getKey());
            city.put("cn_name", store.cityName(entry.getKey()));
            city.put("count", String.valueOf(entry.getValue()));
            city.put("tags", new JSONArray());
            ownedCities.add(city);
        }
        o.put("owned_tags", ownedTags);
        o.put("owned_areas", ownedAreas);
        o.put("owned_cities", ownedCities);
        if (embed) {
            o.put("products", productBriefs(productIds));
            o.put("merchants", merchantBriefs(merchantIds));
        }
        return o;
    }

    JSONObject article(JSONObject a) {
        JSONObject o = new JSONObject(true);
        for (String key : a.keySet()) {
            if (!"body".equals(key)) {
                o.put(key, a.get(key));
            }
        }
        String city = a.getString("city_code");
        o.put("city_name", store.cityName(city));
        JSONObject c = store.cities.get(city);
        o.put("country_name", c == null ? "" : Store.str(store.countries.get(c.getString("country_code")), "cn_name"));
        o.put("share_link", "/m/article/" + a.getString("article_id"));
        return o;
    }

    JSONObject discount(JSONObject d) {
        JSONObject o = new JSONObject(true);
        o.putAll(d);
        o.put("city_name", store.cityName(d.getString("city_code")));
        o.put("country_name", Store.str(store.countries.get(d.getString("country_code")), "cn_name"));
        // relative on purpose: the app prefixes URLProvider.getServer()
        o.put("share_link", "m/discount/" + d.getString("discount_id"));
        return o;
    }

    JSONObject cityNowItem(JSONObject info) {
        JSONObject o = new JSONObject(true);
        o.put("info_id", info.getString("info_id"));
        o.put("cn_name", info.getString("cn_name"));
        o.put("en_name", info.getString("en_name"));
        o.put("city_code", info.getString("city_code"));
        o.put("city_name", store.cityName(info.getString("city_code")));
        String from = info.getString("from_date");
        String to = info.getString("to_date");
        o.put("displaying_date", from.equals(to) ? from : from + " ~ " + to);
        o.put("from_date", from);
        o.put("to_date", to);
        o.put("url", "/m/cityNow/" + info.getString("info_id"));
        o.put("cover_image_url", info.getString("cover_image_url"));
        o.put("status", info.getString("status"));
        o.put("relate_product_ids", info.getString("relate_product_ids"));
        return o;
    }

    /** The city's events grouped by month ("MM") and start date, soonest first. */
    JSONArray cityNowMonths(String cityCode) {
        Map<String, Map<String, JSONArray>> months = new java.util.TreeMap<>();
        List<JSONObject> events = new ArrayList<>();
        for (JSONObject info : store.cityNow.values()) {
            if (cityCode.equals(info.getString("city_code"))) {
                events.add(info);
            }
        }
        events.sort((a, b) -> a.getString("from_date").compareTo(b.getString("from_date")));
        for (JSONObject info : events) {
            String from = info.getString("from_date");
            String month = from.substring(0, 7);
            months.computeIfAbsent(month, k -> new LinkedHashMap<>())
                    .computeIfAbsent(from, k -> new JSONArray()).add(cityNowItem(info));
        }
        JSONArray result = new JSONArray();
        for (Map.Entry<String, Map<String, JSONArray>> month : months.entrySet()) {
            JSONObject m = new JSONObject(true);
            m.put("month", month.getKey().substring(5, 7));
            JSONArray dates = new JSONArray();
            for (Map.Entry<String, JSONArray> day : month.getValue().entrySet()) {
                JSONObject d = new JSONObject(true);
                d.put("date", day.getKey());
                d.put("activities", day.getValue());
                dates.add(d);
            }
            m.put("dates", dates);
            result.add(m);
        }
        return result;
    }

    // ---- activities ----

    static long seconds(LocalDateTime from, LocalDateTime to) {
        return Duration.between(from, to).getSeconds();
    }

    /** 2 pending, 3 running, 4 ended. */
    int activityStatus(JSONObject a) {
        LocalDateTime now = store.now();
        if (now.isBefore(Store.time(a.getString("start")))) {
            return 2;
        }
        return now.isBefore(Store.time(a.getString("end"))) ? 3 : 4;
    }

    JSONObject activityInfo(JSONObject a) {
        LocalDateTime now = store.now();
        JSONObject o = new JSONObject(true);
        o.put("activity_id", a.getString("activity_id"));
        o.put("name", a.getString("name"));
        o.put("description", a.getString("description"));
        JSONObject rule = new JSONObject(true);
        rule.put("payment_methods", store.seed.getJSONArray("payment_methods"));
        rule.put("payment_reservation", a.getString("payment_reservation"));
        rule.put("allow_use_coupon", a.getString("allow_use_coupon"));
        rule.put("activity_coupon_title", "1".equals(a.getString("allow_use_coupon")) ? "可使用优惠券" : "活动商品不可使用优惠券");
        o.put("activity_rule", rule);
        o.put("status", String.valueOf(activityStatus(a)));
        o.put("start_interval", String.valueOf(seconds(now, Store.time(a.getString("start")))));
        o.put("end_interval", String.valueOf(seconds(now, Store.time(a.getString("end")))));
        o.put("slogan", a.getString("slogan"));
        o.put("title", a.getString("title"));
        o.put("tag_image", a.getString("tag_image"));
        o.put("app_only", a.getString("app_only"));
        return o;
    }

    JSONObject activity(JSONObject a) {
        JSONObject o = new JSONObject(true);
        o.put("activity_id", a.getString("activity_id"));
        o.put("name", a.getString("name"));
        o.put("start_date", a.getString("start"));
        o.put("end_date", a.getString("end"));
        o.put("city_code", a.getString("city_code"));
        o.put("cover_image", a.getString("cover_image"));
        o.put("tag_image", a.getString("tag_image"));
        o.put("title", a.getString("title"));
        o.put("slogan", a.getString("slogan"));
        o.put("description", a.getString("description"));
        o.put("status", activityStatus(a));
        o.put("products", productBriefs(Store.ids(a, "product_ids")));
        return o;
    }

    JSONObject activityGroup(JSONObject g) {
        JSONObject o = new JSONObject(true);
        for (String key : new String[]{"id", "name", "description", "app_cover_image", "app_rule_image", "mobile_link", "status"}) {
            o.put(key, g.getString(key));
        }
        List<String> ids = Store.ids(g, "activity_ids");
        o.put("activity_ids", String.join(",", ids));
        o.put("app_rule_description", g.getJSONArray("app_rule_description"));
        JSONArray list = new JSONArray();
        for (String id : ids) {
            if (store.activities.containsKey(id)) {
                list.add(activity(store.activities.get(id)));
            }
        }
        o.put("activities", list);
        return o;
    }

    // ---- customers and coupons ----

    JSONObject customer(JSONObject account, boolean newRegistered) {
        JSONObject o = new JSONObject(true);
        o.put("customer_id", account.getIntValue("customer_id"));
        o.put("firstname", Store.str(account, "firstname"));
        o.put("lastname", Store.str(account, "lastname"));
        o.put("address_id", Store.str(account, "address_id"));
        o.put("avatar_url", Store.str(account, "avatar_url"));
        o.put("telephone", Store.str(account, "telephone"));
        o.put("new_registered", newRegistered ? "1" : "0");
        o.put("email", Store.str(account, "email"));
        o.put("wx_openid", Store.str(account, "wx_openid"));
        JSONObject easemob = new JSONObject(true);
        easemob.put("easemob_customer_id", Store.str(account, "easemob_customer_id"));
        easemob.put("easemob_password", Store.str(account, "easemob_password"));
        easemob.put("customer_id", account.getString("customer_id"));
        o.put("easemob_customer", easemob);
        o.put("bind_third", Store.str(account, "wx_openid").isEmpty() ? "0" : "1");
        o.put("bind_phone", Store.str(account, "telephone").isEmpty() ? "0" : "1");
        o.put("bind_email", Store.str(account, "email").isEmpty() ? "0" : "1");
        return o;
    }

    /** Uses of the coupon by the customer (or by anyone when customerId is null) in orders that still count. */
    int couponUses(String couponId, String customerId) {
        int uses = 0;
        for (JSONObject order : store.orders.values()) {
            if (couponId.equals(order.getString("coupon_id")) && !VOID_STATUSES.contains(order.getString("status_id"))
                    && (customerId == null || customerId.equals(order.getString("customer_id")))) {
                uses++;
            }
        }
        return uses;
    }

    boolean couponExpired(JSONObject c) {
        LocalDate end = Store.day(c.getString("date_end"));
        return "1".equals(c.getString("expired")) || (end != null && end.isBefore(store.today()));
    }

    JSONObject coupon(JSONObject c, String customerId) {
        JSONObject o = new JSONObject(true);
        o.putAll(c);
        o.put("customer_id", c.getLongValue("customer_id"));
        o.put("discount", c.getFloatValue("discount"));
        o.put("discount_upper_limit", c.getFloatValue("discount_upper_limit"));
        o.put("valid_type", c.getIntValue("valid_type"));
        o.put("access_type", c.getIntValue("access_type"));
        o.put("could_use", c.getIntValue("could_use"));
        o.put("expired", couponExpired(c) ? "1" : "0");
        boolean owned = c.getLongValue("customer_id") > 0;
        o.put("used_times", String.valueOf(couponUses(c.getString("coupon_id"), owned ? c.getString("customer_id") : customerId)));
        return o;
    }

    // ---- orders ----

    static String statusName(String statusId, boolean shortName) {
        String[] names = STATUS_NAMES.get(statusId);
        return names == null ? "" : names[shortName ? 1 : 0];
    }

    static boolean needPay(JSONObject order) {
        String status = order.getString("status_id");
        return "1".equals(status) || "22".equals(status);
    }

    static boolean shipped(JSONObject order) {
        return Arrays.asList("3", "9", "10", "12", "19", "23", "24").contains(order.getString("status_id"));
    }

    boolean isExpress(JSONObject order) {
        JSONObject p = store.products.get(order.getString("product_id"));
        return p != null && "11".equals(p.getString("type"));
    }

    boolean canComment(JSONObject order) {
        if (order.getBooleanValue("commented")) {
            return false;
        }
        return isExpress(order) ? "21".equals(order.getString("status_id")) : "3".equals(order.getString("status_id"));
    }

    boolean canReturn(JSONObject order) {
        JSONObject p = store.products.get(order.getString("product_id"));
        if (p == null || !"1".equals(p.getString("allow_return"))) {
            return false;
        }
        if (!Arrays.asList("2", "3", "4", "21").contains(order.getString("status_id"))) {
            return false;
        }
        for (Object voucher : order.getJSONArray("vouchers") == null ? new JSONArray() : order.getJSONArray("vouchers")) {
            for (Object detail : ((JSONObject) voucher).getJSONObject("redeem_info").getJSONArray("details")) {
                if ("2".equals(((JSONObject) detail).getString("redeem_status"))) {
                    return false;
                }
            }
        }
        LocalDate tour = Store.day(order.getString("tour_date"));
        return tour == null || !store.today().plusDays(p.getIntValue("return_days")).isAfter(tour);
    }

    JSONArray quantities(JSONObject order, JSONObject p) {
        JSONArray list = new JSONArray();
        JSONObject quantities = order.getJSONObject("quantities");
        JSONObject types = Pricing.sale(p).getJSONObject("ticket_types");
        if (quantities == null || types == null) {
            return list;
        }
        for (String ticketId : quantities.keySet()) {
            JSONObject type = types.getJSONObject(ticketId);
            if (type == null || quantities.getIntValue(ticketId) <= 0) {
                continue;
            }
            JSONObject q = new JSONObject(true);
            q.put("qty", String.valueOf(quantities.getIntValue(ticketId)));
            q.put("cn_name", type.getString("cn_name"));
            q.put("en_name", type.getString("en_name"));
            list.add(q);
        }
        return list;
    }

    JSONObject order(JSONObject order) {
        String id = order.getString("order_id");
        JSONObject p = store.products.get(order.getString("product_id"));
        String status = order.getString("status_id");
        JSONObject o = new JSONObject(true);
        o.put("order_id", id);
        o.put("date_added", order.getString("date_added"));
        o.put("total", String.valueOf(order.getIntValue("total")));
        o.put("tour_date", Store.str(order, "tour_date"));
        JSONArray quantities = quantities(order, p);
        StringBuilder info = new StringBuilder();
        for (Object q : quantities) {
            info.append(((JSONObject) q).getString("cn_name")).append(" × ").append(((JSONObject) q).getString("qty")).append("  ");
        }
        o.put("quantity_info", info.toString().trim());
        o.put("status_id", status);
        o.put("status_name", statusName(status, false));
        o.put("status_shortname", statusName(status, true));
        o.put("product_name", p.getString("name"));
        o.put("product_en_name", p.getString("en_name"));
        o.put("product_id", p.getString("product_id"));
        o.put("main_product_id", p.getString("product_id"));
        o.put("product_cover", p.getString("cover"));
        o.put("product_type", p.getString("type"));
        o.put("product_url", "/m/productDetail/" + p.getString("product_id"));
        o.put("detail_url", "");
        String owner = "order_id=" + id + "&customer_id=" + order.getString("customer_id");
        o.put("cancel_url", needPay(order) ? "/appV2/cancelOrder?" + owner : "");
        o.put("return_url", canReturn(order) ? "/appV2/returnOrder?" + owner : "");
        o.put("allow_return", canReturn(order) ? "1" : "0");
        o.put("voucher_base_url", "/files/vouchers/");
        o.put("payment_method", Store.str(order, "payment_method"));
        o.put("payment_url", "/pay/" + id);
        o.put("download_voucher_url", shipped(order) ? "/files/vouchers/" + pdfName(id, 1) : "");
        o.put("allow_comment", canComment(order) ? "1" : "0");
        JSONObject address = order.getJSONObject("address");
        o.put("shipping_desc", address == null ? "" : Store.str(address, "firstname") + " " + Store.str(address, "telephone"));
        o.put("quantities", quantities);
        JSONArray passengers = new JSONArray();
        if (order.getJSONArray("passengers") != null) {
            passengers.addAll(order.getJSONArray("passengers"));
        }
        o.put("passenger", passengers);
        o.put("pax_meta", paxMeta(p));
        o.put("pax_rule", Pricing.sale(p).getJSONObject("pax_rule"));
        o.put("voucher_rule", voucherRule(p));
        return o;
    }

    static String pdfName(String orderId, int n) {
        return "voucher-" + orderId + "-" + n + ".pdf";
    }

    /** The product as it stands in one order: booking choices, redemption window and supplier order. */
    JSONObject orderProduct(JSONObject order) {
        return orderProduct(order, order.getString("product_id"));
    }

    /** One product of the order (the order's own, or one a combo order combines) as it stands in the order. */
    JSONObject orderProduct(JSONObject order, String productId) {
        JSONObject p = store.products.get(productId);
        JSONObject o = productBrief(p);
        JSONObject description = p.getJSONObject("description");
        JSONObject english = p.getJSONObject("description_en");
        o.put("tour_date", Store.str(order, "tour_date"));
        o.put("tour_end_date", Store.str(order, "tour_end_date"));
        o.put("tour_date_title", Store.str(description, "tour_date_title"));
        o.put("tour_date_en_title", Store.str(english, "tour_date_title"));
        o.put("tour_end_date_title", "离店日期");
        o.put("tour_end_date_en_title", "Check-out");
        o.put("room_name", Store.str(order, "room_name"));
        o.put("en_room_name", Store.str(order, "room_name"));
        o.put("room_num", Store.str(order, "room_num"));
        o.put("room_num_title", "房间数");
        o.put("room_num_en_title", "Rooms");
        o.put("pax_num", Store.str(order, "pax_num"));
        JSONObject departure = departureOf(p, Store.str(order, "departure_code"));
        o.put("departure", departure == null ? "" : departure.getString("departure_point"));
        o.put("en_departure", departure == null ? "" : departure.getString("departure_code"));
        o.put("departure_title", Store.str(description, "departure_title"));
        o.put("departure_en_title", Store.str(english, "departure_title"));
        o.put("return_info", p.getString("return_info"));
        o.put("return_expire_date", Store.str(order, "return_expire_date"));
        o.put("usage", p.getString("usage"));
        o.put("local_supports", localSupports(p));
        o.put("pickup_land_groups", p.containsKey("pickup_land_groups") ? p.get("pickup_land_groups") : emptyPickup());
        o.put("descriptions", descriptions(p));
        o.put("supplier", supplier(p.getString("supplier_id")));
        o.put("date_rule", Pricing.sale(p).getJSONObject("date_rule"));
        o.put("shipping_rule", shippingRule(p));
        o.put("voucher_rule", voucherRule(p));
        o.put("pax_meta", paxMeta(p));
        o.put("pax_rule", Pricing.sale(p).getJSONObject("pax_rule"));
        o.put("specials", chosenSpecials(p, Store.str(order, "special_code")));
        o.put("total", String.valueOf(order.getIntValue("total")));
        o.put("supplierOrder", order.containsKey("supplier_order") ? order.get("supplier_order") : new JSONObject());
        LocalDate tour = Store.day(order.getString("tour_date"));
        LocalDateTime start = tour != null ? tour.atStartOfDay() : Store.time(order.getString("date_added"));
        LocalDateTime end = (tour != null ? tour : start.toLocalDate()).plusDays(30).atTime(23, 59, 59);
        o.put("redeem_start_date_local", start.format(Store.TIME));
        o.put("redeem_expire_date_local", end.format(Store.TIME));
        o.put("redeem_start_diff", (double) seconds(store.now(), start));
        return o;
    }

    static JSONObject emptyPickup() {
        JSONObject o = new JSONObject(true);
        o.put("pick_ticket_map", "");
        o.put("pickLandGroups", new JSONArray());
        return o;
    }

    JSONObject departureOf(JSONObject p, String code) {
        JSONArray rules = Pricing.sale(p).getJSONArray("departure_rule");
        if (rules != null && !code.isEmpty()) {
            for (int i = 0; i < rules.size(); i++) {
                if (code.equals(rules.getJSONObject(i).getString("departure_code"))) {
                    return rules.getJSONObject(i).getJSONObject("departure");
                }
            }
        }
        return null;
    }

    /** The specials of the chosen combo (HTSpecial objects). */
    JSONArray chosenSpecials(JSONObject p, String specialId) {
        JSONArray result = new JSONArray();
        JSONObject info = Pricing.sale(p).getJSONObject("special_info");
        if (info == null || specialId.isEmpty()) {
            return result;
        }
        for (Object combo : info.getJSONArray("specials")) {
            if (!specialId.equals(((JSONObject) combo).getString("special_id"))) {
                continue;
            }
            for (Object item : ((JSONObject) combo).getJSONArray("items")) {
                for (Object special : info.getJSONArray("special_codes")) {
                    JSONObject s = (JSONObject) special;
                    if (s.getString("group_id").equals(((JSONObject) item).getString("group_id"))
                            && s.getString("special_code").equals(((JSONObject) item).getString("special_code"))) {
                        result.add(s);
                    }
                }
            }
        }
        return result;
    }
}
