/*
 * Backend stand-in (test scope): prices computed from a product's sale data.
 * Replaces the real server's pricing. Follows the same rules the app uses on its side: the first
 * price plan matching the date, the special combo chosen for that date (by its weekday frequency),
 * and for each ticket the largest quantity step not above the quantity (else the smallest step).
 */
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

final class Pricing {

    private Pricing() {
    }

    static JSONObject sale(JSONObject product) {
        JSONObject sale = product.getJSONObject("sale");
        return sale == null ? new JSONObject() : sale;
    }

    static boolean hasSpecials(JSONObject product) {
        JSONObject info = sale(product).getJSONObject("special_info");
        return info != null && info.getJSONArray("specials") != null && !info.getJSONArray("specials").isEmpty();
    }

    static JSONObject planFor(JSONObject product, LocalDate date) {
        JSONArray plans = sale(product).getJSONArray("price_plan");
        if (plans == null) {
            return null;
        }
        for (int i = 0; i < plans.size(); i++) {
            JSONObject plan = plans.getJSONObject(i);
            LocalDate from = Store.day(plan.getString("from_date"));
            LocalDate to = Store.day(plan.getString("to_date"));
            if ("0".equals(plan.getString("valid_region"))
                    || (from != null && to != null && !date.isBefore(from) && !date.isAfter(to))) {
                return plan;
            }
        }
        return null;
    }

    /** Special combo ids the plan offers on the date; the first ticket's first step carries the weekday frequency. */
    static List<String> specialIdsOn(JSONObject plan, LocalDate date) {
        List<String> result = new ArrayList<>();
        Object priceMap = plan.get("price_map");
        if (!(priceMap instanceof JSONObject)) {
            return result;
        }
        JSONObject map = (JSONObject) priceMap;
        for (String specialId : map.keySet()) {
            JSONObject tickets = map.getJSONObject(specialId);
            if (tickets == null || tickets.isEmpty()) {
                continue;
            }
            JSONObject steps = tickets.getJSONObject(tickets.keySet().iterator().next());
            if (steps == null || steps.isEmpty()) {
                continue;
            }
            String frequency = Store.str(steps.getJSONObject(steps.keySet().iterator().next()), "frequency");
            if (frequency.isEmpty()) {
                continue;
            }
            if ("wdall".equals(frequency) || "wd1;wd2;wd3;wd4;wd5;wd6;wd7".equals(frequency)) {
                result.add(specialId);
            } else if (Arrays.asList(frequency.replace("wd", "").split(";"))
                    .contains(String.valueOf(date.getDayOfWeek().getValue()))) {
                result.add(specialId);
            }
        }
        return result;
    }

    /** {ticket_id: {qty step: {price, orig_price}}} for the combo; the list form ignores the combo. */
    static JSONObject ticketSteps(JSONObject plan, String specialId) {
        Object priceMap = plan.get("price_map");
        if (priceMap instanceof JSONObject) {
            return ((JSONObject) priceMap).getJSONObject(specialId);
        }
        if (priceMap instanceof JSONArray && !((JSONArray) priceMap).isEmpty()) {
            return ((JSONArray) priceMap).getJSONObject(0);
        }
        return null;
    }

    static JSONObject step(JSONObject steps, int qty) {
        for (int i = Math.max(qty, 1); i > 0; i--) {
            JSONObject step = steps.getJSONObject(String.valueOf(i));
            if (step != null) {
                return step;
            }
        }
        JSONObject first = null;
        int smallest = Integer.MAX_VALUE;
        for (String key : steps.keySet()) {
            int step = Integer.parseInt(key);
            if (step < smallest) {
                smallest = step;
                first = steps.getJSONObject(key);
            }
        }
        return first;
    }

    /**
     * Ticket total and market total for the booking. Refuses when the date has no plan, the combo
     * is missing or not offered that day, or a ticket has no price.
     */
    static int[] quote(JSONObject product, LocalDate date, String specialId, Map<String, Integer> quantities) {
        JSONObject plan = planFor(product, date);
        if (plan == null) {
            throw new Reply.Refusal(400, "所选日期没有可售价格");
        }
        if (hasSpecials(product)) {
            if (specialId.isEmpty()) {
                throw new Reply.Refusal(400, "请选择" + Store.str(product.getJSONObject("description"), "special_title"));
            }
            if (!specialIdsOn(plan, date).contains(specialId)) {
                throw new Reply.Refusal(400, "所选规格在" + date.format(Store.DAY) + "不可预订");
            }
        }
        JSONObject steps = ticketSteps(plan, specialId);
        if (steps == null) {
            throw new Reply.Refusal(400, "所选规格没有价格");
        }
        int sub = 0;
        int market = 0;
        for (Map.Entry<String, Integer> entry : quantities.entrySet()) {
            int qty = entry.getValue();
            if (qty <= 0) {
                continue;
            }
            JSONObject ticketSteps = steps.getJSONObject(entry.getKey());
            if (ticketSteps == null || ticketSteps.isEmpty()) {
                throw new Reply.Refusal(400, "票种" + entry.getKey() + "不可预订");
            }
            JSONObject step = step(ticketSteps, qty);
            sub += Integer.parseInt(step.getString("price")) * qty;
            market += Integer.parseInt(step.getString("orig_price")) * qty;
        }
        return new int[]{sub, market};
    }

    /** The "from" price of a product for lists: the cheapest step of its independent tickets today. */
    static JSONObject showPrices(JSONObject product, LocalDate today) {
        int price = -1;
        int orig = -1;
        String type = product.getString("type");
        if ("18".equals(type)) {
            for (Object room : product.getJSONArray("rooms")) {
                for (Object offer : ((JSONObject) room).getJSONArray("offers")) {
                    int nightly = ((JSONObject) offer).getIntValue("nightly_price");
                    if (price < 0 || nightly < price) {
                        price = nightly;
                        orig = ((JSONObject) offer).getIntValue("nightly_orig_price");
                    }
                }
            }
        } else {
            JSONObject plan = planFor(product, today);
            if (plan == null && sale(product).getJSONArray("price_plan") != null && !sale(product).getJSONArray("price_plan").isEmpty()) {
                plan = sale(product).getJSONArray("price_plan").getJSONObject(0);
            }
            JSONObject ticketTypes = sale(product).getJSONObject("ticket_types");
            if (plan != null) {
                List<JSONObject> maps = new ArrayList<>();
                Object priceMap = plan.get("price_map");
                if (priceMap instanceof JSONObject) {
                    for (String specialId : ((JSONObject) priceMap).keySet()) {
                        maps.add(((JSONObject) priceMap).getJSONObject(specialId));
                    }
                } else if (priceMap instanceof JSONArray && !((JSONArray) priceMap).isEmpty()) {
                    maps.add(((JSONArray) priceMap).getJSONObject(0));
                }
                for (JSONObject tickets : maps) {
                    for (String ticketId : tickets.keySet()) {
                        JSONObject ticket = ticketTypes == null ? null : ticketTypes.getJSONObject(ticketId);
                        boolean independent = ticket == null || "1".equals(ticket.getString("is_independent"))
                                || "1".equals(ticketId) || "99".equals(ticketId);
                        if (!independent) {
                            continue;
                        }
                        JSONObject steps = tickets.getJSONObject(ticketId);
                        for (String qty : steps.keySet()) {
                            int p = Integer.parseInt(steps.getJSONObject(qty).getString("price"));
                            if (price < 0 || p < price) {
                                price = p;
                                orig = Integer.parseInt(steps.getJSONObject(qty).getString("orig_price"));
                            }
                        }
                    }
                }
            }
        }
        price = Math.max(price, 0);
        orig = Math.max(orig, price);
        JSONObject show = new JSONObject(true);
        show.put("title", "11".equals(type) ? Store.str(product, "discount_info") : "起");
        show.put("price", String.valueOf(price));
        show.put("orig_price", String.valueOf(orig));
        show.put("discount", orig > 0 ? String.valueOf(Math.round(price * 100.0 / orig)) : "100");
        return show;
    }

    /** Nights between check-in and check-out (at least one). */
    static int nights(LocalDate checkIn, LocalDate checkOut) {
        long days = checkOut.toEpochDay() - checkIn.toEpochDay();
        return (int) Math.max(days, 1);
    }
}
