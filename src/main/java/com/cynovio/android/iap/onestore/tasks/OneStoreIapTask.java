/*
 * Base class for ONE store in-app purchase tasks that wraps one OneStoreApi store together with a
 * task name, a user id and an audit logger. Nearly every store call follows the same shape: build
 * parameters, call the store, then on success write a debug line, an audit event and sometimes a
 * purchase event; on IapException it writes an error line and an audit error, then rethrows.
 * Purchase events go through logPurchaseEvent (keyed by payment seq) or logPurchaseTransaction
 * (payment seq read from the developer payload), and both end in sendPurchaseEvent, which swallows
 * its own failures. The payment seq that reservePurchase obtains is reused by launchPurchaseFlow
 * in a ReservedTransaction, and verifyReservedPurchase reads it back from that transaction type.
 */
package com.cynovio.android.iap.onestore.tasks;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gaa.sdk.iap.ProductDetail;
import com.gaa.sdk.iap.PurchaseData;
import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.IapExceptions;
import com.cynovio.android.iap.VelreVo;
import com.cynovio.android.iap.IapProduct;
import com.cynovio.android.iap.IapProductDetails;
import com.cynovio.android.iap.IapPurchase;
import com.cynovio.android.iap.IapReservation;
import com.cynovio.android.iap.IapResult;
import com.cynovio.android.iap.IapService;
import com.cynovio.android.iap.IapSubscriptionStatus;
import com.cynovio.android.iap.IapTask;
import com.cynovio.android.iap.IapClient;
import com.cynovio.android.iap.mobill.ChangeStatusParams;
import com.cynovio.android.iap.mobill.PurchaseEventParams;
import com.cynovio.android.iap.mobill.QueryActivatedPurchasesParams;
import com.cynovio.android.iap.mobill.QueryConsumablePurchasesParams;
import com.cynovio.android.iap.mobill.ProductListParams;
import com.cynovio.android.iap.mobill.QuerySubscriptionsStatusParams;
import com.cynovio.android.iap.mobill.ReservationParams;
import com.cynovio.android.iap.mobill.ReservedVerificationParams;
import com.cynovio.android.iap.mobill.UnreservedVerificationParams;
import com.cynovio.android.iap.onestore.OneStoreApi;
import com.cynovio.android.iap.onestore.audit.AuditInfo;
import com.cynovio.android.iap.onestore.audit.AuditLogger;
import com.cynovio.android.iap.onestore.payloads.DeveloperPayload;
import com.cynovio.android.iap.onestore.payloads.DeveloperPayloadFactory;
import com.cynovio.android.iap.onestore.transaction.ReservedTransaction;
import com.cynovio.android.iap.onestore.transaction.Transaction;
import com.cynovio.android.iap.onestore.transaction.UnreservedTransaction;
import com.cynovio.android.iap.util.IapHelper;
import com.cynovio.android.util.TextUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import onestore.OneStoreUtils;

import org.json.JSONException;

/**
 * Abstract, so it is used through subclasses; T is the result type handed to IapTask, and the
 * helpers below share the fields set at construction.
 */
abstract class OneStoreIapTask<T> extends IapTask<T> {
    private static final String TAG = "OneStoreIapTask";

    /**
     * Single backend that every query, verification, launch and event call delegates to.
     */
    private final OneStoreApi store;
    /**
     * Tags every audit entry this task writes, so entries from different tasks can be told apart.
     */
    private final String taskName;
    /**
     * May be empty; requireUserId guards the calls that need it, while the logging methods pass it
     * along unchecked.
     */
    private final String userId;
    private final AuditLogger auditor;

    /**
     * Builds the audit logger from the same store, so store calls and audit entries go to one
     * backend.
     */
    OneStoreIapTask(@NonNull OneStoreApi store, @NonNull String taskName, @NonNull String userId) {
        this(store, taskName, userId, AuditLogger.create(store));
    }

    /**
     * Takes the audit logger directly instead of deriving it from the store.
     */
    OneStoreIapTask(@NonNull OneStoreApi store,
                    @NonNull String taskName,
                    @NonNull String userId,
                    @Nullable AuditLogger auditor) {
        this.store = store;
        this.taskName = taskName;
        this.userId = userId;
        this.auditor = auditor;
    }

    boolean isProductTypeSupported(@NonNull String productType) {
        return store.isProductTypeSupported(productType);
    }

    /**
     * The rejection is audited under CHECK_PRODUCT before it is thrown, so it is recorded even if
     * the caller swallows the exception.
     */
    void checkProductType(@NonNull String productType) throws IapException {
        if (!isProductTypeSupported(productType)) {
            IapException exception = IapExceptions.newProductTypeNotSupported(productType);
            logError("CHECK_PRODUCT", exception);
            throw exception;
        }
    }

    /**
     * Uses the same CHECK_PRODUCT label as the type check, but attaches the whole product to the
     * audit record.
     */
    private void checkProductActivated(@NonNull IapProduct product) throws IapException {
        if (!product.isActivated()) {
            IapException exception = IapExceptions.newProductNotActivated(product.getProductId());
            logError("CHECK_PRODUCT", exception, AuditInfo.builder().setProduct(product).build());
            throw exception;
        }
    }

    /**
     * Activation is checked first, so a product that is both inactive and of an unsupported type
     * reports not-activated.
     */
    void checkProduct(@NonNull IapProduct product) throws IapException {
        checkProductActivated(product);
        checkProductType(product.getProductType());
    }

    String[] getSupportedProductTypes() {
        return store.getProductTypes();
    }

    @NonNull
    String getStoreId() {
        return store.getStoreCode();
    }

    /**
     * An empty id throws the shared USER_ID_NOT_REGISTERED instance, audited under CHECK_USER_ID;
     * otherwise the id is returned so callers can put it straight into request parameters.
     */
    String requireUserId() throws IapException {
        if (TextUtil.isEmpty(userId)) {
            final IapException exception = IapExceptions.USER_ID_NOT_REGISTERED;
            logError("CHECK_USER_ID", exception);
            throw exception;
        }
        return userId;
    }

    /**
     * Runs the same check as requireUserId and discards the id, for callers that need only the
     * check.
     */
    void checkUserId() throws IapException {
        requireUserId();
    }

    /**
     * The user this task runs for, or null. Unlike requireUserId, it never throws.
     */
    @Nullable
    String getUserId() {
        return userId;
    }

    @NonNull
    String getAppKey() {
        return store.getAppKey();
    }

    /**
     * Uses list parameters with isAll set to false and returns the store's list as given; failures
     * are audited under QUERY_PRODUCTS and rethrown.
     */
    @NonNull
    List<IapProduct> queryProductList() throws IapException {
        final ProductListParams params = ProductListParams.builder()
                .isAll(false)
                .build();
        try {
            return store.fetchProducts(params);
        } catch (IapException e) {
            VelreVo.e(TAG, "Failed to query product list." + e);
            logError("QUERY_PRODUCTS", e);
            throw e;
        }
    }

    /**
     * Uses the same list parameters as queryProductList and lets the store pick one product by id;
     * the failure audit carries that id so a failed lookup can be traced.
     */
    @NonNull
    IapProduct queryProduct(@NonNull String productId) throws IapException {
        final ProductListParams params = ProductListParams.builder()
                .isAll(false)
                .build();
        try {
            return store.getProduct(params, productId);
        } catch (IapException e) {
            VelreVo.e(TAG, "Failed to query product." + e);
            logError("QUERY_PRODUCT", e, AuditInfo.builder().setProductId(productId).build());
            throw e;
        }
    }

    /**
     * Passes the product type through unchanged and rethrows after auditing under QUERY_PURCHASES.
     */
    @NonNull
    List<PurchaseData> queryPurchases(@NonNull String productType) throws IapException {
        try {
            return store.getPurchases(productType);
        } catch (IapException e) {
            VelreVo.e(TAG, "Failed to query purchases: " + e);
            logError("QUERY_PURCHASES", e);
            throw e;
        }
    }

    /**
     * The product's type is converted with OneStoreUtils.toProductTypeName before the detail call,
     * and the product id is passed as is.
     */
    @NonNull
    ProductDetail queryProductDetail(@NonNull IapProduct product) throws IapException {
        try {
            return store.getProductDetail(
                    OneStoreUtils.toProductTypeName(product.getProductType()), product.getProductId());
        } catch (IapException e) {
            VelreVo.e(TAG, "Failed to query product details list." + e);
            logError("QUERY_PRODUCT_DETAILS", e);
            throw e;
        }
    }

    /**
     * Unlike queryProductDetail, the product type goes to the store unconverted, so the caller
     * must supply it in the form the store call takes.
     */
    @NonNull
    List<ProductDetail> queryProductDetails(@NonNull String productType,
                                            @NonNull List<String> productIds) throws IapException {
        try {
            return store.getProductDetails(productType, productIds);
        } catch (IapException e) {
            VelreVo.e(TAG, "Failed to query product details list." + e);
            logError("QUERY_PRODUCTS_DETAILS", e);
            throw e;
        }
    }

    /**
     * requireUserId runs before any parameters are built, so a missing user id throws without
     * reaching the store; queryAllStores is passed through.
     */
    @NonNull
    List<IapPurchase> queryActivatedPurchases(boolean queryAllStores) throws IapException {
        final String userId = requireUserId();
        final QueryActivatedPurchasesParams queryParams =
                new QueryActivatedPurchasesParams.Builder()
                        .setUserId(userId)
                        .setQueryAllStores(queryAllStores)
                        .build();
        try {
            return store.queryActivatedPurchases(queryParams);
        } catch (IapException e) {
            VelreVo.e(TAG, "Failed to query activated purchases: " + e);
            logError("QUERY_ACTIVATED_PURCHASES", e);
            throw e;
        }
    }

    /**
     * Same shape as queryActivatedPurchases but for consumable purchases, with its own audit
     * label.
     */
    @NonNull
    List<IapPurchase> queryConsumablePurchases(boolean queryAllStores) throws IapException {
        final String userId = requireUserId();
        final QueryConsumablePurchasesParams queryParams = new QueryConsumablePurchasesParams
                .Builder()
                .setUserId(userId)
                .setQueryAllStores(queryAllStores)
                .build();
        try {
            return store.queryConsumablePurchases(queryParams);
        } catch (IapException e) {
            VelreVo.e(TAG, "Failed to query consumable purchases: " + e);
            logError("QUERY_CONSUMABLE_PURCHASES", e);
            throw e;
        }
    }

    /**
     * The user id is required first; includeExpired decides whether expired subscriptions are
     * asked for.
     */
    @NonNull
    List<IapSubscriptionStatus> querySubscriptionStatuses(final boolean includeExpired)
            throws IapException {
        String userId = requireUserId();
        final QuerySubscriptionsStatusParams queryParams = QuerySubscriptionsStatusParams
                .newBuilder()
                .setUserId(userId)
                .setIncludeExpiredSubscriptions(includeExpired)
                .build();
        try {
            return store.querySubscriptionsStatus(queryParams);
        } catch (final IapException e) {
            VelreVo.e(TAG, "Failed to query subscriptions status: " + e);
            logError("QUERY_SUBSCRIPTIONS_STATUS", e);
            throw e;
        }
    }

    /**
     * Requires the user id, converts product and detail into IapProductDetails, then reserves with
     * the price converted from micros by IapHelper, the currency, the payload, country and extras.
     * The conversion runs outside the try, so a conversion failure is thrown without the
     * RESERVE_PURCHASE audit.
     */
    @NonNull
    IapReservation reservePurchase(@NonNull IapProduct product,
                                   @NonNull ProductDetail productDetail,
                                   @Nullable String countryCode,
                                   @Nullable String developerPayload,
                                   @Nullable Map<String, String> extras) throws IapException {
        final String userId = requireUserId();
        final IapProductDetails details = toProductDetails(product, productDetail);
        try {
            final ReservationParams.Builder reserveParams = ReservationParams.newBuilder()
                    .setProductId(details.getProductId())
                    .setProductType(details.getProductType())
                    .setPrice(IapHelper.priceFloatValueOfMicros(details.getPriceAmountMicros()))
                    .setPriceCurrencyCode(details.getPriceCurrencyCode())
                    .setUserId(userId)
                    .setDeveloperPayload(developerPayload)
                    .setCountryCode(countryCode)
                    .setExtras(extras);
            // On success the audit event is written before the RESERVED purchase event; a failure
            // to send that event is swallowed in sendPurchaseEvent, so the reservation is still
            // returned.
            final IapReservation reservation = store.reserve(reserveParams.build());
            VelreVo.d(TAG, "Purchase reservation was successful: " + details.getProductId());
            logEvent("RESERVE_PURCHASE", "Purchase reservation was successful.",
                    AuditInfo.builder()
                            .setReservation(reservation)
                            .build());
            logReserved(reservation);
            return reservation;
        } catch (IapException e) {
            VelreVo.e(TAG, "Failed to reserve purchase." + e);
            // The failure audit carries the converted details as a one-element list.
            logError("RESERVE_PURCHASE", e, AuditInfo.builder().setProductDetails(Collections.singletonList(details)).build());
            throw e;
        }
    }

    /**
     * Dispatches on the runtime type of the transaction; any other subtype, or null (instanceof is
     * false for null), reaches the unchecked IllegalStateException, which is not audited.
     */
    IapPurchase verifyPurchase(@NonNull final PurchaseData purchaseData,
                               @NonNull final Transaction transaction) throws IapException {
        if (transaction instanceof ReservedTransaction) {
            return verifyReservedPurchase(purchaseData, (ReservedTransaction) transaction);
        }

        if (transaction instanceof UnreservedTransaction) {
            return verifyUnreservedPurchase(purchaseData, (UnreservedTransaction) transaction);
        }

        throw new IllegalStateException("Transaction could not be processed.");
    }

    /**
     * Verifies with the payment seq from the reserved transaction plus the purchase's original
     * JSON and signature. Success sends a VERIFIED success purchase event; failure sends VERIFIED
     * fail before rethrowing.
     */
    @NonNull
    IapPurchase verifyReservedPurchase(@NonNull final PurchaseData purchaseData,
                                       @NonNull final ReservedTransaction reservedTransaction) throws IapException {
        // Built once and shared by the success and failure audit entries.
        AuditInfo auditRecord = AuditInfo.builder()
                .setPurchaseData(purchaseData)
                .build();
        final ReservedVerificationParams verifyParams = ReservedVerificationParams.newBuilder()
                .setProductId(purchaseData.getProductId())
                .setPaymentSequence(reservedTransaction.getPaymentSeq())
                .setPurchaseData(purchaseData.getOriginalJson())
                .setPurchaseSignature(purchaseData.getSignature())
                .build();
        try {
            final IapPurchase verifiedPurchase = store.verifyReservedPurchase(verifyParams);
            VelreVo.d(TAG, "Purchase verification was successful: " + purchaseData);
            logEvent("VERIFY_PURCHASE", "Purchase verification was successful.", auditRecord);
            logVerificationSuccess(purchaseData);
            return verifiedPurchase;
        } catch (final IapException e) {
            VelreVo.e(TAG, "Failed to verify purchase: " + e);
            logError("VERIFY_PURCHASE", e, auditRecord);
            logVerificationFailed(purchaseData);
            throw e;
        }
    }

    /**
     * Unlike the reserved path, price, currency and user id come from the transaction and the
     * country code from the store, and no VERIFIED purchase event is sent on either outcome, only
     * the audit entry.
     */
    @NonNull
    IapPurchase verifyUnreservedPurchase(@NonNull final PurchaseData purchaseData,
                                         @NonNull final UnreservedTransaction unreservedTransaction)
            throws IapException {
        AuditInfo auditRecord = AuditInfo.builder()
                .setPurchaseData(purchaseData)
                .build();
        final UnreservedVerificationParams verifyParams = UnreservedVerificationParams.newBuilder()
                .setProductId(purchaseData.getProductId())
                .setPurchaseData(purchaseData.getOriginalJson())
                .setPurchaseSignature(purchaseData.getSignature())
                .setPrice(IapHelper.priceFloatValueOfMicros(unreservedTransaction.getPriceAmountMicros()))
                .setPriceCurrencyCode(unreservedTransaction.getPriceCurrencyCode())
                .setUserId(unreservedTransaction.getUserId())
                .setCountryCode(store.getCountryCode())
                .build();
        try {
            final IapPurchase verifiedPurchase = store.verifyUnreservedPurchase(verifyParams);
            VelreVo.d(TAG, "Purchase verification was successful: " + purchaseData);
            logEvent("VERIFY_PURCHASE", "Purchase verification was successful.", auditRecord);
            return verifiedPurchase;
        } catch (final IapException e) {
            VelreVo.e(TAG, "Failed to verify purchase: " + e);
            logError("VERIFY_PURCHASE", e, auditRecord);
            throw e;
        }
    }

    /**
     * Conversion is delegated to OneStoreUtils and may itself throw IapException.
     */
    @NonNull
    IapProductDetails toProductDetails(@NonNull IapProduct product,
                                       @NonNull ProductDetail productDetail) throws IapException {
        return OneStoreUtils.toIapProductDetails(product, productDetail);
    }

    /**
     * The launch is audited with an empty record before the flow starts, so the attempt is
     * recorded even when the launch throws.
     */
    void launchUpdateOrInstall(@NonNull Activity activity) throws IapException {
        final AuditInfo auditRecord = AuditInfo.builder().build();
        logEvent("LAUNCH_UPDATE_OR_INSTALL", "Launch update or install flow", auditRecord);
        try {
            store.launchUpdateOrInstallFlow(activity);
        } catch (final IapException e) {
            logError("LAUNCH_UPDATE_OR_INSTALL", e, auditRecord);
            throw e;
        }
    }

    /**
     * Turns the reservation into a ReservedTransaction carrying its product type, id and payment
     * seq, which is handed to the store with the launch. PURCHASING success is sent only if the
     * store call returns without throwing; otherwise PURCHASING fail is sent and the exception
     * rethrown.
     */
    void launchPurchaseFlow(@NonNull Activity activity,
                            @NonNull ProductDetail productDetail,
                            @NonNull IapReservation reservation) throws IapException {
        final AuditInfo auditRecord = AuditInfo.builder()
                .setReservation(reservation)
                .build();
        logEvent("LAUNCH_PURCHASE", "Launch purchase flow(" + productDetail.getProductId() + ").",
                auditRecord);
        ReservedTransaction transaction = ReservedTransaction.newBuilder()
                .setProductType(reservation.getProductType())
                .setProductId(reservation.getProductId())
                .setPaymentSeq(reservation.getPaymentSeq())
                .build();
        try {
            store.launchPurchaseFlow(activity, productDetail, transaction);
            logPurchasingSuccess(reservation.getPaymentSeq());
        } catch (final IapException e) {
            logError("LAUNCH_PURCHASE", e, auditRecord);
            logPurchasingFailed(reservation.getPaymentSeq());
            throw e;
        }
    }

    /**
     * Same pattern as launchUpdateOrInstall: audit first, then launch, auditing and rethrowing on
     * failure.
     */
    void launchLogin(@NonNull Activity activity) throws IapException {
        final AuditInfo auditRecord = AuditInfo.builder().build();
        logEvent("LAUNCH_LOGIN", "Launch login flow", auditRecord);
        try {
            store.launchLoginFlow(activity);
        } catch (final IapException e) {
            logError("LAUNCH_LOGIN", e, auditRecord);
            throw e;
        }
    }

    /**
     * Returns the store's consumed purchase data, but the CONSUMED events are keyed by the
     * purchase data passed in, so the payment seq comes from its developer payload.
     */
    @NonNull
    PurchaseData consumePurchase(@NonNull PurchaseData purchaseData) throws IapException {
        final AuditInfo auditRecord = AuditInfo.builder()
                .setPurchaseData(purchaseData)
                .build();
        try {
            final PurchaseData consumedPurchaseData = store.consume(purchaseData);
            VelreVo.d(TAG, "Purchase consumption was successful: " + purchaseData.getProductId());
            logEvent("CONSUME_PURCHASE", "Purchase consumption was successful.", auditRecord);
            logConsumptionSucceeded(purchaseData);
            return consumedPurchaseData;
        } catch (IapException e) {
            VelreVo.e(TAG, "Failed to consume purchase: " + e);
            logError("CONSUME_PURCHASE", e, auditRecord);
            logConsumptionFailed(purchaseData);
            throw e;
        }
    }

    /**
     * Same pattern as consumePurchase, sending ACKNOWLEDGED events instead.
     */
    @NonNull
    PurchaseData acknowledgePurchase(@NonNull PurchaseData purchaseData) throws IapException {
        final AuditInfo auditRecord = AuditInfo.builder()
                .setPurchaseData(purchaseData)
                .build();
        try {
            final PurchaseData acknowledgedPurchaseData = store.acknowledge(purchaseData);
            VelreVo.d(TAG,
                    "Purchase acknowledgement was successful: " + purchaseData.getProductId());
            logEvent("ACKNOWLEDGE_PURCHASE", "Purchase acknowledgement was successful.",
                    auditRecord);
            logAcknowledgedSuccess(purchaseData);
            return acknowledgedPurchaseData;
        } catch (IapException e) {
            VelreVo.e(TAG, "Failed to acknowledge purchase: " + e);
            logError("ACKNOWLEDGE_PURCHASE", e, auditRecord);
            logAcknowledgedFailed(purchaseData);
            throw e;
        }
    }

    /**
     * Marks verification complete: the purchase's payment sequence goes in as purchase number, its
     * access token as purchase token, with status VERIFY_COMPLETED, sent through
     * store.consumePurchase.
     */
    void changePurchaseStatus(@NonNull IapPurchase iapPurchase) throws IapException {
        final AuditInfo auditRecord = AuditInfo.builder()
                .setPurchase(iapPurchase)
                .build();
        final ChangeStatusParams statusParams = ChangeStatusParams.builder()
                .purchaseNo(iapPurchase.getPaymentSequence())
                .purchaseToken(iapPurchase.getAccessToken())
                .status("VERIFY_COMPLETED")
                .build();
        try {
            store.consumePurchase(statusParams);
            VelreVo.d(TAG,
                    "Purchase status changing was successful: " + iapPurchase.getProductId());
            logEvent("CHANGE_PURCHASE_STATUS", "Purchase status changing was successful.",
                    auditRecord);
            logStatusChangedSuccess(iapPurchase.getPaymentSequence());
        } catch (IapException e) {
            VelreVo.e(TAG, "Failed to change purchase status: " + e);
            logError("CHANGE_PURCHASE_STATUS", e, auditRecord);
            logStatusChangedFailed(iapPurchase.getPaymentSequence());
            // The failure audit and the STATUS_CHANGED fail event have already been sent by this
            // point, so an already-consumed result still shows up as a failure in the logs even
            // though the method returns normally.
            if (e.getResult().getCode() == IapResult.PURCHASE_ALREADY_CONSUMED) {
                // 결과 코드 104는 실패로 처리하지 않음
                return;
            }
            throw e;
        }
    }

    /**
     * Builds a CLIENT event for store code ONESTORE stamped with the current time; for example
     * logTag "SDK" and logStep "RESERVED" give the message "[SDK] Updated purchase transaction
     * state RESERVED".
     */
    void sendPurchaseEvent(@NonNull String paymentSeq, @NonNull String logTag,
                           @NonNull String logStep, @NonNull String eventState,
                           @Nullable String receipt) {
        String message = String.format("[%s] Updated purchase transaction state %s", logTag,
                logStep);
        PurchaseEventParams purchaseEventParams = PurchaseEventParams.newBuilder()
                .setStoreCode("ONESTORE")
                .setCategory("CLIENT")
                .setPaymentSeq(paymentSeq)
                .setStepCode(logStep)
                .setStatus(eventState)
                .setMessage(message)
                .setReceipt(receipt)
                .setOccurredTime(System.currentTimeMillis())
                .build();
        // Send failures are logged and audited but never rethrown, so event reporting cannot fail
        // the purchase step that triggered it.
        try {
            store.sendPurchaseEvent(purchaseEventParams);
        } catch (IapException e) {
            String logMessage = "Failed to log purchase event.(" + paymentSeq + ", " + logStep
                    + ", " + eventState + ")";
            VelreVo.e(TAG, logMessage + ": " + e);
            logError("LOG_PURCHASE_EVENT", logMessage, e);
        }
    }

    /**
     * Audit entry without extra detail; the overload below attaches an optional AuditInfo record.
     */
    void logEvent(@NonNull String functionName, @NonNull String message) {
        auditor.log(taskName, functionName, message, userId);
    }

    void logEvent(@NonNull String functionName,
                  @NonNull String message,
                  @Nullable AuditInfo auditRecord) {
        auditor.log(taskName, functionName, message, userId, auditRecord);
    }

    /**
     * Uses the exception's message as the audit message, with null replaced by an empty string.
     */
    private void logError(@NonNull String functionName, @NonNull IapException exception) {
        auditor.logError(taskName, functionName,
                TextUtil.emptyStringIfNull(exception.getMessage()), userId, exception);
    }

    /**
     * Overload for callers that supply their own message instead of the exception's.
     */
    void logError(@NonNull String functionName,
                  @NonNull String message,
                  @NonNull IapException exception) {
        auditor.logError(taskName, functionName, message, userId, exception);
    }

    void logError(@NonNull String functionName,
                  @NonNull IapException exception,
                  @Nullable AuditInfo auditRecord) {
        auditor.logError(taskName, functionName,
                TextUtil.emptyStringIfNull(exception.getMessage()), userId, exception,
                auditRecord);
    }

    /**
     * Reads the payment seq from the purchase's developer payload; returns null when the factory
     * yields no payload, and wraps a JSONException into a JSON parsing IapException.
     */
    @Nullable
    String getPaymentSeq(@NonNull PurchaseData purchaseData) throws IapException {
        try {
            final DeveloperPayload payloadWrapper = DeveloperPayloadFactory.create(purchaseData);
            if (payloadWrapper == null) {
                return null;
            }
            return payloadWrapper.getPaymentSeq();
        } catch (JSONException e) {
            throw IapExceptions.newJsonParsingError(e);
        }
    }

    /**
     * REPROCESS start and end are tagged SDK and carry the purchase's original JSON as receipt.
     */
    void logReprocessStart(@NonNull PurchaseData purchaseData) {
        logPurchaseTransaction(purchaseData, "SDK", "REPROCESS", "start");
    }

    void logReprocessEnd(@NonNull PurchaseData purchaseData) {
        logPurchaseTransaction(purchaseData, "SDK", "REPROCESS", "end");
    }

    /**
     * 구매 성공 이벤트 전송
     *
     * @param purchaseData 구매정보
     */
    void logPurchasedSuccess(@NonNull PurchaseData purchaseData) {
        logPurchaseTransaction(purchaseData, "STORE", "PURCHASED", "success");
    }

    /**
     * 구매 실패 이벤트 전송
     *
     * @param purchaseData 구매정보
     */
    void logPurchasedFailed(@NonNull PurchaseData purchaseData) {
        logPurchaseTransaction(purchaseData, "STORE", "PURCHASED", "fail");
    }

    /**
     * 구매 소비처리 이벤트 전송
     *
     * @param purchaseData 구매정보
     */
    void logConsumptionSucceeded(@NonNull PurchaseData purchaseData) {
        logPurchaseTransaction(purchaseData, "STORE", "CONSUMED", "success");
    }

    /**
     * 구매 소비처리 이벤트 전송 실패
     *
     * @param purchaseData 구매정보
     */
    void logConsumptionFailed(@NonNull PurchaseData purchaseData) {
        logPurchaseTransaction(purchaseData, "STORE", "CONSUMED", "fail");
    }

    /**
     * ACKNOWLEDGED events are tagged STORE, matching the CONSUMED ones.
     */
    void logAcknowledgedSuccess(@NonNull PurchaseData purchaseData) {
        logPurchaseTransaction(purchaseData, "STORE", "ACKNOWLEDGED", "success");
    }

    void logAcknowledgedFailed(@NonNull PurchaseData purchaseData) {
        logPurchaseTransaction(purchaseData, "STORE", "ACKNOWLEDGED", "fail");
    }


    /**
     * 구매 진행 이벤트 전송
     *
     * @param paymentSeq 결제Seq
     */
    void logPurchasingSuccess(@NonNull String paymentSeq) {
        logPurchaseEvent(paymentSeq, "STORE", "PURCHASING", "success");
    }

    /**
     * 구매 진행 실패 이벤트 전송
     *
     * @param paymentSeq 결제Seq
     */
    void logPurchasingFailed(@NonNull String paymentSeq) {
        logPurchaseEvent(paymentSeq, "STORE", "PURCHASING", "fail");
    }

    /**
     * Uses step PURCHASED with state canceled and takes a payment seq instead of purchase data, so
     * no receipt is sent.
     */
    void logPurchaseCanceled(@NonNull String paymentSeq) {
        logPurchaseEvent(paymentSeq, "STORE", "PURCHASED", "canceled");
    }

    /**
     * 검증 상태 변경 성공시 전송
     *
     * @param paymentSeq 결제Seq
     */
    void logStatusChangedSuccess(@NonNull String paymentSeq) {
        logPurchaseEvent(paymentSeq, "SDK", "STATUS_CHANGED", "success");
    }

    /**
     * 검증 상태 변경 실패시 전송
     *
     * @param paymentSeq 결제Seq
     */
    void logStatusChangedFailed(@NonNull String paymentSeq) {
        logPurchaseEvent(paymentSeq, "SDK", "STATUS_CHANGED", "fail");
    }

    /**
     * Sends the same step and state as logPurchasedFailed, but keyed directly by payment seq and
     * without a receipt.
     */
    void logPurchaseFailed(@NonNull String paymentSeq) {
        logPurchaseEvent(paymentSeq, "STORE", "PURCHASED", "fail");
    }


    /**
     * 결제 이벤트 로깅
     *
     * @param paymentSeq 구매결제seq
     * @param logTag     STORE, SDK
     * @param logStep    단계 코드
     * @param eventState success, fail
     */
    void logPurchaseEvent(@NonNull String paymentSeq, @NonNull String logTag,
                          @NonNull String logStep, @NonNull String eventState) {
        // Payment-seq events never carry a receipt.
        sendPurchaseEvent(paymentSeq, logTag, logStep, eventState, null);
    }

    /**
     * Purchase-data events need a payment seq from the developer payload; without one the event is
     * skipped silently, otherwise the original JSON is sent as receipt. A payload parsing failure
     * is audited, not thrown.
     */
    void logPurchaseTransaction(@NonNull PurchaseData purchaseData, @NonNull String logTag,
                                @NonNull String logStep, @NonNull String eventState) {
        try {
            String paymentSeq = getPaymentSeq(purchaseData);
            if (paymentSeq == null) {
                return;
            }
            sendPurchaseEvent(paymentSeq, logTag, logStep, eventState, purchaseData.getOriginalJson());
        } catch (IapException e) {
            String logMessage = "Failed to log purchase event.(" + logStep
                    + ", " + eventState + ")";
            VelreVo.e(TAG, logMessage + ": " + e);
            logError("LOG_PURCHASE_EVENT", logMessage, e);
        }
    }

    /**
     * 검증 성공시
     *
     * @param purchaseData 구매정보
     */
    void logVerificationSuccess(@NonNull PurchaseData purchaseData) {
        logPurchaseTransaction(purchaseData, "SDK", "VERIFIED", "success");
    }

    /**
     * 검증 실패시
     *
     * @param purchaseData 구매정보
     */
    void logVerificationFailed(@NonNull PurchaseData purchaseData) {
        logPurchaseTransaction(purchaseData, "SDK", "VERIFIED", "fail");
    }

    /**
     * RESERVED success is keyed by the payment seq the store assigned to the reservation.
     */
    void logReserved(IapReservation reservation) {
        logPurchaseEvent(reservation.getPaymentSeq(), "SDK", "RESERVED", "success");
    }

    /**
     * Starts store initialization; a failed result is wrapped in an IapException only so it can be
     * audited under SETUP, and nothing is thrown.
     */
    void setup(@NonNull IapService.SetupFinishedListener listener) {
        store.initialize(new IapClient.OnSetupFinishedListener() {
            @Override
            public void onSetupFinished(@NonNull IapResult result) {
                if (result.isSuccess()) {
                    VelreVo.i(TAG, "Billing setup was successful.");
                } else {
                    VelreVo.e(TAG, "Failed to billing setup: " + result);
                    IapException exception = new IapException(result);
                    logError("SETUP", exception);
                }
                // Reached on both branches, so the listener always receives the original result
                // after any logging.
                listener.onSetupFinished(result);
            }
        });
    }
}
