package com.cynovio.android.iap.google.tasks;

import android.app.Activity;
import android.os.SystemClock;
import android.text.TextUtils;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.cynovio.android.iap.IapClient;
import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.IapExceptions;
import com.cynovio.android.iap.VelreVo;
import com.cynovio.android.iap.IapProduct;
import com.cynovio.android.iap.IapProductDetails;
import com.cynovio.android.iap.IapPurchase;
import com.cynovio.android.iap.IapPurchaseResult;
import com.cynovio.android.iap.IapReservation;
import com.cynovio.android.iap.IapResult;
import com.cynovio.android.iap.IapService;
import com.cynovio.android.iap.IapSubscriptionStatus;
import com.cynovio.android.iap.IapTask;
import com.cynovio.android.iap.google.GoogleIapClient;
import com.cynovio.android.iap.google.IapAccount;
import com.cynovio.android.iap.google.IapProfile;
import com.cynovio.android.iap.google.audit.AuditInfo;
import com.cynovio.android.iap.google.audit.AuditLogger;
import com.cynovio.android.iap.google.transaction.IapTransaction;
import com.cynovio.android.iap.google.transaction.ReservedTransaction;
import com.cynovio.android.iap.google.transaction.TransactionFactory;
import com.cynovio.android.iap.google.transaction.UnreservedTransaction;
import com.cynovio.android.iap.mobill.ChangeStatusParams;
import com.cynovio.android.iap.mobill.PurchaseEventParams;
import com.cynovio.android.iap.mobill.QueryActivatedPurchasesParams;
import com.cynovio.android.iap.mobill.QueryConsumablePurchasesParams;
import com.cynovio.android.iap.mobill.ProductListParams;
import com.cynovio.android.iap.mobill.QuerySubscriptionsStatusParams;
import com.cynovio.android.iap.mobill.ReservationParams;
import com.cynovio.android.iap.util.IapHelper;
import com.cynovio.android.util.TextUtil;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

import googleplay.IapProductHelper;

/**
 * Abstract class for Google Play iap tasks.
 *
 * @param <T> The type of the result for the task
 */
abstract class GoogleIapTask<T> extends IapTask<T> {
    /**
     * The log tag for the class.
     */
    public static final String TAG = "GoogleIapTask";

    private static final String STEP_TAG = "IapPurchaseStep";

    private final GoogleIapClient client;
    private final String taskName;
    private final IapAccount account;
    private final AuditLogger auditLogger;

    /**
     * Constructor
     *
     * @param client   An instance of {@link GoogleIapClient}
     * @param taskName A task name for the error log
     * @param account  User account registered with iap. Can be null
     */
    GoogleIapTask(GoogleIapClient client, String taskName, IapAccount account) {
        // By default the audit logger comes from AuditLogger.getInstance for this client. The
        // four-argument constructor lets a different logger be supplied.
        this(client, taskName, account, AuditLogger.getInstance(client));
    }

    @Override
    public String getTaskName() {
        return taskName;
    }

    /**
     * Returns the app key.
     *
     * @return The app key
     */
    String appKey() {
        return client.getAppKey();
    }

    /**
     * Returns supported product types.
     *
     * @return The supported product types
     */
    String[] supportedProductTypes() {
        return client.getProductTypes();
    }

    /**
     * Returns the registered user ID.
     *
     * @return The registered user ID, or null if not registered
     */
    String registeredUserId() {
        // This returns null when no account was registered. requireUserId turns that into an
        // error.
        return account != null
                ? account.getAccountId()
                : null;
    }

    /**
     * Reports the purchasing success step after the product purchase flow was started successfully.
     *
     * @param paymentSeq The payment sequence
     */
    void reportPurchasingSuccess(String paymentSeq) {
        reportStepWithoutPurchase(paymentSeq, "STORE", "PURCHASING", "success");
    }

    /**
     * Queries the product list.
     *
     * @return The list of products
     * @throws IapException If an error occurs
     */
    List<IapProduct> queryProducts() throws IapException {
        ProductListParams params = ProductListParams.builder()
                .isAll(Boolean.FALSE)
                .build();

        try {
            return client.fetchProducts(params);
        } catch (IapException e) {
            VelreVo.e(TAG, "Failed to query product list." + e);
            logAuditError("QUERY_PRODUCTS", e);
            throw e;
        }
    }

    /**
     * Checks whether the user has been registered.
     *
     * @return The account to be used
     * @throws IapException if user not registered.
     */
    IapAccount requireAccount() throws IapException {
        // Only a null account is rejected. An account whose user ID is empty still passes this
        // check.
        if (account == null) {
            IapException error = IapExceptions.USER_ID_NOT_REGISTERED;
            logAuditError("CHECK_USER_ID", error);
            throw error;
        }

        return account;
    }

    /**
     * Returns the registered user ID.
     *
     * @return The registered user ID
     * @throws IapException if user not registered
     */
    String requireUserId() throws IapException {
        String userId = registeredUserId();
        // An empty user ID counts as unregistered here. requireAccount, by contrast, only rejects
        // a null account.
        if (TextUtil.isEmpty(userId)) {
            IapException error = IapExceptions.USER_ID_NOT_REGISTERED;
            logAuditError("CHECK_USER_ID", error);
            throw error;
        } else {
            return userId;
        }
    }

    /**
     * Ends the purchase flow in progress.
     */
    void resetPurchaseInProgress() {
        client.resetPurchaseInProgress();
    }

    /**
     * Queries information about purchases.
     *
     * @param skuType The product type
     * @return The list of purchases
     * @throws IapException if any error occurs
     */
    List<Purchase> queryPurchases(String skuType) throws IapException {
        try {
            List<Purchase> purchases = client.queryPurchases(skuType);
            for (Purchase purchase : purchases) {
                // Each purchase is logged at debug level, including its purchase token.
                VelreVo.d(TAG, "queryPurchases(" + skuType + "): products=" + purchase.getProducts() +
                        ", orderId=" + purchase.getOrderId() +
                        ", state=" + purchase.getPurchaseState() +
                        ", autoRenewing=" + purchase.isAutoRenewing() +
                        ", acknowledged=" + purchase.isAcknowledged() +
                        ", token=" + purchase.getPurchaseToken());
            }
            return purchases;
        } catch (IapException e) {
            VelreVo.e(TAG, "Failed to query purchases: " + e);
            logAuditError("QUERY_PURCHASES", e);
            throw e;
        }
    }

    /**
     * Returns the payment sequence read from the purchase.
     *
     * @param purchase The purchase to inspect
     * @return The payment sequence read from the purchase
     * @throws IapException If an error occurs.
     */
    String readPaymentSeq(Purchase purchase) throws IapException {
        return IapProductHelper.getProfileIdFromAccount(purchase);
    }

    /**
     * Returns the product ID read from the purchase.
     *
     * @param purchase The purchase to inspect
     * @return The product ID read from the purchase
     * @throws IapException If an error occurs.
     */
    String readProductId(Purchase purchase) throws IapException {
        try {
            return IapProductHelper.getSingleProductId(purchase);
        } catch (IapException e) {
            // The failure is audited with the purchase attached and then rethrown unchanged.
            logAudit("CHECK_PRODUCT_ID_IN_PURCHASE", e, AuditInfo.newBuilder().setPurchase(purchase).build());
            throw e;
        }

    }

    /**
     * Constructor
     *
     * @param client      An instance of {@link GoogleIapClient}
     * @param taskName    A task name for the error log
     * @param account     User account registered with iap. Can be null
     * @param auditLogger The audit logger
     */
    GoogleIapTask(GoogleIapClient client, String taskName, IapAccount account, AuditLogger auditLogger) {
        this.client = client;
        this.taskName = taskName;
        this.account = account;
        this.auditLogger = auditLogger;
    }

    /**
     * Checks whether the product type is supported.
     *
     * @param productType The type of the product
     * @return true if the product type is supported
     */
    boolean isProductTypeSupported(String productType) {
        return client.isProductTypeSupported(productType);
    }

    /**
     * Queries the store product details for the given product.
     *
     * @param product The product to be purchased
     * @return The product details
     * @throws IapException if any error occurs
     */
    ProductDetails queryStoreProductDetails(IapProduct product) throws IapException {
        try {
            return client.queryProductDetail(IapProductHelper.toBillingType(product.getProductType()),
                    product.getProductId());
        } catch (IapException e) {
            VelreVo.e(TAG, "Failed to query product details list." + e);
            logAuditError("QUERY_PRODUCT_DETAILS", e);
            throw e;
        }
    }

    /**
     * Returns whether the given purchase is valid.
     *
     * @param purchase The purchase to be verified
     * @return true if this is considered a valid purchase.
     */
    boolean isValidPurchase(Purchase purchase) {
        return client.matchesPurchaseInProgress(purchase);
    }

    /**
     * Returns a factory of tasks that share this task's client.
     *
     * @return The task factory
     */
    TaskFactory getTaskFactory() {
        return TaskFactory.create(client);
    }

    /**
     * Reports the purchasing fail step after the product purchase flow was started, but failed.
     *
     * @param paymentSeq The payment sequence
     */
    void reportPurchasingFail(String paymentSeq) {
        reportStepWithoutPurchase(paymentSeq, "STORE", "PURCHASING", "fail");
    }

    /**
     * Reports the acknowledged success step after the product purchase is acknowledged.
     *
     * @param purchase The purchase
     */
    void reportAcknowledgedSuccess(Purchase purchase) {
        reportStep(purchase, "STORE", "ACKNOWLEDGED", "success");
    }

    /**
     * Queries the detailed IAP product information.
     *
     * @param productId The product ID
     * @return The detailed IAP product information
     * @throws IapException if any error occurs
     */
    IapProductDetails queryProductDetails(String productId) throws IapException {
        // The cached product lookup runs first, so an unknown product fails before any Google Play
        // query is made.
        IapProduct product = queryProduct(productId);
        ProductDetails productDetails = queryStoreProductDetails(product);
        return toProductDetails(product, productDetails);
    }

    private void ensureActivated(IapProduct product) throws IapException {
        if (!product.isActivated()) {
            IapException error = IapExceptions.newProductNotActivated(product.getProductId());
            logAudit("CHECK_PRODUCT", error, AuditInfo.newBuilder().setProduct(product).build());
            throw error;
        }
    }

    /**
     * Checks whether the product is available on the IAP server.
     *
     * @param product The product
     * @throws IapException if the product is not available
     */
    void checkProductAvailable(IapProduct product) throws IapException {
        // Activation is checked before product type, so a deactivated product reports
        // not-activated even when its type is also unsupported.
        ensureActivated(product);
        ensureProductTypeSupported(product.getProductType());
    }

    /**
     * Reports the status changed success step after the purchase status has been changed.
     *
     * @param paymentSeq The payment sequence
     */
    void reportStatusChangedSuccess(String paymentSeq) {
        reportStepWithoutPurchase(paymentSeq, "SDK", "STATUS_CHANGED", "success");
    }

    /**
     * Reports the acknowledged fail step after the product purchase was failed to be acknowledged.
     *
     * @param purchase The purchase
     */
    void reportAcknowledgedFail(Purchase purchase) {
        reportStep(purchase, "STORE", "ACKNOWLEDGED", "fail");
    }

    /**
     * Returns a new {@link LegacyPurchasesReprocessTask} factory.
     *
     * @return A new {@link LegacyPurchasesReprocessTask} factory
     */
    LegacyReprocessTaskFactory newLegacyReprocessTaskFactory() {
        return new LegacyReprocessTaskFactory();
    }

    /**
     * Reports the reprocess end step when the reprocess task has completed.
     *
     * @param purchase   The purchase
     * @param paymentSeq The payment sequence
     */
    void reportReprocessEnd(Purchase purchase, String paymentSeq) {
        reportStep(purchase, paymentSeq, "SDK", "REPROCESS", "end");
    }

    /**
     * Reports the verification success step after the product purchase has been verified.
     *
     * @param purchase   The purchase
     * @param paymentSeq The payment sequence
     */
    void reportVerifiedSuccess(Purchase purchase, String paymentSeq) {
        reportStep(purchase, paymentSeq, "SDK", "VERIFIED", "success");
    }

    /**
     * Checks that the user ID has been registered.
     *
     * @throws IapException if user not registered.
     */
    void checkUserId() throws IapException {
        requireUserId();
    }

    /**
     * Reports a purchased fail step when a product purchase transaction has failed.
     *
     * @param purchase The purchase
     */
    void reportPurchasedFail(Purchase purchase) {
        reportStep(purchase, "STORE", "PURCHASED", "fail");
    }

    /**
     * Reports the purchased success step after the product purchase transaction has completed.
     *
     * @param purchase The purchase
     */
    void reportPurchasedSuccess(Purchase purchase) {
        reportStep(purchase, "STORE", "PURCHASED", "success");
    }

    /**
     * Consumes the given purchase.
     *
     * @param purchase The purchase to be consumed
     * @throws IapException if any error occurs
     */
    void consumePurchase(Purchase purchase) throws IapException {
        // A null paymentSeq makes the consumed step read the sequence from the purchase receipt.
        consumePurchase(purchase, null);
    }

    /**
     * Reports a purchased fail step when a product purchase transaction has failed.
     *
     * @param paymentSeq The payment sequence
     */
    void reportPurchasedFail(String paymentSeq) {
        reportStepWithoutPurchase(paymentSeq, "STORE", "PURCHASED", "fail");
    }

    /**
     * Queries the cached IAP product information.
     *
     * @param productId The product ID
     * @return The cached IAP product information
     * @throws IapException if any error occurs
     */
    IapProduct queryProduct(String productId) throws IapException {
        ProductListParams params = ProductListParams.builder()
                .isAll(Boolean.FALSE)
                .build();
        try {
            return client.getProduct(params, productId);
        } catch (IapException e) {
            VelreVo.e(TAG, "Failed to query product." + e);
            logAudit("QUERY_PRODUCT", e, AuditInfo.newBuilder().setProductId(productId).build());
            throw e;
        }
    }

    /**
     * Queries consumable purchases.
     *
     * @param queryAllStores Whether to query purchases of all stores.
     * @return The list of consumable purchases
     * @throws IapException if any error occurs
     */
    List<IapPurchase> queryConsumablePurchases(boolean queryAllStores) throws IapException {
        String userId = requireUserId();

        QueryConsumablePurchasesParams params = new QueryConsumablePurchasesParams.Builder()
                .setQueryAllStores(queryAllStores)
                .setUserId(userId)
                .build();

        try {
            // queryAllStores is passed through unchanged.
            return client.queryConsumablePurchases(params);
        } catch (IapException e) {
            VelreVo.e(TAG, "Failed to query consumable purchases: " + e);
            logAuditError("QUERY_CONSUMABLE_PURCHASES", e);
            throw e;
        }
    }

    /**
     * Checks whether the product type is supported.
     *
     * @param productType The type of the product
     * @throws IapException if product type not supported
     */
    void ensureProductTypeSupported(String productType) throws IapException {
        if (!isProductTypeSupported(productType)) {
            IapException error = IapExceptions.newProductTypeNotSupported(productType);
            // This is audited under the same step name as the activation check in ensureActivated.
            logAuditError("CHECK_PRODUCT", error);
            throw error;
        }
    }

    /**
     * Reports a purchased canceled step when a product purchase transaction has been canceled.
     *
     * @param paymentSeq The payment sequence
     */
    void reportPurchasedCanceled(String paymentSeq) {
        reportStepWithoutPurchase(paymentSeq, "STORE", "PURCHASED", "canceled");
    }

    /**
     * Queries the status of the subscriptions.
     *
     * @param includeExpiredSubscriptions Whether to include expired subscription
     * @return The list of the subscriptions.
     * @throws IapException if any error occurs
     */
    List<IapSubscriptionStatus> querySubscriptions(boolean includeExpiredSubscriptions) throws IapException {
        String userId = requireUserId();

        QuerySubscriptionsStatusParams params = QuerySubscriptionsStatusParams.newBuilder()
                .setUserId(userId)
                .setIncludeExpiredSubscriptions(includeExpiredSubscriptions)
                .build();

        try {
            // The caller decides whether expired subscriptions are included.
            return client.querySubscriptionsStatus(params);
        } catch (IapException e) {
            VelreVo.e(TAG, "Failed to query subscriptions status: " + e);
            logAuditError("QUERY_SUBSCRIPTIONS_STATUS", e);
            throw e;
        }
    }

    /**
     * Reports the reprocess start step when the reprocess task has started.
     *
     * @param purchase The purchase
     */
    void reportReprocessStart(Purchase purchase) {
        reportStep(purchase, "SDK", "REPROCESS", "start");
    }

    /**
     * Waits until the app enters the foreground if it is in the background.
     *
     * @throws IapException if interrupted while waiting
     */
    void awaitForeground() throws IapException {
        // If the app is already in the foreground, this returns at once without writing an audit
        // entry.
        if (client.isInForeground()) {
            return;
        }

        VelreVo.i(TAG, "The app is in the background. " +
                "Waiting for the app to enter the foreground before contacting the IAP server.");
        logAudit("AWAIT_APP_FOREGROUND", "The app is in the background. " +
                "Waiting for the app to enter the foreground.");

        // The monotonic clock is used so the wait time stays correct across wall-clock changes.
        // For example, a start at 10,000 ms and a resume at 13,500 ms logs 3500 ms.
        long initialTime = SystemClock.elapsedRealtime();
        try {
            client.awaitForeground();
        } catch (IapException e) {
            VelreVo.e(TAG, "Interrupted while waiting for the app to enter the foreground: " + e);
            logAuditError("AWAIT_APP_FOREGROUND", e);
            throw e;
        }

        long elapsedTime = SystemClock.elapsedRealtime() - initialTime;

        VelreVo.i(TAG, "The app entered the foreground after " + elapsedTime + " ms.");
        logAudit("AWAIT_APP_FOREGROUND", "The app entered the foreground after " + elapsedTime + " ms.");
    }

    /**
     * Reports the consumed fail step when a consumabled purchase has failed to be consumed.
     *
     * @param purchase   The purchase
     * @param paymentSeq The payment sequence
     */
    void reportConsumedFail(Purchase purchase, String paymentSeq) {
        reportStep(purchase, paymentSeq, "STORE", "CONSUMED", "fail");
    }

    /**
     * Reports a purchased pending step when a product purchase transaction has been payment pending.
     *
     * @param purchase The purchase
     */
    void reportPurchasedPending(Purchase purchase) {
        reportStep(purchase, "STORE", "PURCHASED", "pending");
    }

    /**
     * Formats a step code with status to a string usable for display.
     *
     * @param stepCode The step code. e.g. {@code PURCHASED}
     * @param status   The status of the step code. e.g. {@code success}
     * @return A string usable for display. e.g. {@code PURCHASED SUCCESS}
     */
    static String formatStepCode(String stepCode, String status) {
        // Locale.US keeps the upper-casing independent of the device locale. Under some locales a
        // lowercase "i" would otherwise not map to "I". For example, "purchased" and "success"
        // become "PURCHASED SUCCESS".
        return stepCode.toUpperCase(Locale.US) + " " + status.toUpperCase(Locale.US);
    }

    /**
     * Reports the status changed fail step when the purchase status has failed to be changed.
     *
     * @param paymentSeq The payment sequence
     */
    void reportStatusChangedFail(String paymentSeq) {
        reportStepWithoutPurchase(paymentSeq, "SDK", "STATUS_CHANGED", "fail");
    }

    /**
     * Reports the verification fail step after the product purchase has been failed to be verified.
     *
     * @param purchase The purchase
     */
    void reportVerifiedFail(Purchase purchase) {
        reportStep(purchase, "SDK", "VERIFIED", "fail");
    }

    /**
     * Reports the consumed success step after the product purchase transaction has completed.
     *
     * @param purchase   The purchase
     * @param paymentSeq The payment sequence
     */
    void reportConsumedSuccess(Purchase purchase, String paymentSeq) {
        reportStep(purchase, paymentSeq, "STORE", "CONSUMED", "success");
    }

    /**
     * Returns the product ID read from the purchase, or null if it could not be read.
     */
    String readProductIdOrNull(Purchase purchase) {
        // Failures are swallowed here, but readProductId has already written the audit entry.
        try {
            return readProductId(purchase);
        } catch (IapException e) {
            return null;
        }
    }

    /**
     * Performs the setup with a notification to indicate when Iap is ready to be used.
     *
     * @param listener  The {@link IapService.SetupFinishedListener}
     */
    void startSetup(IapService.SetupFinishedListener listener) {
        client.initialize(new IapClient.OnSetupFinishedListener() {
            @Override
            public void onSetupFinished(IapResult result) {
                // The listener is always called with the original result. A failed setup is only
                // logged and audited here and is never turned into an exception.
                if (result.isSuccess()) {
                    VelreVo.i(TAG, "Billing setup was successful.");
                } else {
                    VelreVo.e(TAG, "Failed to billing setup: " + result);
                    IapException error = new IapException(result);
                    logAuditError("SETUP", error);
                }

                listener.onSetupFinished(result);
            }
        });
    }


    /**
     * Queries product details for purchasable products.
     *
     * @param skuType The product type
     * @param skuIds  List of product IDs to query details.
     * @return Product details
     * @throws IapException if any error occurs
     */
    List<ProductDetails> queryProductDetailsList(String skuType, List<String> skuIds) throws IapException {
        try {
            return client.queryProductDetails(skuType, skuIds);
        } catch (IapException e) {
            VelreVo.e(TAG, "Failed to query product details list." + e);
            logAuditError("QUERY_PRODUCTS_DETAILS", e);
            throw e;
        }
    }

    /**
     * Attempts to reserve a product purchase.
     *
     * @param product           The product to be purchased
     * @param productDetails    The details about the product
     * @param countryCode       The country code
     * @param developerPayload  Developer payload
     * @param extras            Additional parameters of purchase
     * @return An {@link IapReservation} object.
     * @throws IapException if any error occurs
     */
    IapReservation reserveProduct(IapProduct product, ProductDetails productDetails, String countryCode,
                                  String developerPayload, Map<String, String> extras) throws IapException {
        return reserveWithDetails(toProductDetails(product, productDetails), countryCode, developerPayload, extras);
    }

    /**
     * Attempts to reserve a product purchase.
     *
     * @param productDetails    The details about the product
     * @param countryCode       The country code
     * @param developerPayload  Developer payload
     * @param extras            Additional parameters of purchase
     * @return An {@link IapReservation} object.
     * @throws IapException if any error occurs
     */
    IapReservation reserveWithDetails(IapProductDetails productDetails, String countryCode, String developerPayload,
                                      Map<String, String> extras) throws IapException {
        // The user ID is checked before anything is sent, so an unregistered user fails with
        // USER_ID_NOT_REGISTERED and no reservation is made.
        String userId = requireUserId();
        try {
            // The price is converted from micros to a decimal amount. For example, 1,990,000
            // micros becomes 1.99. Callers reaching here via toProductDetails already have a
            // positive price.
            ReservationParams params = ReservationParams.newBuilder()
                    .setProductId(productDetails.getProductId())
                    .setProductType(productDetails.getProductType())
                    .setPrice(IapHelper.priceFloatValueOfMicros(productDetails.getPriceAmountMicros()))
                    .setPriceCurrencyCode(productDetails.getPriceCurrencyCode())
                    .setUserId(userId)
                    .setDeveloperPayload(developerPayload)
                    .setCountryCode(countryCode)
                    .setExtras(extras)
                    .build();

            IapReservation response = client.reserve(params);

            VelreVo.d(TAG, "Purchase reservation was successful: " + productDetails.getProductId());
            logAudit("RESERVE_PURCHASE", "Purchase reservation was successful.",
                    AuditInfo.newBuilder().setReservation(response).build());

            // RESERVED is reported only after the server accepted the reservation, and before the
            // reservation is returned to the caller.
            reportReserved(response);
            return response;
        } catch (IapException e) {
            VelreVo.e(TAG, "Failed to reserve purchase." + e);
            logAudit("RESERVE_PURCHASE", e, AuditInfo.newBuilder()
                    .setProductDetails(productDetails).build());
            throw e;
        }
    }

    /**
     * Performs a product purchase flow.
     *
     * @param activity          The activity to start the purchase flow.
     * @param productDetails    The details about the product
     * @param reservation       The purchase reservation information received from {@link #reserveProduct(IapProduct,
     *                          ProductDetails, String, String, Map)}
     * @param externalPaymentLinkUri    The external payment link URI
     * @param externalPaymentLaunchMode The external payment launch mode
     * @throws IapException if any error occurs
     */
    void launchPurchaseFlow(Activity activity, ProductDetails productDetails, IapReservation reservation,
                            String externalPaymentLinkUri, int externalPaymentLaunchMode) throws IapException {
        AuditInfo info = AuditInfo.newBuilder().setReservation(reservation).build();
        logAudit("LAUNCH_PURCHASE", "Launch purchase flow(" + productDetails.getProductId() + ").", info);

        // The sequence is read before the try block so that the failure path can still report it.
        String paymentSeq = reservation.getPaymentSeq();

        // Only JSON errors from building the transaction are turned into a PURCHASING fail report
        // here. An IapException from requireAccount or from launching the flow propagates without
        // any step report.
        try {
            // The developer payload carries the product type and payment sequence, so later steps
            // can read the paymentSeq back from the purchase receipt.
            ReservedTransaction transaction = TransactionFactory.createReservedTransactionBuilder(IapProfile.builder()
                            .setProductType(reservation.getProductType())
                            .setPaymentSequence(reservation.getPaymentSeq())
                            .build())
                    .setProductId(reservation.getProductId())
                    .setObfuscatedAccountId(requireAccount().getObfuscatedAccountId())
                    .build();

            client.launchPurchaseFlow(activity, productDetails, transaction, externalPaymentLinkUri, externalPaymentLaunchMode);

            // PURCHASING success is reported only after the launch call returns without throwing.
            reportPurchasingSuccess(paymentSeq);
        } catch (JSONException e) {
            IapException error = IapExceptions.newJsonParsingError(e);
            logAudit("LAUNCH_PURCHASE", error, info);
            reportPurchasingFail(paymentSeq);
            throw error;
        }
    }

    /**
     * Acknowledges the given purchase.
     *
     * @param purchase The purchase to be acknowledged
     * @throws IapException if any error occurs
     */
    void acknowledgePurchase(Purchase purchase) throws IapException {
        AuditInfo info = AuditInfo.newBuilder().setPurchase(purchase).build();
        try {
            // ACKNOWLEDGED success is reported only after the client call returns without
            // throwing. A failure is reported and then rethrown.
            client.acknowledgePurchase(purchase);
            VelreVo.d(TAG, "Purchase acknowledgement was successful: " + purchase.getProducts());
            logAudit("ACKNOWLEDGE_PURCHASE", "Purchase acknowledgement was successful.", info);
            reportAcknowledgedSuccess(purchase);
        } catch (IapException e) {
            VelreVo.e(TAG, "Failed to acknowledge purchase: " + e);
            logAudit("ACKNOWLEDGE_PURCHASE", e, info);
            reportAcknowledgedFail(purchase);
            throw e;
        }
    }

    /**
     * Verifies a new purchase.
     *
     * @param purchase The purchase to be verified
     * @param transaction The payload of a purchase transaction
     * @throws IapException if any error occurs
     */
    IapPurchase verifyPurchase(Purchase purchase, IapTransaction transaction) throws IapException {
        if (transaction instanceof ReservedTransaction) {
            return verifyReceiptPurchase(purchase, (ReservedTransaction) transaction);
        } else if (transaction instanceof UnreservedTransaction) {
            return verifyDeveloperPurchase(purchase, (UnreservedTransaction) transaction);
        } else {
            // Only the two transaction types above are handled. Anything else, including null,
            // fails with an unchecked exception rather than an IapException.
            throw new IllegalStateException("Transaction could not be processed.");
        }
    }

    /**
     * Verifies a new purchase.
     *
     * @param purchase The purchase to be verified
     * @param transaction The payload of a purchase transaction
     * @throws IapException if any error occurs
     */
    IapPurchase verifyReceiptPurchase(Purchase purchase, ReservedTransaction transaction) throws IapException {
        AuditInfo info = AuditInfo.newBuilder().setPurchase(purchase).build();
        try {
            IapPurchase response = client.verifyReservedPurchase(purchase, transaction.getProductId(),
                    transaction.getPaymentSeq());
            VelreVo.d(TAG, "Purchase verification was successful: " + purchase);
            logAudit("VERIFY_PURCHASE", "Purchase verification was successful.", info);
            // Receipt-based purchases pass null here so that reportStep reads the paymentSeq from
            // the purchase receipt. The developer-payload path instead uses the sequence returned
            // by the server.
            reportVerifiedSuccess(purchase, null);
            return response;
        } catch (IapException e) {
            VelreVo.e(TAG, "Failed to verify purchase: " + e);
            logAudit("VERIFY_PURCHASE", e, info);
            reportVerifiedFail(purchase);
            throw e;
        }
    }

    /**
     * Verifies a new purchase.
     *
     * @param purchase The purchase to be verified
     * @param transaction The payload of a purchase transaction
     * @throws IapException if any error occurs
     */
    IapPurchase verifyDeveloperPurchase(Purchase purchase, UnreservedTransaction transaction)
            throws IapException {
        // A failed verification on this path is audited and rethrown, but no VERIFIED step is
        // reported.
        AuditInfo info = AuditInfo.newBuilder().setPurchase(purchase).build();
        try {
            IapPurchase response = client.verifyUnreservedPurchase(purchase, transaction.getProductId(),
                    IapHelper.priceFloatValueOfMicros(transaction.getPriceAmountMicros()),
                    transaction.getPriceCurrencyCode(), transaction.getPurchaseToken());
            VelreVo.d(TAG, "Purchase verification was successful: " + purchase);
            logAudit("VERIFY_PURCHASE", "Purchase verification was successful.", info);
            // The developer-payload flow has no reservation in the receipt, so the paymentSeq
            // comes from the verification response. Passing null would make reportStep skip the
            // report.
            reportVerifiedSuccess(purchase, response.getPaymentSequence());
            return response;
        } catch (IapException e) {
            VelreVo.e(TAG, "Failed to verify purchase: " + e);
            logAudit("VERIFY_PURCHASE", e, info);
            throw e;
        }
    }

    /**
     * Changes a purchase status.
     *
     * @param purchase The purchase to be changed
     * @throws IapException if any error occurs
     */
    void changePurchaseStatus(IapPurchase purchase) throws IapException {
        AuditInfo info = AuditInfo.newBuilder().setIapPurchase(purchase).build();

        // The purchase is marked as VERIFY_COMPLETED using its purchase number and access token.
        ChangeStatusParams params = ChangeStatusParams.builder()
                .purchaseNo(purchase.getPaymentSequence())
                .purchaseToken(purchase.getAccessToken())
                .status(ChangeStatusParams.PurchaseStatus.VERIFY_COMPLETED)
                .build();

        // The sequence comes from the server-side purchase record, not from the store receipt.
        String paymentSeq = purchase.getPaymentSequence();

        try {
            client.consumePurchase(params);
            VelreVo.d(TAG, "Purchase status changing was successful: " + purchase.getProductId());
            logAudit("CHANGE_PURCHASE_STATUS", "Purchase status changing was successful.", info);
            reportStatusChangedSuccess(paymentSeq);
        } catch (IapException e) {
            VelreVo.e(TAG, "Failed to change purchase status: " + e);
            logAudit("CHANGE_PURCHASE_STATUS", e, info);
            reportStatusChangedFail(paymentSeq);
            // A failure whose result code is 104 is still logged and reported as a STATUS_CHANGED
            // fail, but it is not rethrown. The caller then carries on as if the status change had
            // succeeded. Every other code propagates.
            if (e.getResult().getCode() != IapResult.PURCHASE_ALREADY_CONSUMED) {
                throw e;
            }
        }
    }

    /**
     * Consumes the given purchase.
     *
     * @param purchase   The purchase to be consumed
     * @param paymentSeq The payment sequence
     * @throws IapException if any error occurs
     */
    void consumePurchase(Purchase purchase, String paymentSeq) throws IapException {
        AuditInfo info = AuditInfo.newBuilder().setPurchase(purchase).build();
        try {
            // CONSUMED success is reported only after the client call returns without throwing. A
            // failure is reported and then rethrown.
            client.consumePurchase(purchase);
            VelreVo.d(TAG, "Purchase consumption was successful: " + purchase.getProducts());
            logAudit("CONSUME_PURCHASE", "Purchase consumption was successful.", info);
            reportConsumedSuccess(purchase, paymentSeq);
        } catch (IapException e) {
            VelreVo.e(TAG, "Failed to consume purchase: " + e);
            logAudit("CONSUME_PURCHASE", e, info);
            reportConsumedFail(purchase, paymentSeq);
            throw e;
        }
    }

    /**
     * Queries activated product purchases.
     *
     * @param queryAllStores Whether to query purchases of all stores.
     * @return The list of activated purchases.
     * @throws IapException if any error occurs
     */
    List<IapPurchase> queryActivatedPurchases(boolean queryAllStores) throws IapException {
        String userId = requireUserId();

        QueryActivatedPurchasesParams params = new QueryActivatedPurchasesParams.Builder()
                .setUserId(userId)
                .setQueryAllStores(queryAllStores)
                .build();

        try {
            // queryAllStores is passed through unchanged.
            return client.queryActivatedPurchases(params);
        } catch (IapException e) {
            VelreVo.e(TAG, "Failed to query activated purchases: " + e);
            logAuditError("QUERY_ACTIVATED_PURCHASES", e);
            throw e;
        }
    }

    /**
     * Reports the reserved step.
     *
     * @param reservation The purchase reservation information to be reported
     */
    void reportReserved(IapReservation reservation) {
        // The sequence is taken from the reservation returned by the server.
        reportStepWithoutPurchase(reservation.getPaymentSeq(), "SDK", "RESERVED", "success");
    }

    private void logStepChange(String stepCode, String status, String paymentSeq, Purchase purchase) {
        StringBuilder builder = new StringBuilder();
        builder.append("[StepCode Changed] ").append(formatStepCode(stepCode, status))
                .append(" (paymentSeq=").append(TextUtils.isEmpty(paymentSeq) ? "none" : paymentSeq);
        if (purchase != null) {
            builder.append(", productId=").append(purchase.getProducts());
        }
        builder.append(", task=").append(getTaskName()).append(")");

        VelreVo.d(STEP_TAG, builder.toString());
    }

    /**
     * With a purchase, the audit entry also carries the purchase details. Without one, only the
     * message is recorded.
     */
    private void logStepSkipped(String stepCode, String status, Purchase purchase, String reason) {
        String stepText = formatStepCode(stepCode, status);
        VelreVo.d(STEP_TAG, "[StepCode Changed][Server Report] " + stepText + " - report skipped (" + reason + ")");
        String auditMessage = "Skipped reporting the purchase step.(" + stepText + ", " + reason + ")";
        if (purchase != null) {
            logAudit("LOG_PURCHASE_EVENT", auditMessage,
                    AuditInfo.newBuilder().setPurchase(purchase).build());
        } else {
            logAudit("LOG_PURCHASE_EVENT", auditMessage);
        }
    }

    /**
     * Logs the purchase event if the paymentSeq is given.
     * When paymentSeq is not given, it reads it from the receipt string of purchase.
     *
     * @param purchase   The purchase to read from the transaction string
     * @param paymentSeq The paymentSeq of the purchase
     * @param source     The source of the state: "STORE", "SDK".
     * @param stepCode   The code of the state defined by step
     * @param status     The purchase status defined by step: "pending", "fail", "success".
     */
    void reportStep(Purchase purchase, String paymentSeq, String source, String stepCode, String status) {
        // An empty or null paymentSeq is not reported as is. The step falls back to reading the
        // sequence from the receipt. A non-empty value is sent directly and skips that lookup.
        if (TextUtils.isEmpty(paymentSeq)) {
            reportStep(purchase, source, stepCode, status);
        } else {
            logStepChange(stepCode, status, paymentSeq, purchase);
            // On this branch the purchase must not be null, because its original JSON is sent as
            // the receipt.
            sendPurchaseEvent(paymentSeq, source, stepCode, status, purchase.getOriginalJson());
        }
    }

    /**
     * Logs the purchase event.
     *
     * @param purchase The purchase to read from the transaction string
     * @param source   The source of the state: "STORE", "SDK".
     * @param stepCode The code of the state defined by step
     * @param status   The purchase status defined by step: "pending", "fail", "success".
     */
    void reportStep(Purchase purchase, String source, String stepCode, String status) {
        // A purchase without reservation data has no paymentSeq to report under. The step is still
        // logged locally, then the server report is skipped and audited.
        if (IapProductHelper.isMissingReservation(purchase)) {
            logStepChange(stepCode, status, null, purchase);
            // The skip reason tells this case apart from a receipt that exists but could not be
            // parsed.
            logStepSkipped(stepCode, status, purchase, "empty paymentSeq, no reservation info in the receipt");
            return;
        }

        String paymentSeq;
        try {
            paymentSeq = readPaymentSeq(purchase);
        } catch (IapException e) {
            String auditMessage = "Failed to log purchase event." + "(" + stepCode + ", " + status + ")";
            // The step change is logged with a "none" sequence before the skip, so the local step
            // trail stays complete even when nothing is sent.
            logStepChange(stepCode, status, null, purchase);
            logStepSkipped(stepCode, status, purchase, "empty paymentSeq, failed to read it from the receipt");
            VelreVo.e(TAG, auditMessage + ": " + e);
            // The exception is recorded in the audit log, and the step is dropped without
            // rethrowing.
            logAudit("LOG_PURCHASE_EVENT", auditMessage, e);
            return;
        }

        // The sequence read from the receipt is used both for the local log and for the server
        // report.
        logStepChange(stepCode, status, paymentSeq, purchase);
        sendPurchaseEvent(paymentSeq, source, stepCode, status, purchase.getOriginalJson());
    }

    /**
     * Logs the purchase event.
     *
     * @param paymentSeq The paymentSeq of the purchase
     * @param source     The source of the state: "STORE", "SDK".
     * @param stepCode   The code of the state defined by step
     * @param status     The purchase status defined by step: "pending", "fail", "success".
     */
    void reportStepWithoutPurchase(String paymentSeq, String source, String stepCode, String status) {
        // No purchase is available here, so the event is sent without a receipt.
        logStepChange(stepCode, status, paymentSeq, null);
        sendPurchaseEvent(paymentSeq, source, stepCode, status, null);
    }

    /**
     * Logs the purchase event.
     *
     * @param paymentSeq The paymentSeq of the purchase
     * @param source     The source of the state: "STORE", "SDK".
     * @param stepCode   The code of the state defined by step
     * @param status     The purchase status defined by step: "pending", "fail", "success".
     * @param receipt    The original json string of the purchase
     */
    void sendPurchaseEvent(String paymentSeq, String source, String stepCode, String status, String receipt) {
        // An empty paymentSeq never reaches the server. The skip is only logged, and this method
        // never throws.
        if (TextUtils.isEmpty(paymentSeq)) {
            logStepSkipped(stepCode, status, null, "empty paymentSeq");
            return;
        }

        // The message records the source and the step code. The status is sent as its own field.
        String message = String.format("[%s] Updated purchase transaction state %s", source, stepCode);

        PurchaseEventParams params = PurchaseEventParams.newBuilder()
                .setStoreCode("GG")
                .setCategory("CLIENT")
                .setPaymentSeq(paymentSeq)
                .setStepCode(stepCode)
                .setStatus(status)
                .setMessage(message)
                .setReceipt(receipt)
                .setOccurredTime(System.currentTimeMillis())
                .build();

        String stepText = "[StepCode Changed][Server Report] " + formatStepCode(stepCode, status);

        VelreVo.d(STEP_TAG, stepText + " - report started (paymentSeq=" + paymentSeq + ")");
        // elapsedRealtime is monotonic, so the measured duration is not skewed if the user changes
        // the system clock during the request.
        long initialTime = SystemClock.elapsedRealtime();
        // Reporting is best effort. A failed event is logged and audited but swallowed, so a
        // purchase flow is never aborted by a reporting error.
        try {
            client.sendPurchaseEvent(params);
            VelreVo.d(STEP_TAG, stepText + " - report succeeded (" +
                    (SystemClock.elapsedRealtime() - initialTime) + " ms)");
        } catch (IapException e) {
            VelreVo.w(STEP_TAG, stepText + " - report failed (" +
                    (SystemClock.elapsedRealtime() - initialTime) + " ms, " + e + ")");
            String auditMessage = "Failed to log purchase event." +
                    "(" + paymentSeq + ", " + stepCode + ", " + status + ")";
            VelreVo.e(TAG, auditMessage + ": " + e);
            logAudit("LOG_PURCHASE_EVENT", auditMessage, e);
        }
    }

    IapProductDetails toProductDetails(IapProduct product, ProductDetails productDetails) throws IapException {
        // Product details with a price of zero or less in micros are rejected as
        // SERVICE_UNAVAILABLE. This happens before any conversion, so no reservation or display
        // details are ever built from a missing or non-positive price.
        if (IapProductHelper.getPriceAmountMicros(productDetails) <= 0L) {
            throw IapExceptions.SERVICE_UNAVAILABLE;
        }

        return IapProductHelper.toIapProductDetails(product, productDetails);
    }

    class LegacyReprocessTaskFactory {
        IapTask<List<IapPurchaseResult>> create() {
            // The new task shares this task's client and account. It is an inner class, so it
            // needs an enclosing task instance.
            return new LegacyPurchasesReprocessTask(client, "REPROCESS_LEGACY_PURCHASES", account);
        }
    }

    /**
     * Waits until the audit entries logged so far have been written.
     */
    void flushAudit() {
        auditLogger.flush();
    }

    void logAudit(String message, String description) {
        auditLogger.log(taskName, message, description, account);
    }

    void logAudit(String message, String description, AuditInfo info) {
        auditLogger.log(taskName, message, description, account, info);
    }

    private void logAuditError(String message, IapException e) {
        // A null exception message becomes an empty description, so the audit entry always has a
        // description.
        auditLogger.log(taskName, message, TextUtil.emptyStringIfNull(e.getMessage()), account, e);
    }

    void logAudit(String message, String description, IapException e) {
        auditLogger.log(taskName, message, description, account, e);
    }

    void logAudit(String message, IapException e, AuditInfo info) {
        // A null exception message becomes an empty description here as well.
        auditLogger.log(taskName, message, TextUtil.emptyStringIfNull(e.getMessage()), account, e, info);
    }
}
