/*
 * Backend stand-in (test scope): order endpoints of the travel app.
 * Replaces the real server's addOrder, orderListWithGroup, orderDetailWithVoucher, voucherDetail,
 * redeemStatus, addComment, the order cancel/return links and the payment links
 * (/pay/<order_id>/payment_method/<method>/format/json/ and the provider's /pay/<order_id>/notify).
 * An order is checked and priced from what the booking posts (date, combo, departure, quantities,
 * passengers, contact, room) against the product's sale data and the chosen coupon. The pay link
 * only hands out a payment string for the Alipay/WeChat stand-ins; an order becomes paid only
 * when the provider's notify call names a payment string the server issued.
 */
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class OrderApi {

    static final List<String> PAYMENT_METHODS = Arrays.asList("alipay_app", "weixinpay_app");

    private final Store store;
    private final Views views;
    private final CouponApi coupons;

    OrderApi(Store store, Views views, CouponApi coupons) {
        this.store = store;
        this.views = views;
        this.coupons = coupons;
    }

    // ---- seed orders ----

    /** Prices the seed orders the same way as new ones and issues vouchers for those already shipped. */
    static void prepareSeedOrders(Store store) {
        Views views = new Views(store);
        for (JSONObject order : store.orders.values()) {
            JSONObject p = store.products.get(order.getString("product_id"));
            if ("11".equals(p.getString("type"))) {
                MerchantApi.priceExpress(store, order, p, store.merchants.get(order.getString("merchant_id")));
            } else {
                LocalDate tour = Store.day(order.getString("tour_date"));
                Map<String, Integer> quantities = new LinkedHashMap<>();
                for (String key : order.getJSONObject("quantities").keySet()) {
                    quantities.put(key, order.getJSONObject("quantities").getIntValue(key));
                }
                int[] quote = Pricing.quote(p, tour == null ? store.today() : tour, Store.str(order, "special_code"), quantities);
                order.put("sub_total", quote[0]);
                order.put("market_total", quote[1]);
                int off = 0;
                JSONObject coupon = store.coupons.get(order.getString("coupon_id"));
                if (coupon != null) {
                    off = CouponApi.discountOff(coupon, quote[0]);
                }
                order.put("coupon_discount", off);
                order.put("total", quote[0] - off);
            }
            if (Views.shipped(order) && !order.containsKey("vouchers")) {
                ship(store, order);
            }
        }
    }

    // ---- booking ----

    Reply addOrder(Req req) {
        String customerId = req.str("customer_id");
        if (store.account(customerId) == null) {
            throw new Reply.Refusal(403, "请先登录");
        }
        JSONObject params = new JSONObject(true);
        params.putAll(req.params);
        params.remove("sn");
        String fingerprint = Store.sha1(JSON.toJSONString(new TreeMap<>(params)));
        Object[] earlier = store.recentOrders.get(fingerprint);
        if (earlier != null && System.currentTimeMillis() - (Long) earlier[1] < 60000 && store.orders.containsKey(earlier[0])) {
            return Reply.ok("订单已提交", placed(req, store.orders.get((String) earlier[0])));
        }
        JSONObject p = store.products.get(req.str("product_id"));
        if (p == null) {
            throw new Reply.Refusal(404, "商品不存在");
        }
        if (!"3".equals(p.getString("status"))) {
            throw new Reply.Refusal(400, "商品暂不可售");
        }
        String type = p.getString("type");
        if ("11".equals(type)) {
            throw new Reply.Refusal(400, "快捷买单请在商户页面付款");
        }
        String method = req.str("payment_method");
        if (!PAYMENT_METHODS.contains(method)) {
            throw new Reply.Refusal(400, "请选择支付宝或微信支付");
        }
        JSONObject sale = Pricing.sale(p);
        JSONObject dateRule = sale.getJSONObject("date_rule");
        JSONObject order = new JSONObject(true);
        order.put("customer_id", customerId);
        order.put("product_id", p.getString("product_id"));
        order.put("payment_method", method);

        LocalDate tour = Store.day(req.str("tour_date"));
        boolean needDate = "1".equals(dateRule.getString("need_tour_date")) || "18".equals(type);
        if (needDate) {
            if (tour == null) {
                throw new Reply.Refusal(400, "请选择" + Store.str(p.getJSONObject("description"), "tour_date_title"));
            }
            String why = dateRefusal(dateRule, tour);
            if (why != null) {
                throw new Reply.Refusal(400, why);
            }
        }
        LocalDate priceDate = tour == null ? store.today() : tour;
        order.put("tour_date", tour == null ? "" : tour.format(Store.DAY));

        Map<String, Integer> quantities = CouponApi.quantities(req);
        int units = checkQuantities(p, quantities);
        JSONObject qty = new JSONObject(true);
        qty.putAll(quantities);
        order.put("quantities", qty);

        String specialId = req.str("special_code");
        int sub;
        int market;
        if ("18".equals(type)) {
            int[] room = roomPrice(p, req, tour, order);
            sub = room[0];
            market = room[1];
        } else {
            int[] quote = Pricing.quote(p, priceDate, specialId, quantities);
            sub = quote[0];
            market = quote[1];
            if ("15".equals(type)) {
                int extra = roomDifference(p, priceDate, quantities, req.integer("sub_total", 0) - sub);
                sub += extra;
                market += extra;
            }
        }
        order.put("special_code", specialId);
        if ("10".equals(type)) {
            int paxNum = req.integer("pax_num", 0);
            checkPaxNum(p, specialId, paxNum);
            order.put("pax_num", String.valueOf(paxNum));
        }
        checkDeparture(p, req.str("departure_code"), priceDate, order);
        order.put("passengers", checkPassengers(p, req, quantities, units));
        order.put("address", checkContact(p, req));

        JSONObject activity = store.activityOf(p.getString("product_id"));
        if (activity != null) {
            int status = views.activityStatus(activity);
            if (status == 2) {
                throw new Reply.Refusal(400, "活动尚未开始");
            }
            if (status == 3) {
                String activityId = activity.getString("activity_id");
                int mine = 0;
                for (JSONObject o : store.orders.values()) {
                    if (customerId.equals(o.getString("customer_id")) && activityId.equals(o.getString("activity_id"))
                            && p.getString("product_id").equals(o.getString("product_id"))
                            && !Views.VOID_STATUSES.contains(o.getString("status_id"))) {
                        mine += Views.units(o);
                    }
                }
                if (mine + units > activity.getIntValue("max_per_customer")) {
                    throw new Reply.Refusal(400, "活动商品每个账号限购" + activity.getIntValue("max_per_customer") + "份");
                }
                order.put("activity_id", activityId);
            }
        }
        int left = Integer.parseInt(views.stock(p).getString("current_stock_num"));
        if (units > left) {
            throw new Reply.Refusal(400, left == 0 ? "已售罄" : "库存不足，仅剩" + left + "份");
        }

        if (req.integer("sub_total", -1) != sub) {
            throw new Reply.Refusal(409, "价格已更新为￥" + sub + "，请返回重新下单");
        }
        int off = 0;
        JSONObject couponInfo = req.obj("coupon_info");
        if (couponInfo != null && !Store.str(couponInfo, "coupon_id").isEmpty()) {
            JSONObject coupon = store.coupons.get(Store.str(couponInfo, "coupon_id"));
            if (coupon == null) {
                throw new Reply.Refusal(404, "优惠券不存在");
            }
            String why = coupons.refusal(coupon, customerId, p, sub, units);
            if (why != null) {
                throw new Reply.Refusal(400, why);
            }
            off = CouponApi.discountOff(coupon, sub);
            order.put("coupon_id", coupon.getString("coupon_id"));
        }
        int total = sub - off;
        if (req.integer("total", -1) != total) {
            throw new Reply.Refusal(409, "订单金额有误，应付￥" + total);
        }
        order.put("sub_total", sub);
        order.put("market_total", market);
        order.put("coupon_discount", off);
        order.put("total", total);

        String id = String.valueOf(store.nextOrderId++);
        order.put("order_id", id);
        order.put("date_added", store.now().format(Store.TIME));
        order.put("status_id", total == 0 ? "21" : "1");
        JSONObject ordered = new JSONObject(true);
        ordered.put("order_id", id);
        ordered.putAll(order);
        store.orders.put(id, ordered);
        if (total == 0) {
            ship(store, ordered);
        }
        store.recentOrders.put(fingerprint, new Object[]{id, System.currentTimeMillis()});
        Store.log("order %s placed by %s: product %s, sub %d, coupon -%d, total %d", id, customerId, p.getString("product_id"), sub, off, total);
        return Reply.ok("下单成功", placed(req, ordered));
    }

    JSONObject placed(Req req, JSONObject order) {
        String id = order.getString("order_id");
        JSONObject data = new JSONObject(true);
        data.put("order_id", id);
        data.put("total", String.valueOf(order.getIntValue("total")));
        boolean free = order.getIntValue("total") == 0;
        data.put("payment_url", free ? "" : req.base() + "/pay/" + id + "/payment_method/" + order.getString("payment_method"));
        data.put("success_url", free ? req.base() + "/m/orderSuccess/" + id : "");
        return data;
    }

    /** Why the tour date cannot be booked (range, advance days, operations and close dates), or null. */
    String dateRefusal(JSONObject rule, LocalDate date) {
        LocalDate start = Store.day(rule.getString("start"));
        LocalDate end = Store.day(rule.getString("end"));
        if ((start != null && date.isBefore(start)) || (end != null && date.isAfter(end))) {
            return "所选日期不在可售范围内";
        }
        int bias = 2;
        Matcher m = Pattern.compile("^\\d+").matcher(Store.str(rule, "buy_in_advance"));
        if (m.find()) {
            bias = Integer.parseInt(m.group());
        }
        LocalDateTime now = store.now();
        if ("1".equals(Store.str(rule, "flash_shipping").trim())
                && now.toLocalTime().withNano(0).toString().compareTo(Store.str(rule, "buy_in_advance_time")) >= 0) {
            bias++;
        }
        LocalDate earliest = now.toLocalDate();
        for (int i = 0; i < bias; i++) {
            earliest = earliest.plusDays(1);
            if ("1".equals(Store.str(rule, "day_type"))) {
                while (earliest.getDayOfWeek().getValue() >= 6) {
                    earliest = earliest.plusDays(1);
                }
            }
        }
        if (date.isBefore(earliest)) {
            return "最早可订" + earliest.format(Store.DAY);
        }
        if (closed(Store.str(rule, "close_dates"), date)) {
            return "所选日期不开放";
        }
        JSONArray operations = rule.getJSONArray("operations");
        if (operations != null && !operations.isEmpty()) {
            for (int i = 0; i < operations.size(); i++) {
                JSONObject op = operations.getJSONObject(i);
                LocalDate from = Store.day(op.getString("from_date"));
                LocalDate to = Store.day(op.getString("to_date"));
                if (from != null && to != null && !date.isBefore(from) && !date.isAfter(to)) {
                    return closed(Store.str(op, "close_dates"), date) ? "所选日期不开放" : null;
                }
            }
            return "所选日期不开放";
        }
        return null;
    }

    /** close_dates like "2016-05-01/2016-05-03;周6;2016-06-01". */
    static boolean closed(String closeDates, LocalDate date) {
        for (String part : closeDates.split(";")) {
            part = part.trim();
            if (part.isEmpty()) {
                continue;
            }
            if (part.startsWith("周")) {
                if (part.substring(1).equals(String.valueOf(date.getDayOfWeek().getValue()))) {
                    return true;
                }
            } else {
                String[] range = part.split("/");
                LocalDate from = Store.day(range[0]);
                LocalDate to = range.length > 1 ? Store.day(range[1]) : from;
                if (from != null && to != null && !date.isBefore(from) && !date.isAfter(to)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Ticket ids must exist and stay within their own and the sale rule's limits; returns the unit count. */
    static int checkQuantities(JSONObject p, Map<String, Integer> quantities) {
        JSONObject sale = Pricing.sale(p);
        JSONObject types = sale.getJSONObject("ticket_types");
        int units = 0;
        for (Map.Entry<String, Integer> entry : quantities.entrySet()) {
            JSONObject type = types.getJSONObject(entry.getKey());
            if (type == null) {
                throw new Reply.Refusal(400, "票种" + entry.getKey() + "不存在");
            }
            int max = CouponApi.intOf(type.getString("max_num"));
            if (entry.getValue() > 0 && max > 0 && entry.getValue() > max) {
                throw new Reply.Refusal(400, type.getString("cn_name") + "最多购买" + max + "份");
            }
            units += entry.getValue();
        }
        JSONObject rule = sale.getJSONObject("sale_rule");
        int min = CouponApi.intOf(rule.getString("min_num"));
        int max = CouponApi.intOf(rule.getString("max_num"));
        if (units == 0 || units < min) {
            throw new Reply.Refusal(400, "最少购买" + Math.max(min, 1) + "份");
        }
        if (max > 0 && units > max) {
            throw new Reply.Refusal(400, "最多购买" + max + "份");
        }
        return units;
    }

    /**
     * Flight+hotel: the extra the client adds for beds left empty in the rooms chosen (two beds a
     * room, at least the rooms the guests need): (rooms * 2 - guests) * single_room_diff_price.
     * A claimed extra that fits some room count is taken, otherwise the minimum.
     */
    static int roomDifference(JSONObject p, LocalDate date, Map<String, Integer> quantities, int claimed) {
        JSONObject plan = Pricing.planFor(p, date);
        int perBed = plan == null ? 0 : plan.getIntValue("single_room_diff_price");
        int adults = quantities.getOrDefault("2", 0);
        int children = quantities.getOrDefault("3", 0);
        int minRooms = (int) Math.max(Math.ceil(adults / 2.0), Math.ceil((adults + children) / 3.0));
        int minEmpty = Math.max(0, minRooms * 2 - adults - children);
        if (perBed <= 0) {
            return 0;
        }
        if (claimed >= minEmpty * perBed && claimed % perBed == 0 && (claimed / perBed + adults + children) % 2 == 0) {
            return claimed;
        }
        return minEmpty * perBed;
    }

    /** GTA hotel: the chosen room category for the stay; fills the order's room fields. */
    int[] roomPrice(JSONObject p, Req req, LocalDate checkIn, JSONObject order) {
        LocalDate checkOut = Store.day(req.str("tour_end_date"));
        if (checkOut == null || !checkOut.isAfter(checkIn)) {
            throw new Reply.Refusal(400, "请选择离店日期");
        }
        String categoryId = req.str("room_category_id");
        JSONObject room = null;
        for (Object item : p.getJSONArray("rooms")) {
            if (categoryId.equals(((JSONObject) item).getString("room_category_id"))) {
                room = (JSONObject) item;
            }
        }
        if (room == null) {
            throw new Reply.Refusal(400, "请选择房型");
        }
        List<Object> paxRooms = req.items("pax_rooms");
        int adults = 0;
        int children = 0;
        if (!paxRooms.isEmpty() && paxRooms.get(0) instanceof JSONObject) {
            adults = ((JSONObject) paxRooms.get(0)).getIntValue("adults");
            children = Req.items(((JSONObject) paxRooms.get(0)).get("child_ages")).size();
        }
        if (adults < 1) {
            throw new Reply.Refusal(400, "请填写入住人数");
        }
        JSONObject offer = null;
        for (Object o : room.getJSONArray("offers")) {
            if (((JSONObject) o).getIntValue("max_occupancy") >= adults + children) {
                offer = (JSONObject) o;
                break;
            }
        }
        if (offer == null) {
            throw new Reply.Refusal(400, room.getString("name") + "最多入住" + ((JSONObject) room.getJSONArray("offers").get(0)).getIntValue("max_occupancy") + "人");
        }
        int nights = Pricing.nights(checkIn, checkOut);
        order.put("tour_end_date", checkOut.format(Store.DAY));
        order.put("room_name", room.getString("name"));
        order.put("room_category_id", categoryId);
        order.put("room_num", String.valueOf(Math.max(1, req.integer("room_num", 1))));
        JSONObject paxRoom = new JSONObject(true);
        paxRoom.put("adults", adults);
        paxRoom.put("children", children);
        order.put("pax_rooms", paxRoom);
        int freeDays = offer.getIntValue("free_cancel_days");
        order.put("return_expire_date", freeDays > 0 ? checkIn.minusDays(freeDays).format(Store.DAY) : "");
        return new int[]{offer.getIntValue("nightly_price") * nights, offer.getIntValue("nightly_orig_price") * nights};
    }

    /** Car products: the passenger count must fit every chosen special's item limit (0 = no limit, default 1..9). */
    static void checkPaxNum(JSONObject p, String specialId, int paxNum) {
        int min = 1;
        int max = 9;
        JSONObject info = Pricing.sale(p).getJSONObject("special_info");
        if (info != null) {
            for (Object combo : info.getJSONArray("specials")) {
                if (!specialId.equals(((JSONObject) combo).getString("special_id"))) {
                    continue;
                }
                for (Object item : ((JSONObject) combo).getJSONArray("items")) {
                    for (Object special : info.getJSONArray("special_codes")) {
                        JSONObject s = (JSONObject) special;
                        JSONObject limit = s.getJSONObject("item_limit");
                        if (limit != null && s.getString("group_id").equals(((JSONObject) item).getString("group_id"))
                                && s.getString("special_code").equals(((JSONObject) item).getString("special_code"))) {
                            if (limit.getIntValue("max_pax_num") != 0) {
                                max = Math.min(max, limit.getIntValue("max_pax_num"));
                            }
                            if (limit.getIntValue("min_pax_num") != 0) {
                                min = Math.max(min, limit.getIntValue("min_pax_num"));
                            }
                        }
                    }
                }
            }
        }
        if (paxNum < min || paxNum > max) {
            throw new Reply.Refusal(400, "乘车人数须在" + min + "至" + max + "人之间");
        }
    }

    /** A product with departure rules needs one valid on the date; the order keeps its code and time. */
    static void checkDeparture(JSONObject p, String code, LocalDate date, JSONObject order) {
        JSONArray rules = Pricing.sale(p).getJSONArray("departure_rule");
        order.put("departure_code", "");
        order.put("departure_time", "00:00");
        if (rules == null || rules.isEmpty()) {
            return;
        }
        for (int i = 0; i < rules.size(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            if (!code.equals(rule.getString("departure_code"))) {
                continue;
            }
            boolean ok = true;
            if (!"0".equals(rule.getString("valid_region"))) {
                LocalDate from = Store.day(rule.getString("from_date"));
                LocalDate to = Store.day(rule.getString("to_date"));
                ok = from != null && to != null && !date.isBefore(from) && !date.isAfter(to);
            }
            String limit = Store.str(rule, "additional_limit");
            if (ok && !limit.isEmpty()) {
                ok = Arrays.asList(limit.replace("周", "").split(";")).contains(String.valueOf(date.getDayOfWeek().getValue()));
            }
            if (ok) {
                order.put("departure_code", code);
                order.put("departure_time", rule.getString("time"));
                return;
            }
        }
        JSONObject description = p.getJSONObject("description");
        throw new Reply.Refusal(400, "请选择当天可用的" + Store.str(description, "departure_title"));
    }

    /** Passengers as the pax rule asks: the lead with lead_ids, others with id_map of their ticket; fields filled and matching regex. */
    JSONArray checkPassengers(JSONObject p, Req req, Map<String, Integer> quantities, int units) {
        JSONObject rule = Pricing.sale(p).getJSONObject("pax_rule");
        JSONArray result = new JSONArray();
        if (rule == null || !"0".equals(rule.getString("unneed_passenger"))) {
            return result;
        }
        boolean leadOnly = "1".equals(rule.getString("need_passenger_num")) && "1".equals(rule.getString("need_lead"));
        int expected = leadOnly ? 1 : units;
        List<Object> list = req.items("passengers");
        if (list.size() != expected) {
            throw new Reply.Refusal(400, "请填写" + expected + "位出行人信息");
        }
        JSONObject metas = views.paxMeta(p);
        Map<String, Integer> perTicket = new HashMap<>();
        for (Object item : list) {
            if (!(item instanceof JSONObject)) {
                throw new Reply.Refusal(400, "出行人信息格式不正确");
            }
            JSONObject pax = (JSONObject) item;
            String ticketId = Store.str(pax, "ticket_id");
            if (quantities.getOrDefault(ticketId, 0) <= 0) {
                throw new Reply.Refusal(400, "出行人的票种与购买数量不符");
            }
            perTicket.merge(ticketId, 1, Integer::sum);
            boolean lead = "1".equals(Store.str(pax, "is_lead"));
            List<String> ids = lead ? Store.ids(rule, "lead_ids") : Store.ids(rule.getJSONObject("id_map"), ticketId);
            for (String metaId : ids) {
                JSONObject meta = metas.getJSONObject(metaId);
                if (meta == null) {
                    continue;
                }
                String value = Store.str(pax, meta.getString("storage_field")).trim();
                if (value.isEmpty()) {
                    throw new Reply.Refusal(400, "出行人" + meta.getString("label") + "不能为空");
                }
                String regex = Store.str(meta, "regex");
                if (!regex.isEmpty() && !value.matches(regex)) {
                    throw new Reply.Refusal(400, "出行人" + meta.getString("label") + "格式不正确");
                }
            }
            JSONObject copy = new JSONObject(true);
            for (String key : pax.keySet()) {
                copy.put(key, Store.str(pax, key));
            }
            result.add(copy);
        }
        if (!leadOnly) {
            for (Map.Entry<String, Integer> entry : quantities.entrySet()) {
                if (entry.getValue() != perTicket.getOrDefault(entry.getKey(), 0)) {
                    throw new Reply.Refusal(400, "出行人的票种与购买数量不符");
                }
            }
        }
        return result;
    }

    static JSONObject checkContact(JSONObject p, Req req) {
        JSONObject rule = Pricing.sale(p).getJSONObject("pax_rule");
        JSONObject address = req.obj("address");
        if (rule != null && "0".equals(rule.getString("unneed_contact"))) {
            if (address == null || Store.str(address, "firstname").isEmpty() || Store.str(address, "telephone").isEmpty()) {
                throw new Reply.Refusal(400, "请填写联系人姓名和电话");
            }
        }
        if (address == null) {
            return null;
        }
        JSONObject copy = new JSONObject(true);
        for (String key : address.keySet()) {
            copy.put(key, Store.str(address, key));
        }
        return copy;
    }

    // ---- shipping and vouchers ----

    /**
     * Issues the supplier order and one voucher code per unit; the order becomes shipped (express
     * orders stay paid). A combo product (is_combo "1" with combo_product_ids) gets one voucher per
     * product it combines, each with its own codes and redeem type.
     */
    static void ship(Store store, JSONObject order) {
        String id = order.getString("order_id");
        JSONObject p = store.products.get(order.getString("product_id"));
        if ("11".equals(p.getString("type"))) {
            return;
        }
        JSONObject supplier = store.suppliers.get(p.getString("supplier_id"));
        int units = Views.units(order);
        List<JSONObject> parts = new ArrayList<>();
        JSONArray comboIds = p.getJSONArray("combo_product_ids");
        if ("1".equals(p.getString("is_combo")) && comboIds != null) {
            for (Object partId : comboIds) {
                parts.add(store.products.get(String.valueOf(partId)));
            }
        } else {
            parts.add(p);
        }
        List<String> confirmations = new ArrayList<>();
        List<String> urls = new ArrayList<>();
        List<String> pdfs = new ArrayList<>();
        JSONArray vouchers = new JSONArray();
        int serial = 0;
        for (JSONObject part : parts) {
            JSONArray details = new JSONArray();
            for (int n = 1; n <= units; n++) {
                serial++;
                String ref = "PR" + id + "-" + serial;
                String hash = Store.sha1(id + ":" + serial);
                StringBuilder digits = new StringBuilder();
                for (char c : hash.toCharArray()) {
                    if (Character.isDigit(c) && digits.length() < 12) {
                        digits.append(c);
                    }
                }
                while (digits.length() < 12) {
                    digits.append(serial);
                }
                JSONObject detail = new JSONObject(true);
                detail.put("redeem_ref", ref);
                detail.put("redeem_status", "1");
                detail.put("confirmation_ref", digits.toString());
                detail.put("pdf", Views.pdfName(id, serial));
                details.add(detail);
                confirmations.add(digits.toString());
                urls.add("/m/redeem/" + ref);
                pdfs.add(Views.pdfName(id, serial));
            }
            JSONObject redeemInfo = new JSONObject(true);
            redeemInfo.put("type", part.getString("redeem_type"));
            redeemInfo.put("details", details);
            JSONObject voucher = new JSONObject(true);
            voucher.put("product_id", part.getString("product_id"));
            voucher.put("redeem_info", redeemInfo);
            vouchers.add(voucher);
        }
        JSONObject supplierOrder = new JSONObject(true);
        supplierOrder.put("supplier_order_id", "SO" + id);
        supplierOrder.put("supplier_product_id", "SP" + p.getString("product_id"));
        supplierOrder.put("supplier_booking_ref", "SB" + id);
        supplierOrder.put("privarel_booking_ref", "PR" + id);
        supplierOrder.put("payable_by", Store.str(supplier, "payable_by"));
        supplierOrder.put("current_status", "confirmed");
        supplierOrder.put("confirmation_ref", String.join(",", confirmations));
        supplierOrder.put("redeem_urls", urls);
        supplierOrder.put("tour_supplier", Store.str(supplier, "cn_name"));
        supplierOrder.put("tour_supplier_code", Store.str(supplier, "supplier_id"));
        supplierOrder.put("voucher_ref", String.join(",", pdfs));
        supplierOrder.put("additional_info", "请携带护照原件，并提前15分钟到达兑换地点。");
        supplierOrder.put("additional_info_md", "<h2 id=\"\">兑换须知</h2><li>请携带护照原件</li><li>提前15分钟到达兑换地点</li>");
        order.put("supplier_order", supplierOrder);
        order.put("vouchers", vouchers);
        order.put("status_id", "3");
        order.put("shipped_at", store.now().format(Store.TIME));
    }

    /** Unpaid orders lapse after the activity's payment reservation (minutes) or a day. */
    void expireUnpaid() {
        LocalDateTime now = store.now();
        for (JSONObject order : store.orders.values()) {
            if (!Views.needPay(order)) {
                continue;
            }
            long minutes = 24 * 60;
            JSONObject activity = store.activities.get(order.getString("activity_id"));
            if (activity != null) {
                minutes = Math.max(1, activity.getLongValue("payment_reservation"));
            }
            LocalDateTime added = Store.time(order.getString("date_added"));
            if (added != null && added.plusMinutes(minutes).isBefore(now)) {
                order.put("status_id", "25");
                Store.log("order %s expired unpaid", order.getString("order_id"));
            }
        }
    }

    JSONObject ownedOrder(Req req) {
        JSONObject order = store.orders.get(req.str("order_id"));
        if (order == null || !order.getString("customer_id").equals(req.str("customer_id"))) {
            throw new Reply.Refusal(404, "订单不存在");
        }
        return order;
    }

    String uploadToken(String customerId) {
        for (Map.Entry<String, String> entry : store.uploadTokens.entrySet()) {
            if (entry.getValue().equals(customerId)) {
                return entry.getKey();
            }
        }
        String token = "privarel-upload:" + store.randomToken(16);
        store.uploadTokens.put(token, customerId);
        return token;
    }

    static JSONObject emptyOrderList() {
        JSONObject data = new JSONObject(true);
        data.put("orders", new JSONArray());
        data.put("groups", groups(new ArrayList<>()));
        JSONObject info = new JSONObject(true);
        info.put("star_rule", new JSONObject());
        info.put("need_comment_list", new JSONArray());
        info.put("comment_rule", new JSONArray());
        info.put("best_comment_url", "");
        info.put("upload_token", "");
        data.put("comment_info", info);
        return data;
    }

    /** All / unpaid / unused / refund, in the order the order tabs index them. */
    static JSONArray groups(List<JSONObject> orders) {
        String[][] tabs = {{"全部", null}, {"待付款", "1,22"}, {"待使用", "2,3,4,5,6,21,24"}, {"退款/售后", "8,9,10,11,12,19,20,23"}};
        JSONArray groups = new JSONArray();
        for (String[] tab : tabs) {
            JSONArray ids = new JSONArray();
            for (JSONObject order : orders) {
                if (tab[1] == null || Arrays.asList(tab[1].split(",")).contains(order.getString("status_id"))) {
                    ids.add(order.getString("order_id"));
                }
            }
            JSONObject group = new JSONObject(true);
            group.put("title", tab[0]);
            group.put("order_ids", ids);
            groups.add(group);
        }
        return groups;
    }

    Reply orderList(Req req) {
        String customerId = req.str("customer_id");
        if (store.account(customerId) == null) {
            throw new Reply.Refusal(403, "请先登录");
        }
        expireUnpaid();
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject order : store.orders.values()) {
            if (customerId.equals(order.getString("customer_id"))) {
                mine.add(order);
            }
        }
        mine.sort((a, b) -> b.getString("date_added").compareTo(a.getString("date_added")));
        JSONArray orders = new JSONArray();
        JSONArray needComment = new JSONArray();
        for (JSONObject order : mine) {
            orders.add(views.order(order));
            if (views.canComment(order)) {
                needComment.add(order.getString("order_id"));
            }
        }
        JSONObject info = new JSONObject(true);
        info.put("star_rule", store.settings.getJSONObject("star_rule"));
        info.put("need_comment_list", needComment);
        info.put("comment_rule", store.settings.getJSONArray("comment_rule"));
        info.put("best_comment_url", "/m/comments");
        info.put("upload_token", uploadToken(customerId));
        JSONObject data = new JSONObject(true);
        data.put("orders", orders);
        data.put("groups", groups(mine));
        data.put("comment_info", info);
        return Reply.ok(data);
    }

    static JSONObject emptyOrderDetail() {
        JSONObject data = new JSONObject(true);
        data.put("order", new JSONObject());
        data.put("product", new JSONObject());
        data.put("vouchers", new JSONArray());
        return data;
    }

    JSONArray vouchers(JSONObject order) {
        JSONArray result = new JSONArray();
        JSONArray vouchers = order.getJSONArray("vouchers");
        if (vouchers == null || !Views.shipped(order)) {
            return result;
        }
        for (Object item : vouchers) {
            String productId = ((JSONObject) item).getString("product_id");
            JSONObject v = new JSONObject(true);
            v.put("product_id", productId);
            v.put("product", views.orderProduct(order, productId));
            v.put("supplier_order", order.getJSONObject("supplier_order"));
            v.put("shipping_rule", views.shippingRule(store.products.get(productId)));
            v.put("redeem_info", ((JSONObject) item).getJSONObject("redeem_info"));
            result.add(v);
        }
        return result;
    }

    Reply orderDetail(Req req) {
        expireUnpaid();
        JSONObject order = ownedOrder(req);
        JSONObject data = new JSONObject(true);
        data.put("order", views.order(order));
        data.put("product", views.orderProduct(order));
        data.put("vouchers", vouchers(order));
        return Reply.ok(data);
    }

    Reply cancelOrder(Req req) {
        expireUnpaid();
        JSONObject order = ownedOrder(req);
        if (!Views.needPay(order)) {
            throw new Reply.Refusal(400, "订单当前状态为" + Views.statusName(order.getString("status_id"), false) + "，不能取消");
        }
        order.put("status_id", "7");
        Store.log("order %s cancelled", order.getString("order_id"));
        return Reply.ok("订单已取消", views.order(order));
    }

    Reply returnOrder(Req req) {
        JSONObject order = ownedOrder(req);
        if (!views.canReturn(order)) {
            throw new Reply.Refusal(400, "该订单已不能申请退货");
        }
        order.put("status_id", "23");
        order.put("return_requested_at", store.now().format(Store.TIME));
        Store.log("order %s return requested", order.getString("order_id"));
        return Reply.ok("退货申请已提交，客服将在1个工作日内处理", views.order(order));
    }

    static JSONObject emptyVoucherDetail() {
        JSONObject data = new JSONObject(true);
        data.put("order", new JSONObject());
        data.put("order_products", new JSONArray());
        return data;
    }

    /** The in-app voucher: the order with its one order product in full. */
    Reply voucherDetail(Req req) {
        JSONObject order = ownedOrder(req);
        if (!Views.shipped(order) || order.getJSONArray("vouchers") == null) {
            throw new Reply.Refusal(400, "订单尚未出票");
        }
        JSONObject p = store.products.get(order.getString("product_id"));
        String id = order.getString("order_id");
        JSONObject op = new JSONObject(true);
        op.put("order_product_id", id + "1");
        op.put("order_id", id);
        op.put("product_id", p.getString("product_id"));
        op.put("total", String.valueOf(order.getIntValue("total")));
        op.put("cost_total", String.valueOf(order.getIntValue("total") * 85 / 100));
        op.put("name", p.getString("name"));
        op.put("pax_num", Store.str(order, "pax_num"));
        op.put("bundle_product_id", "");
        op.put("special_code", Store.str(order, "special_code"));
        op.put("language", "2");
        op.put("date_added", order.getString("date_added"));
        op.put("date_modified", Store.str(order, "shipped_at"));
        op.put("product_cover", p.getString("cover"));
        op.put("return_expire_date", Store.str(order, "return_expire_date"));
        op.put("tour_date", Store.str(order, "tour_date"));
        op.put("stock_limited", "0");
        JSONObject product = views.orderProduct(order);
        op.put("redeem_expire_date", product.getString("redeem_expire_date_local"));
        op.put("departure_time", Store.str(order, "departure_time"));
        op.put("usage", p.getString("usage"));
        op.put("departure_code", Store.str(order, "departure_code"));
        op.put("supplier_order_id", "SO" + id);
        op.put("language_list_code", "zh");
        JSONObject quantities = new JSONObject(true);
        JSONObject ticketTypes = new JSONObject(true);
        JSONObject allTypes = Pricing.sale(p).getJSONObject("ticket_types");
        for (String ticketId : order.getJSONObject("quantities").keySet()) {
            quantities.put(ticketId, order.getJSONObject("quantities").getString(ticketId));
            ticketTypes.put(ticketId, allTypes.getJSONObject(ticketId));
        }
        op.put("quantities", quantities);
        op.put("ticket_types", ticketTypes);
        JSONArray specialInfo = new JSONArray();
        JSONObject info = Pricing.sale(p).getJSONObject("special_info");
        String combo = "";
        if (info != null) {
            for (Object c : info.getJSONArray("specials")) {
                if (Store.str(order, "special_code").equals(((JSONObject) c).getString("special_id"))) {
                    combo = ((JSONObject) c).getString("group_info");
                }
            }
        }
        for (Object s : views.chosenSpecials(p, Store.str(order, "special_code"))) {
            JSONObject special = (JSONObject) s;
            JSONObject item = new JSONObject(true);
            item.put("special_code", special.getString("special_code"));
            item.put("group_id", special.getString("group_id"));
            item.put("group_title", special.getString("special_title"));
            item.put("group_title_en", special.getString("special_en_title"));
            item.put("cn_name", special.getString("cn_name"));
            item.put("en_name", special.getString("en_name"));
            item.put("description", special.getString("description"));
            item.put("product_origin_name", special.getString("product_origin_name"));
            item.put("display_order", special.getString("display_order"));
            item.put("mapping_product_id", special.getString("mapping_product_id"));
            item.put("status", special.getString("status"));
            JSONObject group = new JSONObject(true);
            group.put("special_id", Store.str(order, "special_code"));
            group.put("group_info", combo);
            JSONArray items = new JSONArray();
            items.add(item);
            group.put("items", items);
            specialInfo.add(group);
        }
        op.put("special_info", specialInfo);
        op.put("product", product);
        JSONObject departure = views.departureOf(p, Store.str(order, "departure_code"));
        JSONObject departures = new JSONObject(true);
        if (departure != null) {
            departures.put("1", departure);
        }
        op.put("departures", departures);
        JSONArray passengers = new JSONArray();
        int n = 1;
        for (Object item : order.getJSONArray("passengers") == null ? new JSONArray() : order.getJSONArray("passengers")) {
            JSONObject pax = new JSONObject(true);
            pax.putAll((JSONObject) item);
            pax.put("order_product_id", id + "1");
            pax.put("order_id", id);
            pax.put("passenger_id", id + "-" + n++);
            pax.put("is_child", "3".equals(pax.getString("ticket_id")) ? "1" : "0");
            pax.put("merged_fields", "");
            passengers.add(pax);
        }
        op.put("passengers", passengers);
        op.put("supplier_order", order.getJSONObject("supplier_order"));
        JSONArray list = new JSONArray();
        list.add(op);
        JSONObject data = new JSONObject(true);
        data.put("order", views.order(order));
        data.put("order_products", list);
        return Reply.ok(data);
    }

    static JSONObject emptyVouchers() {
        JSONObject data = new JSONObject(true);
        data.put("vouchers", new JSONArray());
        return data;
    }

    Reply redeemStatus(Req req) {
        JSONObject order = ownedOrder(req);
        JSONArray list = new JSONArray();
        if (Views.shipped(order) && order.getJSONArray("vouchers") != null) {
            for (Object item : order.getJSONArray("vouchers")) {
                JSONObject v = new JSONObject(true);
                v.put("product_id", ((JSONObject) item).getString("product_id"));
                v.put("redeem_info", ((JSONObject) item).getJSONObject("redeem_info"));
                list.add(v);
            }
        }
        JSONObject data = new JSONObject(true);
        data.put("vouchers", list);
        return Reply.ok(data);
    }

    /** The supplier's scan of a voucher QR code (the redeem URL): marks that code used. */
    JSONObject redeem(String ref) {
        for (JSONObject order : store.orders.values()) {
            JSONArray vouchers = order.getJSONArray("vouchers");
            if (vouchers == null) {
                continue;
            }
            for (Object voucher : vouchers) {
                for (Object d : ((JSONObject) voucher).getJSONObject("redeem_info").getJSONArray("details")) {
                    JSONObject detail = (JSONObject) d;
                    if (ref.equals(detail.getString("redeem_ref"))) {
                        if (Views.shipped(order) && !"23".equals(order.getString("status_id"))) {
                            detail.put("redeem_status", "2");
                            Store.log("voucher %s of order %s redeemed", ref, order.getString("order_id"));
                        }
                        return order;
                    }
                }
            }
        }
        return null;
    }

    Reply addComment(Req req) {
        JSONObject order = ownedOrder(req);
        if (!views.canComment(order)) {
            throw new Reply.Refusal(400, order.getBooleanValue("commented") ? "该订单已晒过单" : "订单使用后才能晒单");
        }
        String content = req.str("content");
        if (content.codePointCount(0, content.length()) < 10) {
            throw new Reply.Refusal(400, "晒单内容至少10个字");
        }
        int level = req.integer("privarel_service_level", 0);
        if (level < 1 || level > 5) {
            throw new Reply.Refusal(400, "请为服务打分");
        }
        JSONArray images = new JSONArray();
        for (Object key : Req.items(req.params.get("image_list"))) {
            String name = String.valueOf(key);
            if (store.uploads.containsKey(name)) {
                images.add("/files/" + name);
            } else {
                Store.log("comment image %s was never uploaded; dropped", name);
            }
        }
        JSONObject account = store.account(req.str("customer_id"));
        JSONObject comment = new JSONObject(true);
        comment.put("comment_id", String.valueOf(store.nextCommentId++));
        comment.put("product_id", order.getString("product_id"));
        comment.put("order_id", order.getString("order_id"));
        comment.put("customer_id", order.getString("customer_id"));
        comment.put("firstname", Store.str(account, "firstname"));
        comment.put("avatar_url", Store.str(account, "avatar_url"));
        comment.put("level", String.valueOf(level));
        comment.put("content", content);
        comment.put("images", images);
        comment.put("anonymous", "1".equals(req.str("is_anonymous")) ? "1" : "0");
        comment.put("date_added", store.now().format(Store.TIME));
        store.comments.add(comment);
        order.put("commented", true);
        JSONObject data = new JSONObject(true);
        data.put("comment_id", comment.getString("comment_id"));
        data.put("image_count", images.size());
        return Reply.ok("晒单成功，感谢分享！", data);
    }

    // ---- payment ----

    /** /pay/<order_id>[/payment_method/<method>]/format/json: the payment string for the app's pay SDK stand-in. */
    Reply pay(Req req) {
        String[] parts = req.tail.split("/");
        String id = parts[0];
        if (parts.length > 1 && "notify".equals(parts[1])) {
            return notify(req, id);
        }
        JSONObject order = store.orders.get(id);
        if (order == null) {
            throw new Reply.Refusal(404, "订单不存在");
        }
        expireUnpaid();
        if (!Views.needPay(order)) {
            throw new Reply.Refusal(400, "订单" + Views.statusName(order.getString("status_id"), false) + "，无需支付");
        }
        String method = order.getString("payment_method");
        for (int i = 1; i + 1 < parts.length; i++) {
            if ("payment_method".equals(parts[i])) {
                method = parts[i + 1];
            }
        }
        if (!PAYMENT_METHODS.contains(method)) {
            throw new Reply.Refusal(400, "不支持的支付方式");
        }
        order.put("payment_method", method);
        JSONObject p = store.products.get(order.getString("product_id"));
        JSONArray requests = order.getJSONArray("payment_requests");
        if (requests == null) {
            requests = new JSONArray();
            order.put("payment_requests", requests);
        }
        String notifyUrl = req.base() + "/pay/" + id + "/notify";
        String secret = Store.sha1("privarel-pay-secret:" + id);
        String payment;
        String tradeNo;
        if ("alipay_app".equals(method)) {
            tradeNo = id + "-" + (requests.size() + 1);
            String content = "partner=\"2088000000000001\"&seller_id=\"pay@privarel.example\"&out_trade_no=\"" + tradeNo
                    + "\"&subject=\"" + p.getString("name") + "\"&body=\"" + Store.str(p, "summary")
                    + "\"&total_fee=\"" + order.getIntValue("total") + ".00\"&notify_url=\"" + notifyUrl
                    + "\"&service=\"mobile.securitypay.pay\"&payment_type=\"1\"&_input_charset=\"utf-8\"&it_b_pay=\"30m\"";
            // The sign here is a SHA-256 digest of the content plus a per-order secret derived on
            // this server, unlike Alipay's mobile.securitypay.pay, which expects an RSA signature
            // made with the merchant's private key.
            payment = content + "&sign=\"" + Store.digest("SHA-256", (content + secret).getBytes(java.nio.charset.StandardCharsets.UTF_8))
                    + "\"&sign_type=\"SHA256\"";
        } else {
            // The prepay id is built here from the current time and a random token, unlike WeChat
            // Pay, where the app payment's prepayid is returned by WeChat's unified order API.
            tradeNo = "wx" + store.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + store.randomToken(6);
            Map<String, String> fields = new TreeMap<>();
            fields.put("appid", "wxprivarel0000001");
            fields.put("partnerid", "1900000109");
            fields.put("prepayid", tradeNo);
            fields.put("package", "Sign=WXPay");
            fields.put("noncestr", store.randomToken(8));
            fields.put("timestamp", String.valueOf(store.now().toEpochSecond(ZoneOffset.ofHours(8))));
            StringBuilder signed = new StringBuilder();
            for (Map.Entry<String, String> e : fields.entrySet()) {
                signed.append(e.getKey()).append('=').append(e.getValue()).append('&');
            }
            signed.append("key=").append(secret);
            String sign = Store.digest("MD5", signed.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8)).toUpperCase();
            payment = "appid=" + fields.get("appid") + "&partnerid=" + fields.get("partnerid") + "&prepayid=" + tradeNo
                    + "&package=Sign%3DWXPay&noncestr=" + fields.get("noncestr") + "&timestamp=" + fields.get("timestamp") + "&sign=" + sign;
        }
        JSONObject request = new JSONObject(true);
        request.put("method", method);
        request.put("trade_no", tradeNo);
        request.put("total", order.getIntValue("total"));
        request.put("time", store.now().format(Store.TIME));
        requests.add(request);
        Store.log("payment string issued for order %s (%s, trade %s, ￥%d); order stays unpaid", id, method, tradeNo, order.getIntValue("total"));
        return Reply.ok("success", payment);
    }

    /** The payment provider's notification: pays the order only for a trade number the server issued. */
    Reply notify(Req req, String id) {
        JSONObject order = store.orders.get(id);
        if (order == null) {
            throw new Reply.Refusal(404, "订单不存在");
        }
        String tradeNo = req.str("out_trade_no").isEmpty() ? req.str("prepayid") : req.str("out_trade_no");
        JSONObject issued = null;
        for (Object r : order.getJSONArray("payment_requests") == null ? new JSONArray() : order.getJSONArray("payment_requests")) {
            if (tradeNo.equals(((JSONObject) r).getString("trade_no"))) {
                issued = (JSONObject) r;
            }
        }
        if (issued == null) {
            throw new Reply.Refusal(400, "未知的交易号");
        }
        if (!Views.needPay(order)) {
            throw new Reply.Refusal(400, "订单" + Views.statusName(order.getString("status_id"), false));
        }
        order.put("status_id", "21");
        order.put("paid_at", store.now().format(Store.TIME));
        order.put("payment_method", issued.getString("method"));
        ship(store, order);
        Store.log("order %s paid through %s (trade %s)", id, issued.getString("method"), tradeNo);
        return Reply.ok("支付结果已确认", views.order(order));
    }
}
