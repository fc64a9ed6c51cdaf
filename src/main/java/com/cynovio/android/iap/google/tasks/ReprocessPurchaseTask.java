package com.cynovio.android.iap.google.tasks;

import com.android.billingclient.api.Purchase;
import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.IapPurchase;
import com.cynovio.android.iap.google.GoogleIapClient;
import com.cynovio.android.iap.google.IapAccount;
import com.cynovio.android.iap.google.audit.AuditLogger;

/**
 * Base for tasks that reprocess a single stored purchase chosen by product ID.
 */
abstract class ReprocessPurchaseTask<T> extends PurchaseProcessingTask<T> {
    ReprocessPurchaseTask(GoogleIapClient client,
                          String taskName,
                          IapAccount account) {
        super(client, taskName, account);
    }

    ReprocessPurchaseTask(GoogleIapClient client,
                          String taskName,
                          IapAccount account,
                          AuditLogger auditLogger) {
        super(client, taskName, account, auditLogger);
    }

    /**
     * Queries the purchases of a product type and reprocesses the first one whose product ID
     * matches.
     *
     * @param skuType   sku type
     * @param productId product id
     * @return the reprocessed purchase, or null if no purchase matches
     * @throws IapException if an error occurs
     */
    IapPurchase reprocessMatchingPurchase(String skuType, String productId) throws IapException {
        // Only the first purchase whose product ID matches is processed, and later matches stay in
        // the store. productId must be non-null because equals is called on it.
        for (Purchase purchase : queryPurchases(skuType)) {
            String oldProductId = readProductIdOrNull(purchase);
            if (productId.equals(oldProductId)) {
                logAudit("REPROCESS_PURCHASE", "Reprocess purchases(productType: " + skuType + ").");
                // Any IapException from verifying, converting or recording goes to the caller, and
                // nothing is returned for that purchase.
                reportReprocessStart(purchase);
                IapPurchase iapPurchase = processPurchase(purchase, null);
                reportReprocessEnd(purchase, iapPurchase.getPaymentSequence());
                return iapPurchase;
            }
        }
        return null;
    }
}
