/*
 * Returns the user's consumable purchases after first reprocessing the pending in-app purchases
 * the store reports, so those are handled before the list is read. The reprocessing results are
 * discarded and only the queried list is returned. An audit event is written when that list is not
 * empty.
 */
package com.cynovio.android.iap.onestore.tasks;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.VelreVo;
import com.cynovio.android.iap.IapPurchase;
import com.cynovio.android.iap.onestore.OneStoreApi;
import com.cynovio.android.iap.onestore.audit.AuditLogger;
import com.cynovio.android.iap.onestore.audit.AuditInfo;

import java.util.List;

final class QueryConsumablePurchasesTask extends ReprocessPurchasesTask<List<IapPurchase>> {
    private static final String TAG = "QueryConsumablePurchasesTask";

    /**
     * Passed unchanged to queryConsumablePurchases.
     */
    private final boolean includeAll;

    QueryConsumablePurchasesTask(@NonNull final OneStoreApi store,
                                 @Nullable final String userId,
                                 final boolean includeAll) {
        super(store, "QUERY_CONSUMABLE_PURCHASES", userId);
        this.includeAll = includeAll;
    }

    @NonNull
    @Override
    public List<IapPurchase> call() throws IapException {
        VelreVo.d(TAG, "Execute the consumable purchases query task.");

        checkUserId();

        // An exception from the store query inside reprocessPurchases aborts the task, while
        // failures of single purchases are caught there and do not.
        reprocessPurchases("inapp");

        List<IapPurchase> consumablePurchases = queryConsumablePurchases(includeAll);

        VelreVo.d(TAG, "Consumable purchases query was successful: " + consumablePurchases);

        if (!consumablePurchases.isEmpty()) {
            AuditInfo record = AuditInfo.builder()
                    .setPurchases(consumablePurchases)
                    .build();
            logEvent("QUERY_CONSUMABLE_PURCHASES",
                    "Consumable purchases query was successful(" + consumablePurchases.size() + " purchases).", record);
        }

        return consumablePurchases;
    }

    QueryConsumablePurchasesTask(@NonNull final OneStoreApi store,
                                 @Nullable final String userId,
                                 final boolean includeAll,
                                 AuditLogger auditLogger) {
        super(store, "QUERY_CONSUMABLE_PURCHASES", userId, auditLogger);
        this.includeAll = includeAll;
    }
}
