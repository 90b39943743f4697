/*
 * Backend stand-in (test scope): product endpoints of the travel app.
 * Replaces the real server's productData/<id>, productSaleData/<id>, activityStock/<id>,
 * gtaHotelList/<group_id> and gtaRoomList/<product_id>. Sale data, stock and hotel room offers
 * come from the seed product and the orders booked so far.
 */
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.util.List;

final class ProductApi {

    private final Store store;
    private final Views views;

    ProductApi(Store store, Views views) {
        this.store = store;
        this.views = views;
    }

    private JSONObject product(String id) {
        JSONObject p = store.products.get(id);
        if (p == null) {
            throw new Reply.Refusal(404, "商品不存在");
        }
        return p;
    }

    Reply productData(Req req) {
        return Reply.ok(views.productDetail(product(req.tail)));
    }

    /**
     * Products sold outside the booking form (express checkout) have no sale data; they get an
     * empty, well-formed one (one ticket, no passengers, no price plan) so the product page can
     * still parse it.
     */
    static JSONObject saleOf(JSONObject p, LocalDate today) {
        if (p.containsKey("sale")) {
            return Pricing.sale(p);
        }
        JSONObject dateRule = new JSONObject(true);
        dateRule.put("start", today.format(Store.DAY));
        dateRule.put("end", today.plusDays(365).format(Store.DAY));
        dateRule.put("close_dates", "");
        dateRule.put("day_type", "0");
        dateRule.put("need_tour_date", "0");
        dateRule.put("buy_in_advance", "0");
        dateRule.put("flash_shipping", "0");
        dateRule.put("buy_in_advance_time", "23:59:59");
        dateRule.put("operations", new JSONArray());
        JSONObject ticket = new JSONObject(true);
        ticket.put("ticket_id", "1");
        ticket.put("is_independent", "1");
        ticket.put("cn_name", "买单");
        ticket.put("en_name", "Bill");
        ticket.put("description", p.getString("summary"));
        ticket.put("min_num", "1");
        ticket.put("max_num", "1");
        ticket.put("age_range", "");
        ticket.put("ticket_unit", "单");
        ticket.put("package_rule", new JSONArray());
        JSONObject tickets = new JSONObject(true);
        tickets.put("1", ticket);
        JSONObject paxRule = new JSONObject(true);
        paxRule.put("id_map", new JSONObject());
        paxRule.put("lead_ids", new JSONArray());
        paxRule.put("lead_fields", "");
        paxRule.put("unneed_passenger", "1");
        paxRule.put("unneed_contact", "1");
        paxRule.put("need_passenger_num", "1");
        paxRule.put("need_lead", "0");
        JSONObject saleRule = new JSONObject(true);
        saleRule.put("sale_in_package", "0");
        saleRule.put("min_num", "1");
        saleRule.put("max_num", "1");
        saleRule.put("allow_use_coupon", "0");
        JSONObject sale = new JSONObject(true);
        sale.put("date_rule", dateRule);
        sale.put("departure_rule", new JSONArray());
        sale.put("pax_meta_ids", new JSONArray());
        sale.put("ticket_types", tickets);
        sale.put("pax_rule", paxRule);
        sale.put("sale_rule", saleRule);
        sale.put("price_plan", new JSONArray());
        return sale;
    }

    Reply productSaleData(Req req) {
        JSONObject p = product(req.tail);
        JSONObject sale = saleOf(p, store.today());
        JSONObject data = new JSONObject(true);
        data.put("date_rule", sale.getJSONObject("date_rule"));
        if (sale.containsKey("special_info")) {
            data.put("special_info", sale.getJSONObject("special_info"));
        }
        data.put("departure_rule", sale.getJSONArray("departure_rule") == null ? new JSONArray() : sale.getJSONArray("departure_rule"));
        data.put("pax_meta", views.paxMeta(p));
        data.put("ticket_types", sale.getJSONObject("ticket_types"));
        data.put("pax_rule", sale.getJSONObject("pax_rule"));
        JSONObject saleRule = new JSONObject(true);
        saleRule.putAll(sale.getJSONObject("sale_rule"));
        JSONObject activity = store.activityOf(p.getString("product_id"));
        if (activity != null && views.activityStatus(activity) != 4 && !"1".equals(activity.getString("allow_use_coupon"))) {
            saleRule.put("allow_use_coupon", "0");
        }
        data.put("sale_rule", saleRule);
        data.put("price_plan", sale.getJSONArray("price_plan"));
        return Reply.ok(data);
    }

    Reply activityStock(Req req) {
        JSONObject p = product(req.tail);
        JSONObject activity = store.activityOf(p.getString("product_id"));
        JSONObject data = new JSONObject(true);
        data.put("activity_info", activity == null ? "" : views.activityInfo(activity));
        data.put("stock_info", views.stock(p));
        JSONArray description = new JSONArray();
        if (activity != null) {
            JSONObject group = store.activityGroups.get(activity.getString("group_id"));
            if (group != null) {
                description.addAll(group.getJSONArray("app_rule_description"));
            }
        }
        data.put("activity_description", description);
        return Reply.ok(data);
    }

    /** The stay asked for: dates and the first room's guests; a bare GET gets tomorrow, one night, two adults. */
    static final class Stay {
        LocalDate checkIn;
        LocalDate checkOut;
        int adults;
        int children;

        int nights() {
            return Pricing.nights(checkIn, checkOut);
        }
    }

    Stay stay(Req req) {
        Stay stay = new Stay();
        stay.checkIn = Store.day(req.str("check_in_date"));
        stay.checkOut = Store.day(req.str("check_out_date"));
        if (stay.checkIn == null) {
            stay.checkIn = store.today().plusDays(1);
        }
        if (stay.checkOut == null) {
            stay.checkOut = stay.checkIn.plusDays(1);
        }
        if (stay.checkIn.isBefore(store.today())) {
            throw new Reply.Refusal(400, "入住日期不能早于今天");
        }
        if (!stay.checkOut.isAfter(stay.checkIn) || stay.checkOut.toEpochDay() - stay.checkIn.toEpochDay() > 30) {
            throw new Reply.Refusal(400, "离店日期须在入住后1至30天内");
        }
        List<Object> rooms = req.items("pax_rooms");
        stay.adults = 2;
        if (!rooms.isEmpty() && rooms.get(0) instanceof JSONObject) {
            JSONObject room = (JSONObject) rooms.get(0);
            stay.adults = Math.max(1, room.getIntValue("adults"));
            stay.children = Req.items(room.get("child_ages")).size();
        }
        return stay;
    }

    /** Room offers of a hotel that seat the guests, priced for the whole stay. */
    JSONArray rooms(JSONObject p, Stay stay) {
        JSONArray categories = new JSONArray();
        for (Object item : p.getJSONArray("rooms")) {
            JSONObject room = (JSONObject) item;
            JSONArray offers = new JSONArray();
            for (Object o : room.getJSONArray("offers")) {
                JSONObject offer = (JSONObject) o;
                if (offer.getIntValue("max_occupancy") < stay.adults + stay.children) {
                    continue;
                }
                JSONObject entry = new JSONObject(true);
                entry.put("room_type_id", offer.getString("room_type_id"));
                entry.put("room_category_id", room.getString("room_category_id"));
                entry.put("en_name", room.getString("en_name"));
                entry.put("name", room.getString("name"));
                entry.put("offer_code", offer.getString("offer_code"));
                entry.put("facilities", offer.getString("facilities"));
                entry.put("meal", offer.getString("meal"));
                entry.put("price", offer.getIntValue("nightly_price") * stay.nights());
                entry.put("orig_price", offer.getIntValue("nightly_orig_price") * stay.nights());
                entry.put("cost_price", String.valueOf(offer.getIntValue("nightly_price") * stay.nights() * 85 / 100));
                entry.put("shareing_bedding", "0");
                entry.put("gta_room_id", room.getString("room_category_id") + "-" + stay.checkIn.format(Store.DAY));
                entry.put("price_include", offer.getString("price_include"));
                entry.put("cancellation", offer.getJSONArray("cancellation"));
                entry.put("product_id", p.getString("product_id"));
                offers.add(entry);
            }
            if (offers.isEmpty()) {
                continue;
            }
            JSONObject category = new JSONObject(true);
            for (String key : new String[]{"area", "highlight", "bed_policy_text", "name", "bed_type", "second_bed_type", "bed_size",
                    "second_bed_size", "hotel_service", "images"}) {
                category.put(key, room.get(key));
            }
            category.put("items", offers);
            categories.add(category);
        }
        JSONArray result = new JSONArray();
        if (!categories.isEmpty()) {
            JSONObject first = new JSONObject(true);
            first.put("room_index", "1");
            first.put("room_categorys", categories);
            result.add(first);
        }
        return result;
    }

    Reply gtaRoomList(Req req) {
        JSONObject p = product(req.tail);
        if (!"18".equals(p.getString("type"))) {
            throw new Reply.Refusal(400, "该商品不是酒店");
        }
        return Reply.ok(rooms(p, stay(req)));
    }

    static JSONObject emptyHotels() {
        JSONObject data = new JSONObject(true);
        data.put("products", new JSONArray());
        return data;
    }

    /** Hotels of a hotel group that have a room for the guests, each with its cheapest nightly price. */
    Reply gtaHotelList(Req req) {
        JSONObject group = store.groups.get(req.tail);
        if (group == null) {
            throw new Reply.Refusal(404, "酒店分组不存在");
        }
        Stay stay = stay(req);
        JSONArray hotels = new JSONArray();
        for (String id : Store.ids(group, "product_ids")) {
            JSONObject p = store.products.get(id);
            if (p == null || !"18".equals(p.getString("type"))) {
                continue;
            }
            JSONArray rooms = rooms(p, stay);
            if (rooms.isEmpty()) {
                continue;
            }
            int cheapest = Integer.MAX_VALUE;
            int orig = 0;
            for (Object category : rooms.getJSONObject(0).getJSONArray("room_categorys")) {
                for (Object item : ((JSONObject) category).getJSONArray("items")) {
                    int price = ((JSONObject) item).getIntValue("price") / stay.nights();
                    if (price < cheapest) {
                        cheapest = price;
                        orig = ((JSONObject) item).getIntValue("orig_price") / stay.nights();
                    }
                }
            }
            JSONObject brief = views.productBrief(p);
            JSONObject show = brief.getJSONObject("show_prices");
            show.put("price", String.valueOf(cheapest));
            show.put("orig_price", String.valueOf(orig));
            brief.put("hotel_intro", p.getJSONObject("hotel_intro"));
            hotels.add(brief);
        }
        JSONObject data = new JSONObject(true);
        data.put("products", hotels);
        data.put("check_in_date", stay.checkIn.format(Store.DAY));
        data.put("check_out_date", stay.checkOut.format(Store.DAY));
        return Reply.ok(data);
    }
}
