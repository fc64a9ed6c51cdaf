package com.cynovio.android.iap.google.tasks;

import com.android.billingclient.api.Purchase;
import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.IapPurchase;
import com.cynovio.android.iap.google.GoogleIapService;
import com.cynovio.android.iap.google.TaskFactory;
import com.cynovio.android.iap.google.audit.AuditLogger;
import com.cynovio.android.iap.google.transaction.Transaction;

/**
 * Base for tasks that reprocess a single stored purchase chosen by product ID.
 */
abstract class ReprocessPurchaseTask<T> extends GoogleIapTask<T> {
    ReprocessPurchaseTask(GoogleIapService googleIapService,
                          String taskName,
                          TaskFactory taskFactory) {
        super(googleIapService, taskName, taskFactory);
    }

    ReprocessPurchaseTask(GoogleIapService googleIapService,
                          String taskName,
                          TaskFactory taskFactory,
                          AuditLogger auditLogger) {
        super(googleIapService, taskName, taskFactory, auditLogger);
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
            String oldProductId = getProductId(purchase);
            if (productId.equals(oldProductId)) {
                logAudit("REPROCESS_PURCHASE", "Reprocess purchases(productType: " + skuType + ").");
                // Any IapException from verifying, converting or recording goes to the caller, and
                // nothing is returned for that purchase.
                verifyPurchase(purchase);
                IapPurchase iapPurchase = convertPurchase(purchase, (Transaction) null);
                recordPaymentSequence(purchase, iapPurchase.getPaymentSequence());
                return iapPurchase;
            }
        }
        return null;
    }
}
