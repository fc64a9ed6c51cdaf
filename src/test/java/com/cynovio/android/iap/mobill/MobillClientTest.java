/*
 * Exercises MobillClient against a MobillServer started on a free port for each test, reached
 * through the URL forced in MobillConfig. Private helpers build the request parameters, so a
 * purchase runs as reserve, then verifyReservedPurchase or verifyUnreservedPurchase, then a query,
 * then changeStatus to consume. Failing calls throw MobillException, whose IapResult code comes
 * either from the server's answer or from the client itself. IapExceptions.newException then maps
 * that code to the result an app sees.
 */
package com.cynovio.android.iap.mobill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.cynovio.android.iap.IapExceptions;
import com.cynovio.android.iap.IapResult;
import com.cynovio.stubs.mobill.MobillServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MobillClientTest {

    private static final String APP_KEY = "cynovio-sample-app-key";

    private MobillServer server;
    private MobillClient client;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and getUrl gives the address actually bound.
        server = MobillServer.start(0);
        // The forced URL is static configuration that outlives this test instance, so tearDown
        // sets it back to null.
        MobillConfig.setForcedUrl(server.getUrl());
        // The client carries the test application's package name; a client built with any other
        // package name is rejected with DEVELOPER_ERROR (see
        // failures_carryTheServersCodeOrTheClientsOwn).
        client = newClient(APP_KEY, RuntimeEnvironment.getApplication().getPackageName());
    }

    @After
    public void tearDown() {
        MobillConfig.setForcedUrl(null);
        server.stop();
    }

    private static MobillClient newClient(String appKey, String packageName) {
        return new MobillClient.Builder().appKey(appKey).packageName(packageName).storeCode("GG").build();
    }

    /**
     * The receipt is the JSON the server reads: verification compares its productId with the
     * reserved product, and purchaseTime decides whether a subscription is still active.
     */
    private static String receipt(String orderId, String productId, long purchaseTime) throws Exception {
        return new JSONObject().put("orderId", orderId).put("productId", productId)
                .put("purchaseTime", purchaseTime).toString();
    }

    /**
     * Every reservation is a consumable at 1.99 USD with the developer payload "dev-payload",
     * which comes back later in the verified purchase's payload.
     */
    private MobillReservation reserve(String productId, String userId) throws MobillException {
        return client.reserve(ReservationParams.newBuilder().setProductId(productId).setProductType("CONSUMABLE")
                .setPrice(1.99f).setPriceCurrencyCode("USD").setUserId(userId).setCountryCode("KR")
                .setDeveloperPayload("dev-payload").build());
    }

    /**
     * Registers a purchase with no reservation, always for user-1 at 4.99 USD; only the order id,
     * product and purchase time vary between calls.
     */
    private MobillPurchase register(String orderId, String productId, long purchaseTime) throws Exception {
        return client.verifyUnreservedPurchase(UnreservedVerificationParams.newBuilder().setProductId(productId)
                .setPurchaseData(receipt(orderId, productId, purchaseTime)).setPurchaseSignature("sig")
                .setPrice(4.99f).setPriceCurrencyCode("USD").setUserId("user-1").setCountryCode("KR").build());
    }

    private List<MobillPurchase> consumables(String userId) throws MobillException {
        // setQueryAllStores(false) limits the listing to the client's own store code.
        return client.queryConsumablePurchases(new QueryConsumablePurchasesParams.Builder()
                .setUserId(userId).setQueryAllStores(false).build());
    }

    private void consume(MobillPurchase purchase) throws MobillException {
        // Consuming sets the purchase to VERIFY_COMPLETED by its purchase number and token; a
        // second attempt fails with PURCHASE_ALREADY_CONSUMED.
        client.changeStatus(ChangeStatusParams.builder().purchaseNo(purchase.getPurchaseNo())
                .purchaseToken(purchase.getPurchaseToken())
                .status(ChangeStatusParams.PurchaseStatus.VERIFY_COMPLETED).build());
    }

    @Test
    public void queryProducts_listsTheAppsProducts() throws Exception {
        List<MobillProduct> products = client.queryProducts(ProductListParams.builder().isAll(false).build());

        // The server lists four products for this app key, and the last of them is not in use.
        assertEquals(4, products.size());
        assertEquals("gems_100", products.get(0).getMarketProductId());
        assertEquals("CONSUMABLE", products.get(0).getProductType());
        assertTrue(products.get(0).isInUse());
        assertFalse(products.get(3).isInUse());
    }

    @Test
    public void reservedPurchase_isVerifiedListedAndConsumedOnce() throws Exception {
        MobillReservation reservation = reserve("gems_100", "user-1");
        assertEquals("user-1", reservation.getUserId());
        // The server answers gems_100 with product number 1000001, the same number an unreserved
        // purchase of it gets further down.
        assertEquals("1000001", reservation.getProductNo());

        // The payment sequence is the reservation's purchase number, which ties this receipt to
        // that reservation.
        MobillPurchase purchase = client.verifyReservedPurchase(ReservedVerificationParams.newBuilder()
                .setProductId("gems_100").setPaymentSequence(reservation.getPurchaseNo())
                .setPurchaseData(receipt("GPA.1", "gems_100", System.currentTimeMillis()))
                .setPurchaseSignature("sig").build());

        assertEquals(reservation.getPurchaseNo(), purchase.getPurchaseNo());
        assertEquals(reservation.getPurchaseToken(), purchase.getPurchaseToken());
        assertEquals("GPA.1", purchase.getMarketPurchaseId());
        assertEquals("Test", purchase.getNormalizedEnvironment());
        assertEquals("dev-payload", purchase.getPayload().getValue(PurchasePayload.DEVELOPER_PAYLOAD_KEY));
        // Purchases are listed per user: user-1 has the verified one and user-2 has none.
        assertEquals(1, consumables("user-1").size());
        assertEquals(0, consumables("user-2").size());

        consume(purchase);

        // After consuming, the purchase is still listed but marked completed.
        assertTrue(consumables("user-1").get(0).isCompletedPurchase());
        MobillException again = assertThrows(MobillException.class, () -> consume(purchase));
        assertEquals(IapResult.PURCHASE_ALREADY_CONSUMED, again.getResult().getCode());
        // The code outlives the conversion to the app-facing exception unchanged.
        assertEquals(IapResult.PURCHASE_ALREADY_CONSUMED,
                IapExceptions.newException(again).getResult().getCode());
    }

    @Test
    public void verifyReservedPurchase_rejectsAReceiptOfAnotherProductWithTheServersError() throws Exception {
        MobillReservation reservation = reserve("gems_100", "user-1");

        // The receipt names premium_monthly while the reservation was for gems_100, so the server
        // refuses it.
        MobillException e = assertThrows(MobillException.class, () -> client.verifyReservedPurchase(ReservedVerificationParams.newBuilder()
                .setProductId("gems_100").setPaymentSequence(reservation.getPurchaseNo())
                .setPurchaseData(receipt("GPA.2", "premium_monthly", 0)).setPurchaseSignature("sig").build()));

        assertEquals(IapResult.VERIFY_PURCHASE_FAILED, e.getResult().getCode());
        // The message is the server's text word for word, including the reservation's purchase
        // number.
        assertEquals("The receipt does not match reservation " + reservation.getPurchaseNo() + ".",
                e.getResult().getMessage());
        // The server's failure also shows up as a MobillTraceException cause.
        assertTrue(e.getCause() instanceof MobillTraceException);
        assertEquals(IapResult.VERIFY_PURCHASE_FAILED, IapExceptions.newException(e).getResult().getCode());
    }

    @Test
    public void unreservedPurchase_isRegisteredOnceForItsReceipt() throws Exception {
        MobillPurchase purchase = register("GPA.3", "gems_100", System.currentTimeMillis());

        assertEquals("user-1", purchase.getUserId());
        assertEquals("1000001", purchase.getProductNo());
        assertEquals(4.99, purchase.getPrice(), 0.001);
        // Sending the same order id again, even with purchase time 0, gives back the same purchase
        // number instead of a second record, and user-1 still has a single consumable.
        assertEquals(purchase.getPurchaseNo(), register("GPA.3", "gems_100", 0).getPurchaseNo());
        assertEquals(1, consumables("user-1").size());
    }

    @Test
    public void querySubscriptions_includesExpiredOnesOnlyWhenAsked() throws Exception {
        register("GPA.4", "premium_monthly", System.currentTimeMillis());
        // A purchase time 60 days back makes the server treat this subscription as expired; GPA.6
        // is a consumable and never appears in subscription queries.
        register("GPA.5", "premium_monthly", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(60));
        register("GPA.6", "gems_100", System.currentTimeMillis());

        List<MobillPurchase> active = client.querySubscriptions(new SubscriptionListParams.Builder()
                .setUserId("user-1").build());
        List<MobillPurchase> all = client.querySubscriptions(new SubscriptionListParams.Builder()
                .setUserId("user-1").setIncludeInactive(true).build());

        // By default only the active subscription is listed; setIncludeInactive(true) adds the
        // expired one, second in the list, marked EXPIRED.
        assertEquals(1, active.size());
        assertEquals("GPA.4", active.get(0).getMarketPurchaseId());
        assertEquals(MobillPurchase.SubscriptionEventType.PURCHASED, active.get(0).getMarketPurchaseStatus());
        assertEquals("GPA.4", active.get(0).getSubscription().getOriginalMarketPurchaseId());
        assertEquals(2, all.size());
        assertEquals(MobillPurchase.SubscriptionEventType.EXPIRED, all.get(1).getMarketPurchaseStatus());
    }

    @Test
    public void logPurchaseEvent_isRecordedByTheServer() throws Exception {
        client.logPurchaseEvent(PurchaseEventParams.newBuilder().setStoreCode("GG").setCategory("CLIENT")
                .setPaymentSeq("2000000001").setStepCode("RESERVED").setStatus("success")
                .setMessage("[SDK] Updated purchase transaction state RESERVED").setOccurredTime(123L).build());

        // The server records the event under its own field names: paymentSeq is stored as
        // purchaseNo and occurredTime as occurredTimeMillis, and no payload key is written when
        // none was set.
        List<JSONObject> events = server.getPurchaseEvents();
        assertEquals(1, events.size());
        assertEquals("RESERVED", events.get(0).getString("stepCode"));
        assertEquals("2000000001", events.get(0).getString("purchaseNo"));
        assertEquals(123L, events.get(0).getLong("occurredTimeMillis"));
        assertFalse(events.get(0).has("payload"));
    }

    @Test
    public void queryUserPurchases_listsTheIncludedKinds() throws Exception {
        register("GPA.7", "premium_monthly", System.currentTimeMillis());
        register("GPA.8", "gems_100", System.currentTimeMillis());

        List<MobillPurchase> both = client.queryUserPurchases(UserPurchasesParams.builder().userId("user-1")
                .includeSubscriptions(true).includeConsumables(true).build());
        // Leaving includeSubscriptions unset drops GPA.7, leaving the consumable GPA.8 only.
        List<MobillPurchase> consumables = client.queryUserPurchases(UserPurchasesParams.builder()
                .userId("user-1").includeConsumables(true).build());

        assertEquals(2, both.size());
        assertEquals("GPA.7", both.get(0).getMarketPurchaseId());
        assertEquals("GPA.8", both.get(1).getMarketPurchaseId());
        assertEquals(1, consumables.size());
        assertEquals("GPA.8", consumables.get(0).getMarketPurchaseId());
    }

    @Test
    public void asyncCall_reportsTheSuccessOrTheServersFailure() throws Exception {
        // The callback overload answers later, so results are collected in a blocking queue and
        // each poll waits up to 5 seconds.
        BlockingQueue<MobillResult> results = new LinkedBlockingQueue<>();
        PurchaseEventParams.Builder event = PurchaseEventParams.newBuilder().setStoreCode("GG")
                .setCategory("CLIENT").setStepCode("RESERVED").setStatus("success");

        client.logPurchaseEvent(event.setPaymentSeq("2000000001").build(), results::add);
        // The builder is reused with an empty payment sequence, which is refused with
        // DEVELOPER_ERROR, so the server ends up with just one recorded event.
        client.logPurchaseEvent(event.setPaymentSeq("").build(), results::add);

        // Code 0 is the success result of the first call.
        assertEquals(0, results.poll(5, TimeUnit.SECONDS).getCode());
        assertEquals(IapResult.DEVELOPER_ERROR, results.poll(5, TimeUnit.SECONDS).getCode());
        assertEquals(1, server.getPurchaseEvents().size());
    }

    @Test
    public void failures_carryTheServersCodeOrTheClientsOwn() throws Exception {
        ProductListParams params = ProductListParams.builder().isAll(false).build();

        // An app key the server does not know is refused with INACTIVATED_APP and the server's
        // message.
        MobillException unknownApp = assertThrows(MobillException.class, () -> newClient("other-key", RuntimeEnvironment.getApplication().getPackageName()).queryProducts(params));
        assertEquals(IapResult.INACTIVATED_APP, unknownApp.getResult().getCode());
        assertEquals("App key is not registered.", unknownApp.getResult().getMessage());

        // A known app key with a foreign package name is refused with DEVELOPER_ERROR.
        MobillException otherApp = assertThrows(MobillException.class, () -> newClient(APP_KEY, "com.example.other").queryProducts(params));
        assertEquals(IapResult.DEVELOPER_ERROR, otherApp.getResult().getCode());

        // Nothing is served under /v9, so the HTTP status 404 becomes the result code itself, and
        // IapExceptions maps it to SERVICE_UNAVAILABLE.
        MobillConfig.setForcedUrl(new URL(server.getUrl() + "/v9"));
        MobillException notFound = assertThrows(MobillException.class, () -> client.queryProducts(params));
        assertEquals(404, notFound.getResult().getCode());
        assertEquals(IapResult.SERVICE_UNAVAILABLE, IapExceptions.newException(notFound).getResult().getCode());

        // Once the server is stopped its address refuses connections, and the client reports
        // NETWORK_ERROR, which the mapping keeps as it is.
        server.stop();
        MobillConfig.setForcedUrl(server.getUrl());
        MobillException unreachable = assertThrows(MobillException.class, () -> client.queryProducts(params));
        assertEquals(IapResult.NETWORK_ERROR, unreachable.getResult().getCode());
        assertEquals(IapResult.NETWORK_ERROR, IapExceptions.newException(unreachable).getResult().getCode());
    }
}
