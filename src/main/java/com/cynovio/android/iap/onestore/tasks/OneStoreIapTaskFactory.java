package com.cynovio.android.iap.onestore.tasks;

import android.app.Activity;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cynovio.android.iap.IapProduct;
import com.cynovio.android.iap.IapProductDetails;
import com.cynovio.android.iap.IapPurchase;
import com.cynovio.android.iap.IapPurchaseFlowParams;
import com.cynovio.android.iap.IapPurchaseResult;
import com.cynovio.android.iap.IapResult;
import com.cynovio.android.iap.IapService;
import com.cynovio.android.iap.IapSubscriptionStatus;
import com.cynovio.android.iap.IapTask;
import com.cynovio.android.iap.onestore.OneStoreApi;

import java.util.List;

/**
 * Builds one ONE store task per call. Every task shares the single store client passed to
 * create().
 */
public final class OneStoreIapTaskFactory {

    /** Underlying store of IAP. */
    private final OneStoreApi store;

    /**
     * Private, so instances can come only from create().
     */
    private OneStoreIapTaskFactory(OneStoreApi store) {
        this.store = store;
    }

    /**
     * Initializes the billing service.
     *
     * @param listener The listener to notify when the setup process is finished.
     *
     * @return IapTask that performs setup of the IAP SDK module.
     */
    public IapTask<Void> setup(@NonNull String userId,
                               @NonNull IapService.SetupFinishedListener listener) {
        // A new task is created on every call; setup is not cached or deduplicated here.
        return new SetupTask(store, userId, listener);
    }

    /**
     * Query the product and product detail list.
     *
     * @return IapTask that queries product and product detail list.
     */
    public IapTask<Pair<List<IapProductDetails>, List<IapProduct>>> queryProductsDetails(
            @NonNull String userId) {
        return new QueryProductsDetailsTask(store, userId);
    }

    /**
     * Query the subscription status.
     *
     * @param includeExpired : If true response will contain expired subscriptions.
     *
     * @return IapTask that queries subscription status.
     */
    public IapTask<List<IapSubscriptionStatus>> querySubscriptionStatuses(
            @NonNull String userId, boolean includeExpired) {
        // The includeExpired flag is passed through unchanged to the status query.
        return new QuerySubscriptionsStatusTask(store, userId, includeExpired);
    }

    /**
     * Check the user ID.
     *
     * @return IapTask that checks if the user ID is valid.
     */
    public IapTask<Void> checkUserId(@NonNull String userId) {
        return new LoginTask(store, userId);
    }

    /**
     * Opens the update or install flow of ONE store.
     *
     * @param activity The activity from which the request was received.
     *
     * @return IapTask that opens the update or install screen of ONE store.
     */
    public IapTask<Void> launchUpdateOrInstall(@NonNull Activity activity,
                                               @NonNull String userId) {
        return new LaunchUpdateOrInstallFlowTask(store, activity, userId);
    }

    /**
     * Opens the purchase screen of ONE store.
     *
     * @param activity The activity from which the request was received.
     * @param purchaseFlowParams Parameters for launching of the purchase screen.
     *
     * @return IapTask that opens the purchase screen of ONE store.
     */
    public IapTask<Void> launchPurchaseFlow(@NonNull Activity activity,
                                            @NonNull IapPurchaseFlowParams purchaseFlowParams,
                                            @NonNull String userId) {
        return new LaunchPurchaseFlowTask(store, activity, purchaseFlowParams, userId);
    }

    /**
     * Query the list of consumable purchases from the user's account.
     *
     * @param queryAllStores If true, it will query consumable purchases from all of store.
     *
     * @return IapTask that retrieves consumable purchase list.
     */
    public IapTask<List<IapPurchase>> queryConsumablePurchases(@NonNull String userId,
                                                               boolean queryAllStores) {
        return new QueryConsumablePurchasesTask(store, userId, queryAllStores);
    }

    /**
     * Opens the login screen of ONE store.
     *
     * @param activity The activity from which the request was received.
     *
     * @return IapTask that opens the login screen of ONE store.
     */
    public IapTask<Void> launchLogin(@NonNull Activity activity, @NonNull String userId) {
        return new LaunchLoginFlowTask(store, activity, userId);
    }

    /**
     * Process the purchase results.
     *
     * @param result The iap result to process.
     * @param purchaseResults List of purchase results.
     *
     * @return IapTask that processes purchase results.
     */
    public IapTask<List<IapPurchaseResult>> processPurchaseResults(@NonNull IapResult result,
                                                                   @Nullable List<OneStoreApi.UpdatedPurchase> purchaseResults,
                                                                   @NonNull String userId) {
        // The purchase update list may be null and is handed to the task unchanged, together with
        // the result it arrived with.
        return new UpdatePurchasesTask(store, result, purchaseResults, userId);
    }

    /**
     * Query the list of activated purchases from the user's account.
     *
     * @param queryAllStores If true, it will query activated purchases from all of store.
     *
     * @return IapTask that retrieves activated purchase list.
     */
    public IapTask<List<IapPurchase>> queryActivatedPurchases(@NonNull String userId,
                                                              boolean queryAllStores) {
        return new QueryActivatedPurchasesTask(store, userId, queryAllStores);
    }

    /**
     * No check is made on the store here; it is stored as given and shared by every task this
     * factory creates.
     */
    public static OneStoreIapTaskFactory create(OneStoreApi store) {
        return new OneStoreIapTaskFactory(store);
    }
}
