/*
 * Returns the user's activated purchases after making sure that each active subscription purchase
 * the store reports has been processed. call fetches the store's subscription purchases and the
 * prepared list. It then reprocesses, through the inherited processPurchase, those whose product
 * id is not in the prepared list, and reloads the prepared list when any were found. The
 * includeAll flag is only passed through to queryActivatedPurchases.
 */
package com.cynovio.android.iap.onestore.tasks;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gaa.sdk.iap.PurchaseData;
import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.VelreVo;
import com.cynovio.android.iap.IapPurchase;
import com.cynovio.android.iap.onestore.OneStoreApi;
import com.cynovio.android.iap.onestore.audit.AuditLogger;
import com.cynovio.android.iap.onestore.audit.AuditInfo;

import java.util.ArrayList;
import java.util.List;

final class QueryActivatedPurchasesTask extends ReprocessPurchaseTask<List<IapPurchase>> {
    private static final String TAG = "QueryActivatedPurchasesTask";

    /**
     * Passed unchanged to each queryActivatedPurchases call.
     */
    private final boolean includeAll;

    QueryActivatedPurchasesTask(@NonNull final OneStoreApi store,
                                @Nullable final String userId,
                                final boolean includeAll) {
        super(store, "QUERY_ACTIVATED_PURCHASES", userId);
        this.includeAll = includeAll;
    }

    /**
     * Keeps the active purchases whose product id matches no prepared purchase, matching on
     * product id alone and comparing every pair. Example: active A and B with prepared A yields
     * only B; an empty prepared list returns every active purchase, in order.
     */
    List<PurchaseData> filterNewPurchases(@NonNull List<PurchaseData> activePurchases,
                                          @NonNull List<IapPurchase> preparedPurchases) {
        List<PurchaseData> newPurchases = new ArrayList<>();
        for (PurchaseData activePurchase : activePurchases) {
            boolean prepared = false;
            for (IapPurchase preparedPurchase : preparedPurchases) {
                if (preparedPurchase.getProductId().equals(activePurchase.getProductId())) {
                    prepared = true;
                    break;
                }
            }
            if (!prepared) {
                newPurchases.add(activePurchase);
            }
        }
        return newPurchases;
    }

    @NonNull
    @Override
    public List<IapPurchase> call() throws IapException {
        VelreVo.d(TAG, "Execute the activated purchases query task.");

        // If checkUserId throws, no store query is made.
        checkUserId();

        List<PurchaseData> subscriptionPurchases = queryPurchases("subscription");

        List<IapPurchase> preparedPurchases = queryActivatedPurchases(includeAll);

        // Reprocess the active purchases that is not prepared purchases.
        List<PurchaseData> newPurchases = filterNewPurchases(subscriptionPurchases, preparedPurchases);
        for (PurchaseData newPurchase : newPurchases) {
            try {
                processPurchase(newPurchase, null);
            } catch (IapException e) {
                // ignored.
            }
        }
        // Reload prepared purchases.
        if (!newPurchases.isEmpty()) {
            // The reload runs whenever any purchase was new, even if all of them failed, so the
            // result is read again after the reprocessing attempts.
            preparedPurchases = queryActivatedPurchases(includeAll);
        }

        VelreVo.d(TAG, "Activated purchases query was successful: " + preparedPurchases);

        // An empty result is returned without writing an audit event.
        if (!preparedPurchases.isEmpty()) {
            AuditInfo record = AuditInfo.builder()
                    .setPurchases(preparedPurchases)
                    .build();
            logEvent("QUERY_ACTIVATED_PURCHASES",
                    "Activated purchases query was successful(" + preparedPurchases.size() + " purchases).", record);
        }

        return preparedPurchases;
    }

    QueryActivatedPurchasesTask(@NonNull final OneStoreApi store,
                                @Nullable final String userId,
                                final boolean includeAll,
                                AuditLogger auditLogger) {
        super(store, "QUERY_ACTIVATED_PURCHASES", userId, auditLogger);
        this.includeAll = includeAll;
    }
}
