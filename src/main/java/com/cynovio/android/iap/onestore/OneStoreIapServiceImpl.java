/*
 * Wraps OneStoreApi behind the IapService calls: each request builds a task from
 * OneStoreIapTaskFactory and passes it to runTask. runTask executes it on an IapTaskExecutor only
 * between startSetup and dispose; otherwise it answers SERVICE_DISCONNECTED at once. Most results
 * are posted to listeners on the UI thread. The lock guards userId and setupStarted, and the user
 * ID is checked with a checkUserId task once setup has started and an ID is known. Purchase
 * updates pushed by OneStoreApi arrive in onUpdated, pass through a processing task and reach the
 * PurchasesUpdatedListener. startSetup must run, from the UI thread, before any task can execute.
 */
package com.cynovio.android.iap.onestore;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.cynovio.android.ServiceZone;
import com.cynovio.android.function.BiConsumer;
import com.cynovio.android.iap.VelreVo;
import com.cynovio.android.iap.IapProduct;
import com.cynovio.android.iap.IapProductDetails;
import com.cynovio.android.iap.IapPurchase;
import com.cynovio.android.iap.IapPurchaseFlowParams;
import com.cynovio.android.iap.IapPurchaseResult;
import com.cynovio.android.iap.IapQueryPurchasesParams;
import com.cynovio.android.iap.IapResult;
import com.cynovio.android.iap.IapResults;
import com.cynovio.android.iap.IapService;
import com.cynovio.android.iap.IapSubscriptionStatus;
import com.cynovio.android.iap.IapTask;
import com.cynovio.android.iap.IapTaskExecutor;
import com.cynovio.android.iap.onestore.tasks.OneStoreIapTaskFactory;
import com.cynovio.android.util.UiThreadHelper;
import com.cynovio.android.util.Validate;

import java.util.Collections;
import java.util.List;

/**
 * The OneStore implementation of {@link OneStoreIapService}.
 */
final class OneStoreIapServiceImpl extends OneStoreIapService implements OneStoreApi.UpdatedPurchaseListener {

    private static final String LOG_TAG = "OneStoreIapServiceImpl";

    private final Context context;

    /**
     * Built in the constructor with this object registered as its purchase-updated listener; every
     * task the factory creates is bound to it.
     */
    private final OneStoreApi billing;

    private final IapService.PurchasesUpdatedListener purchasesUpdatedListener;

    /**
     * Created in startSetup and shut down and cleared in dispose; runTask treats null as not
     * ready.
     */
    private IapTaskExecutor taskExecutor;

    // Guards the User ID and the setup state.
    private final Object lock = new Object();
    private String userId;
    /**
     * True from startSetup until dispose; gates both runTask and the user ID sync in setUserId.
     */
    private boolean setupStarted;

    OneStoreIapServiceImpl(Context context, String appKey, IapService.PurchasesUpdatedListener purchasesUpdatedListener, ServiceZone serviceZone) {
        this.context = context;
        // Registers this instance with OneStoreApi so onUpdated receives purchase updates.
        this.billing = createBilling(context, appKey, serviceZone);
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    @Override
    public void dispose() {
        VelreVo.i(LOG_TAG, "Dispose the OneStore billing service.");

        // dispose and startSetup both write taskExecutor and both require the UI thread.
        Validate.runningOnUiThread("OneStoreIapService#dispose() method should be called from the UI thread");

        // Cleared under the lock first, so any runTask from here on sees setupStarted false and
        // reports SERVICE_DISCONNECTED instead of reaching the executor being shut down.
        synchronized (lock) {
            setupStarted = false;
            userId = null;
        }

        if (taskExecutor != null) {
            taskExecutor.shutdownNow();
            taskExecutor = null;
        }

        billing.dispose();
    }

    @Override
    public String getUserId() {
        VelreVo.d(LOG_TAG, "getUserId");

        synchronized (lock) {
            return userId;
        }
    }

    @Override
    public void launchPurchaseFlow(Activity activity, IapPurchaseFlowParams params) {
        VelreVo.d(LOG_TAG, "Launch the purchase flow: " + params);

        // Snapshot of the ID taken once, so the task sees a single value even if setUserId runs
        // meanwhile.
        String userId = this.userId;
        runTask(OneStoreIapTaskFactory.create(billing).launchPurchaseFlow(activity, params, userId), new BiConsumer<IapResult, Void>() {
            @Override
            public void accept(IapResult result, Void unused) {
                // A success sends nothing from here; only a failure is wrapped as a one-element
                // IapPurchaseResult list for the purchases-updated listener, including
                // SERVICE_DISCONNECTED when setup has not started.
                if (result.isSuccess()) {
                    // Do nothing.
                } else {
                    // Notify purchase update listener.
                    notifyPurchasesUpdated(Collections.singletonList(new IapPurchaseResult(result)));
                }
            }
        });
    }

    @Override
    public void queryActivatedPurchases(Activity activity, IapService.PurchasesResponseListener listener) {
        VelreVo.d(LOG_TAG, "queryActivatedPurchases");

        // Always responds with FEATURE_NOT_SUPPORTED.
        UiThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // No task is run and setup state is not checked; the listener always gets
                // FEATURE_NOT_SUPPORTED with a null list on the UI thread.
                listener.onPurchasesResponse(IapResults.FEATURE_NOT_SUPPORTED, null);
            }
        });
    }

    @Override
    public void queryConsumablePurchases(Activity activity, IapService.PurchasesResponseListener listener) {
        // Same query restricted to the current store, as queryAllStores is false.
        queryConsumablePurchases(activity, new IapQueryPurchasesParams.Builder().setQueryAllStores(false).build(), listener);
    }

    @Override
    public void queryProductDetails(Activity activity, IapService.ProductDetailsResponseListener listener) {
        VelreVo.i(LOG_TAG, "Query the product details.");

        // The ID is read through getUserId, which takes the lock.
        runTask(OneStoreIapTaskFactory.create(billing).queryProductsDetails(getUserId()), new BiConsumer<IapResult, Pair<List<IapProductDetails>, List<IapProduct>>>() {
            @Override
            public void accept(final IapResult result, final Pair<List<IapProductDetails>, List<IapProduct>> pair) {
                UiThreadHelper.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        List<IapProductDetails> productDetails = null;
                        List<IapProduct> invalidProducts = null;
                        // pair is null at least when runTask reports SERVICE_DISCONNECTED; then
                        // both lists reach the listener as null.
                        if (pair != null) {
                            productDetails = pair.first;
                            invalidProducts = pair.second;
                        }

                        listener.onProductDetailsResponse(result, productDetails, invalidProducts);
                    }
                });
            }
        });
    }

    @Override
    public void querySubscriptionsStatus(Activity activity, boolean queryAll, IapService.SubscriptionsStatusResponseListener listener) {
        VelreVo.d(LOG_TAG, "querySubscriptionsStatus");

        String userId = this.userId;
        runTask(OneStoreIapTaskFactory.create(billing).querySubscriptionStatuses(userId, queryAll), new BiConsumer<IapResult, List<IapSubscriptionStatus>>() {
            @Override
            public void accept(final IapResult result, final List<IapSubscriptionStatus> statusList) {
                UiThreadHelper.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSubscriptionsStatusResponse(result, statusList);
                    }
                });
            }
        });
    }

    @Override
    public void setUserId(String userId) {
        synchronized (lock) {
            VelreVo.d(LOG_TAG, "setUserId : [" + userId + "]");

            // Try to skip the unnecessary sync jobs.
            if (TextUtils.equals(this.userId, userId)) {
                return;
            }

            // Update User ID state.
            this.userId = userId;

            // Sync User ID.
            boolean isLoggedIn = !TextUtils.isEmpty(userId);
            if (setupStarted && isLoggedIn) {
                // syncUserId goes through runTask, which takes the lock again; Java locks are
                // reentrant, so holding it here does not block.
                syncUserId(this.userId);
            }
        }
    }

    @Override
    public void startSetup(SetupFinishedListener listener) {
        VelreVo.d(LOG_TAG, "Start setup the OneStore billing service.\n" +
                "- appKey: " + billing.getAppKey() + "\n" +
                "- serviceZone: " + billing.getServiceZone());
        // The setup task runs immediately with a discarded result; the executor is created
        // afterwards, so tasks from other calls only run once setupStarted is also set below.
        Validate.runningOnUiThread("OneStoreIapService#startSetup() method should be called from the UI thread");

        // Run an asynchronous setup task.
        OneStoreIapTaskFactory.create(billing).setup(userId, listener).execute(noOpCallback());

        // Create a task executor.
        taskExecutor = new IapTaskExecutor();

        // Try to sync the User ID.
        synchronized (lock) {
            // Set after taskExecutor is assigned, so runTask never sees setupStarted true with a
            // null executor from this path.
            this.setupStarted = true;

            String userId = this.userId;
            // Unlike setUserId, any non-null ID is synced here, including an empty one; e.g.
            // setUserId("u1") before setup stores it, and this line then runs checkUserId("u1").
            if (userId != null) {
                syncUserId(userId);
            }
        }
    }

    /**
     * Called from the constructor, so the listener passed is this still-constructing instance.
     */
    private OneStoreApi createBilling(Context context, String appKey, ServiceZone serviceZone) {
        return new OneStoreApi.Builder(context)
                .setAppKey(appKey)
                .setServiceZone(serviceZone)
                .setPurchaseUpdatedListener(this)
                .build();
    }

    @Override
    public void queryActivatedPurchases(Activity activity, IapQueryPurchasesParams params, PurchasesResponseListener listener) {
        VelreVo.d(LOG_TAG, "queryActivatedPurchases");

        String userId = this.userId;
        // Whether other stores are included comes from params.
        runTask(OneStoreIapTaskFactory.create(billing).queryActivatedPurchases(userId, params.isQueryAllStores()), new BiConsumer<IapResult, List<IapPurchase>>() {
            @Override
            public void accept(final IapResult result, final List<IapPurchase> purchaseList) {
                UiThreadHelper.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPurchasesResponse(result, purchaseList);
                    }
                });
            }
        });
    }

    @Override
    public void queryConsumablePurchases(Activity activity, IapQueryPurchasesParams params, IapService.PurchasesResponseListener listener) {
        VelreVo.i(LOG_TAG, "Query the consumable purchases.");

        String userId = this.userId;
        runTask(OneStoreIapTaskFactory.create(billing).queryConsumablePurchases(userId, params.isQueryAllStores()), new BiConsumer<IapResult, List<IapPurchase>>() {
            @Override
            public void accept(final IapResult result, final List<IapPurchase> purchaseList) {
                UiThreadHelper.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onPurchasesResponse(result, purchaseList);
                    }
                });
            }
        });
    }

    private void syncUserId(String userId) {
        // The check result is dropped; if the service is not ready it is silently skipped.
        runTask(OneStoreIapTaskFactory.create(billing).checkUserId(userId), noOpCallback());
    }

    private <T> void runTask(IapTask<T> task, BiConsumer<IapResult, T> callback) {
        // Checked and handed on under the lock, so a callback on another thread sees what
        // startSetup and dispose last set. The field is read once so that the null check and
        // execute use the same executor even if dispose clears the field meanwhile.
        synchronized (lock) {
            IapTaskExecutor taskExecutor = this.taskExecutor;
            boolean ready = (setupStarted && taskExecutor != null);
            // When not ready, the callback runs synchronously on the calling thread outside the
            // lock with a null value, so callbacks that post to the UI thread still do, while the
            // login and update callbacks run directly on the caller.
            if (ready) {
                taskExecutor.execute(task, callback);
                return;
            }
        }
        // If the task executor is not ready, then return SERVICE_DISCONNECTED.
        callback.accept(IapResults.SERVICE_DISCONNECTED, null);
    }

    /**
     * A new instance each call; used wherever the task outcome is ignored, as for setup and user
     * ID checks.
     */
    private static BiConsumer<IapResult, Void> noOpCallback() {
        return new BiConsumer<IapResult, Void>() {
            @Override
            public void accept(IapResult result, Void value) {
                // Do nothing.
            }
        };
    }

    //
    // Notifications from the OneStoreApi
    //

    @Override
    public void onUpdated(IapResult result, List<OneStoreApi.UpdatedPurchase> purchaseList) {
        VelreVo.d(LOG_TAG, "Purchases updated.\n" +
                "- code: " + result.getCode() + "\n" +
                "- message: " + result.getMessage() + "\n" +
                "- purchases: " + purchaseList);

        String userId = this.userId;
        // If the service is not ready the callback gets SERVICE_DISCONNECTED with a null list and
        // still notifies the listener.
        runTask(OneStoreIapTaskFactory.create(billing).processPurchaseResults(result, purchaseList, userId), new BiConsumer<IapResult, List<IapPurchaseResult>>() {
            @Override
            public void accept(IapResult result, List<IapPurchaseResult> purchaseResults) {
                // A null or empty list becomes one IapPurchaseResult holding the result and a null
                // purchase, so the listener always receives at least one entry; e.g.
                // SERVICE_DISCONNECTED yields a single-element list.
                List<IapPurchaseResult> targetList = (purchaseResults == null || purchaseResults.isEmpty()) ? Collections.singletonList(new IapPurchaseResult(result, null)) : purchaseResults;

                // Notify purchase update listener.
                notifyPurchasesUpdated(targetList);
            }
        });
    }

    /**
     * Every purchase update, from failed launches or from onUpdated, reaches the listener through
     * this post to the UI thread.
     */
    private void notifyPurchasesUpdated(List<IapPurchaseResult> purchaseResults) {
        UiThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                purchasesUpdatedListener.onPurchasesUpdated(purchaseResults);
            }
        });
    }

    @Override
    void launchLoginFlow(Activity activity, OneStoreIapService.LoginListener callback) {
        VelreVo.d(LOG_TAG, "Launch the login flow");

        String userId = this.userId;
        runTask(OneStoreIapTaskFactory.create(billing).launchLogin(activity, userId), new BiConsumer<IapResult, Void>() {
            @Override
            public void accept(IapResult result, Void value) {
                // Invoked on whatever thread delivers the task result; it is not posted to the UI
                // thread.
                callback.onResult(result);
            }
        });
    }

    @Override
    void launchUpdateOrInstallFlow(Activity activity, OneStoreIapService.UpdateListener callback) {
        VelreVo.d(LOG_TAG, "Launch the login flow");

        String userId = this.userId;
        runTask(OneStoreIapTaskFactory.create(billing).launchUpdateOrInstall(activity, userId), new BiConsumer<IapResult, Void>() {
            @Override
            public void accept(IapResult result, Void value) {
                // Like the login callback, invoked directly on the thread that delivers the
                // result.
                callback.onResult(result);
            }
        });
    }
}
