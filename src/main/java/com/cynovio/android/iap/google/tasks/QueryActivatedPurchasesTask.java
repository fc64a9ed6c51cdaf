package com.cynovio.android.iap.google.tasks;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.VelreVo;
import com.cynovio.android.iap.IapPurchase;
import com.cynovio.android.iap.google.GoogleIapClient;
import com.cynovio.android.iap.google.IapAccount;
import com.cynovio.android.iap.google.audit.AuditInfo;
import com.cynovio.android.iap.google.audit.AuditLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * A task class to query activated purchases.
 */
class QueryActivatedPurchasesTask extends PurchaseProcessingTask<List<IapPurchase>> {

    /** Whether to query purchases of all stores. */
    private final boolean queryAllStores;

    /**
     * Creates a new instance.
     *
     * @param client          The Google IAP client.
     * @param account         The account information.
     * @param queryAllStores  Whether to query purchases of all stores.
     */
    QueryActivatedPurchasesTask(@NonNull GoogleIapClient client, @NonNull IapAccount account,
                                boolean queryAllStores) {
        super(client, "QUERY_ACTIVATED_PURCHASES", account);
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
    QueryActivatedPurchasesTask(@NonNull GoogleIapClient client,
                                @NonNull IapAccount account,
                                boolean queryAllStores,
                                @NonNull AuditLogger auditLogger) {
        super(client, "QUERY_ACTIVATED_PURCHASES", account, auditLogger);
        this.queryAllStores = queryAllStores;
    }

    @NonNull
    List<Purchase> excludeActivated(@NonNull List<Purchase> googlePurchases, @NonNull List<IapPurchase> iapPurchases) {
        // Matching uses the product id only. One activated purchase of a product hides every
        // Google purchase of that product. Input order is kept.
        List<Purchase> processingPurchases = new ArrayList<>();
        for (Purchase googlePurchase : googlePurchases) {
            boolean found = false;
            for (IapPurchase iapPurchase : iapPurchases) {
                String productId = readProductIdOrNull(googlePurchase);
                if (iapPurchase.getProductId().equals(productId)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                processingPurchases.add(googlePurchase);
            }
        }
        return processingPurchases;
    }

    @Override
    public List<IapPurchase> call() throws IapException {
        VelreVo.d("GoogleIapTask", "Execute the activated purchase query task.");

        awaitForeground();

        // Query subscriptions and reprocess purchases that have not been activated.
        List<Purchase> subscriptions = queryPurchases(BillingClient.ProductType.SUBS);

        // Activated purchases are queried after the subscriptions, so the comparison reflects the
        // server state at this moment.
        List<IapPurchase> purchases = queryActivatedPurchases(queryAllStores);

        final List<Purchase> processingPurchases = excludeActivated(subscriptions, purchases);

        // Each failure is ignored so that one bad purchase does not stop the rest. The outcome is
        // seen only through the query below.
        for (Purchase processingPurchase : processingPurchases) {
            try {
                processPurchase(processingPurchase, null);
            } catch (IapException ignored) {
                // Even if the purchase is not processed successfully, ignore the exception.
            }
        }

        // The server is queried again only when something was reprocessed. The result is returned
        // whether or not reprocessing succeeded.
        if (!processingPurchases.isEmpty()) {
            // Query again after reprocessing the purchases.
            purchases = queryActivatedPurchases(queryAllStores);
        }

        VelreVo.d("GoogleIapTask", "Activated purchases query was successful: " + purchases);

        // The audit event is sent only for a non-empty result. An empty list is still returned.
        if (!purchases.isEmpty()) {
            AuditInfo logData = AuditInfo.newBuilder()
                    .setPurchases(purchases)
                    .build();
            logAudit("QUERY_ACTIVATED_PURCHASES", "Activated purchases query was successful(" + purchases.size() + " purchases).",
                    logData);
        }
        return purchases;
    }
}
