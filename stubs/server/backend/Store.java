/*
 * Backend stand-in (test scope): the state of the travel app's backend replacement.
 * Replaces the real server's database. The catalogue (countries, cities, groups, products with
 * their sale data, merchants, articles, discounts, coupons, activities, city events, secretary
 * and robot profile) comes from stubs/server/seed.json; accounts, SMS codes, favourites, orders,
 * vouchers, comments, device registrations and uploads live in memory. Seed strings such as
 * "@date:+7", "@datetime:-3 10:15:00" and "@time:-24" are dates relative to the moment of loading,
 * so the data never goes stale. reset() reloads everything.
 */
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

final class Store {

    static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    final Path home;
    final SecureRandom random = new SecureRandom();

    JSONObject seed;
    JSONObject settings;
    final Map<String, JSONObject> tags = new LinkedHashMap<>();
    final Map<String, JSONObject> areas = new LinkedHashMap<>();
    final Map<String, JSONObject> suppliers = new LinkedHashMap<>();
    final Map<String, JSONObject> countries = new LinkedHashMap<>();
    final Map<String, JSONObject> cities = new LinkedHashMap<>();
    final Map<String, JSONObject> destinationGroups = new LinkedHashMap<>();
    final Map<String, JSONObject> groups = new LinkedHashMap<>();
    final Map<String, JSONObject> products = new LinkedHashMap<>();
    final Map<String, JSONObject> merchants = new LinkedHashMap<>();
    final Map<String, JSONObject> articles = new LinkedHashMap<>();
    final Map<String, JSONObject> discounts = new LinkedHashMap<>();
    final Map<String, JSONObject> cityNow = new LinkedHashMap<>();
    final Map<String, JSONObject> activityGroups = new LinkedHashMap<>();
    final Map<String, JSONObject> activities = new LinkedHashMap<>();
    final Map<String, JSONObject> coupons = new LinkedHashMap<>();

    final Map<String, JSONObject> accounts = new LinkedHashMap<>();
    final Map<String, JSONObject> orders = new LinkedHashMap<>();
    final Map<String, LinkedHashSet<String>> favorites = new HashMap<>();
    final Map<String, JSONObject> smsCodes = new HashMap<>();
    final List<JSONObject> comments = new ArrayList<>();
    final Map<String, JSONObject> devices = new LinkedHashMap<>();
    final Map<String, byte[]> uploads = new HashMap<>();
    final Map<String, String> uploadTypes = new HashMap<>();
    final Map<String, String> uploadTokens = new HashMap<>();
    /** addOrder request fingerprint -> {order_id, millis}: the app's Volley retry can post the same order twice. */
    final Map<String, Object[]> recentOrders = new HashMap<>();

    long nextCustomerId;
    long nextOrderId;
    long nextCommentId;
    long nextCouponId;

    Store(Path home) {
        this.home = home;
    }

    /** The stubs/server folder: looked up from the working directory (the project root in Maven runs) and its parents. */
    static Path locateHome() {
        Path dir = Paths.get("").toAbsolutePath();
        for (int i = 0; i < 4 && dir != null; i++) {
            Path candidate = dir.resolve("stubs/server");
            if (Files.isRegularFile(candidate.resolve("seed.json"))) {
                return candidate;
            }
            if (Files.isRegularFile(dir.resolve("seed.json")) && Files.isDirectory(dir.resolve("files"))) {
                return dir;
            }
            dir = dir.getParent();
        }
        throw new IllegalStateException("stubs/server/seed.json not found from " + Paths.get("").toAbsolutePath());
    }

    synchronized void reset() throws IOException {
        String text = new String(Files.readAllBytes(home.resolve("seed.json")), StandardCharsets.UTF_8);
        seed = (JSONObject) resolveDates(JSON.parseObject(text, Feature.OrderedField));
        settings = seed.getJSONObject("settings");
        index(tags, "tags", "tag_id");
        index(areas, "areas", "area_id");
        index(suppliers, "suppliers", "supplier_id");
        index(countries, "countries", "country_code");
        index(cities, "cities", "city_code");
        index(destinationGroups, "destination_groups", "group_id");
        index(groups, "groups", "group_id");
        index(products, "products", "product_id");
        index(merchants, "merchants", "merchant_id");
        index(articles, "articles", "article_id");
        index(discounts, "discounts", "discount_id");
        index(cityNow, "city_now", "info_id");
        index(activityGroups, "activity_groups", "id");
        index(activities, "activities", "activity_id");
        index(coupons, "coupons", "coupon_id");

        accounts.clear();
        orders.clear();
        favorites.clear();
        smsCodes.clear();
        comments.clear();
        devices.clear();
        uploads.clear();
        uploadTypes.clear();
        uploadTokens.clear();
        recentOrders.clear();
        nextCustomerId = 10001;
        nextOrderId = 20160001;
        nextCommentId = 1;
        nextCouponId = 1;
        for (JSONObject account : list("accounts")) {
            JSONObject copy = copy(account);
            accounts.put(copy.getString("customer_id"), copy);
            nextCustomerId = Math.max(nextCustomerId, copy.getLongValue("customer_id") + 1);
        }
        for (String id : coupons.keySet()) {
            nextCouponId = Math.max(nextCouponId, Long.parseLong(id) + 1);
        }
        JSONObject seedFavorites = seed.getJSONObject("favorites");
        for (String customerId : seedFavorites.keySet()) {
            LinkedHashSet<String> set = new LinkedHashSet<>();
            for (Object entry : seedFavorites.getJSONArray(customerId)) {
                set.add(entry.toString());
            }
            favorites.put(customerId, set);
        }
        for (JSONObject comment : list("comments")) {
            comments.add(copy(comment));
            nextCommentId = Math.max(nextCommentId, comment.getLongValue("comment_id") + 1);
        }
        for (JSONObject order : list("orders")) {
            JSONObject copy = copy(order);
            orders.put(copy.getString("order_id"), copy);
            nextOrderId = Math.max(nextOrderId, copy.getLongValue("order_id") + 1);
        }
        OrderApi.prepareSeedOrders(this);
    }

    private void index(Map<String, JSONObject> target, String key, String idField) {
        target.clear();
        for (JSONObject item : list(key)) {
            target.put(item.getString(idField), item);
        }
    }

    List<JSONObject> list(String key) {
        List<JSONObject> result = new ArrayList<>();
        JSONArray array = seed.getJSONArray(key);
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                result.add(array.getJSONObject(i));
            }
        }
        return result;
    }

    /** Replaces the seed's relative date strings, walking the whole tree. */
    private Object resolveDates(Object node) {
        if (node instanceof JSONObject) {
            JSONObject object = (JSONObject) node;
            for (Map.Entry<String, Object> entry : object.entrySet()) {
                entry.setValue(resolveDates(entry.getValue()));
            }
        } else if (node instanceof JSONArray) {
            JSONArray array = (JSONArray) node;
            for (int i = 0; i < array.size(); i++) {
                array.set(i, resolveDates(array.get(i)));
            }
        } else if (node instanceof String && ((String) node).startsWith("@")) {
            return resolveDate((String) node);
        }
        return node;
    }

    private String resolveDate(String token) {
        if (token.startsWith("@date:")) {
            return today().plusDays(Long.parseLong(token.substring(6).trim())).format(DAY);
        }
        if (token.startsWith("@datetime:")) {
            String[] parts = token.substring(10).trim().split(" ");
            return today().plusDays(Long.parseLong(parts[0])).format(DAY) + " " + parts[1];
        }
        if (token.startsWith("@time:")) {
            return now().plusHours(Long.parseLong(token.substring(6).trim())).withNano(0).format(TIME);
        }
        return token;
    }

    // ---- time ----

    LocalDateTime now() {
        return LocalDateTime.now(ZONE);
    }

    LocalDate today() {
        return LocalDate.now(ZONE);
    }

    static LocalDate day(String text) {
        if (text == null || text.length() < 10) {
            return null;
        }
        try {
            return LocalDate.parse(text.substring(0, 10), DAY);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    static LocalDateTime time(String text) {
        if (text == null) {
            return null;
        }
        try {
            if (text.length() == 10) {
                return LocalDate.parse(text, DAY).atStartOfDay();
            }
            return LocalDateTime.parse(text, TIME);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    static LocalTime clock(String text) {
        try {
            return LocalTime.parse(text.length() == 5 ? text + ":00" : text);
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---- lookups ----

    JSONObject account(String customerId) {
        return customerId == null ? null : accounts.get(customerId.trim());
    }

    JSONObject accountBy(String field, String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        for (JSONObject account : accounts.values()) {
            if (value.equalsIgnoreCase(account.getString(field))) {
                return account;
            }
        }
        return null;
    }

    String cityName(String cityCode) {
        JSONObject city = cities.get(cityCode);
        return city == null ? "" : city.getString("cn_name");
    }

    JSONObject tag(Object id) {
        return tags.get(String.valueOf(id));
    }

    JSONObject area(Object id) {
        return areas.get(String.valueOf(id));
    }

    /** Activities (seed order) that list the product. */
    JSONObject activityOf(String productId) {
        for (JSONObject activity : activities.values()) {
            if (ids(activity, "product_ids").contains(productId)) {
                return activity;
            }
        }
        return null;
    }

    LinkedHashSet<String> favoritesOf(String customerId) {
        return favorites.computeIfAbsent(customerId, k -> new LinkedHashSet<>());
    }

    // ---- helpers ----

    static List<String> ids(JSONObject object, String key) {
        List<String> result = new ArrayList<>();
        if (object == null) {
            return result;
        }
        JSONArray array = object.getJSONArray(key);
        if (array != null) {
            for (Object item : array) {
                result.add(String.valueOf(item));
            }
        }
        return result;
    }

    static String str(JSONObject object, String key) {
        if (object == null) {
            return "";
        }
        String value = object.getString(key);
        return value == null ? "" : value;
    }

    static JSONObject copy(JSONObject object) {
        return object == null ? null : JSON.parseObject(object.toJSONString(), Feature.OrderedField);
    }

    String randomDigits(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    String randomToken(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    static String sha1(String text) {
        return digest("SHA-1", text.getBytes(StandardCharsets.UTF_8));
    }

    static String digest(String algorithm, byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(data)) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void log(String format, Object... args) {
        System.out.println("[backend] " + String.format(format, args));
        System.out.flush();
    }
}
