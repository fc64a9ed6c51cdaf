/*
 * Turns one purchases update from the store, a result code plus an optional list of updated
 * purchases, into purchase results. call ends the purchase in progress whenever a list is present,
 * before it looks at the code. On failure it reports the reserved transactions in the list as
 * canceled or failed and returns one failure entry. A success with a null list returns the
 * NULL_UPDATE_PURCHASES failure. Otherwise each purchase is reported by its state and then
 * processed with its transaction.
 */
package com.cynovio.android.iap.google.tasks;

import com.android.billingclient.api.Purchase;
import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.IapExceptions;
import com.cynovio.android.iap.VelreVo;
import com.cynovio.android.iap.IapPurchase;
import com.cynovio.android.iap.IapPurchaseResult;
import com.cynovio.android.iap.IapResult;
import com.cynovio.android.iap.IapResults;
import com.cynovio.android.iap.google.GoogleIapClient;
import com.cynovio.android.iap.google.IapAccount;
import com.cynovio.android.iap.google.audit.AuditLogger;
import com.cynovio.android.iap.google.transaction.IapTransaction;
import com.cynovio.android.iap.google.transaction.ReservedTransaction;

import java.util.ArrayList;
import java.util.List;

import googleplay.IapProductHelper;

/**
 * Handles the result of a purchases update and turns the updated purchases into purchase results.
 */
class UpdatePurchasesTask extends PurchaseProcessingTask<List<IapPurchaseResult>> {
    private final IapResult result;
    private final List<GoogleIapClient.UpdatedPurchase> updatedPurchases;

    UpdatePurchasesTask(GoogleIapClient client,
                        IapAccount account,
                        IapResult result,
                        List<GoogleIapClient.UpdatedPurchase> updatedPurchases) {
        super(client, "UPDATE_PURCHASES", account);
        this.result = result;
        this.updatedPurchases = updatedPurchases;
    }

    UpdatePurchasesTask(GoogleIapClient client,
                        IapAccount account,
                        AuditLogger auditLogger,
                        IapResult result,
                        List<GoogleIapClient.UpdatedPurchase> updatedPurchases) {
        super(client, "UPDATE_PURCHASES", account, auditLogger);
        this.result = result;
        this.updatedPurchases = updatedPurchases;
    }

    /**
     * True as soon as one entry has a purchase but no transaction; for example, entries (purchase,
     * transaction) and (purchase, null) give true, while entries whose purchase is null never
     * count.
     */
    static boolean hasUnprocessedPurchase(List<GoogleIapClient.UpdatedPurchase> updatedPurchases) {
        for (GoogleIapClient.UpdatedPurchase updatedPurchase : updatedPurchases) {
            if (updatedPurchase.getPurchase() != null && updatedPurchase.getTransaction() == null)
                return true;
        }
        return false;
    }

    /**
     * Only entries whose transaction is a ReservedTransaction are reported as canceled, and a null
     * list does nothing.
     */
    private void reportCanceledPurchases(List<GoogleIapClient.UpdatedPurchase> updatedPurchases) {
        if (updatedPurchases == null) {
            return;
        }
        for (GoogleIapClient.UpdatedPurchase updatedPurchase : updatedPurchases) {
            IapTransaction transaction = updatedPurchase.getTransaction();
            if (!(transaction instanceof ReservedTransaction)) {
                continue;
            }

            ReservedTransaction recentTransaction = (ReservedTransaction) transaction;
            // The cancel is reported by the reserved transaction's payment sequence and not by the
            // store purchase, which may be absent.
            reportPurchasedCanceled(recentTransaction.getPaymentSeq());
        }
    }

    /**
     * Only ReservedTransaction entries are reported, each as failed, and a null list does nothing.
     */
    private void reportPurchases(List<GoogleIapClient.UpdatedPurchase> updatedPurchases) {
        if (updatedPurchases == null) {
            return;
        }
        for (GoogleIapClient.UpdatedPurchase updatedPurchase : updatedPurchases) {
            IapTransaction transaction = updatedPurchase.getTransaction();
            if (!(transaction instanceof ReservedTransaction)) {
                continue;
            }

            ReservedTransaction recentTransaction = (ReservedTransaction) transaction;
            reportPurchasedFail(recentTransaction.getPaymentSeq());
        }
    }

    @Override
    public List<IapPurchaseResult> call() throws IapException {
        VelreVo.d("GoogleIapTask", "Execute the purchases updating task." +
                "\nresultCode: " + result.getCode() +
                "\nresultMessage: " + result.getMessage() +
                "\nupdatedPurchases: " + updatedPurchases);

        // Whenever an update list arrives, the purchase in progress is ended before the result code
        // is checked, so this also happens on failure.
        if (updatedPurchases != null) {
            resetPurchaseInProgress();
        }

        String message = "Update purchase(code: " + result.getCode() + ", message: " + result.getMessage() + ", " +
                (updatedPurchases != null ? updatedPurchases.size() : 0) + " purchases).";

        List<IapPurchaseResult> results = new ArrayList<>();

        // The failure check comes before the null-list check, so a failure with a null list still
        // returns its failure entry and the report helpers simply do nothing.
        if (result.isFailure()) {
            IapException exception = IapExceptions.newException(result);
            logAudit("UPDATE_PURCHASES", message, exception);

            // A user cancel reports the recent transactions as canceled, and every other failure
            // code reports them as failed.
            if (result.getCode() == IapResult.USER_CANCELED) {
                reportCanceledPurchases(updatedPurchases);
            } else {
                reportPurchases(updatedPurchases);
            }

            // The entry is built from the store result itself, so callers see the original code
            // and message.
            results.add(new IapPurchaseResult(result));
            return results;
        }

        // A success code without a list is treated as an error of its own.
        if (updatedPurchases == null) {
            IapException exception = IapExceptions.NULL_UPDATE_PURCHASES;
            logAudit("UPDATE_PURCHASES", message, exception);

            results.add(new IapPurchaseResult(exception));
            return results;
        }

        logAudit("UPDATE_PURCHASES", message);
        // The audit is flushed only when some purchase arrived without a transaction.
        if (hasUnprocessedPurchase(updatedPurchases)) {
            flushAudit();
        }

        for (GoogleIapClient.UpdatedPurchase updatedPurchase : updatedPurchases) {
            VelreVo.d("GoogleIapTask", "Updated purchase: " + updatedPurchase);

            Purchase purchase = updatedPurchase.getPurchase();
            // Entries without a store purchase are skipped, so they get no state report and no
            // result.
            if (purchase == null) {
                continue;
            }

            // The state is reported before processing, so it is reported even when processPurchase
            // fails.
            if (IapProductHelper.isPurchased(purchase)) {
                reportPurchasedSuccess(purchase);
            } else if (IapProductHelper.isPending(purchase)) {
                reportPurchasedPending(purchase);
            } else {
                reportPurchasedFail(purchase);
            }

            IapTransaction transaction = updatedPurchase.getTransaction();
            try {
                // The transaction may be null for purchases that no local flow started.
                IapPurchase iapPurchase = processPurchase(purchase, transaction);

                // Only purchases of the current user are returned.
                if (iapPurchase.getUserId().equals(requireUserId())) {
                    results.add(new IapPurchaseResult(IapResults.SUCCESS, iapPurchase));
                }
            } catch (IapException e) {
                VelreVo.e("GoogleIapTask", "Failed to purchase: " + e);

                // A failure adds an entry only when the purchase had a transaction; for a purchase
                // with no transaction, the failure is only logged.
                if (transaction != null) {
                    results.add(new IapPurchaseResult(e));
                }
            }
        }

        VelreVo.d("GoogleIapTask", "Purchases updating task finished: " + results);

        return results;
    }
}
