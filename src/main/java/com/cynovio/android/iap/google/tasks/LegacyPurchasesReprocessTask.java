/*
 * Drains the legacy purchase log: every record read from LegacyGoogleDatabase is run through the
 * inherited processPurchase, and the outcome, either success or a caught IapException, becomes one
 * IapPurchaseResult. A record is deleted from the store only when its purchase was processed or
 * the result code is PRODUCT_NOT_OWNED, so other failures remain for a later run. The context used
 * to open the store is captured once in the constructor. The returned list follows the log's
 * order.
 */
package com.cynovio.android.iap.google.tasks;

import android.content.Context;

import androidx.annotation.NonNull;

import com.android.billingclient.api.Purchase;
import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.VelreVo;
import com.cynovio.android.iap.IapPurchase;
import com.cynovio.android.iap.IapPurchaseResult;
import com.cynovio.android.iap.IapResult;
import com.cynovio.android.iap.google.GoogleIapClient;
import com.cynovio.android.iap.google.IapAccount;
import com.cynovio.android.iap.google.audit.AuditLogger;
import com.cynovio.android.iap.google.legacy.LegacyGoogleDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a background process that reprocess legacy purchases.
 */
class LegacyPurchasesReprocessTask extends PurchaseProcessingTask<List<IapPurchaseResult>> {

    /**
     * Captured from the client in each constructor; call opens the legacy store with it.
     */
    private final Context context;

    /**
     * Creates a new instance.
     *
     * @param client    The Google IAP client.
     * @param taskName  The task name.
     * @param account   The account information.
     */
    LegacyPurchasesReprocessTask(@NonNull GoogleIapClient client, @NonNull String taskName,
                                 @NonNull IapAccount account) {
        super(client, taskName, account);
        context = client.getContext();
    }

    /**
     * Creates a new instance.
     *
     * @param client           The Google IAP client.
     * @param taskName         The task name.
     * @param account          The account information.
     * @param auditLogger      The audit logger.
     */
    LegacyPurchasesReprocessTask(@NonNull GoogleIapClient client, @NonNull String taskName,
                                 @NonNull IapAccount account,
                                 @NonNull AuditLogger auditLogger) {
        super(client, taskName, account, auditLogger);
        context = client.getContext();
    }

    @Override
    public List<IapPurchaseResult> call() throws IapException {
        VelreVo.d("GoogleIapTask", "Execute the legacy purchases reprocessing task.");

        // The store is opened with the context taken from the client at construction.
        LegacyGoogleDatabase legacyStore = new LegacyGoogleDatabase(context);
        // A null log is handled like an empty one: there is no audit entry and no loop, and an
        // empty result list is returned.
        List<LegacyGoogleDatabase.PurchaseRecord> purchases = legacyStore.queryPurchaseLog();

        VelreVo.d("GoogleIapTask", (purchases != null ? purchases.size() : 0) + " legacy purchases exist.");

        List<IapPurchaseResult> purchaseResults = new ArrayList<>();

        if (purchases != null) {
            if (!purchases.isEmpty()) {
                logAudit("REPROCESS_LEGACY_PURCHASES", "Reprocess legacy purchases(" + purchases.size() + " purchases).");
            }

            for (LegacyGoogleDatabase.PurchaseRecord legacyPurchase : purchases) {
                Purchase purchase = legacyPurchase.getPurchase();

                VelreVo.d("GoogleIapTask", "Legacy purchase: " + purchase);

                IapPurchaseResult purchaseResult;
                try {
                    // Passing a null transaction makes processPurchase resolve one itself, trying
                    // account identifiers first, then the payload, then product details.
                    IapPurchase iapPurchase = processPurchase(purchase, null);
                    purchaseResult = new IapPurchaseResult(IapResult.newSuccess(), iapPurchase);
                } catch (IapException e) {
                    VelreVo.e("GoogleIapTask", "Failed to reprocess legacy purchase: " + e);
                    purchaseResult = new IapPurchaseResult(e);
                }

                // Any other failure code keeps the record in the store, so the next run of this
                // task retries it.
                if (purchaseResult.isSuccess() || purchaseResult.getCode() == IapResult.PRODUCT_NOT_OWNED) {
                    String paymentSeq = legacyPurchase.getPaymentSeq();
                    VelreVo.d("GoogleIapTask", "Delete the legacy purchase(" + paymentSeq + ") in the database.");
                    logAudit("REPROCESS_LEGACY_PURCHASES", "Delete the legacy purchase(" + paymentSeq + ") in the database.");
                    legacyStore.deletePurchase(paymentSeq);
                }

                // Each record adds exactly one result, whether or not it was deleted.
                purchaseResults.add(purchaseResult);
            }
        }

        VelreVo.d("GoogleIapTask", "Legacy purchases reprocessing task finished: " + purchaseResults);
        return purchaseResults;
    }
}
