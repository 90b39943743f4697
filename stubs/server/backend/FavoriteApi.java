/*
 * Backend stand-in (test scope): favourite endpoints of the travel app.
 * Replaces the real server's myFavorite, customerFavorite, addFav, delFavoriteV2, getFavorite and
 * delFavorite. Favourites are kept per customer as "type:id" (1 product, 2 discount claimed,
 * 3 article, 4 merchant), newest first, and answered grouped by city.
 */
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

final class FavoriteApi {

    static final List<String> TYPES = Arrays.asList("1", "2", "3", "4");

    private final Store store;
    private final Views views;

    FavoriteApi(Store store, Views views) {
        this.store = store;
        this.views = views;
    }

    private String customer(Req req) {
        String customerId = req.str("customer_id");
        if (store.account(customerId) == null) {
            throw new Reply.Refusal(403, "请先登录");
        }
        return customerId;
    }

    private JSONObject item(String type, String id) {
        switch (type) {
            case "1":
                return store.products.get(id);
            case "2":
                return store.discounts.get(id);
            case "3":
                return store.articles.get(id);
            case "4":
                return store.merchants.get(id);
            default:
                return null;
        }
    }

    /** The customer's favourite ids of a type, newest first, optionally only in one city. */
    List<String> ids(String customerId, String type, String cityCode) {
        List<String> result = new ArrayList<>();
        for (String entry : store.favoritesOf(customerId)) {
            String[] parts = entry.split(":", 2);
            JSONObject item = item(parts[0], parts[1]);
            if (parts[0].equals(type) && item != null
                    && (cityCode.isEmpty() || cityCode.equalsIgnoreCase(item.getString("city_code")))) {
                result.add(parts[1]);
            }
        }
        Collections.reverse(result);
        return result;
    }

    /** [{city_code, city_name, <key>:[...]}] in the order the cities first appear. */
    JSONArray byCity(String customerId, String type, String cityCode, String key) {
        Map<String, JSONArray> cities = new LinkedHashMap<>();
        for (String id : ids(customerId, type, cityCode)) {
            JSONObject item = item(type, id);
            JSONObject view;
            switch (type) {
                case "1":
                    view = views.productBrief(item);
                    break;
                case "2":
                    view = views.discount(item);
                    break;
                case "3":
                    view = views.article(item);
                    break;
                default:
                    view = views.merchantBrief(item);
            }
            cities.computeIfAbsent(item.getString("city_code"), k -> new JSONArray()).add(view);
        }
        JSONArray result = new JSONArray();
        for (Map.Entry<String, JSONArray> entry : cities.entrySet()) {
            JSONObject group = new JSONObject(true);
            group.put("city_code", entry.getKey());
            group.put("city_name", store.cityName(entry.getKey()));
            group.put(key, entry.getValue());
            result.add(group);
        }
        return result;
    }

    static JSONObject emptyFavorites() {
        JSONObject data = new JSONObject(true);
        for (String key : new String[]{"products", "articles", "discounts", "merchants"}) {
            data.put(key, new JSONArray());
        }
        return data;
    }

    Reply myFavorite(Req req) {
        String customerId = customer(req);
        String city = req.str("city_code");
        JSONObject data = new JSONObject(true);
        data.put("products", byCity(customerId, "1", city, "products"));
        data.put("articles", byCity(customerId, "3", city, "articles"));
        data.put("discounts", byCity(customerId, "2", city, "discounts"));
        data.put("merchants", byCity(customerId, "4", city, "merchants"));
        return Reply.ok(data);
    }

    /** Favourite products: grouped by city, or, with city_code, {products:[...]} of that city. */
    Reply customerFavorite(Req req) {
        String customerId = req.str("customer_id");
        String city = req.str("city_code");
        if (!city.isEmpty()) {
            JSONObject data = new JSONObject(true);
            data.put("products", store.account(customerId) == null ? new JSONArray() : views.productBriefs(ids(customerId, "1", city)));
            data.put("city_code", city.toUpperCase());
            data.put("city_name", store.cityName(city.toUpperCase()));
            return Reply.ok(data);
        }
        customer(req);
        return Reply.ok(byCity(customerId, "1", "", "products"));
    }

    private String type(Req req) {
        String type = req.str("type");
        if (!TYPES.contains(type)) {
            throw new Reply.Refusal(400, "收藏类型不正确");
        }
        return type;
    }

    private Reply add(String customerId, String type, String id) {
        if (item(type, id) == null) {
            throw new Reply.Refusal(404, "收藏的内容不存在");
        }
        LinkedHashSet<String> set = store.favoritesOf(customerId);
        set.remove(type + ":" + id);
        set.add(type + ":" + id);
        JSONObject data = new JSONObject(true);
        data.put("type", type);
        data.put("id", id);
        data.put("count", ids(customerId, type, "").size());
        return Reply.ok("2".equals(type) ? "领取成功" : "收藏成功", data);
    }

    private Reply remove(String customerId, String type, List<String> idList) {
        LinkedHashSet<String> unique = new LinkedHashSet<>();
        for (String id : idList) {
            if (!id.trim().isEmpty()) {
                unique.add(id.trim());
            }
        }
        if (unique.isEmpty()) {
            throw new Reply.Refusal(400, "请选择要删除的收藏");
        }
        JSONArray removed = new JSONArray();
        for (String id : unique) {
            if (store.favoritesOf(customerId).remove(type + ":" + id)) {
                removed.add(id);
            }
        }
        JSONObject data = new JSONObject(true);
        data.put("type", type);
        data.put("removed", removed);
        data.put("count", ids(customerId, type, "").size());
        return Reply.ok("已删除" + removed.size() + "项", data);
    }

    Reply addFav(Req req) {
        return add(customer(req), type(req), req.str("id"));
    }

    Reply delFavoriteV2(Req req) {
        return remove(customer(req), type(req), Arrays.asList(req.str("id").split(",")));
    }

    Reply getFavorite(Req req) {
        return add(customer(req), "1", req.str("product_id"));
    }

    Reply delFavorite(Req req) {
        return remove(customer(req), "1", Arrays.asList(req.str("product_id").split(",")));
    }
}
