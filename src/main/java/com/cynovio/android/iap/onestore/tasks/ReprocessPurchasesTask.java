/*
 * Adds bulk reprocessing to the purchase base. Each purchase the store reports for an item type is
 * passed through processPurchase and turned into a success or failure result, so one bad purchase
 * does not stop the rest. reprocessAllPurchases repeats this for the in-app and subscription
 * types, in that order, and merges the lists.
 */
package com.cynovio.android.iap.onestore.tasks;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gaa.sdk.iap.PurchaseData;
import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.VelreVo;
import com.cynovio.android.iap.IapPurchase;
import com.cynovio.android.iap.IapPurchaseResult;
import com.cynovio.android.iap.IapResult;
import com.cynovio.android.iap.onestore.OneStoreApi;
import com.cynovio.android.iap.onestore.audit.AuditLogger;

import java.util.ArrayList;
import java.util.List;

abstract class ReprocessPurchasesTask<T> extends PurchaseTask<T> {
    private static final String TAG = "ReprocessPurchasesTask";

    ReprocessPurchasesTask(@NonNull final OneStoreApi store,
                           @NonNull final String task,
                           @Nullable final String userId) {
        super(store, task, userId);
    }

    /**
     * If a type's query throws, that type adds nothing and the next type still runs, so this
     * method itself never throws IapException.
     */
    List<IapPurchaseResult> reprocessAllPurchases() {
        List<IapPurchaseResult> purchaseResults = new ArrayList<>();
        String[] providerTypes = {"inapp", "subscription"};
        for (String providerType : providerTypes) {
            try {
                purchaseResults.addAll(reprocessPurchases(providerType));
            } catch (IapException ignored) {
                // ignored.
            }
        }
        return purchaseResults;
    }

    /**
     * Only the store query can throw out of this method. A failure on one purchase is caught and
     * stored as a failed result, so the list has one entry per queried purchase, in query order.
     * Example: three purchases where the second fails give success, failure, success.
     */
    List<IapPurchaseResult> reprocessPurchases(@NonNull final String itemType) throws IapException {
        List<PurchaseData> purchases = queryPurchases(itemType);
        if (!purchases.isEmpty()) {
            logEvent("REPROCESS_PURCHASES", "Reprocess purchases(skuType: "
                    + itemType + ", " + purchases.size() + " purchases).");
        }

        List<IapPurchaseResult> purchaseResults = new ArrayList<>();
        for (PurchaseData purchase : purchases) {
            VelreVo.d(TAG, "Purchase: " + purchase);
            IapPurchaseResult purchaseResult;
            try {
                logReprocessStart(purchase);

                IapPurchase iapPurchase = processPurchase(purchase, null);
                purchaseResult = new IapPurchaseResult(IapResult.newSuccess(), iapPurchase);

                logReprocessEnd(purchase);
            } catch (IapException e) {
                VelreVo.e(TAG, "Failed to reprocess purchase: " + e);
                purchaseResult = new IapPurchaseResult(e);
            }
            purchaseResults.add(purchaseResult);
        }
        return purchaseResults;
    }

    ReprocessPurchasesTask(@NonNull final OneStoreApi store,
                           @NonNull final String task,
                           @Nullable final String userId,
                           AuditLogger auditLogger) {
        super(store, task, userId, auditLogger);
    }
}
