/*
 * Turns the result of a store purchase flow into per-purchase results. A failed result or a null
 * purchase list is logged and thrown before any purchase is touched. Otherwise each updated
 * purchase that has data is logged as a success or failure, then run through processPurchase with
 * its own transaction. Purchases whose user id differs from the task's are dropped, and a
 * processing failure becomes a failed result only when that purchase carried a transaction.
 */
package com.cynovio.android.iap.onestore.tasks;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gaa.sdk.iap.PurchaseData;
import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.IapExceptions;
import com.cynovio.android.iap.VelreVo;
import com.cynovio.android.iap.IapPurchase;
import com.cynovio.android.iap.IapPurchaseResult;
import com.cynovio.android.iap.IapResult;
import com.cynovio.android.iap.IapResults;
import com.cynovio.android.iap.onestore.OneStoreApi;
import com.cynovio.android.iap.onestore.audit.AuditLogger;
import com.cynovio.android.iap.onestore.transaction.ReservedTransaction;
import com.cynovio.android.iap.onestore.transaction.Transaction;

import java.util.ArrayList;
import java.util.List;

import onestore.OneStoreUtils;

/**
 * Handles a purchase update result. On failure it settles the pending reserved transactions and
 * throws. On success it processes each updated purchase and reports the results for this user.
 */
final class UpdatePurchasesTask extends PurchaseTask<List<IapPurchaseResult>> {
    private static final String TAG = "UpdatePurchaseTask";

    /**
     * The outcome of the purchase flow; its code decides between the two failure branches and the
     * success path.
     */
    private final IapResult iapResult;
    /**
     * May be null. On a failed result it is only used to log reservations, and on success a null
     * list is an error.
     */
    private final List<OneStoreApi.UpdatedPurchase> updatedPurchases;

    /**
     * The user id is later compared with each processed purchase's user id to decide which results
     * are reported.
     */
    UpdatePurchasesTask(@NonNull final OneStoreApi store,
                        @NonNull final IapResult iapResult,
                        @Nullable List<OneStoreApi.UpdatedPurchase> updatedPurchases,
                        @Nullable final String userId) {
        super(store, "UPDATE_PURCHASES", userId);
        this.iapResult = iapResult;
        this.updatedPurchases = updatedPurchases;
    }

    /**
     * Only reserved transactions are logged as canceled; other transaction types are skipped. A
     * null list does nothing.
     */
    private void cancelUpdatedPurchases(
            @Nullable List<OneStoreApi.UpdatedPurchase> updatedPurchases) {
        if (updatedPurchases == null) {
            return;
        }

        for (OneStoreApi.UpdatedPurchase updatedPurchase : updatedPurchases) {
            Transaction transaction = updatedPurchase.getTransaction();
            // getPaymentSeq is only reachable on ReservedTransaction, hence the cast after the
            // type check.
            if (transaction instanceof ReservedTransaction) {
                logPurchaseCanceled(((ReservedTransaction)transaction).getPaymentSeq());
            }
        }
    }

    /**
     * Only reserved transactions are logged as failed; a null list does nothing.
     */
    private void rollbackUpdatedPurchases(
            @Nullable List<OneStoreApi.UpdatedPurchase> updatedPurchases) {
        if (updatedPurchases == null) {
            return;
        }

        for (OneStoreApi.UpdatedPurchase updatedPurchase : updatedPurchases) {
            Transaction transaction = updatedPurchase.getTransaction();
            if (transaction instanceof ReservedTransaction) {
                logPurchaseFailed(((ReservedTransaction)transaction).getPaymentSeq());
            }
        }
    }

    @NonNull
    @Override
    public List<IapPurchaseResult> call() throws IapException {
        VelreVo.d(TAG, "Execute the purchases updating task."
                + "\nresultCode: " + iapResult.getCode()
                + "\nresultMessage: " + iapResult.getMessage()
                + "\nupdatedPurchase: " + updatedPurchases);

        String logMessage = "Update purchase(code: " + iapResult.getCode() + ", message: "
                + iapResult.getMessage() + ")";

        if (iapResult.isFailure()) {
            IapException e = IapExceptions.newException(iapResult);
            logError("UPDATE_PURCHASES", logMessage, e);
            // A user cancel logs the pending reservations as canceled; any other failure code logs
            // them as failed. In both cases the exception is rethrown.
            if (iapResult.getCode() == IapResult.USER_CANCELED) {
                cancelUpdatedPurchases(updatedPurchases);
            } else {
                rollbackUpdatedPurchases(updatedPurchases);
            }
            throw e;
        }

        // This check runs only after the failure branch, so a failed result with a null list still
        // throws the exception built from that result.
        if (updatedPurchases == null) {
            IapException e = IapExceptions.NULL_UPDATE_PURCHASES;
            logError("UPDATE_PURCHASES", logMessage, e);
            throw e;
        }

        // The success event is logged once for the whole batch, before any purchase is processed.
        logEvent("UPDATE_PURCHASES", logMessage);

        List<IapPurchaseResult> purchaseResults = new ArrayList<>();
        for (OneStoreApi.UpdatedPurchase updatedPurchase : updatedPurchases) {
            VelreVo.d(TAG, "Updated purchase: " + updatedPurchase);
            PurchaseData purchaseData = updatedPurchase.getPurchaseData();
            // Entries without purchase data add nothing to the results.
            if (purchaseData == null) {
                continue;
            }
            // Check purchase validity, if invalid, log error.
            if (OneStoreUtils.isOtherPurchaseState(purchaseData)) {
                logPurchasedSuccess(purchaseData);
            } else {
                logPurchasedFailed(purchaseData);
            }

            // processPurchase uses a non-null transaction as it is, and resolves one from the
            // purchase data when it is null.
            Transaction transaction = updatedPurchase.getTransaction();

            IapPurchaseResult purchaseResult;
            try {
                IapPurchase iapPurchase = processPurchase(purchaseData, transaction);

                // Only purchases of the requesting user are reported; others are skipped.

                if (iapPurchase.getUserId().equals(getUserId())) {
                    purchaseResult = new IapPurchaseResult(IapResults.SUCCESS, iapPurchase);
                } else {
                    continue;
                }
            } catch (IapException e) {
                VelreVo.e(TAG, "Failed to purchase: " + e);
                // The failure of a purchase that arrived without a transaction is dropped, so only
                // failures tied to a transaction reach the caller. Example: two failed purchases,
                // one with a transaction and one without, give a single failed result.
                if (transaction == null) {
                    continue;
                }
                purchaseResult = new IapPurchaseResult(e);
            }

            purchaseResults.add(purchaseResult);
        }

        VelreVo.d(TAG, "Purchases updating task finished: " + purchaseResults);

        // The list can be empty even after a successful update, for example when every purchase
        // had another user's id.
        return purchaseResults;
    }

    UpdatePurchasesTask(@NonNull final OneStoreApi store,
                        @NonNull final IapResult iapResult,
                        @Nullable List<OneStoreApi.UpdatedPurchase> updatedPurchases,
                        @Nullable final String userId,
                        AuditLogger auditLogger) {
        super(store, "UPDATE_PURCHASES", userId, auditLogger);
        this.iapResult = iapResult;
        this.updatedPurchases = updatedPurchases;
    }
}
