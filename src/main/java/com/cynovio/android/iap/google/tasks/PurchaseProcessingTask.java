package com.cynovio.android.iap.google.tasks;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.Purchase;
import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.IapExceptions;
import com.cynovio.android.iap.VelreVo;
import com.cynovio.android.iap.IapProductDetails;
import com.cynovio.android.iap.IapPurchase;
import com.cynovio.android.iap.IapPurchaseResult;
import com.cynovio.android.iap.IapResults;
import com.cynovio.android.iap.google.GoogleIapClient;
import com.cynovio.android.iap.google.IapAccount;
import com.cynovio.android.iap.google.IapProfile;
import com.cynovio.android.iap.google.audit.AuditInfo;
import com.cynovio.android.iap.google.audit.AuditLogger;
import com.cynovio.android.iap.google.legacy.LegacyPayloadParser;
import com.cynovio.android.iap.google.payloads.LegacyPayload;
import com.cynovio.android.iap.google.payloads.PayloadParser;
import com.cynovio.android.iap.google.payloads.PurchasePayload;
import com.cynovio.android.iap.google.payloads.TransactionPayload;
import com.cynovio.android.iap.google.transaction.IapTransaction;
import com.cynovio.android.iap.google.transaction.ReservedTransaction;
import com.cynovio.android.iap.google.transaction.TransactionFactory;
import com.cynovio.android.iap.google.transaction.UnreservedTransaction;
import com.cynovio.android.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import googleplay.IapProductHelper;

/**
 * This is the base class for any tasks that process the purchase.
 *
 * @param <T> The type of results delivered by this task.
 */
abstract class PurchaseProcessingTask<T> extends GoogleIapTask<T> {

    /**
     * Creates a new instance.
     *
     * @param client    The Google IAP client.
     * @param taskName  The name of the task.
     * @param account   The account information.
     */
    PurchaseProcessingTask(@NonNull GoogleIapClient client, @NonNull String taskName,
                           @NonNull IapAccount account) {
        // Passes the account information straight to the base task and does nothing else.
        super(client, taskName, account);
    }

    /**
     * Creates a new instance.
     *
     * @param client           The Google IAP client.
     * @param taskName         The name of the task.
     * @param account          The account information.
     * @param auditLogger      The audit logger.
     */
    PurchaseProcessingTask(@NonNull GoogleIapClient client, @NonNull String taskName,
                           @NonNull IapAccount account,
                           @NonNull AuditLogger auditLogger) {
        super(client, taskName, account, auditLogger);
    }

    /**
     * Ensures that the purchase state is not in pending.
     *
     * @throws IapException If the purchase state is in pending.
     */
    private void requireNotPending(@NonNull Purchase purchase) throws IapException {
        // Any state other than purchased is rejected here, so this guard covers every
        // non-purchased state, not only a pending flag. The error goes to the audit log before the
        // throw, so it is recorded even if the caller swallows the exception.
        if (!IapProductHelper.isPurchased(purchase)) {
            IapException exception = IapExceptions.PURCHASE_PENDING;
            logAudit("PROCESS_PURCHASE", exception,
                    AuditInfo.newBuilder()
                            .setPurchase(purchase)
                            .build());
            throw exception;
        }
    }

    /**
     * Filter the successful purchase results of the current user.
     *
     * @param purchaseResults The purchase transaction results to filter.
     * @return The {@link List} of {@link IapPurchaseResult} that succeeded.
     */
    @NonNull
    List<IapPurchaseResult> filterSuccessful(@NonNull List<IapPurchaseResult> purchaseResults) {
        // Returns a new list and leaves the input untouched. Order is kept, and an empty input
        // gives an empty list. Failed results, results without a purchase, and purchases that
        // belong to another user or to no user are all dropped.
        List<IapPurchaseResult> successResults = new ArrayList<>();

        for (IapPurchaseResult purchaseResult : purchaseResults) {
            IapPurchase purchase = purchaseResult.getPurchase();

            if (purchaseResult.isSuccess() && purchase != null && isPurchaseOfCurrentUser(purchase)) {
                successResults.add(purchaseResult);
            }
        }

        return successResults;
    }

    /**
     * Check whether the purchase is made by the current user.
     *
     * @param purchase Purchase to check.
     * @return true if the purchase is made by the current user, false otherwise.
     */
    boolean isPurchaseOfCurrentUser(@NonNull IapPurchase purchase) {
        // With no logged-in user every purchase is rejected, so filtering a list then yields
        // nothing. The stored user id is the receiver of equals, so a purchase with a null user id
        // never matches.
        String userId = registeredUserId();
        if (userId == null) {
            VelreVo.w("GoogleIapTask",
                    "[" + getTaskName() + "] Skip the purchase because no user is logged in: " + purchase.getProductId());
            return false;
        }

        if (!userId.equals(purchase.getUserId())) {
            VelreVo.w("GoogleIapTask",
                    "[" + getTaskName() + "] Skip the purchase of another user: " + purchase.getProductId());
            return false;
        }
        return true;
    }

    /**
     * Return {@link IapPurchaseResult} of {@link IapResults#SUCCESS} if the purchase is made by the current user.
     *
     * @param purchase The purchase instance.
     * @return {@link IapPurchaseResult} of {@link IapResults#SUCCESS}, or {@code null}.
     */
    @Nullable
    IapPurchaseResult toSuccessResult(@NonNull IapPurchase purchase) {
        // purchase is not made by current user. we ignore it.
        return isPurchaseOfCurrentUser(purchase) ? new IapPurchaseResult(IapResults.SUCCESS, purchase) : null;
    }

    /**
     * Resolves the payload.
     *
     * @param purchase The purchase to get the payload.
     * @return The {@link PurchasePayload} or {@code null} if the payload can't be resolved.
     */
    @Nullable
    PurchasePayload resolvePayload(@NonNull Purchase purchase) throws IapException {
        // The current payload format is tried first, then the legacy format. A legacy payload is
        // built from live product details only when neither parses. That last step queries the
        // store, so it can throw instead of returning null.
        PurchasePayload payload = PayloadParser.parse(purchase);
        if (payload != null) {
            return payload;
        }

        payload = LegacyPayloadParser.parse(purchase);
        if (payload != null) {
            return payload;
        }

        // With no developer payload there is no legacy payload to complete, so the store is not
        // asked here; resolveTransaction's product-details fallback asks it once.
        if (PayloadParser.readDeveloperPayload(purchase) == null) {
            return null;
        }

        // Prices stay in micros here, so 1.99 in the store currency is carried as 1990000.
        final IapProductDetails productDetails = queryProductDetails(readProductId(purchase));
        return LegacyPayloadParser.create(purchase, productDetails.getPriceAmountMicros(), productDetails.getPriceCurrencyCode());
    }

    /**
     * Resolves the transaction.
     *
     * @param purchase The purchase to resolve the transaction.
     * @return The {@link IapTransaction}.
     * @throws IapException If the transaction resolve fails.
     */
    @NonNull
    IapTransaction resolveTransaction(@NonNull Purchase purchase) throws IapException {
        // Transaction sources, in priority order: the account identifiers on the purchase, then
        // the payload, then product details. The result is never null.
        IapTransaction transaction = buildAccountTransaction(purchase);

        if (transaction == null) {
            PurchasePayload payload = resolvePayload(purchase);
            if (payload != null) {
                transaction = toTransaction(purchase, payload);
            }
        }

        // This fallback takes its account from the task's account, not from anything stored on
        // the purchase.
        if (transaction == null) {
            // Fall back to a transaction built from the product details.
            return toProductTransaction(queryProductDetails(readProductId(purchase)));
        }
        return transaction;
    }

    /**
     * Builds the account transaction.
     *
     * @param purchase The purchase to resolve the transaction.
     * @return The {@link ReservedTransaction}.
     * @throws IapException If the transaction resolve fails.
     */
    @Nullable
    ReservedTransaction buildAccountTransaction(@NonNull Purchase purchase) throws IapException {
        // Both identifiers must be non-empty, and the profile id must hold an encoded IapProfile. A
        // parse failure is reported but returns null, so resolution falls through to the payload
        // instead of failing.
        AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
        if (accountIdentifiers == null) {
            return null;
        }

        String obfuscatedAccountId = accountIdentifiers.getObfuscatedAccountId();
        String obfuscatedProfileId = accountIdentifiers.getObfuscatedProfileId();

        if (TextUtil.isEmpty(obfuscatedAccountId) || TextUtil.isEmpty(obfuscatedProfileId)) {
            return null;
        }

        IapProfile purchaseData;
        try {
            purchaseData = IapProfile.fromEncoded(obfuscatedProfileId);
        } catch (JSONException | IllegalArgumentException e) {
            IapException exception = IapExceptions.newJsonParsingError(e);
            logAudit("PROCESS_PURCHASE", exception,
                    AuditInfo.newBuilder()
                            .setPurchase(purchase)
                            .build());
            return null;
        }

        String productId = readProductId(purchase);

        return TransactionFactory.createReservedTransactionBuilder(purchaseData)
                .setProductId(productId)
                .setObfuscatedAccountId(obfuscatedAccountId)
                .build();
    }

    /**
     * Converts the {@link Purchase} to the {@link IapTransaction}.
     *
     * @param purchase The purchase to process.
     * @param payload  The resolved payload.
     * @return The {@link IapTransaction}.
     * @throws IapException If the conversion fails.
     */
    @Nullable
    IapTransaction toTransaction(@NonNull Purchase purchase,
                                      @NonNull PurchasePayload payload)
            throws IapException {
        // Only these two payload subtypes are converted. Any other subtype yields null, which
        // makes resolveTransaction fall back to product details.
        if (payload instanceof TransactionPayload) {
            return toPayloadTransaction(purchase, (TransactionPayload) payload);
        }
        if (payload instanceof LegacyPayload) {
            return toLegacyTransaction(purchase, (LegacyPayload) payload);
        }
        return null;
    }

    /**
     * Processes the purchase.
     *
     * @param purchase    The purchase to process.
     * @param transaction The resolved transaction.
     * @return The processed {@link IapPurchase}.
     * @throws IapException Purchase system error.
     */
    @NonNull
    IapPurchase processPurchase(@NonNull Purchase purchase, @Nullable IapTransaction transaction)
            throws IapException {
        // The steps run in a fixed order: product type check, pending check, acknowledgement,
        // verification, then the consumable bookkeeping. A pending purchase is therefore never
        // acknowledged or verified.
        if (transaction == null) {
            transaction = resolveTransaction(purchase);
        }

        String productType = transaction.getProductType();
        // The match ignores case. Every other product type is treated as non-consumable.
        boolean consumable = "CONSUMABLE".equalsIgnoreCase(productType);
        ensureProductTypeSupported(productType);

        // Ensure the purchase state is not in pending.
        requireNotPending(purchase);

        // Acknowledge the purchase.
        if (!purchase.isAcknowledged()) {
            // Acknowledgement failures are swallowed. Verification still runs, and the purchase
            // stays unacknowledged until a later pass.
            try {
                acknowledgePurchase(purchase);
            } catch (IapException ignored) {
            }
        }

        IapPurchase iapPurchase;
        try {
            iapPurchase = verifyPurchase(purchase, transaction);
        } catch (IapException e) {
            // On result code 105 or 106, a consumable purchase is consumed before rethrowing.
            int resultCode = e.getResult().getCode();
            // Consumption happens only for these two codes and only for consumables. If
            // consumePurchase throws, that exception propagates in place of the verification
            // error.
            if ((resultCode == 105 || resultCode == 106) && consumable) {
                consumePurchase(purchase);
            }
            throw e;
        }

        // The consumable record and payment sequence are written only after verification succeeds.
        if (consumable) {
            changePurchaseStatus(iapPurchase);
            consumePurchase(purchase, iapPurchase.getPaymentSequence());
        }

        return iapPurchase;
    }

    /**
     * Converts the {@link Purchase} to the {@link ReservedTransaction}.
     *
     * @param purchase The purchase to process.
     * @param payload  The payload to get the transaction.
     * @return The {@link ReservedTransaction}.
     * @throws IapException If the conversion fails.
     */
    @NonNull
    ReservedTransaction toPayloadTransaction(@NonNull Purchase purchase,
                                            @NonNull TransactionPayload payload)
            throws IapException {
        IapProfile purchaseData;

        try {
            // Unlike buildAccountTransaction, a failure here is reported and thrown rather than
            // turned into null.
            purchaseData = IapProfile.builder()
                    .setPaymentSequence(payload.getTransactionId())
                    .setProductType(payload.getTransactionKey())
                    .build();
        } catch (JSONException e) {
            IapException exception = IapExceptions.newJsonParsingError(e);
            logAudit("PROCESS_PURCHASE", exception,
                    AuditInfo.newBuilder()
                            .setPurchase(purchase)
                            .build());
            throw exception;
        }

        String productId = readProductId(purchase);

        // The account id comes from the account info in the payload, not from the task's current
        // account.
        IapAccount account = IapAccount.fromAccountId(payload.getAccountInfo());

        return TransactionFactory.createReservedTransactionBuilder(purchaseData)
                .setProductId(productId)
                .setObfuscatedAccountId(account.getObfuscatedAccountId())
                .build();
    }

    /**
     * Converts the {@link Purchase} to the {@link UnreservedTransaction}.
     *
     * @param purchase The purchase to process.
     * @param payload  The payload to get the transaction.
     * @return The {@link UnreservedTransaction}.
     * @throws IapException If the conversion fails.
     */
    @NonNull
    UnreservedTransaction toLegacyTransaction(@NonNull Purchase purchase,
                                          @NonNull LegacyPayload payload)
            throws IapException {
        String productId = readProductId(purchase);
        // Type and price come from the stored payload. Only the product id is read from the
        // purchase itself.
        return TransactionFactory.createUnreservedTransactionBuilder(IapAccount.fromAccountId(payload.getAccountInfo()))
                .setProductType(payload.getProductType())
                .setProductId(productId)
                .setPriceAmountMicros(payload.getPriceAmountMicros())
                .setPriceCurrencyCode(payload.getPriceCurrencyCode())
                .build();
    }

    /**
     * Converts the {@link IapProductDetails} to the {@link UnreservedTransaction}.
     *
     * @param productDetails The product details which is used to generate transaction.
     * @return The {@link UnreservedTransaction}.
     */
    @NonNull
    UnreservedTransaction toProductTransaction(@NonNull IapProductDetails productDetails)
            throws IapException {
        // The account is taken from the task's account, because product details carry no
        // purchase-specific data.
        return TransactionFactory.createUnreservedTransactionBuilder(requireAccount())
                .setProductType(productDetails.getProductType())
                .setProductId(productDetails.getProductId())
                .setPriceAmountMicros(productDetails.getPriceAmountMicros())
                .setPriceCurrencyCode(productDetails.getPriceCurrencyCode())
                .build();
    }
}
