/*
 * Implements the Google billing side of IapService on top of one GoogleIapClient. Public requests
 * and client callbacks become tasks from TaskFactory, and each one is handed to the task executor
 * through execute(). The session and setup flag are shared under a lock, and results are passed
 * back to app listeners on the UI thread. startSetup() must run before tasks are accepted, and
 * until it does, or after dispose(), each request's consumer gets SERVICE_DISCONNECTED at once.
 * Logins, foreground transitions and purchase updates from the store trigger reprocessing, and any
 * purchases it returns go to the purchases-updated listener.
 */
package com.cynovio.android.iap.google;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.cynovio.android.ServiceZone;
import com.cynovio.android.function.BiConsumer;
import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.IapExternalPaymentBillingDetails;
import com.cynovio.android.iap.VelreVo;
import com.cynovio.android.iap.IapProduct;
import com.cynovio.android.iap.IapProductDetails;
import com.cynovio.android.iap.IapPurchaseFlowParams;
import com.cynovio.android.iap.IapPurchaseResult;
import com.cynovio.android.iap.IapQueryPurchasesParams;
import com.cynovio.android.iap.IapResult;
import com.cynovio.android.iap.IapResults;
import com.cynovio.android.iap.IapService;
import com.cynovio.android.iap.IapTask;
import com.cynovio.android.iap.IapTaskExecutor;
import com.cynovio.android.iap.lifecycle.AppLifecycleTracker;
import com.cynovio.android.iap.google.audit.AuditLogger;
import com.cynovio.android.iap.google.tasks.TaskFactory;
import com.cynovio.android.util.TextUtil;
import com.cynovio.android.util.UiThreadHelper;
import com.cynovio.android.util.Validate;

import java.util.Collections;
import java.util.List;

/**
 * <p>{@link IapService} 의 google 구현체입니다.</p>
 *
 */
class GoogleIapServiceImpl extends GoogleIapService
        implements GoogleIapClient.PurchaseUpdatedListener, GoogleIapClient.ExternalBillingListener {

    private static final String TAG = "GoogleIapService";
    /**
     * Labels passed to the reprocess task and its log lines, naming what started a reprocessing
     * run.
     */
    private static final class Triggers {
        static final String FOREGROUND_TRANSITION = "foreground transition";
        static final String PURCHASES_UPDATED_WITHOUT_DATA = "purchases updated without data";
    }

    /**
     * Guards session and setupStarted, which setUserId, getUserId, reprocessPurchases and execute
     * touch from threads other than the UI thread.
     */
    private final Object lock = new Object();
    private final Context context;
    /**
     * Registered with this object as the purchase listener, and as the external billing listener
     * only when external payment is enabled; disposed in dispose().
     */
    private final GoogleIapClient billingClient;
    /**
     * Started in startSetup() and stopped in dispose(); it calls onForegroundTransition() when the
     * app comes to the foreground.
     */
    private final ForegroundReprocessScheduler foregroundObserver;

    /**
     * Created in startSetup() and shut down and nulled in dispose(); while it is null, execute()
     * reports SERVICE_DISCONNECTED.
     */
    private IapTaskExecutor taskExecutor;
    /**
     * Nulled in dispose(), so deliveries posted afterwards are dropped in deliverPurchases().
     */
    private PurchasesUpdatedListener purchasesUpdatedListener;
    /**
     * May stay null, in which case an external payment selection reaches no app code.
     */
    private ExternalPaymentSelectedListener externalPaymentSelectedListener;

    /**
     * Null when logged out or when the last id failed to parse; tasks receive whatever value it
     * holds when they are created.
     */
    private IapAccount session;
    /**
     * True from startSetup() until dispose(); execute() refuses tasks while it is false.
     */
    private boolean setupStarted;

    GoogleIapServiceImpl(
            Context context, String appKey, PurchasesUpdatedListener purchasesUpdatedListener,
            ServiceZone zone, boolean externalPaymentEnabled) {
        this.context = context;

        billingClient = new GoogleIapClient.Builder(context)
                .setAppKey(appKey)
                .setServiceZone(zone)
                .setPurchaseUpdatedListener(this)
                .setExternalBillingListener(externalPaymentEnabled ? this : null)
                .setEnableExternalPayment(externalPaymentEnabled)
                .build();

        this.session = null;
        this.purchasesUpdatedListener = purchasesUpdatedListener;
        this.foregroundObserver = new ForegroundReprocessScheduler(AppLifecycleTracker.getInstance(), this::onForegroundTransition);
    }

    @Override
    public void createExternalPaymentReportingDetails(ExternalPaymentReportingDetailsListener listener) {
        // The listener is always called on the UI thread, whatever thread the client answers on.
        billingClient.createExternalPaymentReportingDetails((result, details) -> UiThreadHelper.runOnUiThread(
                () -> listener.onExternalPaymentDetailsResponse(result, details)));
    }

    @Override
    public void dispose() {
        VelreVo.i(TAG, "Dispose the google billing service.");

        // Must be called on the UI thread, the same as startSetup().
        Validate.runningOnUiThread("GoogleIapService#dispose() method should be called from the UI thread");

        // Clearing the flag first under the lock makes concurrent execute() calls report
        // SERVICE_DISCONNECTED instead of submitting to an executor that is being shut down.
        synchronized (lock) {
            setupStarted = false;
            session = null;
        }

        foregroundObserver.stop();

        // The executor is still null if dispose() runs before startSetup().
        if (taskExecutor != null) {
            taskExecutor.shutdownNow();
            taskExecutor = null;
        }

        purchasesUpdatedListener = null;
        billingClient.dispose();
    }

    @Override
    public String getUserId() {
        synchronized (lock) {
            return session != null ? session.getAccountId() : null;
        }
    }

    @Override
    public void isExternalPaymentAvailable(ExternalPaymentAvailabilityListener listener) {
        VelreVo.i(TAG, "Check external payment availability.");
        billingClient.isExternalPaymentAvailable(result -> UiThreadHelper.runOnUiThread(() -> {
            listener.onExternalPaymentAvailabilityResponse(result);
        }));
    }

    @Override
    public void launchPurchaseFlow(
            Activity activity, IapPurchaseFlowParams purchaseFlowParams) {
        VelreVo.d(TAG, "Launch the purchase flow: " + purchaseFlowParams);

        // The purchase task delivers its purchases through deliverPurchases itself. This consumer
        // only turns a failed result, including SERVICE_DISCONNECTED before setup, into a one-item
        // list so the purchases listener still hears about it.
        execute(TaskFactory.create(billingClient)
                .createLaunchPurchaseFlowTask(activity, session, purchaseFlowParams, this::deliverPurchases),
                (result, response) -> {
                    if (result.isFailure()) {
                        deliverPurchases(Collections.singletonList(new IapPurchaseResult(result)));
                    }
                });
    }

    @Override
    public void queryActivatedPurchases(
            Activity activity, PurchasesResponseListener listener) {
        VelreVo.i(TAG, "Query the activated purchases.");

        // Activated purchases default to querying all stores, while the consumable overload below
        // passes false.
        IapQueryPurchasesParams params = new IapQueryPurchasesParams.Builder()
                .setQueryAllStores(true)
                .build();
        queryActivatedPurchases(activity, params, listener);
    }

    @Override
    public void queryConsumablePurchases(
            Activity activity, PurchasesResponseListener listener) {
        IapQueryPurchasesParams params = new IapQueryPurchasesParams.Builder()
                .setQueryAllStores(false)
                .build();
        queryConsumablePurchases(activity, params, listener);
    }

    @Override
    public void queryProductDetails(
            Activity activity, ProductDetailsResponseListener listener) {
        VelreVo.i(TAG, "Query the product details.");

        execute(TaskFactory.create(billingClient)
                .createQueryProductsTask(session), (result, data) -> {
            UiThreadHelper.runOnUiThread(() -> {
                // Data is null on failure, including SERVICE_DISCONNECTED, so the listener then
                // gets null for both lists.
                List<IapProductDetails> productDetailsList = data != null ? data.first : null;
                List<IapProduct> notFoundProductList = data != null ? data.second : null;
                listener.onProductDetailsResponse(result, productDetailsList, notFoundProductList);
            });
                });
    }

    @Override
    public void querySubscriptionsStatus(
            Activity activity, boolean includeExpiredSubscriptions, SubscriptionsStatusResponseListener listener) {
        VelreVo.i(TAG, "Query the subscriptions status.");

        execute(TaskFactory.create(billingClient).createSubscriptionsStatusTask(session, includeExpiredSubscriptions), (result, subscriptionsStatuses) -> {
            UiThreadHelper.runOnUiThread(() -> listener.onSubscriptionsStatusResponse(result, subscriptionsStatuses));
        });
    }

    @Override
    public void setExternalPaymentSelectedListener(ExternalPaymentSelectedListener listener) {
        // Not synchronized; it is read later inside a UI-thread runnable in
        // onExternalPaymentSelected().
        externalPaymentSelectedListener = listener;
    }

    @Override
    public void setUserId(String userId) {
        synchronized (lock) {
            VelreVo.d(TAG, "Set the user id: " + userId);

            // TextUtils.equals treats two nulls as equal, so logging out twice or repeating the
            // same id returns early and does not repeat login reprocessing.
            String sessionId = session != null ? session.getAccountId() : null;
            if (TextUtils.equals(sessionId, userId)) {
                return;
            }

            // The old session is dropped before parsing, so a null, empty or unparsable id leaves
            // the service logged out rather than on the previous account.
            session = null;
            if (!TextUtil.isEmpty(userId)) {
                try {
                    session = IapAccount.fromAccountId(userId);
                } catch (IapException e) {
                    // The session passed to the audit log is always null here, because it was
                    // cleared just above.
                    AuditLogger.getInstance(billingClient).log("LOGIN", "LOGIN",
                            TextUtil.emptyStringIfNull(e.getMessage()), session, e);
                }
            }

            // Before setup, login reprocessing is deferred to startSetup(). execute() takes the
            // same lock again, which Java monitors allow.
            if (setupStarted && session != null) {
                reprocessAtLogin(session);
            }
        }
    }

    @Override
    public void startSetup(SetupFinishedListener setupFinishedListener) {
        VelreVo.d(TAG, "Start setup the google billing service."
                + "\n- appKey: " + billingClient.getAppKey()
                + "\n- serviceZone: " + billingClient.getServiceZone());

        Validate.runningOnUiThread("GoogleIapService#startSetup() method should be called from the UI thread");

        // Run directly rather than through execute(), because setupStarted is still false and no
        // executor exists yet; the setup listener receives the outcome, so this consumer discards
        // it.
        TaskFactory.create(billingClient)
                .createSetupTask(session, setupFinishedListener)
                .execute(emptyConsumer());

        // Created before setupStarted is set under the lock, so any execute() that sees the flag
        // true also sees the executor.
        taskExecutor = new IapTaskExecutor();

        synchronized (lock) {
            setupStarted = true;
            // Handles a user id set before setup, which setUserId() skipped.
            if (session != null) {
                reprocessAtLogin(session);
            }
        }

        foregroundObserver.start();
    }

    private static BiConsumer<IapResult, Void> emptyConsumer() {
        return (r, d) -> {};
    }

    private void onForegroundTransition() {
        // clearPending runs as soon as the reprocess task reports, on success and on failure
        // alike.
        reprocessPurchases(Triggers.FOREGROUND_TRANSITION, foregroundObserver::clearPending);
    }

    /**
     * The parameter shadows the field, and the task uses the session passed in.
     */
    private void reprocessAtLogin(IapAccount session) {
        execute(TaskFactory.create(billingClient)
                        .createLoginTask(session),
                (r, d) -> {
                    // A null or empty list means nothing needed reprocessing, so the listener is
                    // not called; SERVICE_DISCONNECTED also arrives here with null data.
                    if (d == null || d.isEmpty()) {
                        return;
                    }

                    VelreVo.i(TAG, "Deliver the purchases reprocessed at login to the listener: " + d.size());
                    deliverPurchases(d);
                });
    }

    @Override
    public void onPurchasesUpdated(IapResult result, List<GoogleIapClient.UpdatedPurchase> purchases) {
        VelreVo.d(TAG, "Purchases updated."
                + "\n- code: " + result.getCode()
                + "\n- message: " + result.getMessage()
                + "\n- purchases: " + purchases);
        // Purchases given by the store are reprocessed against the current session before
        // delivery.
        execute(TaskFactory.create(billingClient)
                        .createReprocessPurchasesTask(session, result, purchases),
                (r, d) -> {
                    if (d == null || d.isEmpty()) {
                        return;
                    }

                    deliverPurchases(d);
                });
    }

    @Override
    public void queryConsumablePurchases(
            Activity activity, IapQueryPurchasesParams queryPurchasesParams,
            PurchasesResponseListener listener) {
        VelreVo.i(TAG, "Query the consumable purchases.");

        // The caller's parameters decide whether all stores are queried.
        execute(TaskFactory.create(billingClient)
                        .createInappPurchasesTask(session, queryPurchasesParams.isQueryAllStores()),
                (result, purchases) -> {
                    UiThreadHelper.runOnUiThread(() -> listener.onPurchasesResponse(result, purchases));
                });
    }

    @Override
    public void queryActivatedPurchases(
            Activity activity, IapQueryPurchasesParams queryPurchasesParams,
            PurchasesResponseListener listener) {
        VelreVo.i(TAG, "Query the activated purchases.");

        execute(TaskFactory.create(billingClient)
                        .createPurchasesTask(session, queryPurchasesParams.isQueryAllStores()),
                (result, purchases) -> {
            UiThreadHelper.runOnUiThread(() -> listener.onPurchasesResponse(result, purchases));
        });
    }

    @Override
    public void onPurchasesUpdatedWithoutData() {
        VelreVo.i(TAG, "Purchases updated without purchase data. Reprocess the unconsumed purchases in the store.");
        // No completion callback is needed for this trigger.
        reprocessPurchases(Triggers.PURCHASES_UPDATED_WITHOUT_DATA, null);
    }

    private void reprocessPurchases(String trigger, Runnable onDone) {
        VelreVo.i(TAG, "Reprocess the OOAP purchases. (trigger: " + trigger + ")");

        IapAccount currentUserSession;
        // Copied under the lock so the task sees one consistent session even if setUserId()
        // changes it meanwhile.
        synchronized (lock) {
            currentUserSession = this.session;
        }

        execute(TaskFactory.create(billingClient)
                        .reprocess(currentUserSession, trigger),
                (r, d) -> {
                    // Runs before the failure check, so it fires for failures and for
                    // SERVICE_DISCONNECTED too.
                    if (onDone != null) {
                        onDone.run();
                    }

                    // Failures are only logged, and nothing is delivered to the listener.
                    if (r.isFailure()) {
                        VelreVo.w(TAG, "OOAP purchases reprocessing ended without processing. (trigger: " + trigger + ")" + " " + r);
                        return;
                    }

                    if (d == null || d.isEmpty()) {
                        return;
                    }

                    deliverPurchases(d);
                });
    }

    private void deliverPurchases(List<IapPurchaseResult> purchases) {
        UiThreadHelper.runOnUiThread(() -> {
            // The field is read when the runnable runs, so purchases posted just before dispose()
            // are dropped.
            if (purchasesUpdatedListener != null) {
                purchasesUpdatedListener.onPurchasesUpdated(purchases);
            }
        });
    }

    /**
     * 태스크를 수행합니다.
     *
     * @param task task
     * @param consumer 결과를 소비하는 컨슈머
     * @param <T> data type
     */
    private <T> void execute(IapTask<T> task, BiConsumer<IapResult, T> consumer) {
        // Checked and handed on under the lock, so a billing callback on another thread sees what
        // startSetup() and dispose() last set. Read once into a local so dispose() setting the
        // field to null cannot cause a null dereference between the check and the call.
        synchronized (lock) {
            IapTaskExecutor executor = taskExecutor;
            if (setupStarted && executor != null) {
                executor.execute(task, consumer);
                return;
            }
        }
        // Runs outside the lock on the caller's thread with null data, which is why every consumer
        // here checks for null.
        consumer.accept(IapResults.SERVICE_DISCONNECTED, null);
    }

    @Override
    public void onExternalPaymentSelected(IapExternalPaymentBillingDetails details) {
        VelreVo.d(TAG, "User selected external payment." + "\n- details: " + details);
        // The purchase in progress is ended before the app listener is notified. This happens even
        // when no listener is set.
        billingClient.resetPurchaseInProgress();
        // The app listener always receives SUCCESS, and the field is read at run time on the UI
        // thread.
        UiThreadHelper.runOnUiThread(() -> {
            if (externalPaymentSelectedListener != null) {
                externalPaymentSelectedListener.onExternalPaymentSelected(IapResults.SUCCESS, details);
            }
        });
    }
}
