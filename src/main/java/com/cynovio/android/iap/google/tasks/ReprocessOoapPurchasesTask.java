/*
 * Reprocesses in-app purchases that are still left in the store, for a registered user, and
 * returns a result for each purchase that is reprocessed successfully. call first checks that a
 * user ID is registered, then queries the "inapp" purchases and keeps only those in the PURCHASED
 * state that isValidPurchase rejects. It writes and flushes an audit entry, and then processes
 * each kept purchase with no transaction. The trigger given at construction goes into the task
 * name and into every log line.
 */
package com.cynovio.android.iap.google.tasks;

import com.android.billingclient.api.Purchase;
import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.VelreVo;
import com.cynovio.android.iap.IapPurchase;
import com.cynovio.android.iap.IapPurchaseResult;
import com.cynovio.android.iap.google.GoogleIapClient;
import com.cynovio.android.iap.google.IapAccount;
import com.cynovio.android.iap.google.audit.AuditLogger;
import com.cynovio.android.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

import googleplay.IapProductHelper;

class ReprocessOoapPurchasesTask extends PurchaseProcessingTask<List<IapPurchaseResult>> {
    /**
     * Caller-supplied label for what started this run; getTaskName wraps it in parentheses after
     * the base name.
     */
    private final String trigger;

    ReprocessOoapPurchasesTask(GoogleIapClient client,
                               IapAccount account,
                               String trigger) {
        super(client, "REPROCESS_OOAP_PURCHASES", account);
        this.trigger = trigger;
    }

    ReprocessOoapPurchasesTask(GoogleIapClient client,
                               IapAccount account,
                               AuditLogger auditLogger,
                               String trigger) {
        super(client, "REPROCESS_OOAP_PURCHASES", account, auditLogger);
        this.trigger = trigger;
    }

    @Override
    public String getTaskName() {
        return super.getTaskName() + "(" + trigger + ")";
    }

    @Override
    public List<IapPurchaseResult> call() throws IapException {
        VelreVo.d("GoogleIapTask", "Execute the OOAP purchases reprocessing task. (trigger: " + trigger + ")");

        // With no registered user the store is never queried and an empty list is returned.
        if (TextUtil.isEmpty(registeredUserId())) {
            VelreVo.d("GoogleIapTask", "User ID is not registered yet. Skip the OOAP purchases reprocessing. (trigger: " + trigger + ")");
            return new ArrayList<>();
        }

        // An empty store returns early, so no audit entry is written.
        List<Purchase> purchases = queryPurchases("inapp");
        if (purchases.isEmpty()) {
            VelreVo.d("GoogleIapTask", "No unconsumed purchases in the store. Nothing to reprocess. (trigger: " + trigger + ")");
            return new ArrayList<>();
        }

        List<Purchase> filteredPurchases = new ArrayList<>();
        for (Purchase purchase : purchases) {
            VelreVo.d("GoogleIapTask", "Purchase: " + purchase);
            // Pending or other non-PURCHASED purchases are never reprocessed here.
            if (!IapProductHelper.isPurchased(purchase)) {
                VelreVo.d("GoogleIapTask", "Skip the purchase that is not in the PURCHASED state: " + purchase.getProducts());
                continue;
            }
            // Purchases that isValidPurchase accepts are left out, and the log points them to the
            // purchases updating task.
            if (isValidPurchase(purchase)) {
                VelreVo.d("GoogleIapTask", "Skip the purchase of the purchase flow in progress. It will be processed by the purchases updating task: "
                        + purchase.getProducts());
                continue;
            }
            filteredPurchases.add(purchase);
        }
        if (filteredPurchases.isEmpty()) {
            VelreVo.d("GoogleIapTask", "No purchases to reprocess after filtering. (trigger: " + trigger + ")");
            return new ArrayList<>();
        }

        VelreVo.i("GoogleIapTask", filteredPurchases.size() + " unconsumed purchases exist in the store. Reprocess them.");
        logAudit("REPROCESS_PURCHASES", "Reprocess OOAP purchases(" + filteredPurchases.size() + " purchases, trigger: " + trigger + ").");
        // The audit record is flushed before the first purchase is processed.
        flushAudit();

        List<IapPurchaseResult> results = new ArrayList<>();

        for (Purchase purchase : filteredPurchases) {
            try {
                reportReprocessStart(purchase);
                // A null transaction is passed because these purchases come from the store query
                // and not from a flow this client started.
                IapPurchase iapPurchase = processPurchase(purchase, null);

                reportReprocessEnd(purchase, iapPurchase.getPaymentSequence());

                IapPurchaseResult result = toSuccessResult(iapPurchase);
                // toSuccessResult may return null, and such purchases add no entry.
                if (result != null) {
                    results.add(result);
                }
            } catch (IapException e) {
                VelreVo.e("GoogleIapTask", "Failed to reprocess OOAP purchase: " + e);
            }
        }

        VelreVo.d("GoogleIapTask", "OOAP purchases reprocessing task finished. (trigger: " + trigger + ") results: " + results);
        return results;
    }
}
