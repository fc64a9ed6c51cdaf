/*
 * Shared purchase handling for the store tasks. processPurchase takes one store PurchaseData
 * through transaction lookup, a product-type check, a refund check, acknowledgement and
 * verification, and for consumables it also changes the status and consumes the purchase.
 * resolveTransaction supplies the transaction when the caller has none. It first tries to build
 * one from the purchase data and, if that yields nothing, from queried product details. Subclasses
 * call processPurchase from their own call methods, so their purchase paths run through the same
 * ordered steps.
 */
package com.cynovio.android.iap.onestore.tasks;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gaa.sdk.iap.ProductDetail;
import com.gaa.sdk.iap.PurchaseData;
import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.IapExceptions;
import com.cynovio.android.iap.IapProduct;
import com.cynovio.android.iap.IapProductDetails;
import com.cynovio.android.iap.IapPurchase;
import com.cynovio.android.iap.onestore.OneStoreApi;
import com.cynovio.android.iap.onestore.audit.AuditLogger;
import com.cynovio.android.iap.onestore.audit.AuditInfo;
import com.cynovio.android.iap.onestore.transaction.Transaction;
import com.cynovio.android.util.TextUtil;

import java.security.NoSuchAlgorithmException;

import onestore.OneStoreUtils;

import org.json.JSONException;

abstract class PurchaseTask<T> extends OneStoreIapTask<T> {
    PurchaseTask(@NonNull OneStoreApi store,
                 @NonNull final String task,
                 @Nullable final String userId) {
        super(store, task, userId);
    }

    /**
     * Returns the verified purchase or throws, and a null transaction is resolved from the
     * purchase data first. The order matters: the type and refund checks run before anything is
     * acknowledged, and consumption happens only after verification succeeds.
     */
    IapPurchase processPurchase(@NonNull final PurchaseData purchaseData,
                                @Nullable final Transaction transaction) throws IapException {
        Transaction realTransaction = transaction;
        if (transaction == null) {
            realTransaction = resolveTransaction(purchaseData);
        }

        String productType = realTransaction.getType();
        // The comparison ignores case, so "consumable" also counts; any other type, or a null one,
        // is treated as non-consumable.
        boolean consumable = "CONSUMABLE".equalsIgnoreCase(productType);

        checkProductType(productType);

        ensureNotRefunded(purchaseData);

        // Acknowledge the purchase.
        String purchaseToken = purchaseData.getPurchaseToken();
        // Acknowledgement is skipped when the purchase is already acknowledged or when its token
        // is null or empty.
        if (!purchaseData.isAcknowledged() && !TextUtil.isEmpty(purchaseToken)) {
            acknowledgePurchase(purchaseData);
        }

        IapPurchase purchase;
        try {
            purchase = verifyPurchase(purchaseData, realTransaction);
        } catch (IapException e) {
            int resultCode = e.getResult().getCode();
            // With either of these two verification result codes, a consumable is still consumed
            // before the error is rethrown. Any other code, or a non-consumable, is rethrown
            // without consuming.
            if (resultCode == 105 || resultCode == 106) {
                if (consumable) {
                    // Finish the purchase.
                    consumePurchase(purchaseData);
                }
            }
            throw e;
        }

        // The status change runs before consumption, and both run only after a verification that
        // returned normally.
        if (consumable) {
            // Consume the purchase.
            changePurchaseStatus(purchase);
            // Finish the purchase.
            consumePurchase(purchaseData);
        }

        return purchase;
    }

    /**
     * Logs an audit error carrying the purchase data and throws when
     * OneStoreUtils.isOtherPurchaseState returns false; otherwise it returns normally.
     */
    void ensureNotRefunded(@NonNull final PurchaseData purchaseData) throws IapException {
        if (!OneStoreUtils.isOtherPurchaseState(purchaseData)) {
            IapException e = IapExceptions.newError("Purchase has been refunded or canceled.");
            logError("PROCESS_PURCHASE", e, AuditInfo.builder().setPurchaseData(purchaseData).build());
            throw e;
        }
    }

    Transaction resolveTransaction(@NonNull PurchaseData purchaseData) throws IapException {
        IapProduct product = queryProduct(purchaseData.getProductId());

        Transaction transaction = null;
        // A JSON or hashing failure is swallowed and leaves transaction null, which sends control
        // to the fallback below.
        try {
            transaction = OneStoreUtils.toPurchaseTransaction(getAppKey(), product.getProductType(),
                    getUserId(), purchaseData);
        } catch (JSONException | NoSuchAlgorithmException ignored) {
        }
        // The fallback queries the store's product detail for the product and builds a purchase
        // request from it for the task's user.
        if (transaction == null) {
            ProductDetail productDetail = queryProductDetail(product);
            IapProductDetails productDetails = toProductDetails(product, productDetail);
            transaction = OneStoreUtils.toPurchaseRequest(productDetails, getUserId());
        }
        return transaction;
    }

    PurchaseTask(@NonNull OneStoreApi store,
                 @NonNull final String task,
                 @Nullable final String userId,
                 AuditLogger auditLogger) {
        super(store, task, userId, auditLogger);
    }
}
