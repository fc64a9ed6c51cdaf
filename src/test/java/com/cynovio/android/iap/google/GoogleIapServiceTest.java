/*
 * End-to-end Robolectric tests of GoogleIapService, wired to a stub purchase server on a free port
 * and to a BillingClient test double whose static hooks script the next store answer. Each test
 * builds a service, usually sets the user before startSetup, then drives purchases, queries or
 * external payments. waitUntil pumps the main looper until a condition holds or ten seconds pass.
 * Purchase results arrive in the updates list, and hasEvent checks which purchase steps the server
 * recorded. tearDown disposes any service left in the field, clears the forced URL and stops the
 * server.
 */
package com.cynovio.android.iap.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.cynovio.android.iap.CynoVioIap;
import com.cynovio.android.iap.IapConfiguration;
import com.cynovio.android.iap.IapExternalPaymentBillingDetails;
import com.cynovio.android.iap.IapExternalPaymentReportingDetails;
import com.cynovio.android.iap.IapProduct;
import com.cynovio.android.iap.IapProductDetails;
import com.cynovio.android.iap.IapPurchase;
import com.cynovio.android.iap.IapPurchaseFlowParams;
import com.cynovio.android.iap.IapPurchaseResult;
import com.cynovio.android.iap.IapQueryPurchasesParams;
import com.cynovio.android.iap.IapResult;
import com.cynovio.android.iap.IapService;
import com.cynovio.android.iap.IapSubscriptionStatus;
import com.cynovio.android.iap.google.legacy.LegacyGoogleDatabase;
import com.cynovio.android.iap.lifecycle.AppLifecycleTracker;
import com.cynovio.android.iap.mobill.MobillClient;
import com.cynovio.android.iap.mobill.MobillConfig;
import com.cynovio.android.iap.mobill.UnreservedVerificationParams;
import com.cynovio.stubs.mobill.MobillServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class GoogleIapServiceTest {

    /**
     * The same app key serves the service and registerOnServer, so purchases registered there
     * belong to the same app.
     */
    private static final String APP_KEY = "cynovio-sample-app-key";
    private static final String USER = "user-1";

    /**
     * The purchase listener fills this list from whatever thread it runs on. Because it is a
     * copy-on-write list, the test thread can read it meanwhile without a
     * ConcurrentModificationException.
     */
    private final List<IapPurchaseResult> updates = new CopyOnWriteArrayList<>();
    private Application app;
    private MobillServer server;
    private ActivityController<Activity> activity;
    private IapService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = MobillServer.start(0);
        // Server requests go to the stub until tearDown clears the forced URL.
        MobillConfig.setForcedUrl(server.getUrl());
        // Robolectric gives each test a new Application, a process has one: track this test's.
        Method stopTracking = AppLifecycleTracker.class.getDeclaredMethod("stopTracking");
        stopTracking.setAccessible(true);
        stopTracking.invoke(AppLifecycleTracker.getInstance());
        // setup() takes the activity through create, start and resume, so the app counts as being
        // in the foreground when a service starts.
        activity = Robolectric.buildActivity(Activity.class).setup();
    }

    @After
    public void tearDown() {
        if (service != null) {
            // A test that disposes its own service sets this field to null, so the service is not
            // disposed twice.
            service.dispose();
        }
        MobillConfig.setForcedUrl(null);
        server.stop();
    }

    private IapService newService(boolean externalPayment) {
        // The listener appends each batch, so updates pile up until a test clears the list.
        return new GoogleIapService.Builder(app)
                .setAppKey(APP_KEY)
                .setPurchasesUpdatedListener(updates::addAll)
                .setEnableExternalPayment(externalPayment)
                .build();
    }

    private IapService startService(String userId) throws InterruptedException {
        service = newService(false);
        // The user is set before startSetup, so purchases already waiting in the store at setup
        // are processed for that user.
        service.setUserId(userId);
        // Any setup result other than OK fails the test at once.
        assertEquals(IapResult.OK, setUp(service).getCode());
        return service;
    }

    /**
     * An overload of the JUnit setUp that starts a service's setup and waits for its single
     * answer; JUnit runs only the method with no arguments.
     */
    private static IapResult setUp(IapService service) throws InterruptedException {
        AtomicReference<IapResult> result = new AtomicReference<>();
        service.startSetup(result::set);
        waitUntil(() -> result.get() != null);
        return result.get();
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(10);
        while (!done.getAsBoolean()) {
            // The deadline is checked on every pass, so a condition that never holds fails with
            // "timed out" after ten seconds instead of hanging.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Idling the main looper runs the callbacks posted to the main thread, and the short
            // sleep gives background threads time to post them.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private List<IapPurchaseResult> awaitUpdates() throws InterruptedException {
        // Returns as soon as one update exists and hands back a copy. Updates still in flight can
        // arrive later, so size checks apply to this snapshot.
        waitUntil(() -> !updates.isEmpty());
        return new ArrayList<>(updates);
    }

    private void launch(String productId) {
        service.launchPurchaseFlow(activity.get(), IapPurchaseFlowParams.newBuilder().setProductId(productId).build());
    }

    private List<IapPurchase> query(boolean consumable, IapQueryPurchasesParams params) throws InterruptedException {
        AtomicReference<List<IapPurchase>> purchases = new AtomicReference<>();
        IapService.PurchasesResponseListener listener = (result, list) -> {
            // Every query in these tests expects OK, and the list is stored only after that check.
            assertEquals(IapResult.OK, result.getCode());
            purchases.set(list);
        };
        // Picks one of the four query methods: consumable or activated, each with or without
        // params. Null params leaves store coverage to that method's default.
        if (consumable && params == null) {
            service.queryConsumablePurchases(activity.get(), listener);
        } else if (consumable) {
            service.queryConsumablePurchases(activity.get(), params, listener);
        } else if (params == null) {
            service.queryActivatedPurchases(activity.get(), listener);
        } else {
            service.queryActivatedPurchases(activity.get(), params, listener);
        }
        waitUntil(() -> purchases.get() != null);
        return purchases.get();
    }

    private boolean hasEvent(String stepCode, String status) {
        // Scans every event the stub recorded in this run for a matching step and status pair;
        // order and count do not matter.
        for (JSONObject event : server.getPurchaseEvents()) {
            if (stepCode.equals(event.optString("stepCode")) && status.equals(event.optString("status"))) {
                return true;
            }
        }
        return false;
    }

    /** Registers a store purchase for the user on the purchase server, as another app of the user would. */
    private void registerOnServer(String storeCode, String orderId, String productId, long purchaseTime) throws Exception {
        // Registers the purchase through a separate client under the given store code, so it
        // exists on the server but not in the local store; purchaseTime sets how old it is.
        new MobillClient.Builder().appKey(APP_KEY).packageName(app.getPackageName()).storeCode(storeCode).build()
                .verifyUnreservedPurchase(UnreservedVerificationParams.newBuilder().setProductId(productId)
                        .setPurchaseData(new JSONObject().put("orderId", orderId).put("productId", productId)
                                .put("purchaseTime", purchaseTime).toString())
                        .setPurchaseSignature("sig").setPrice(1.99f).setPriceCurrencyCode("USD")
                        .setUserId(USER).setCountryCode("KR").build());
    }

    @Test
    public void setUserId_reprocessesPurchasesLeftInTheStoreAtLogin() throws Exception {
        // The store holds an unconsumed purchase before any service exists.
        BillingClient.makePurchaseOutsideApp(app, "gems_100");

        startService(USER);

        // Reprocessing at setup delivers exactly one successful update, carrying the user set
        // before setup.
        List<IapPurchaseResult> results = awaitUpdates();
        assertEquals(USER, service.getUserId());
        assertEquals(1, results.size());
        assertTrue(results.get(0).isSuccess());
        assertEquals("gems_100", results.get(0).getPurchase().getProductId());
        assertEquals(USER, results.get(0).getPurchase().getUserId());
        // Consumption follows delivery, so the test waits for the CONSUMED event rather than
        // checking for it once.
        waitUntil(() -> hasEvent("CONSUMED", "success"));
    }

    @Test
    public void queryProductDetails_returnsStoreDetailsAndTheProductsThatAreNotValid() throws Exception {
        startService(USER);
        AtomicReference<List<IapProductDetails>> valid = new AtomicReference<>();
        AtomicReference<List<IapProduct>> invalid = new AtomicReference<>();

        // The listener gets store details for the usable products, plus the server products that
        // have no store details.
        service.queryProductDetails(activity.get(), (result, details, notFound) -> {
            valid.set(details);
            invalid.set(notFound);
        });

        waitUntil(() -> valid.get() != null);
        assertEquals(2, valid.get().size());
        assertEquals("gems_100", valid.get().get(0).getProductId());
        // 1990000 micros is 1.99 in the listed currency.
        assertEquals(1990000L, valid.get().get(0).getPriceAmountMicros());
        assertEquals("USD", valid.get().get(0).getPriceCurrencyCode());
        assertEquals("premium_monthly", valid.get().get(1).getProductId());
        // Periods are ISO 8601 durations: a one-month subscription with a one-week free trial.
        assertEquals("P1M", valid.get().get(1).getSubscriptionPeriod());
        assertEquals("P1W", valid.get().get(1).getFreeTrialPeriod());
        // NON_CONSUMABLE is not a Google product type; the retired product is not in use; the
        // product registered for ONE store only is in neither list.
        assertEquals(2, invalid.get().size());
        assertEquals("remove_ads", invalid.get().get(0).getProductId());
        assertEquals("gems_500_retired", invalid.get().get(1).getProductId());
    }

    @Test
    public void launchPurchaseFlow_paid_deliversTheVerifiedPurchaseAndConsumesIt() throws Exception {
        startService(USER);
        // Without this hook the next flow ends unpaid, as the following test shows.
        BillingClient.payNextPurchaseFlow(app);

        launch("gems_100");

        List<IapPurchaseResult> results = awaitUpdates();
        assertEquals(1, results.size());
        assertTrue(results.get(0).isSuccess());
        IapPurchase purchase = results.get(0).getPurchase();
        assertEquals("gems_100", purchase.getProductId());
        assertEquals(USER, purchase.getUserId());
        // Verification comes before delivery, so its event is already recorded when the update
        // arrives.
        assertTrue(hasEvent("VERIFIED", "success"));
        waitUntil(() -> hasEvent("CONSUMED", "success"));
    }

    @Test
    public void launchPurchaseFlow_unpaid_deliversUserCanceled() throws Exception {
        startService(USER);

        // No payment hook is set, so the store reports the flow as canceled.
        launch("gems_100");

        List<IapPurchaseResult> results = awaitUpdates();
        assertEquals(1, results.size());
        assertEquals(IapResult.USER_CANCELED, results.get(0).getCode());
        waitUntil(() -> hasEvent("PURCHASED", "canceled"));
    }

    @Test
    public void launchPurchaseFlow_failsWithoutAUserOrForAProductNotInUse() throws Exception {
        service = newService(false);
        // The setup result is not checked here, because no user has been set.
        setUp(service);

        // Without a user, the flow fails with USER_ID_NOT_REGISTERED.
        launch("gems_100");
        assertEquals(IapResult.USER_ID_NOT_REGISTERED, awaitUpdates().get(0).getCode());

        // Clearing the list makes awaitUpdates wait for the answer to the next launch instead of
        // returning the earlier one.
        updates.clear();
        service.setUserId(USER);
        launch("gems_500_retired");
        IapPurchaseResult notInUse = awaitUpdates().get(0);
        assertEquals(IapResult.PRODUCT_UNAVAILABLE, notInUse.getCode());
        // The message names the product id in quotes.
        assertEquals("Product(\"gems_500_retired\") is deactivated.", notInUse.getResult().getMessage());
    }

    @Test
    public void launchPurchaseFlow_pending_reportsThePendingStepAndDeliversNothingYet() throws Exception {
        startService(USER);
        // The next flow stays pending; it is neither paid nor canceled.
        BillingClient.leaveNextPurchaseFlowPending(app);

        launch("gems_100");

        waitUntil(() -> hasEvent("PURCHASED", "pending"));
        // The next task runs after the update, on the same thread: nothing was delivered by then.
        assertEquals(0, query(true, null).size());
        assertEquals(0, updates.size());
    }

    @Test
    public void queryConsumablePurchases_listsAPurchaseLeftInTheStoreAndCoversThisStoreOrEveryStore() throws Exception {
        // One purchase is registered for the user under another store code; the other is made in
        // this store after setup.
        registerOnServer("ONESTORE", "ONESTORE7_1", "gems_100", System.currentTimeMillis());
        startService(USER);
        BillingClient.makePurchaseOutsideApp(app, "gems_100");

        List<IapPurchase> thisStore = query(true, null);
        assertEquals(1, thisStore.size());
        // Without params, only this store's purchase is listed, with store code GG.
        assertEquals("GG", thisStore.get(0).getStoreCode());
        List<IapPurchase> everyStore = query(true, new IapQueryPurchasesParams.Builder().setQueryAllStores(true).build());
        assertEquals(2, everyStore.size());
        // With setQueryAllStores(true), the server-registered purchase is added and comes first.
        assertEquals("ONESTORE", everyStore.get(0).getStoreCode());
    }

    @Test
    public void queryActivatedPurchases_activatesStoreSubscriptionsAndCoversEveryStoreByDefault() throws Exception {
        // The same arrangement as the previous test, for a subscription made in the store before
        // setup.
        registerOnServer("ONESTORE", "ONESTORE7_2", "premium_monthly", System.currentTimeMillis());
        BillingClient.makePurchaseOutsideApp(app, "premium_monthly");
        startService(USER);

        // Asking for this store only gives the store subscription; with null params, both stores
        // are covered.
        List<IapPurchase> thisStore = query(false, new IapQueryPurchasesParams.Builder().setQueryAllStores(false).build());
        assertEquals(1, thisStore.size());
        assertEquals("GG", thisStore.get(0).getStoreCode());
        assertEquals("premium_monthly", thisStore.get(0).getProductId());
        assertEquals(2, query(false, null).size());
    }

    @Test
    public void querySubscriptionsStatus_includesExpiredSubscriptionsOnlyWhenAsked() throws Exception {
        // Registered sixty days ago, the monthly subscription has run out.
        registerOnServer("GG", "GPA.1", "premium_monthly", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(60));
        startService(USER);
        List<List<IapSubscriptionStatus>> answers = new CopyOnWriteArrayList<>();

        // Both queries are sent before waiting, and the assertions expect the answers in the order
        // the queries were made.
        service.querySubscriptionsStatus(activity.get(), false, (result, statuses) -> answers.add(statuses));
        service.querySubscriptionsStatus(activity.get(), true, (result, statuses) -> answers.add(statuses));

        waitUntil(() -> answers.size() == 2);
        // Without expired subscriptions the list is empty; with them, the old subscription
        // appears.
        assertEquals(0, answers.get(0).size());
        assertEquals(1, answers.get(1).size());
        assertEquals("premium_monthly", answers.get(1).get(0).getProductId());
    }

    @Test
    public void purchaseMadeOutsideTheApp_isReprocessedWhenTheAppReturnsToTheForeground() throws Exception {
        startService(USER);
        // The query ensures that setup's own processing is over before the app leaves the
        // foreground.
        query(true, null);
        // Pausing and stopping the only activity sends the app to the background.
        activity.pause().stop();
        BillingClient.makePurchaseOutsideApp(app, "gems_100");

        // Starting the activity again brings the app back, and the store check that follows finds
        // the new purchase.
        activity.start();

        List<IapPurchaseResult> results = awaitUpdates();
        assertEquals(1, results.size());
        assertEquals("gems_100", results.get(0).getPurchase().getProductId());
    }

    @Test
    public void externalPayments_availabilityReportingDetailsAndTheUsersChoice() throws Exception {
        service = newService(true);
        service.setUserId(USER);
        setUp(service);
        List<IapResult> availability = new CopyOnWriteArrayList<>();
        AtomicReference<IapExternalPaymentReportingDetails> reporting = new AtomicReference<>();
        AtomicReference<IapExternalPaymentBillingDetails> chosen = new AtomicReference<>();

        // Before the store hook, external payments are unavailable. This first answer is awaited
        // so it is the first entry in the list.
        service.isExternalPaymentAvailable(availability::add);
        waitUntil(() -> availability.size() == 1);
        BillingClient.makeExternalPaymentsAvailable(app);
        service.isExternalPaymentAvailable(availability::add);
        service.createExternalPaymentReportingDetails((result, details) -> reporting.set(details));
        service.setExternalPaymentSelectedListener((result, details) -> chosen.set(details));
        // The next flow picks developer billing, which calls the selected listener with the link
        // and products.
        BillingClient.chooseDeveloperBillingInNextPurchaseFlow(app);
        service.launchPurchaseFlow(activity.get(), IapPurchaseFlowParams.newBuilder().setProductId("gems_100")
                .setExternalPaymentLinkUri("https://pay.example.com/gems").build());

        // The three later answers can come in any order, so one wait covers them all.
        waitUntil(() -> availability.size() == 2 && reporting.get() != null && chosen.get() != null);
        assertEquals(IapResult.BILLING_UNAVAILABLE, availability.get(0).getCode());
        assertEquals(IapResult.OK, availability.get(1).getCode());
        assertEquals(BillingClient.BillingProgram.EXTERNAL_PAYMENTS, reporting.get().getBillingProgram());
        assertNotNull(reporting.get().getExternalTransactionToken());
        assertEquals("https://pay.example.com/gems", chosen.get().getLinkUri());
        assertEquals("gems_100", chosen.get().getProductList().get(0).getProductId());
    }

    @Test
    public void legacyPurchaseLog_rowsAreReprocessedAndDeletedOnceRegistered() throws Exception {
        // Creates the older purchase table and inserts two rows for the user, one for a known
        // product and one for an unknown id, with the same developer payload.
        LegacyGoogleDatabase legacy = new LegacyGoogleDatabase(app);
        legacy.createTable();
        String payload = new JSONObject().put("accountInfo", USER).put("productType", "CONSUMABLE")
                .put("priceAmountMicros", 1990000).put("priceCurrencyCode", "USD").toString();
        legacy.insertPurchase("1001", receipt("GPA.legacy-1", "gems_100", payload), "sig", "gems_100", USER, "GG", "0", "0");
        legacy.insertPurchase("1002", receipt("GPA.legacy-2", "old_item", payload), "sig", "old_item", USER, "GG", "0", "0");

        startService(USER);

        // The first is registered and deleted although its store purchase is gone (code 8); the
        // unknown product is kept.
        waitUntil(() -> legacy.queryPurchaseLog().size() == 1);
        // The row that remains belongs to the unknown product. The known product's failed
        // consumption shows as a CONSUMED fail event.
        assertEquals("1002", legacy.queryPurchaseLog().get(0).getPaymentSeq());
        assertTrue(hasEvent("CONSUMED", "fail"));
    }

    private String receipt(String orderId, String productId, String developerPayload) throws Exception {
        // purchaseToken is derived from orderId so each receipt gets its own token; purchaseTime 1
        // and purchaseState 0 are the same for every receipt.
        return new JSONObject().put("orderId", orderId).put("packageName", app.getPackageName())
                .put("productId", productId).put("purchaseTime", 1L).put("purchaseState", 0)
                .put("purchaseToken", "token-" + orderId).put("developerPayload", developerPayload).toString();
    }

    @Test
    public void dispose_laterCallsAnswerServiceDisconnected() throws Exception {
        startService(USER);

        // The test disposes the service itself, so it clears the field at the end.
        service.dispose();

        AtomicReference<IapResult> result = new AtomicReference<>();
        service.queryConsumablePurchases(activity.get(), (r, purchases) -> result.set(r));
        // Checked without waitUntil, because the disposed service answers SERVICE_DISCONNECTED
        // before the call returns.
        assertEquals(IapResult.SERVICE_DISCONNECTED, result.get().getCode());
        // Keeps tearDown from disposing the service a second time.
        service = null;
    }

    @Test
    public void cynoVioIap_configuredForGoogle_setsUpAGoogleService() throws Exception {
        // The static facade chooses the service class from the store code.
        CynoVioIap.initialize(new IapConfiguration.Builder(app)
                .setStoreCode(IapConfiguration.STORE_GOOGLE)
                .setAppKey(APP_KEY)
                .setPurchasesUpdatedListener(updates::addAll)
                .build());
        // Stored in the field so that tearDown disposes it.
        service = CynoVioIap.getService();

        assertTrue(service instanceof GoogleIapService);
        assertEquals(IapResult.OK, setUp(service).getCode());
    }
}
