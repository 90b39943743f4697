/*
 * Backend stand-in (test scope): the travel app's backend replacement, an HTTPS server on
 * 127.0.0.1 (com.sun.net.httpserver, key store stubs/server/server.p12, password "changeit").
 * Replaces the real backend at URLProvider.getServer(). Paths are the app's /appV2/<name> API,
 * the /m/ web pages, /files/ (images, uploads, voucher PDFs), /upload (the Qiniu stand-in's
 * upload) and /pay/<order_id>/... (payment strings and the provider's notify). Every API answer
 * is {"code","msg","data"} with HTTP 200; a refused request keeps its data's shape (empty object
 * or list) because many callers read data without looking at code. Image and page paths in the
 * data ("/files/...", "/m/...") are made absolute against the host the request came in on.
 * The requests served are kept (requests(path)) so that tests can see what the app sent.
 *
 * Run: java -cp <classes>:<fastjson.jar> backend.BackendServer [port]   (default 18089)
 */
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The constructor loads the seed into the Store, fills the exact-path map and the ordered prefix
 * list, then starts HTTPS from the PKCS12 key store on an eight-thread pool. exchange drops the
 * connection while down and strips one trailing slash. It tries the exact map before the first
 * matching prefix in registration order, passing the rest of the path as req.tail. Recording a
 * request and running its endpoint happen under the store's lock, as do reset and requests, so
 * handlers run one at a time. A Refusal becomes a failure carrying the route's empty data, and any
 * other exception becomes an HTTP 500. JSON answers go through absolutize, which builds a new
 * tree.
 */
public final class BackendServer {

    public static final int DEFAULT_PORT = 18089;
    static final String PASSWORD = "changeit";

    interface Endpoint {
        Reply handle(Req req) throws Exception;
    }

    private static final class Route {
        final Supplier<Object> emptyData;
        final Endpoint endpoint;

        Route(Supplier<Object> emptyData, Endpoint endpoint) {
            this.emptyData = emptyData;
            this.endpoint = endpoint;
        }
    }

    private final Store store;
    private final HttpsServer server;
    private final ExecutorService executor;
    private final int port;
    private final Map<String, Route> exact = new HashMap<>();
    private final List<Map.Entry<String, Route>> prefixes = new ArrayList<>();
    /** Every request served since start or the last reset: {method, path, params}, oldest first. */
    private final List<JSONObject> requests = new ArrayList<>();
    private volatile boolean down;

    private BackendServer(int port) throws Exception {
        Path home = Store.locateHome();
        this.store = new Store(home);
        store.reset();
        registerRoutes();

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(home.resolve("server.p12"))) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        server = bind(port);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::exchange);
        executor = Executors.newFixedThreadPool(8);
        server.setExecutor(executor);
        server.start();
        this.port = server.getAddress().getPort();
    }

    /**
     * Binds 127.0.0.1:port. While another test run on this machine has its backend there, waits
     * until that run's test JVM lets the port go (ten minutes at most).
     */
    private static HttpsServer bind(int port) throws Exception {
        long deadline = System.currentTimeMillis() + 600_000;
        while (true) {
            try {
                return HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            } catch (BindException busy) {
                if (port == 0 || System.currentTimeMillis() > deadline) {
                    throw busy;
                }
                Thread.sleep(200);
            }
        }
    }

    /** Starts the server on 127.0.0.1:port (0 picks a free port) with the seed state loaded. */
    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("backend could not start on port " + port, e);
        }
    }

    public int port() {
        return port;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Drops everything in memory and reloads the seed (accounts, orders, favourites, codes, uploads...). */
    public void reset() {
        synchronized (store) {
            try {
                store.reset();
                requests.clear();
            } catch (IOException e) {
                throw new IllegalStateException("seed could not be reloaded", e);
            }
        }
    }

    /** While down, every connection is dropped unanswered, as when the server can't be reached. */
    public void setDown(boolean down) {
        this.down = down;
    }

    /** The requests to the path (e.g. "/appV2/login") since start or the last reset, oldest first. */
    public List<JSONObject> requests(String path) {
        List<JSONObject> result = new ArrayList<>();
        synchronized (store) {
            for (JSONObject request : requests) {
                if (path.equals(request.getString("path"))) {
                    result.add(request);
                }
            }
        }
        return result;
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        BackendServer backend = start(port);
        System.out.println("backend listening on https://127.0.0.1:" + backend.port() + "/");
        System.out.flush();
    }

    // ---- routing ----

    private static Object object() {
        return new JSONObject();
    }

    private static Object list() {
        return new JSONArray();
    }

    private void on(String path, Supplier<Object> emptyData, Endpoint endpoint) {
        exact.put(path, new Route(emptyData, endpoint));
    }

    private void under(String prefix, Supplier<Object> emptyData, Endpoint endpoint) {
        prefixes.add(Map.entry(prefix, new Route(emptyData, endpoint)));
    }

    private void registerRoutes() {
        Views views = new Views(store);
        CityApi city = new CityApi(store, views);
        ProductApi product = new ProductApi(store, views);
        CouponApi coupon = new CouponApi(store, views);
        OrderApi order = new OrderApi(store, views, coupon);
        MerchantApi merchant = new MerchantApi(store, views);
        AccountApi account = new AccountApi(store, views);
        FavoriteApi favorite = new FavoriteApi(store, views);
        ActivityApi activity = new ActivityApi(store, views);
        UploadApi upload = new UploadApi(store);
        PageApi pages = new PageApi(store, views, order);
        String api = "/appV2/";

        on(api + "cities", BackendServer::object, city::cities);
        on(api + "destinations", BackendServer::object, city::destinations);
        on(api + "home", BackendServer::object, city::home);
        on(api + "homeAds", BackendServer::list, city::homeAds);
        on(api + "cityByLocation", BackendServer::object, city::cityByLocation);
        on(api + "cityDataForApp", CityApi::emptyCityInfo, city::cityDataForApp);
        on(api + "homeHotSale", CityApi::emptyHotSale, city::homeHotSale);
        on(api + "cityHotSaleTime", BackendServer::object, city::cityHotSaleTime);
        on(api + "countryDetail", BackendServer::object, city::countryDetail);
        on(api + "productGroups", BackendServer::list, city::productGroups);
        under(api + "cityNowData/", BackendServer::list, city::cityNowData);
        under(api + "cityNowInfo/", BackendServer::object, city::cityNowInfo);
        on(api + "searchInCity", BackendServer::object, city::searchInCity);
        on(api + "articleDetail", BackendServer::object, city::articleDetail);
        on(api + "discountDetail", BackendServer::object, city::discountDetail);
        on(api + "EMFirstChat", BackendServer::object, city::secretary);
        on(api + "appUpdate", BackendServer::object, city::appUpdate);

        under(api + "productData/", BackendServer::object, product::productData);
        under(api + "productSaleData/", BackendServer::object, product::productSaleData);
        under(api + "activityStock/", BackendServer::object, product::activityStock);
        under(api + "gtaHotelList/", ProductApi::emptyHotels, product::gtaHotelList);
        under(api + "gtaRoomList/", BackendServer::list, product::gtaRoomList);

        on(api + "getCouponList", BackendServer::list, coupon::getCouponList);
        on(api + "validateCoupon", BackendServer::object, coupon::validateCoupon);
        on(api + "couponList", BackendServer::list, coupon::couponList);
        on(api + "couponProductGroup", BackendServer::object, coupon::couponProductGroup);

        on(api + "addOrder", BackendServer::object, order::addOrder);
        on(api + "orderListWithGroup", OrderApi::emptyOrderList, order::orderList);
        on(api + "orderDetailWithVoucher", OrderApi::emptyOrderDetail, order::orderDetail);
        on(api + "cancelOrder", BackendServer::object, order::cancelOrder);
        on(api + "returnOrder", BackendServer::object, order::returnOrder);
        on(api + "voucherDetail", OrderApi::emptyVoucherDetail, order::voucherDetail);
        on(api + "redeemStatus", OrderApi::emptyVouchers, order::redeemStatus);
        on(api + "addComment", BackendServer::object, order::addComment);
        under("/pay/", () -> "", order::pay);

        on(api + "supplierMerchantInfo", BackendServer::object, merchant::merchantInfo);
        on(api + "expressCheckout", BackendServer::object, merchant::expressCheckout);
        on(api + "expressCheckoutDetail", BackendServer::object, merchant::expressCheckoutDetail);
        on(api + "addExpressOrder", BackendServer::object, merchant::addExpressOrder);
        on(api + "addExpressCheckoutOrder", BackendServer::object, merchant::addExpressCheckoutOrder);
        on(api + "expressOrderTicket", BackendServer::object, merchant::expressOrderTicket);

        on(api + "login", BackendServer::object, account::login);
        on(api + "wechatLogin", BackendServer::object, account::wechatLogin);
        on(api + "register", BackendServer::object, account::register);
        on(api + "verificationCodeBySMS", BackendServer::object, account::verificationCode);
        on(api + "resetPassword", BackendServer::object, account::resetPassword);
        on(api + "changePassword", BackendServer::object, account::changePassword);
        on(api + "saveDevice", BackendServer::object, account::saveDevice);

        on(api + "myFavorite", FavoriteApi::emptyFavorites, favorite::myFavorite);
        on(api + "customerFavorite", BackendServer::list, favorite::customerFavorite);
        on(api + "addFav", BackendServer::object, favorite::addFav);
        on(api + "delFavoriteV2", BackendServer::object, favorite::delFavoriteV2);
        on(api + "getFavorite", BackendServer::object, favorite::getFavorite);
        on(api + "delFavorite", BackendServer::object, favorite::delFavorite);

        on(api + "activityGroups", BackendServer::list, activity::activityGroups);
        on(api + "activityTime", BackendServer::object, activity::activityTime);

        on("/upload", BackendServer::object, upload::upload);
        under("/files/", BackendServer::object, upload::file);
        under("/m/", BackendServer::object, pages::route);
    }

    // ---- HTTP ----

    private void exchange(HttpExchange exchange) throws IOException {
        if (down) {
            exchange.close();
            return;
        }
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        if (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null || host.isEmpty()) {
            host = "127.0.0.1:" + port;
        }
        Reply reply;
        Route route = exact.get(path);
        String tail = "";
        if (route == null) {
            for (Map.Entry<String, Route> prefix : prefixes) {
                if (path.startsWith(prefix.getKey())) {
                    route = prefix.getValue();
                    tail = path.substring(prefix.getKey().length());
                    break;
                }
            }
        }
        if (route == null) {
            JSONObject missing = new JSONObject(true);
            missing.put("code", 404);
            missing.put("msg", "no such endpoint: " + path);
            missing.put("data", new JSONObject());
            reply = Reply.json(404, missing);
        } else {
            try {
                byte[] body = exchange.getRequestBody().readAllBytes();
                Req req = new Req(method, path, host, exchange.getRequestURI().getRawQuery(),
                        exchange.getRequestHeaders().getFirst("Content-Type"), body);
                req.tail = tail;
                synchronized (store) {
                    JSONObject request = new JSONObject(true);
                    request.put("method", method);
                    request.put("path", path);
                    request.put("params", req.params);
                    requests.add(request);
                    try {
                        reply = route.endpoint.handle(req);
                    } catch (Reply.Refusal refusal) {
                        reply = Reply.fail(refusal.code, refusal.getMessage(), route.emptyData.get());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                JSONObject error = new JSONObject(true);
                error.put("code", 500);
                error.put("msg", "server error: " + e);
                error.put("data", route.emptyData.get());
                reply = Reply.json(500, error);
            }
        }
        byte[] out;
        if (reply.json != null) {
            Object absolute = absolutize(reply.json, "https://" + host);
            out = JSON.toJSONString(absolute, SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8);
            Store.log("%s %s -> %d code %s", method, path, reply.status, reply.json.get("code"));
        } else {
            out = reply.body;
            Store.log("%s %s -> %d %s (%d bytes)", method, path, reply.status, reply.contentType, out.length);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** A copy of the answer with "/files/..." and "/m/..." paths turned into URLs on this server. */
    static Object absolutize(Object node, String base) {
        if (node instanceof Map) {
            JSONObject copy = new JSONObject(true);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
                copy.put(String.valueOf(entry.getKey()), absolutize(entry.getValue(), base));
            }
            return copy;
        }
        if (node instanceof List) {
            JSONArray copy = new JSONArray();
            for (Object item : (List<?>) node) {
                copy.add(absolutize(item, base));
            }
            return copy;
        }
        if (node instanceof String) {
            String text = (String) node;
            if (text.startsWith("/files/") || text.startsWith("/m/")) {
                return base + text;
            }
        }
        return node;
    }
}
