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
    private final GoogleIapClient database;

    /**
     * Constructor.
     *
     * @param database database
     */
    private TaskFactory(GoogleIapClient database) {
        // Private. Instances come only from create().
        this.database = database;
    }

    /**
     * Create setup task.
     *
     * @param configuration configuration
     * @param listener      setup finished listener
     * @return task
     */
    public IapTask<Void> createSetupTask(IapAccount configuration,
                                         IapService.SetupFinishedListener listener) {
        return new SetupTask(database, configuration, listener);
    }

    /**
     * Create the task with the configuration.
     *
     * @param configuration configuration
     * @return task
     */
    public IapTask<Pair<List<IapProductDetails>, List<IapProduct>>> createQueryProductsTask(
            IapAccount configuration) {
        return new QueryProductsTask(database, configuration);
    }

    /**
     * Create the task with the configuration.
     *
     * @param configuration configuration
     * @param verifyReceipt verify receipt
     * @return task
     */
    public IapTask<List<IapSubscriptionStatus>> createSubscriptionsStatusTask(
            IapAccount configuration, boolean verifyReceipt) {
        // verifyReceipt is only handed to the task. This factory does not act on it.
        return new SubscriptionsStatusQueryTask(database, configuration, verifyReceipt);
    }

    /**
     * Create the login task with the configuration
     *
     * @param configuration configuration
     * @return task
     */
    public IapTask<List<IapPurchaseResult>> createLoginTask(IapAccount configuration) {
        // Built with the constructor that takes no audit configuration.
        return new LoginTask(database, configuration);
    }

    /**
     * Create the task with the configuration
     *
     * @param configuration configuration
     * @param verifyReceipt verify receipt
     * @return task
     */
    public IapTask<List<IapPurchase>> createInappPurchasesTask(IapAccount configuration,
                                                               boolean verifyReceipt) {
        return new QueryConsumablePurchasesTask(database, configuration, verifyReceipt);
    }

    /**
     * Create the task with the configuration
     *
     * @param activity           activity
     * @param configuration      configuration
     * @param purchaseFlowParams purchase flow parameters
     * @param listener           purchase result listener
     * @return task
     */
    public IapTask<Void> createLaunchPurchaseFlowTask(Activity activity, IapAccount configuration,
                                                      IapPurchaseFlowParams purchaseFlowParams, PurchaseResultListener listener) {
        // The parameters are unpacked here, so purchaseFlowParams must not be null. The task gets
        // no audit configuration from this factory.
        return new LaunchPurchaseFlowTask(database, activity, configuration,
                purchaseFlowParams.getProductId(), purchaseFlowParams.getDeveloperPayload(),
                purchaseFlowParams.getExtras(),
                purchaseFlowParams.getExternalPaymentLinkUri(),
                purchaseFlowParams.getExternalPaymentLaunchMode(), listener);
    }

    /**
     * Create the task with the configuration
     *
     * @param configuration     configuration
     * @param marketStatus      market status
     * @param payloadAsMetaList purchases to verify
     * @return task
     */
    public IapTask<List<IapPurchaseResult>> createReprocessPurchasesTask(
            IapAccount configuration,
            IapResult marketStatus,
            List<GoogleIapClient.UpdatedPurchase> payloadAsMetaList) {
        // marketStatus and the metadata list are passed to the task as given.
        return new UpdatePurchasesTask(database, configuration, marketStatus, payloadAsMetaList);
    }

    /**
     * Create the task that reprocesses the purchases made outside the app.
     *
     * @param configuration configuration
     * @param trigger       what started the reprocessing, for the log
     * @return task
     */
    public IapTask<List<IapPurchaseResult>> reprocess(IapAccount configuration, String trigger) {
        return new ReprocessOoapPurchasesTask(database, configuration, trigger);
    }

    /**
     * Create the task with the configuration
     *
     * @param configuration configuration
     * @param verifyReceipt verify receipt
     * @return task
     */
    public IapTask<List<IapPurchase>> createPurchasesTask(IapAccount configuration, boolean verifyReceipt) {
        return new QueryActivatedPurchasesTask(database, configuration, verifyReceipt);
    }

    /**
     * Create task factory with the database.
     *
     * @param database database
     * @return factory
     */
    public static TaskFactory create(GoogleIapClient database) {
        // Each call returns a new factory. Tasks from separate factories share storage only if the
        // same database instance is passed.
        return new TaskFactory(database);
    }
}
