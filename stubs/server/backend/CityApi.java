/*
 * Backend stand-in (test scope): home, destination and city endpoints of the travel app.
 * Replaces the real server's /appV2 city family: cities, destinations, home, homeAds,
 * cityByLocation, cityDataForApp, homeHotSale, cityHotSaleTime, countryDetail, productGroups,
 * cityNowData/<city>, cityNowInfo/<id>, searchInCity, articleDetail, discountDetail, EMFirstChat
 * and appUpdate. Everything is read from the seed catalogue and the live counts.
 */
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Builds the city, country and home answers from the Store's seed maps, shaping entries through
 * Views. city(req) upper-cases city_code and refuses with 404 when it is unknown. cityProductIds
 * filters products by that code and feeds both the city data and the word search, which needs
 * every whitespace-separated word in the product's texts or tag names. cityByLocation picks the
 * nearest city within its radius_km by great-circle distance on a 6371 km sphere. The sale window
 * moves to the next day once today's end has passed. appUpdate offers an update only when a
 * version was sent, the numerically compared latest version is newer, and its apk exists under
 * files.
 */
final class CityApi {

    private final Store store;
    private final Views views;

    CityApi(Store store, Views views) {
        this.store = store;
        this.views = views;
    }

    /** Every destination the pickers offer: each country (type 2, its page) followed by its cities. */
    Reply cities(Req req) {
        JSONArray all = new JSONArray();
        for (JSONObject country : store.countries.values()) {
            all.add(views.destination(country, true));
            for (String code : Store.ids(country, "city_codes")) {
                all.add(views.city(store.cities.get(code)));
            }
        }
        JSONObject data = new JSONObject(true);
        data.put("all_cities", all);
        data.put("top_city_codes", store.seed.getJSONArray("top_city_codes"));
        return Reply.ok(data);
    }

    Reply destinations(Req req) {
        JSONArray all = new JSONArray();
        for (JSONObject country : store.countries.values()) {
            all.add(views.destination(country, true));
            for (String code : Store.ids(country, "city_codes")) {
                all.add(views.destination(store.cities.get(code), false));
            }
        }
        JSONObject data = new JSONObject(true);
        data.put("all_destinations", all);
        data.put("top_codes", store.seed.getJSONArray("top_city_codes"));
        return Reply.ok(data);
    }

    Reply home(Req req) {
        JSONObject home = store.seed.getJSONObject("home");
        LinkedHashSet<String> productIds = new LinkedHashSet<>();
        JSONArray destinationGroups = new JSONArray();
        for (String id : Store.ids(home, "destination_group_ids")) {
            JSONObject group = store.destinationGroups.get(id);
            destinationGroups.add(group);
            productIds.addAll(Store.ids(group, "product_ids"));
        }
        JSONArray groups = new JSONArray();
        for (String id : Store.ids(home, "group_ids")) {
            JSONObject group = store.groups.get(id);
            groups.add(views.group(group, false));
            productIds.addAll(Store.ids(group, "product_ids"));
        }
        JSONObject data = new JSONObject(true);
        data.put("products", views.productBriefs(new ArrayList<>(productIds)));
        data.put("recommends", home.getJSONArray("recommends"));
        data.put("destination_groups", destinationGroups);
        data.put("groups", groups);
        return Reply.ok(data);
    }

    Reply homeAds(Req req) {
        return Reply.ok(store.seed.getJSONArray("home_ads"));
    }

    /** The nearest city whose service radius covers the point. */
    Reply cityByLocation(Req req) {
        double lat;
        double lng;
        try {
            lat = Double.parseDouble(req.str("lat"));
            lng = Double.parseDouble(req.str("lng"));
        } catch (NumberFormatException e) {
            throw new Reply.Refusal(400, "缺少经纬度");
        }
        JSONObject best = null;
        double bestKm = Double.MAX_VALUE;
        for (JSONObject city : store.cities.values()) {
            String[] latlng = city.getString("latlng").split(",");
            double km = distanceKm(lat, lng, Double.parseDouble(latlng[0]), Double.parseDouble(latlng[1]));
            if (km <= city.getDoubleValue("radius_km") && km < bestKm) {
                best = city;
                bestKm = km;
            }
        }
        if (best == null) {
            throw new Reply.Refusal(404, "当前位置不在服务范围内");
        }
        JSONObject data = new JSONObject(true);
        data.put("city_code", best.getString("city_code"));
        data.put("city_name", best.getString("cn_name"));
        data.put("distance_km", String.format("%.1f", bestKm));
        return Reply.ok(data);
    }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static JSONObject emptyCityInfo() {
        JSONObject data = new JSONObject(true);
        data.put("city_info", new JSONObject());
        for (String key : new String[]{"products", "groups", "group_ids", "recommend", "articles", "city_now", "merchants", "discounts", "tags"}) {
            data.put(key, new JSONArray());
        }
        return data;
    }

    private JSONObject city(Req req) {
        JSONObject city = store.cities.get(req.str("city_code").toUpperCase());
        if (city == null) {
            throw new Reply.Refusal(404, "没有这个城市");
        }
        return city;
    }

    List<String> cityProductIds(String cityCode) {
        List<String> ids = new ArrayList<>();
        for (JSONObject p : store.products.values()) {
            if (cityCode.equals(p.getString("city_code"))) {
                ids.add(p.getString("product_id"));
            }
        }
        return ids;
    }

    Reply cityDataForApp(Req req) {
        JSONObject city = city(req);
        String code = city.getString("city_code");
        List<String> productIds = cityProductIds(code);
        List<String> merchantIds = new ArrayList<>();
        for (JSONObject m : store.merchants.values()) {
            if (code.equals(m.getString("city_code"))) {
                merchantIds.add(m.getString("merchant_id"));
            }
        }
        JSONArray groups = new JSONArray();
        for (JSONObject g : store.groups.values()) {
            if (code.equals(g.getString("city_code"))) {
                groups.add(views.group(g, false));
            }
        }
        JSONArray articles = new JSONArray();
        for (JSONObject a : store.articles.values()) {
            if (code.equals(a.getString("city_code"))) {
                articles.add(views.article(a));
            }
        }
        JSONArray discounts = new JSONArray();
        for (JSONObject d : store.discounts.values()) {
            if (code.equals(d.getString("city_code"))) {
                discounts.add(views.discount(d));
            }
        }
        JSONObject data = new JSONObject(true);
        data.put("city_info", views.city(city));
        data.put("products", views.productBriefs(productIds));
        data.put("groups", groups);
        data.put("group_ids", city.getJSONArray("group_ids"));
        data.put("recommend", city.getJSONArray("recommend"));
        data.put("articles", articles);
        data.put("city_now", views.cityNowMonths(code));
        data.put("merchants", views.merchantBriefs(merchantIds));
        data.put("discounts", discounts);
        data.put("tags", cityTags(code, productIds));
        return Reply.ok(data);
    }

    /** One tag tile per tag used by the city's products. */
    private JSONArray cityTags(String cityCode, List<String> productIds) {
        Map<String, List<String>> byTag = new LinkedHashMap<>();
        for (JSONObject tag : store.tags.values()) {
            byTag.put(tag.getString("tag_id"), new ArrayList<>());
        }
        for (String id : productIds) {
            for (String tagId : Store.ids(store.products.get(id), "tag_ids")) {
                byTag.get(tagId).add(id);
            }
        }
        JSONArray result = new JSONArray();
        for (Map.Entry<String, List<String>> entry : byTag.entrySet()) {
            if (entry.getValue().isEmpty()) {
                continue;
            }
            JSONObject source = store.tag(entry.getKey());
            JSONObject tag = new JSONObject(true);
            tag.put("tag_id", source.getIntValue("tag_id"));
            tag.put("name", source.getString("name"));
            tag.put("en_name", source.getString("en_name"));
            tag.put("image_url", source.getString("image_url"));
            tag.put("display_order", source.getString("display_order"));
            tag.put("parent_tag_id", source.getString("parent_tag_id"));
            tag.put("product_ids", entry.getValue());
            tag.put("show_map", "1");
            tag.put("show_search", "1");
            LinkedHashSet<String> areaIds = new LinkedHashSet<>();
            for (String id : entry.getValue()) {
                areaIds.add(store.products.get(id).getString("area_id"));
            }
            JSONArray areas = new JSONArray();
            for (String areaId : areaIds) {
                if (store.area(areaId) != null) {
                    areas.add(views.area(areaId));
                }
            }
            tag.put("owned_areas", areas);
            tag.put("owned_tags", new JSONArray());
            result.add(tag);
        }
        return result;
    }

    static JSONObject emptyHotSale() {
        JSONObject data = new JSONObject(true);
        data.put("product_ids", new JSONArray());
        data.put("products", new JSONArray());
        return data;
    }

    Reply homeHotSale(Req req) {
        JSONObject city = city(req);
        JSONObject hot = city.getJSONObject("hot_sale");
        if (!city.getBooleanValue("has_hot_sale") || hot == null) {
            throw new Reply.Refusal(404, city.getString("cn_name") + "暂无今日特卖");
        }
        JSONObject data = new JSONObject(true);
        data.put("name", hot.getString("name"));
        data.put("city_code", city.getString("city_code"));
        data.put("description", hot.getString("description"));
        data.put("brief", hot.getString("brief"));
        data.put("cover_image_url", hot.getString("cover_image_url"));
        data.put("tag_image_url", hot.getString("tag_image_url"));
        data.put("product_ids", hot.getJSONArray("product_ids"));
        data.put("products", views.productBriefs(Store.ids(hot, "product_ids")));
        return Reply.ok(data);
    }

    /** The daily sale window: seconds to its start (negative once started) and to its end. */
    Reply cityHotSaleTime(Req req) {
        JSONObject city = city(req);
        if (!city.getBooleanValue("has_hot_sale")) {
            throw new Reply.Refusal(404, city.getString("cn_name") + "暂无今日特卖");
        }
        JSONObject window = store.settings.getJSONObject("hot_sale_window");
        LocalDateTime now = store.now();
        LocalDateTime start = store.today().atTime(LocalTime.parse(window.getString("start")));
        LocalDateTime end = store.today().atTime(LocalTime.parse(window.getString("end")));
        if (!now.isBefore(end)) {
            start = start.plusDays(1);
            end = end.plusDays(1);
        }
        JSONObject data = new JSONObject(true);
        data.put("start_interval", Views.seconds(now, start));
        data.put("end_interval", Views.seconds(now, end));
        return Reply.ok(data);
    }

    Reply countryDetail(Req req) {
        JSONObject country = store.countries.get(req.str("country_code").toUpperCase());
        if (country == null) {
            throw new Reply.Refusal(404, "目的地数据出错");
        }
        LinkedHashSet<String> productIds = new LinkedHashSet<>();
        JSONArray groups = new JSONArray();
        for (String id : Store.ids(country, "group_ids")) {
            groups.add(views.group(store.groups.get(id), false));
            productIds.addAll(Store.ids(store.groups.get(id), "product_ids"));
        }
        JSONArray recommendGroups = new JSONArray();
        for (String id : Store.ids(country, "recommend_group_ids")) {
            JSONObject source = store.groups.get(id);
            JSONObject group = views.group(source, false);
            group.put("country_code", country.getString("country_code"));
            group.put("product_count", String.valueOf(Math.min(3, Store.ids(source, "product_ids").size())));
            group.put("show_detail", "1");
            recommendGroups.add(group);
            productIds.addAll(Store.ids(source, "product_ids"));
        }
        for (Object recommend : country.getJSONArray("recommend")) {
            if (((JSONObject) recommend).getIntValue("type") == 1) {
                productIds.add(((JSONObject) recommend).getString("ref_id"));
            }
        }
        JSONArray cities = new JSONArray();
        for (String code : Store.ids(country, "city_codes")) {
            JSONObject city = store.cities.get(code);
            JSONObject c = new JSONObject(true);
            c.put("city_code", code);
            c.put("cn_name", city.getString("cn_name"));
            c.put("en_name", city.getString("en_name"));
            cities.add(c);
        }
        JSONObject info = new JSONObject(true);
        info.put("country_code", country.getString("country_code"));
        info.put("cn_name", country.getString("cn_name"));
        info.put("en_name", country.getString("en_name"));
        info.put("cover_url", country.getString("cover_url"));
        JSONObject data = new JSONObject(true);
        data.put("country_info", info);
        data.put("products", views.productBriefs(new ArrayList<>(productIds)));
        data.put("groups", groups);
        data.put("recommend_groups", recommendGroups);
        data.put("cities", cities);
        data.put("recommend", country.getJSONArray("recommend"));
        return Reply.ok(data);
    }

    /** All product groups of a city, with their products and merchants embedded. */
    Reply productGroups(Req req) {
        JSONObject city = city(req);
        JSONArray list = new JSONArray();
        for (JSONObject g : store.groups.values()) {
            if (city.getString("city_code").equals(g.getString("city_code"))) {
                list.add(views.group(g, true));
            }
        }
        return Reply.ok(list);
    }

    Reply cityNowData(Req req) {
        String code = req.tail.toUpperCase();
        if (!store.cities.containsKey(code)) {
            throw new Reply.Refusal(404, "没有这个城市");
        }
        return Reply.ok(views.cityNowMonths(code));
    }

    Reply cityNowInfo(Req req) {
        JSONObject info = store.cityNow.get(req.tail);
        if (info == null) {
            throw new Reply.Refusal(404, "活动不存在");
        }
        String id = info.getString("info_id");
        JSONObject data = new JSONObject(true);
        data.put("info_id", id);
        data.put("relate_product_ids", info.getString("relate_product_ids"));
        data.put("status", info.getString("status"));
        data.put("en_name", info.getString("en_name"));
        data.put("cn_name", info.getString("cn_name"));
        data.put("city_code", info.getString("city_code"));
        data.put("from_date", info.getString("from_date"));
        data.put("to_date", info.getString("to_date"));
        data.put("url", "/m/cityNow/" + id);
        data.put("share_url", "/m/cityNow/" + id);
        data.put("expert_name", info.getString("expert_name"));
        data.put("expert_avatar", info.getString("expert_avatar"));
        JSONArray calendar = new JSONArray();
        for (Object item : info.getJSONArray("calendar")) {
            JSONObject source = (JSONObject) item;
            JSONObject c = new JSONObject(true);
            c.putAll(source);
            c.remove("from_time");
            c.remove("to_time");
            c.put("info_id", id);
            c.put("from_date", info.getString("from_date") + " " + source.getString("from_time"));
            c.put("to_date", info.getString("to_date") + " " + source.getString("to_time"));
            calendar.add(c);
        }
        data.put("city_now_calendar", calendar);
        JSONArray images = new JSONArray();
        JSONObject image = new JSONObject(true);
        image.put("image_id", id + "-1");
        image.put("info_id", id);
        image.put("title", info.getString("cn_name"));
        image.put("url", info.getString("cover_image_url"));
        image.put("as_cover", "1");
        image.put("sort_order", "1");
        images.add(image);
        data.put("city_now_image", images);
        data.put("city_now_description", info.getJSONArray("description"));
        return Reply.ok(data);
    }

    /** Products of the city whose name, summary, alias or tags contain every word. */
    Reply searchInCity(Req req) {
        JSONObject city = city(req);
        String words = req.str("words").toLowerCase();
        JSONArray ids = new JSONArray();
        for (String id : cityProductIds(city.getString("city_code"))) {
            JSONObject p = store.products.get(id);
            StringBuilder text = new StringBuilder();
            for (String key : new String[]{"name", "en_name", "alias_name", "summary", "benefit"}) {
                text.append(Store.str(p, key)).append(' ');
            }
            for (String tagId : Store.ids(p, "tag_ids")) {
                text.append(store.tag(tagId).getString("name")).append(' ');
            }
            String haystack = text.toString().toLowerCase();
            boolean all = !words.trim().isEmpty();
            for (String word : words.trim().split("\\s+")) {
                if (!word.isEmpty() && !haystack.contains(word)) {
                    all = false;
                }
            }
            if (all) {
                ids.add(id);
            }
        }
        JSONObject data = new JSONObject(true);
        data.put("product_ids", ids);
        data.put("words", req.str("words"));
        return Reply.ok(data);
    }

    Reply articleDetail(Req req) {
        JSONObject article = store.articles.get(req.str("article_id"));
        if (article == null) {
            throw new Reply.Refusal(404, "文章不存在");
        }
        return Reply.ok(views.article(article));
    }

    Reply discountDetail(Req req) {
        JSONObject discount = store.discounts.get(req.str("discount_id"));
        if (discount == null) {
            throw new Reply.Refusal(404, "折扣券不存在");
        }
        return Reply.ok(views.discount(discount));
    }

    Reply secretary(Req req) {
        return Reply.ok(store.seed.getJSONObject("secretary"));
    }

    Reply appUpdate(Req req) {
        String latest = store.settings.getString("latest_app_version");
        String version = req.str("version");
        String file = "privarel-" + latest + ".apk";
        boolean newer = !version.isEmpty() && compareVersions(latest, version) > 0
                && java.nio.file.Files.isRegularFile(store.home.resolve("files").resolve(file));
        JSONObject data = new JSONObject(true);
        data.put("can_update", newer);
        data.put("version", latest);
        data.put("file_url", newer ? "/files/" + file : "");
        data.put("text_content", newer ? store.settings.getString("app_update_text") : "已是最新版本");
        return Reply.ok(data);
    }

    static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int x = i < pa.length ? parse(pa[i]) : 0;
            int y = i < pb.length ? parse(pb[i]) : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }

    private static int parse(String text) {
        try {
            return Integer.parseInt(text.replaceAll("\\D.*", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
