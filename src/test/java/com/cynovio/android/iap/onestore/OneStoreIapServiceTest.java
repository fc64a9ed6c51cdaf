/*
 * Runs OneStoreIapService the way an app does, one job per test, with a fresh MobillServer, a
 * reset PurchaseClient, a started Activity and a new service before each test. Service answers
 * arrive through main-looper tasks, so await idles the main looper until an AtomicReference is
 * filled and then clears it for the next answer. The purchases-updated listener stores each batch
 * in updated, which buy and several tests read through await. Helpers pay at the store
 * (payNextPurchase), read what the store still owns (owned), or leave a paid purchase that the
 * service never saw, so tests can check that a later setup, setUserId or query verifies and
 * consumes it.
 */
package com.cynovio.android.iap.onestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.util.Log;

import com.cynovio.android.CynoVioSdk;
import com.cynovio.android.iap.CynoVioIap;
import com.cynovio.android.iap.IapConfiguration;
import com.cynovio.android.iap.IapProduct;
import com.cynovio.android.iap.IapProductDetails;
import com.cynovio.android.iap.IapPurchase;
import com.cynovio.android.iap.IapPurchaseFlowParams;
import com.cynovio.android.iap.IapPurchaseResult;
import com.cynovio.android.iap.IapQueryPurchasesParams;
import com.cynovio.android.iap.IapResult;
import com.cynovio.android.iap.IapSubscriptionStatus;
import com.cynovio.android.iap.mobill.MobillConfig;
import com.cynovio.android.iap.onestore.payloads.DeveloperPayload;
import com.cynovio.android.iap.onestore.payloads.DeveloperPayloadFactory;
import com.cynovio.stubs.mobill.MobillServer;
import com.gaa.sdk.auth.GaaSignInClient;
import com.gaa.sdk.iap.ProxyActivity;
import com.gaa.sdk.iap.PurchaseClient;
import com.gaa.sdk.iap.PurchaseData;
import com.gaa.sdk.iap.PurchaseFlowParams;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Each job of the ONE store service as an app uses it, against the ONE store SDK stand-in and the
 * purchase-server stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class OneStoreIapServiceTest {
    private static final String APP_KEY = "cynovio-sample-app-key";
    private static final String USER = "user-1";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds only the latest batch from the purchases-updated listener; await clears it, so each
     * purchase flow waits for its own batch.
     */
    private final AtomicReference<List<IapPurchaseResult>> updated = new AtomicReference<>();
    private MobillServer server;
    private Activity activity;
    private OneStoreIapService service;

    @Before
    public void setUp() throws Exception {
        CynoVioSdk.initialize(app);
        server = MobillServer.start(0);
        MobillConfig.setForcedUrl(server.getUrl());
        // PurchaseClient is driven through static calls such as payNextPurchase and the
        // response-code setters, so it is reset before every test.
        PurchaseClient.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        service = newService();
    }

    @After
    public void tearDown() {
        server.stop();
        MobillConfig.setForcedUrl(null);
    }

    private OneStoreIapService newService() {
        return new OneStoreIapService.Builder(app)
                .setAppKey(APP_KEY)
                .setPurchasesUpdatedListener(updated::set)
                .build();
    }

    /** Runs the main looper until the background work has answered. */
    private static <T> T await(AtomicReference<T> answer) throws InterruptedException {
        // Ten seconds at most; idle runs the main-thread tasks already posted, and the short sleep
        // lets background work post more.
        long deadline = System.currentTimeMillis() + 10_000;
        while (answer.get() == null) {
            assertTrue("no answer in time", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Clearing the reference lets the same one take a later answer; an answer that is itself
        // null would never end the loop.
        return answer.getAndSet(null);
    }

    private static IapResult setup(OneStoreIapService service) throws InterruptedException {
        AtomicReference<IapResult> result = new AtomicReference<>();
        service.startSetup(result::set);
        return await(result);
    }

    /** The purchases the ONE store service keeps for this device. */
    private List<PurchaseData> owned(String productType) {
        List<PurchaseData> owned = new ArrayList<>();
        // The list is returned at once, so it holds whatever the listener added before
        // queryPurchasesAsync returned.
        PurchaseClient.newBuilder(app).build().queryPurchasesAsync(productType, (result, list) -> owned.addAll(list));
        return owned;
    }

    private void launchPurchase(String productId) {
        service.launchPurchaseFlow(activity, IapPurchaseFlowParams.newBuilder().setProductId(productId).build());
    }

    private IapPurchase buy(String productId) throws InterruptedException {
        // Without payNextPurchase the flow ends unpaid and the service reports USER_CANCELED, as
        // unpaidPurchaseEndsCanceledByTheUser shows.
        PurchaseClient.payNextPurchase();
        launchPurchase(productId);
        List<IapPurchaseResult> results = await(updated);
        assertEquals(1, results.size());
        // The result's text becomes the assertion message, so a failed purchase shows why.
        assertTrue(results.get(0).toString(), results.get(0).isSuccess());
        return results.get(0).getPurchase();
    }

    /** Steps the main thread until ONE store has taken the payment, leaving its answer queued. */
    private void stepUntilPaid(String productType) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        // Runs one main-thread task at a time and stops as soon as the store owns a purchase, so
        // the payment's answer is still queued and the test can act before the service hears it.
        while (owned(productType).isEmpty()) {
            assertTrue(System.currentTimeMillis() < deadline);
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
    }

    /** Pays a purchase at ONE store outside the service, as an earlier run of the app can leave it. */
    private void leavePurchaseAtOneStore(String productId) {
        PurchaseClient.payNextPurchase();
        // A separate PurchaseClient with an empty listener pays the product, so the service never
        // learns of this purchase.
        PurchaseClient.newBuilder(app).setListener((result, list) -> { }).build().launchPurchaseFlow(activity,
                PurchaseFlowParams.newBuilder().setProductId(productId).setProductType("inapp").build());
        // Idling lets the flow finish so the purchase is owned before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<IapPurchase> queryActivated(OneStoreIapService service) throws InterruptedException {
        AtomicReference<List<IapPurchase>> purchases = new AtomicReference<>();
        service.queryActivatedPurchases(activity, new IapQueryPurchasesParams.Builder().build(), (result, list) -> {
            // This assertion runs inside the callback, during await's looper idling, so a failure
            // is thrown there.
            assertTrue(result.toString(), result.isSuccess());
            purchases.set(list);
        });
        return await(purchases);
    }

    @Test
    public void setupConnectsToOneStore() throws Exception {
        assertTrue(setup(service).isSuccess());
    }

    @Test
    public void setUserIdReprocessesAPurchaseLeftAtOneStore() throws Exception {
        leavePurchaseAtOneStore("gems_100");
        assertEquals(1, owned("inapp").size());

        setup(service);
        service.setUserId(USER);
        // The login runs first on the service's one task thread; a product query, which
        // reprocesses nothing itself, answers after it.
        AtomicReference<IapResult> queried = new AtomicReference<>();
        service.queryProductDetails(activity, (result, details, invalid) -> queried.set(result));
        assertTrue(await(queried).isSuccess());

        assertEquals(USER, service.getUserId());
        // The leftover purchase was verified and consumed during the login, so the store no longer
        // holds it.
        assertTrue(owned("inapp").isEmpty());
    }

    @Test
    public void queryProductDetailsSplitsValidAndInvalidProducts() throws Exception {
        setup(service);
        AtomicReference<List<IapProductDetails>> valid = new AtomicReference<>();
        List<String> invalid = new ArrayList<>();
        service.queryProductDetails(activity, (result, details, invalidProducts) -> {
            assertTrue(result.isSuccess());
            for (IapProduct product : invalidProducts) {
                invalid.add(product.getProductId());
            }
            valid.set(details);
        });

        List<IapProductDetails> details = await(valid);
        // Three valid products come back in this order; the two invalid ones are reported
        // separately.
        assertEquals(3, details.size());
        assertEquals("gems_100", details.get(0).getProductId());
        assertEquals(1100000000L, details.get(0).getPriceAmountMicros());
        assertEquals("KRW", details.get(0).getPriceCurrencyCode());
        assertEquals("premium_monthly", details.get(1).getProductId());
        assertEquals("starter_pack_onestore", details.get(2).getProductId());
        // NON_CONSUMABLE is not sold through ONE store; the retired product is not in use.
        assertEquals(List.of("remove_ads", "gems_500_retired"), invalid);
    }

    @Test
    public void paidPurchaseIsVerifiedAndConsumed() throws Exception {
        setup(service);
        service.setUserId(USER);

        IapPurchase purchase = buy("gems_100");

        assertEquals("gems_100", purchase.getProductId());
        assertEquals(USER, purchase.getUserId());
        // The payment sequence comes from the reservation the service made before paying.
        assertFalse(purchase.getPaymentSequence().isEmpty());
        // The store no longer owns the bought consumable, so it was consumed after verification.
        assertTrue(owned("inapp").isEmpty());
    }

    @Test
    public void unpaidPurchaseEndsCanceledByTheUser() throws Exception {
        setup(service);
        service.setUserId(USER);

        // No payNextPurchase before this launch, so the store's flow ends unpaid.
        launchPurchase("gems_100");
        List<IapPurchaseResult> results = await(updated);
        assertEquals(IapResult.USER_CANCELED, results.get(0).getCode());
        assertNull(results.get(0).getPurchase());

        // The cancellation frees the next purchase.
        assertEquals("gems_100", buy("gems_100").getProductId());
    }

    @Test
    public void payScreenRecreatedDuringThePurchaseIsNoCancel() throws Exception {
        List<IapPurchaseResult> outcomes = new ArrayList<>();
        // The service is rebuilt with a listener that keeps every batch in order, because updated
        // holds only the latest one and await clears it.
        service = new OneStoreIapService.Builder(app)
                .setAppKey(APP_KEY)
                .setPurchasesUpdatedListener(results -> {
                    outcomes.addAll(results);
                    updated.set(results);
                })
                .build();
        setup(service);
        service.setUserId(USER);
        PurchaseClient.payNextPurchase();
        launchPurchase("gems_100");
        // Stops with the payment taken but its answer still queued, so the recreation below
        // happens first.
        stepUntilPaid("inapp");
        // ONE store's screen goes through a configuration change before the payment answers.
        Robolectric.buildActivity(ProxyActivity.class).create().start().resume().recreate();

        await(updated);
        // Not first a cancel, which would also cancel the reservation of the paid purchase.
        assertEquals(IapResult.OK, outcomes.get(0).getCode());
    }

    @Test
    public void queryConsumablePurchasesListsAPurchaseLeftAtOneStoreForAUserOnly() throws Exception {
        leavePurchaseAtOneStore("gems_100");
        setup(service);
        AtomicReference<IapResult> withoutUser = new AtomicReference<>();
        // Before setUserId this query refuses with USER_ID_NOT_REGISTERED.
        service.queryConsumablePurchases(activity, (result, list) -> withoutUser.set(result));
        assertEquals(IapResult.USER_ID_NOT_REGISTERED, await(withoutUser).getCode());

        service.setUserId(USER);
        AtomicReference<List<IapPurchase>> current = new AtomicReference<>();
        AtomicReference<List<IapPurchase>> allStores = new AtomicReference<>();
        service.queryConsumablePurchases(activity, (result, list) -> current.set(list));
        // The same query through the overload with params, this time across all stores.
        service.queryConsumablePurchases(activity, new IapQueryPurchasesParams.Builder().setQueryAllStores(true).build(),
                (result, list) -> allStores.set(list));
        // Reprocessed (verified and consumed) first, then listed by both overloads.
        assertEquals("gems_100", await(current).get(0).getProductId());
        assertEquals(1, await(allStores).size());
        // The store no longer owns the purchase left behind, so listing it also consumed it.
        assertTrue(owned("inapp").isEmpty());
    }

    @Test
    public void queryActivatedPurchasesListsTheSubscription() throws Exception {
        setup(service);
        service.setUserId(USER);
        IapPurchase subscription = buy("premium_monthly");

        List<IapPurchase> activated = queryActivated(service);
        assertEquals(1, activated.size());
        assertEquals(subscription.getPaymentSequence(), activated.get(0).getPaymentSequence());

        AtomicReference<IapResult> withoutParams = new AtomicReference<>();
        // The overload without params answers FEATURE_NOT_SUPPORTED; only the one taking
        // IapQueryPurchasesParams lists activated purchases.
        service.queryActivatedPurchases(activity, (result, list) -> withoutParams.set(result));
        assertEquals(IapResult.FEATURE_NOT_SUPPORTED, await(withoutParams).getCode());
    }

    @Test
    public void querySubscriptionsStatusGivesTheSubscription() throws Exception {
        setup(service);
        service.setUserId(USER);
        buy("premium_monthly");
        // Clears earlier logs so the check below only sees what the status query logged.
        ShadowLog.clear();

        AtomicReference<List<IapSubscriptionStatus>> statuses = new AtomicReference<>();
        service.querySubscriptionsStatus(activity, false, (result, list) -> statuses.set(list));
        List<IapSubscriptionStatus> list = await(statuses);
        assertEquals(1, list.size());
        assertEquals("premium_monthly", list.get(0).getProductId());
        // Audited under its own task name.
        assertTrue(ShadowLog.getLogsForTag("Logger").stream()
                .anyMatch(item -> item.msg.contains("\"task\":\"QUERY_SUBSCRIPTIONS_STATUS\"")));
    }

    @Test
    public void developerPayloadOfAPaymentRoundTrips() throws Exception {
        setup(service);
        service.setUserId(USER);
        IapPurchase subscription = buy("premium_monthly");

        // The payload is read from the subscription the store still owns, since subscriptions are
        // not consumed; it carries the reservation's payment sequence and passes verify only for
        // the service's app key and user.
        DeveloperPayload payload = DeveloperPayloadFactory.create(owned("subscription").get(0));
        assertEquals(subscription.getPaymentSequence(), payload.getPaymentSeq());
        assertTrue(payload.verify(APP_KEY, USER));
        assertFalse(payload.verify("another-app-key", USER));
        // Parsing the payload's own JSON again yields the same payment sequence.
        assertEquals(payload.getPaymentSeq(), DeveloperPayloadFactory.create(payload.toJson()).getPaymentSeq());
    }

    @Test
    public void purchaseLeftByADisposedServiceIsVerifiedAgainstItsReservation() throws Exception {
        setup(service);
        service.setUserId(USER);
        PurchaseClient.payNextPurchase();
        launchPurchase("premium_monthly");
        // Dispose after ONE store has taken the payment, before its answer.
        stepUntilPaid("subscription");
        // Disposing while the answer is queued makes the listener report SERVICE_DISCONNECTED, yet
        // the store keeps the paid subscription.
        service.dispose();
        assertEquals(IapResult.SERVICE_DISCONNECTED, await(updated).get(0).getCode());

        // A new service for the same user finds the paid subscription when it queries and verifies
        // it against the reservation the first service made.
        OneStoreIapService next = newService();
        setup(next);
        next.setUserId(USER);
        List<IapPurchase> activated = queryActivated(next);

        // The payment sequence in the store's payload is the reservation's, and the activated
        // purchase carries exactly that number.
        String reserved = DeveloperPayloadFactory.create(owned("subscription").get(0)).getPaymentSeq();
        assertEquals(1, activated.size());
        assertEquals(reserved, activated.get(0).getPaymentSequence());
    }

    @Test
    public void failedStepIsAuditedThroughIapLogger() throws Exception {
        setup(service);
        service.setUserId(USER);
        ShadowLog.clear();

        // An unknown product fails before any payment, which the service logs at ERROR naming the
        // QUERY_PRODUCT step and the product.
        launchPurchase("no_such_product");
        assertFalse(await(updated).get(0).isSuccess());
        // A successful purchase afterwards makes the service log the VERIFY_PURCHASE step with the
        // receipt text.
        buy("gems_100");

        boolean failure = false;
        boolean receipt = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Logger")) {
            // Each flag is OR-ed over every entry under the "Logger" tag, so both lines just have
            // to appear somewhere.
            failure |= item.type == Log.ERROR && item.msg.contains("QUERY_PRODUCT") && item.msg.contains("no_such_product");
            receipt |= item.msg.contains("VERIFY_PURCHASE") && item.msg.contains("txtReceipt");
        }
        assertTrue(failure);
        assertTrue(receipt);
    }

    @Test
    public void disposedServiceAnswersDisconnected() throws Exception {
        setup(service);
        service.dispose();

        AtomicReference<IapResult> result = new AtomicReference<>();
        service.queryProductDetails(activity, (r, details, invalid) -> result.set(r));
        assertEquals(IapResult.SERVICE_DISCONNECTED, await(result).getCode());
    }

    @Test
    public void oneStoreHelperFlowsReachTheirListenersThroughCynoVioIap() throws Exception {
        // Initializing with STORE_ONESTORE makes CynoVioIap hand out an OneStoreIapService, which
        // the cast below relies on.
        CynoVioIap.initialize(new IapConfiguration.Builder(app)
                .setStoreCode(IapConfiguration.STORE_ONESTORE)
                .setAppKey(APP_KEY)
                .setPurchasesUpdatedListener(updated::set)
                .build());
        OneStoreIapService iap = (OneStoreIapService) CynoVioIap.getService();
        // The ONE store service on the device needs an update until the update flow installs it.
        PurchaseClient.setConnectionResponseCode(11);
        // With connection response code 11 set on PurchaseClient, setup answers
        // ONESTORE_SERVICE_NOT_UPDATED_OR_INSTALLED.
        assertEquals(IapResult.ONESTORE_SERVICE_NOT_UPDATED_OR_INSTALLED, setup(iap).getCode());

        // Response code 0 makes the update-or-install flow succeed.
        PurchaseClient.setUpdateOrInstallResponseCode(0);
        AtomicReference<IapResult> updatedOrInstalled = new AtomicReference<>();
        OneStoreHelper.launchUpdateOrInstallFlow(activity, updatedOrInstalled::set);
        assertTrue(await(updatedOrInstalled).isSuccess());

        // Likewise, sign-in response code 0 makes the login flow succeed.
        GaaSignInClient.setSignInResponseCode(0);
        AtomicReference<IapResult> loggedIn = new AtomicReference<>();
        OneStoreHelper.launchLoginFlow(activity, loggedIn::set);
        assertTrue(await(loggedIn).isSuccess());
        iap.dispose();

        // The disposed service answers the listener at once, so what the listener throws is what
        // reaches the caller, not a wrong-service error.
        assertThrows(IllegalArgumentException.class, () -> OneStoreHelper.launchLoginFlow(activity,
                r -> { throw new IllegalArgumentException(r.getMessage()); }));
    }
}
