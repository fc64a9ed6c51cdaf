package com.cynovio.android.iap.google.tasks;

import android.app.Activity;
import android.util.Pair;

import com.cynovio.android.iap.IapProduct;
import com.cynovio.android.iap.IapProductDetails;
import com.cynovio.android.iap.IapPurchase;
import com.cynovio.android.iap.IapPurchaseFlowParams;
import com.cynovio.android.iap.IapPurchaseResult;
import com.cynovio.android.iap.IapResult;
import com.cynovio.android.iap.IapService;
import com.cynovio.android.iap.IapSubscriptionStatus;
import com.cynovio.android.iap.IapTask;
import com.cynovio.android.iap.google.GoogleIapClient;
import com.cynovio.android.iap.google.IapAccount;

import java.util.List;

/**
 * Task factory.
 */
public class TaskFactory {
    /**
     * Purchase result listener.
     */
    public interface PurchaseResultListener {
        /**
         * Callback for purchase results.
         *
         * @param results purchase results
         */
        void onResult(List<IapPurchaseResult> results);
    }

    /**
     * The same instance is handed to every task this factory creates.
     */
    private final GoogleIapClient client;

    /**
     * Constructor.
     *
     * @param client client
     */
    private TaskFactory(GoogleIapClient client) {
        // Private. Instances come only from create().
        this.client = client;
    }

    /**
     * Create setup task.
     *
     * @param account  account
     * @param listener setup finished listener
     * @return task
     */
    public IapTask<Void> createSetupTask(IapAccount account,
                                         IapService.SetupFinishedListener listener) {
        return new SetupTask(client, account, listener);
    }

    /**
     * Create the task with the account.
     *
     * @param account account
     * @return task
     */
    public IapTask<Pair<List<IapProductDetails>, List<IapProduct>>> createQueryProductsTask(
            IapAccount account) {
        return new QueryProductsTask(client, account);
    }

    /**
     * Create the task with the account.
     *
     * @param account                     account
     * @param includeExpiredSubscriptions include expired subscriptions
     * @return task
     */
    public IapTask<List<IapSubscriptionStatus>> createSubscriptionsStatusTask(
            IapAccount account, boolean includeExpiredSubscriptions) {
        // includeExpiredSubscriptions is only handed to the task. This factory does not act on it.
        return new SubscriptionsStatusQueryTask(client, account, includeExpiredSubscriptions);
    }

    /**
     * Create the login task with the account
     *
     * @param account account
     * @return task
     */
    public IapTask<List<IapPurchaseResult>> createLoginTask(IapAccount account) {
        // Built with the constructor that takes no audit logger.
        return new LoginTask(client, account);
    }

    /**
     * Create the task with the account
     *
     * @param account        account
     * @param queryAllStores query all stores
     * @return task
     */
    public IapTask<List<IapPurchase>> createInappPurchasesTask(IapAccount account,
                                                               boolean queryAllStores) {
        return new QueryConsumablePurchasesTask(client, account, queryAllStores);
    }

    /**
     * Create the task with the account
     *
     * @param activity           activity
     * @param account            account
     * @param purchaseFlowParams purchase flow parameters
     * @param listener           purchase result listener
     * @return task
     */
    public IapTask<Void> createLaunchPurchaseFlowTask(Activity activity, IapAccount account,
                                                      IapPurchaseFlowParams purchaseFlowParams, PurchaseResultListener listener) {
        // The parameters are unpacked here, so purchaseFlowParams must not be null. The task gets
        // no audit logger from this factory.
        return new LaunchPurchaseFlowTask(client, activity, account,
                purchaseFlowParams.getProductId(), purchaseFlowParams.getDeveloperPayload(),
                purchaseFlowParams.getExtras(),
                purchaseFlowParams.getExternalPaymentLinkUri(),
                purchaseFlowParams.getExternalPaymentLaunchMode(), listener);
    }

    /**
     * Create the task with the account
     *
     * @param account          account
     * @param result           result of the purchases update
     * @param updatedPurchases purchases to verify
     * @return task
     */
    public IapTask<List<IapPurchaseResult>> createReprocessPurchasesTask(
            IapAccount account,
            IapResult result,
            List<GoogleIapClient.UpdatedPurchase> updatedPurchases) {
        // The result and the updated purchases are passed to the task as given.
        return new UpdatePurchasesTask(client, account, result, updatedPurchases);
    }

    /**
     * Create the task that reprocesses the purchases made outside the app.
     *
     * @param account account
     * @param trigger what started the reprocessing, for the log
     * @return task
     */
    public IapTask<List<IapPurchaseResult>> reprocess(IapAccount account, String trigger) {
        return new ReprocessOoapPurchasesTask(client, account, trigger);
    }

    /**
     * Create the task with the account
     *
     * @param account        account
     * @param queryAllStores query all stores
     * @return task
     */
    public IapTask<List<IapPurchase>> createPurchasesTask(IapAccount account, boolean queryAllStores) {
        return new QueryActivatedPurchasesTask(client, account, queryAllStores);
    }

    /**
     * Create task factory with the client.
     *
     * @param client client
     * @return factory
     */
    public static TaskFactory create(GoogleIapClient client) {
        // Each call returns a new factory. Tasks from separate factories share a client only if the
        // same client instance is passed.
        return new TaskFactory(client);
    }
}
