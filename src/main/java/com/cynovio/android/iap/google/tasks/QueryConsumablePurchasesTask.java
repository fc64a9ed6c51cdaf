package com.cynovio.android.iap.google.tasks;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.VelreVo;
import com.cynovio.android.iap.IapPurchase;
import com.cynovio.android.iap.google.GoogleIapClient;
import com.cynovio.android.iap.google.IapAccount;
import com.cynovio.android.iap.google.audit.AuditInfo;
import com.cynovio.android.iap.google.audit.AuditLogger;

import java.util.List;

/**
 * A task class to query consumable purchases.
 */
class QueryConsumablePurchasesTask extends ReprocessPurchasesTask<List<IapPurchase>> {

    /** Whether to query purchases of all stores. */
    private final boolean queryAllStores;

    /**
     * Creates a new instance.
     *
     * @param client          The Google IAP client.
     * @param account         The account information.
     * @param queryAllStores  Whether to query purchases of all stores.
     */
    QueryConsumablePurchasesTask(@NonNull GoogleIapClient client, @NonNull IapAccount account,
                                 boolean queryAllStores) {
        super(client, "QUERY_CONSUMABLE_PURCHASES", account);
        this.queryAllStores = queryAllStores;
    }

    /**
     * Creates a new instance.
     *
     * @param client           The Google IAP client.
     * @param account          The account information.
     * @param queryAllStores   Whether to query purchases of all stores.
     * @param auditLogger      The audit logger.
     */
    QueryConsumablePurchasesTask(@NonNull GoogleIapClient client, @NonNull IapAccount account,
                                 boolean queryAllStores, @NonNull AuditLogger auditLogger) {
        super(client, "QUERY_CONSUMABLE_PURCHASES", account, auditLogger);
        this.queryAllStores = queryAllStores;
    }

    @Override
    public List<IapPurchase> call() throws IapException {
        VelreVo.d("GoogleIapTask", "Execute the consumable purchases query task.");

        // The billing connection must be up before the in-app purchases can be queried and
        // reprocessed.
        awaitForeground();

        // Queries and reprocesses the in-app purchases.
        queryAllPurchases(BillingClient.ProductType.INAPP);

        // This query runs after reprocessing, so freshly processed in-app purchases are included.
        // Reprocessing failures do not prevent the query.
        List<IapPurchase> purchases = queryConsumablePurchases(queryAllStores);

        VelreVo.d("GoogleIapTask", "Consumable purchases query was successful: " + purchases);

        // The audit event is skipped when nothing is found, but the empty list is still returned
        // to the caller.
        if (!purchases.isEmpty()) {
            AuditInfo logData = AuditInfo.newBuilder()
                    .setPurchases(purchases)
                    .build();
            logAudit("QUERY_CONSUMABLE_PURCHASES", "Consumable purchases query was successful(" + purchases.size() + " purchases).",
                    logData);
        }

        return purchases;
    }
}
