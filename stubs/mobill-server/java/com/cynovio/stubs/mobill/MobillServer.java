/*
 * STAND-IN for the Mobill purchase server (the IAP server that MobillClient talks to), which cannot
 * be reached from here. It answers the client's v3 HTTP API on 127.0.0.1: it keeps the app's
 * products (mobill-products.json beside it), creates reservations, verifies store receipts against
 * them, registers unreserved purchases, changes purchase status, lists consumable purchases and
 * subscriptions per user and store, and records purchase-trace events. Every business outcome is
 * HTTP 200 with the envelope {"success", "code", "message", "result" | "traceError"}; failure
 * codes are those of IapResult (4 unknown product, 5 bad request, 101 unknown app key, 103
 * verification failed, 104 already consumed).
 */
package com.cynovio.stubs.mobill;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MobillServer {

    private static final long SUBSCRIPTION_PERIOD_MILLIS = TimeUnit.DAYS.toMillis(30);

    private final HttpServer server;
    private final String appKey;
    private final String marketAppId;
    private final JSONArray products;
    /** By purchaseNo. */
    private final Map<String, JSONObject> reservations = new LinkedHashMap<>();
    /** By purchaseNo, in the order they were made. */
    private final Map<String, JSONObject> purchases = new LinkedHashMap<>();
    private final List<JSONObject> purchaseEvents = new ArrayList<>();
    private long nextPurchaseNo = 2000000001L;

    private MobillServer(HttpServer server, JSONObject config) throws JSONException {
        this.server = server;
        this.appKey = config.getString("appKey");
        this.marketAppId = config.getString("marketAppId");
        this.products = config.getJSONArray("products");
    }

    /**
     * Starts a server on 127.0.0.1 with the products of mobill-products.json.
     *
     * @param port The port, 0 for a free one.
     * @return The running server.
     */
    public static MobillServer start(int port) throws IOException {
        HttpServer httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        MobillServer mobillServer;
        try (InputStream in = MobillServer.class.getResourceAsStream("/mobill-products.json")) {
            mobillServer = new MobillServer(httpServer, new JSONObject(read(in)));
        } catch (JSONException e) {
            throw new IOException("mobill-products.json cannot be read", e);
        }
        httpServer.createContext("/", mobillServer::handle);
        httpServer.start();
        return mobillServer;
    }

    /**
     * @return The base URL, e.g. http://127.0.0.1:40123, to hand to MobillConfig.setForcedUrl.
     */
    public URL getUrl() {
        try {
            return new URL("http", "127.0.0.1", server.getAddress().getPort(), "");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * @return The purchase-trace events recorded so far, as the client sent them.
     */
    public synchronized List<JSONObject> getPurchaseEvents() {
        return new ArrayList<>(purchaseEvents);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] segments = path.substring(1).split("/");
        int status = 200;
        JSONObject reply;
        try {
            if (!appKey.equals(exchange.getRequestHeaders().getFirst("X-NHN-TCIAP-AppKey"))) {
                reply = failure(101, "App key is not registered.");
            } else if ("GET".equals(exchange.getRequestMethod()) && path.equals("/inapp/v3.0/products")) {
                reply = queryProducts(queryParameters(exchange.getRequestURI().getRawQuery()));
            } else if ("POST".equals(exchange.getRequestMethod())) {
                JSONObject body = new JSONObject(read(exchange.getRequestBody()));
                if (segments.length == 5 && path.startsWith("/purchase/v3.0/markets/")) {
                    reply = purchase(segments[3], segments[4], body);
                } else {
                    reply = post(path, body);
                }
            } else {
                reply = null;
            }
        } catch (JSONException e) {
            reply = failure(5, "Malformed request: " + e.getMessage());
        }
        if (reply == null) {
            status = 404;
            reply = new JSONObject();
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject purchase(String marketId, String action, JSONObject body) throws JSONException {
        switch (action) {
            case "initiate":
                return initiate(marketId, body);
            case "verify":
                return verify(marketId, body);
            case "register":
                return register(marketId, body);
            default:
                return null;
        }
    }

    private JSONObject post(String path, JSONObject body) throws JSONException {
        switch (path) {
            case "/inapp/v3.0/purchases/consumable":
                return listPurchases(body, false);
            case "/inapp/v3.0/purchases/subscriptions":
                return listPurchases(body, true);
            case "/purchase/v3.0/change-status":
                return changeStatus(body);
            case "/inapp/v3.0/purchase-trace/logs/write":
                return writeEvent(body);
            default:
                return null;
        }
    }

    /**
     * isAll=false lists the products registered for marketId only; inactive ones are listed too,
     * with their usingStatus.
     */
    private synchronized JSONObject queryProducts(Map<String, String> query) throws JSONException {
        boolean all = Boolean.parseBoolean(query.get("isAll"));
        JSONArray list = new JSONArray();
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.getJSONObject(i);
            if (all || contains(product.getJSONArray("marketIds"), query.get("marketId"))) {
                JSONObject item = new JSONObject(product.toString());
                item.remove("marketIds");
                list.put(item);
            }
        }
        return success(new JSONObject().put("marketAppId", marketAppId).put("products", list));
    }

    private synchronized JSONObject initiate(String marketId, JSONObject body) throws JSONException {
        String userId = body.optString("userId");
        if (userId.isEmpty()) {
            return failure(5, "userId is required.");
        }
        JSONObject product = findProduct(marketId, body.optString("marketProductId"));
        if (product == null || !"USE".equals(product.getString("usingStatus"))) {
            return failure(4, "Product is not registered or not in use: " + body.optString("marketProductId"));
        }
        JSONObject reservation = newReservation(marketId, userId, product, body,
                new JSONObject().putOpt("developerPayload", body.opt("developerPayload")));
        reservations.put(reservation.getString("purchaseNo"), reservation);
        return success(reservation);
    }

    private JSONObject newReservation(String marketId, String userId, JSONObject product, JSONObject body,
                                      JSONObject payload) throws JSONException {
        return new JSONObject()
                .put("marketId", marketId)
                .put("marketAppId", marketAppId)
                .put("userId", userId)
                .put("productNo", product.getString("productNo"))
                .put("marketProductId", product.getString("marketProductId"))
                .put("productType", product.getString("productType"))
                .put("purchaseNo", String.valueOf(nextPurchaseNo++))
                .put("purchaseToken", UUID.randomUUID().toString())
                .put("price", body.optDouble("price", 0))
                .put("currency", body.optString("currency"))
                .put("registerTimeMillis", System.currentTimeMillis())
                .put("payload", payload);
    }

    /**
     * The receipt must be the store's JSON for the reserved product (and the app, when it names
     * the package), and may not stand for another purchase. A reservation verified again answers
     * the purchase it became.
     */
    private synchronized JSONObject verify(String marketId, JSONObject body) throws JSONException {
        JSONObject reservation = reservations.get(body.optString("purchaseNo"));
        if (reservation == null || !marketId.equals(reservation.getString("marketId"))) {
            return verifyFailure("RESERVATION_NOT_FOUND", "No reservation " + body.optString("purchaseNo") + " in " + marketId + ".");
        }
        JSONObject market = body.getJSONObject("market");
        String productId = reservation.getString("marketProductId");
        JSONObject receipt = matchingReceipt(market, productId);
        if (receipt == null || !productId.equals(market.optString("productId"))) {
            return verifyFailure("RECEIPT_MISMATCH", "The receipt does not match reservation " + reservation.getString("purchaseNo") + ".");
        }
        JSONObject existing = purchases.get(reservation.getString("purchaseNo"));
        if (existing != null) {
            return success(existing);
        }
        JSONObject other = findByOrderId(receipt.optString("orderId"));
        if (other != null) {
            return verifyFailure("RECEIPT_USED", "The receipt belongs to purchase " + other.getString("purchaseNo") + ".");
        }
        return success(newPurchase(reservation, receipt));
    }

    /**
     * A purchase made without a reservation: its receipt is registered for the user, with the
     * price the client reports. The same receipt registered again answers its purchase.
     */
    private synchronized JSONObject register(String marketId, JSONObject body) throws JSONException {
        String userId = body.optString("userId");
        if (userId.isEmpty()) {
            return failure(5, "userId is required.");
        }
        JSONObject market = body.getJSONObject("market");
        JSONObject product = findProduct(marketId, market.optString("productId"));
        if (product == null) {
            return failure(4, "Product is not registered: " + market.optString("productId"));
        }
        JSONObject receipt = matchingReceipt(market, product.getString("marketProductId"));
        if (receipt == null) {
            return verifyFailure("RECEIPT_MISMATCH", "The receipt does not match product " + market.optString("productId") + ".");
        }
        JSONObject existing = findByOrderId(receipt.optString("orderId"));
        if (existing != null) {
            return userId.equals(existing.getString("userId")) ? success(existing)
                    : verifyFailure("RECEIPT_USED", "The receipt belongs to another user.");
        }
        return success(newPurchase(newReservation(marketId, userId, product, body, new JSONObject()), receipt));
    }

    private JSONObject newPurchase(JSONObject reservation, JSONObject receipt) throws JSONException {
        long purchaseTime = receipt.optLong("purchaseTime", System.currentTimeMillis());
        String orderId = receipt.optString("orderId", "ORDER-" + reservation.getString("purchaseNo"));
        JSONObject purchase = new JSONObject()
                .put("marketId", reservation.getString("marketId"))
                .put("marketAppId", marketAppId)
                .put("userId", reservation.getString("userId"))
                .put("productNo", reservation.getString("productNo"))
                .put("marketProductId", reservation.getString("marketProductId"))
                .put("productType", reservation.getString("productType"))
                .put("marketPurchaseId", orderId)
                .put("purchaseNo", reservation.getString("purchaseNo"))
                .put("purchaseToken", reservation.getString("purchaseToken"))
                .put("marketPurchaseStatus", "PURCHASED")
                .put("marketPurchaseTimeMillis", purchaseTime)
                .put("price", reservation.getDouble("price"))
                .put("currency", reservation.getString("currency"))
                .put("environment", "Sandbox")
                .put("isTestPurchase", true)
                .put("isCompletedPurchase", false)
                .put("payload", reservation.getJSONObject("payload"));
        if (isSubscription(purchase)) {
            purchase.put("subscription", new JSONObject()
                    .put("originalMarketPurchaseId", orderId)
                    .put("expiryTimeMillis", purchaseTime + SUBSCRIPTION_PERIOD_MILLIS)
                    .put("renewalTimeMillis", purchaseTime + SUBSCRIPTION_PERIOD_MILLIS));
        }
        purchases.put(purchase.getString("purchaseNo"), purchase);
        return purchase;
    }

    /**
     * Consumable purchases (completed or not, each with its isCompletedPurchase flag), or
     * subscriptions (an expired one only when isIncludeInactive), of the user in marketIds (every
     * store when it is left out).
     */
    private synchronized JSONObject listPurchases(JSONObject body, boolean subscriptions) throws JSONException {
        String userId = body.optString("userId");
        if (userId.isEmpty()) {
            return failure(5, "userId is required.");
        }
        JSONArray marketIds = body.optJSONArray("marketIds");
        boolean includeInactive = body.optBoolean("isIncludeInactive");
        long now = System.currentTimeMillis();
        JSONArray list = new JSONArray();
        for (JSONObject purchase : purchases.values()) {
            if (!userId.equals(purchase.getString("userId"))
                    || (marketIds != null && !contains(marketIds, purchase.getString("marketId")))
                    || subscriptions != isSubscription(purchase)) {
                continue;
            }
            if (subscriptions) {
                boolean expired = purchase.getJSONObject("subscription").getLong("expiryTimeMillis") < now;
                purchase.put("marketPurchaseStatus", expired ? "EXPIRED" : "PURCHASED");
                if (!expired || includeInactive) {
                    list.put(purchase);
                }
            } else if ("CONSUMABLE".equals(purchase.getString("productType"))) {
                list.put(purchase);
            }
        }
        return success(new JSONObject().put("purchases", list));
    }

    /**
     * VERIFY_COMPLETED completes (consumes) a verified purchase; USER_CLOSE and PAYMENT_FAIL close
     * a reservation that was never verified.
     */
    private synchronized JSONObject changeStatus(JSONObject body) throws JSONException {
        String purchaseNo = body.optString("purchaseNo");
        String status = body.optString("purchaseStatus");
        JSONObject purchase = purchases.get(purchaseNo);
        JSONObject reservation = reservations.get(purchaseNo);
        JSONObject target = purchase != null ? purchase : reservation;
        if (target == null || !target.getString("purchaseToken").equals(body.optString("purchaseToken"))) {
            return failure(5, "No purchase " + purchaseNo + " with that token.");
        }
        switch (status) {
            case "VERIFY_COMPLETED":
                if (purchase == null) {
                    return failure(103, "Purchase " + purchaseNo + " is not verified.");
                }
                if (purchase.getBoolean("isCompletedPurchase")) {
                    return failure(104, "Purchase " + purchaseNo + " is already consumed.");
                }
                purchase.put("isCompletedPurchase", true);
                return success(null);
            case "USER_CLOSE":
            case "PAYMENT_FAIL":
                if (purchase != null) {
                    return failure(5, "Purchase " + purchaseNo + " is already verified.");
                }
                reservations.remove(purchaseNo);
                return success(null);
            default:
                return failure(5, "Unknown purchase status: " + status);
        }
    }

    private synchronized JSONObject writeEvent(JSONObject body) {
        if (body.optString("purchaseNo").isEmpty() || body.optString("stepCode").isEmpty()) {
            return failure(5, "purchaseNo and stepCode are required.");
        }
        purchaseEvents.add(body);
        return success(null);
    }

    private JSONObject findProduct(String marketId, String marketProductId) throws JSONException {
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.getJSONObject(i);
            if (product.getString("marketProductId").equals(marketProductId)
                    && contains(product.getJSONArray("marketIds"), marketId)) {
                return product;
            }
        }
        return null;
    }

    private JSONObject findByOrderId(String orderId) throws JSONException {
        for (JSONObject purchase : purchases.values()) {
            if (!orderId.isEmpty() && orderId.equals(purchase.getString("marketPurchaseId"))) {
                return purchase;
            }
        }
        return null;
    }

    private static boolean isSubscription(JSONObject purchase) throws JSONException {
        return purchase.getString("productType").endsWith("AUTO_RENEWABLE");
    }

    /**
     * The receipt is the store's original purchase JSON; null when it is missing or not JSON.
     */
    /**
     * The store's receipt in the request, or null when it is missing or names another product or
     * app.
     */
    private JSONObject matchingReceipt(JSONObject market, String productId) {
        JSONObject receipt;
        try {
            receipt = new JSONObject(market.optString("receipt"));
        } catch (JSONException e) {
            return null;
        }
        return productId.equals(receipt.optString("productId", productId))
                && marketAppId.equals(receipt.optString("packageName", marketAppId)) ? receipt : null;
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (array.optString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject success(JSONObject result) {
        try {
            return new JSONObject().put("success", true).put("code", 0).put("message", "SUCCESS")
                    .putOpt("result", result);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject failure(int code, String message) {
        try {
            return new JSONObject().put("success", false).put("code", code).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject verifyFailure(String traceCode, String message) throws JSONException {
        return failure(103, message).put("traceError", new JSONObject().put("code", traceCode).put("message", message));
    }

    private static Map<String, String> queryParameters(String rawQuery) {
        Map<String, String> parameters = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    parameters.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return parameters;
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
}
