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

    private final Context context;

    /**
     * Creates a new instance.
     *
     * @param sdkConfig The configuration of the SDK.
     * @param taskName  The task name.
     * @param sdkEvent  The account information.
     */
    LegacyPurchasesReprocessTask(@NonNull GoogleIapClient sdkConfig, @NonNull String taskName,
                                 @NonNull IapAccount sdkEvent) {
        super(sdkConfig, taskName, sdkEvent);
        context = sdkConfig.getContext();
    }

    /**
     * Creates a new instance.
     *
     * @param sdkConfig        The configuration of the SDK.
     * @param taskName         The task name.
     * @param sdkEvent         The account information.
     * @param internalEventLog The internal SDK event logger.
     */
    LegacyPurchasesReprocessTask(@NonNull GoogleIapClient sdkConfig, @NonNull String taskName,
                                 @NonNull IapAccount sdkEvent,
                                 @NonNull AuditLogger internalEventLog) {
        super(sdkConfig, taskName, sdkEvent, internalEventLog);
        context = sdkConfig.getContext();
    }

    @Override
    public List<IapPurchaseResult> call() throws IapException {
        VelreVo.d("GoogleIapTask", "Execute the legacy purchases reprocessing task.");

        // The store is opened with the context taken from the SDK configuration at construction.
        LegacyGoogleDatabase legacyStore = new LegacyGoogleDatabase(context);
        List<LegacyGoogleDatabase.PurchaseRecord> purchases = legacyStore.queryPurchaseLog();

        // A null list from the store is treated as zero purchases and gives an empty result.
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
                // Each failure is captured as a result, and the loop moves on to the next stored
                // purchase.
                try {
                    IapPurchase iapPurchase = processPurchase(purchase, null);
                    purchaseResult = new IapPurchaseResult(IapResult.newSuccess(), iapPurchase);
                } catch (IapException e) {
                    VelreVo.e("GoogleIapTask", "Failed to reprocess legacy purchase: " + e);
                    purchaseResult = new IapPurchaseResult(e);
                }

                // The stored entry is deleted after success or result code 8. Any other failure
                // keeps the entry for a later run.
                if (purchaseResult.isSuccess() || purchaseResult.getCode() == 8) {
                    String uuid = legacyPurchase.getPaymentSeq();
                    VelreVo.d("GoogleIapTask", "Delete the legacy purchase(" + uuid + ") in the database.");
                    logAudit("REPROCESS_LEGACY_PURCHASES", "Delete the legacy purchase(" + uuid + ") in the database.");
                    legacyStore.deletePurchase(uuid);
                }

                // Every stored entry yields exactly one result, failures included, in the store's
                // order.
                purchaseResults.add(purchaseResult);
            }
        }

        VelreVo.d("GoogleIapTask", "Legacy purchases reprocessing task finished: " + purchaseResults);
        return purchaseResults;
    }
}
