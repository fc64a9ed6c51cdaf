/*
 * Adds a single-product reprocess step to the purchase base. reprocessPurchase looks up the
 * store's purchases of one item type and sends the first one with the matching product id through
 * processPurchase, between audit start and end records.
 */
package com.cynovio.android.iap.onestore.tasks;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gaa.sdk.iap.PurchaseData;
import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.IapPurchase;
import com.cynovio.android.iap.onestore.OneStoreApi;
import com.cynovio.android.iap.onestore.audit.AuditLogger;

import java.util.List;

abstract class ReprocessPurchaseTask<T> extends PurchaseTask<T> {
    ReprocessPurchaseTask(@NonNull final OneStoreApi store,
                          @NonNull final String task,
                          @Nullable final String userId) {
        super(store, task, userId);
    }

    /**
     * Returns null when no purchase of that type has the product id, and later purchases with the
     * same id are left alone. Exceptions from the query or from processPurchase propagate, and
     * then the end record is not written.
     */
    @Nullable
    IapPurchase reprocessPurchase(@NonNull final String itemType,
                                  @NonNull final String productId) throws IapException {
        List<PurchaseData> purchases = queryPurchases(itemType);
        for (PurchaseData purchase : purchases) {
            if (productId.equals(purchase.getProductId())) {
                logEvent("REPROCESS_PURCHASE", "Reprocess purchases(skuType: "
                        + productId + ").");

                logReprocessStart(purchase);

                IapPurchase iapPurchase = processPurchase(purchase, null);

                logReprocessEnd(purchase);

                return iapPurchase;
            }
        }
        return null;
    }

    ReprocessPurchaseTask(@NonNull final OneStoreApi store,
                          @NonNull final String task,
                          @Nullable final String userId,
                          AuditLogger auditLogger) {
        super(store, task, userId, auditLogger);
    }
}
