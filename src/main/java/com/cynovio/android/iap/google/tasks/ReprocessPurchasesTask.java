/*
 * Reprocesses every store purchase of a product type and returns one result per purchase, whether
 * it succeeded or failed. For "inapp", queryAllPurchases also runs the out-of-app reprocessing
 * task built by the task factory and appends its results after the regular ones. Failures of that
 * task are turned into a result entry and never thrown, while store query errors in
 * reprocessPurchases are thrown to the caller.
 */
package com.cynovio.android.iap.google.tasks;

import com.android.billingclient.api.Purchase;
import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.VelreVo;
import com.cynovio.android.iap.IapPurchase;
import com.cynovio.android.iap.IapPurchaseResult;
import com.cynovio.android.iap.IapResult;
import com.cynovio.android.iap.google.GoogleIapClient;
import com.cynovio.android.iap.google.IapAccount;
import com.cynovio.android.iap.google.audit.AuditLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for tasks that reprocess purchases which are still left in the store.
 */
abstract class ReprocessPurchasesTask<T> extends PurchaseProcessingTask<T> {
    ReprocessPurchasesTask(GoogleIapClient client,
                           String taskName,
                           IapAccount account) {
        super(client, taskName, account);
    }

    ReprocessPurchasesTask(GoogleIapClient client,
                           String taskName,
                           IapAccount account,
                           AuditLogger auditLogger) {
        super(client, taskName, account, auditLogger);
    }

    /**
     * Passes this task's name to the factory, and an IapException becomes a one-element list
     * holding the failure, so callers always get a list back.
     */
    List<IapPurchaseResult> reprocessOoapPurchases() {
        try {
            return getTaskFactory().reprocess(requireAccount(), getTaskName()).call();
        } catch (IapException e) {
            VelreVo.e("GoogleIapTask", "Failed to reprocess purchase: " + e);

            List<IapPurchaseResult> results = new ArrayList<>();
            results.add(new IapPurchaseResult(e));
            return results;
        }
    }

    /**
     * Only "inapp" adds the out-of-app results; for other types the list is just the
     * reprocessPurchases results, in store order.
     */
    List<IapPurchaseResult> queryAllPurchases(String skuType) throws IapException {
        List<IapPurchaseResult> results = new ArrayList<>(reprocessPurchases(skuType));
        if ("inapp".equals(skuType)) {
            results.addAll(reprocessOoapPurchases());
        }
        return results;
    }

    /**
     * Reprocess purchases for the specified type.
     *
     * @param skuType sku type
     * @return purchase result list
     * @throws IapException if an error occurs
     */
    List<IapPurchaseResult> reprocessPurchases(String skuType) throws IapException {
        List<Purchase> purchases = queryPurchases(skuType);

        // An empty query writes no audit entry.
        if (!purchases.isEmpty()) {
            logAudit("REPROCESS_PURCHASES", "Reprocess purchases(productType: " + skuType + ", " + purchases.size() + " purchases).");
        }

        List<IapPurchaseResult> results = new ArrayList<>();

        for (Purchase purchase : purchases) {
            VelreVo.d("GoogleIapTask", "Purchase: " + purchase);

            IapPurchaseResult purchaseResult;
            // Each purchase adds exactly one entry, a success with the processed purchase or a
            // failure built from the caught exception, so one failure does not stop the rest.
            try {
                reportReprocessStart(purchase);
                IapPurchase iapPurchase = processPurchase(purchase, null);

                purchaseResult = new IapPurchaseResult(IapResult.newSuccess(), iapPurchase);

                reportReprocessEnd(purchase, iapPurchase.getPaymentSequence());
            } catch (IapException e) {
                VelreVo.e("GoogleIapTask", "Failed to reprocess purchase: " + e);
                purchaseResult = new IapPurchaseResult(e);
            }

            results.add(purchaseResult);
        }
        return results;
    }
}
