/*
 * Implements the v3 billing client over signed HTTP requests: each blocking method builds a
 * request object, logs it, runs it through the inherited executeRequest, turns a failed response
 * into a MobillException carrying any trace error, and unwraps the result. Each callback variant
 * submits its blocking twin to one single-thread executor and reports a MobillResult plus the
 * payload. Configuration is fixed at construction, while the base URL is resolved from the service
 * zone for each request. URL and JSON errors become developer-error exceptions.
 */
package com.cynovio.android.iap.mobill;

import androidx.annotation.NonNull;

import com.cynovio.android.ServiceZone;
import com.cynovio.android.iap.core.BuildConfig;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

class MobillClientV3Impl extends AbstractMobillClientV3 {
    private static final String TAG = "MobillClient";

    /**
     * Passed to every request object built here, which sends it as a header and uses it when
     * signing.
     */
    private final String appKey;
    /**
     * Used in this class only to check the app id that the product list reports.
     */
    private final String appId;
    /**
     * Passed to every request except the change-status and purchase-event ones.
     */
    private final String storeCode;
    private final ServiceZone serviceZone;

    /**
     * One worker thread: async calls run one at a time in submission order, and every callback is
     * invoked on that thread, not the caller's.
     */
    private final ExecutorService executor;

    /**
     * Argument order is appKey, storeCode, appId, which differs from the field order; swapping the
     * two strings still compiles.
     */
    MobillClientV3Impl(@NonNull String appKey, @NonNull String storeCode, @NonNull String appId, @NonNull ServiceZone serviceZone) {
        this.appKey = appKey;
        this.appId = appId;
        this.storeCode = storeCode;
        this.serviceZone = serviceZone;
        this.executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public URL getUrl() throws MalformedURLException {
        return MobillUrls.resolveUrl(serviceZone);
    }

    @Override
    public MobillReservation reserve(@NonNull ReservationParams params) throws MobillException {
        try {
            MobillRequestPost request = new ReservationRequest(getUrl(), appKey, storeCode, params);
            // The JSON text is built before MobillLog.d is called, whatever the log does with it;
            // toJsonString returns null on JSONException, which concatenates as the text null.
            MobillLog.d(TAG, "Request to reserve purchase: " + request.toJsonString(2));
            ReservationResponseV3 response = executeRequest(request, ReservationResponseV3.class);
            MobillLog.d(TAG, "Response to reserve purchase: " + response.toJsonString(2));

            // isFailure covers errors the server reports in a readable body; when a trace error is
            // present its code and message are passed along with the main code and message.
            if (response.isFailure()) {
                MobillTraceException traceException = null;
                if (response.hasTraceError()) {
                    traceException = new MobillTraceException(response.getTraceErrorCode(), response.getTraceErrorMessage());
                }
                throw new MobillException(response.getCode(), response.getMessage(), traceException);
            }
            // getReservation reads the result object and can throw JSONException, which is handled
            // below like any other parse error.
            return response.getReservation();
        } catch (MalformedURLException e) {
            throw MobillExceptions.newDeveloperError(e.toString(), e);
        } catch (JSONException e) {
            throw MobillExceptions.newDeveloperError(e.toString(), e);
        }
    }

    @Override
    public void reserve(@NonNull final ReservationParams params, @NonNull final ReservationCallback callback) {
        // Returns at once; the blocking reserve runs on the executor thread.
        runAsync(new Runnable() {
            @Override
            public void run() {
                // Starts as the success result for this operation and is replaced by the
                // exception's result on failure, in which case reservation stays null. Only
                // MobillException is caught, so any other exception ends the task without calling
                // the callback.
                MobillResult result = MobillResults.RESERVE_PURCHASE;
                MobillReservation reservation = null;
                try {
                    reservation = reserve(params);
                } catch (MobillException e) {
                    result = e.getResult();
                }
                callback.onResult(result, reservation);
            }
        });
    }

    @Override
    public String getStoreCode() {
        return storeCode;
    }

    @Override
    public ServiceZone getServiceZone() {
        return serviceZone;
    }

    @Override
    public String getAppKey() {
        return appKey;
    }

    @Override
    public String getAppId() {
        return appId;
    }

    @Override
    public List<MobillProduct> queryProducts(@NonNull ProductListParams params) throws MobillException {
        try {
            // Product listing is a GET request that carries the store code.
            MobillRequestGet request = new ProductListRequest(getUrl(), appKey, storeCode, params);
            MobillLog.d(TAG, "Request to query products: " + request.toJsonString(2));
            QueryProductsResponseV3 response = executeRequest(request, QueryProductsResponseV3.class);
            MobillLog.d(TAG, "Response to query products: " + response.toJsonString(2));

            if (response.isFailure()) {
                MobillTraceException traceException = null;
                if (response.hasTraceError()) {
                    traceException = new MobillTraceException(response.getTraceErrorCode(), response.getTraceErrorMessage());
                }
                throw new MobillException(response.getCode(), response.getMessage(), traceException);
            }

            MobillProducts productList = response.getProductList();
            // A response the server marks successful still fails if its market app id differs from
            // the configured one, compared case-insensitively: a configured com.a.b matches a
            // reported COM.A.B. A null market id counts as a mismatch, since
            // equalsIgnoreCase(null) is false.
            if (!appId.equalsIgnoreCase(productList.getMarketAppId())) {
                throw MobillExceptions.APP_ID_MISMATCH;
            }

            return productList.getProducts();
        } catch (MalformedURLException e) {
            throw MobillExceptions.newDeveloperError(e.toString(), e);
        } catch (JSONException e) {
            throw MobillExceptions.newDeveloperError(e.toString(), e);
        }
    }

    @Override
    public void queryProducts(@NonNull final ProductListParams params, @NonNull final ProductListCallback callback) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                // Same pattern as reserve: the product list stays null whenever the result comes
                // from an exception.
                MobillResult result = MobillResults.QUERY_PRODUCTS;
                List<MobillProduct> products = null;
                try {
                    products = queryProducts(params);
                } catch (MobillException e) {
                    result = e.getResult();
                }
                callback.onResult(result, products);
            }
        });
    }

    @Override
    public MobillPurchase verifyReservedPurchase(@NonNull ReservedVerificationParams params) throws MobillException {
        try {
            // For a purchase that went through reserve; the unreserved variant below differs only
            // in its request and params classes and shares VerificationResponseV3.
            MobillRequestPost request = new ReservedVerificationRequest(getUrl(), appKey, storeCode, params);
            MobillLog.d(TAG, "Request to Verify purchase: " + request.toJsonString(2));
            VerificationResponseV3 response = executeRequest(request, VerificationResponseV3.class);
            MobillLog.d(TAG, "Response to verify purchase: " + response.toJsonString(2));

            if (response.isFailure()) {
                MobillTraceException traceException = null;
                if (response.hasTraceError()) {
                    traceException = new MobillTraceException(response.getTraceErrorCode(), response.getTraceErrorMessage());
                }
                throw new MobillException(response.getCode(), response.getMessage(), traceException);
            }

            return response.getPurchase();
        } catch (MalformedURLException e) {
            throw MobillExceptions.newDeveloperError(e.toString(), e);
        } catch (JSONException e) {
            throw MobillExceptions.newDeveloperError(e.toString(), e);
        }
    }

    @Override
    public void verifyReservedPurchase(@NonNull final ReservedVerificationParams params, @NonNull final VerificationCallback callback) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                // Both verification paths report success as VERIFY_PURCHASE, so the callback
                // cannot tell them apart from the result alone.
                MobillResult result = MobillResults.VERIFY_PURCHASE;
                MobillPurchase purchase = null;
                try {
                    purchase = verifyReservedPurchase(params);
                } catch (MobillException e) {
                    result = e.getResult();
                }
                callback.onResult(result, purchase);
            }
        });
    }

    @Override
    public MobillPurchase verifyUnreservedPurchase(@NonNull UnreservedVerificationParams params) throws MobillException {
        try {
            MobillRequestPost request = new UnreservedVerificationRequest(getUrl(), appKey, storeCode, params);
            MobillLog.d(TAG, "Request to verify purchase: " + request.toJsonString(2));
            VerificationResponseV3 response = executeRequest(request, VerificationResponseV3.class);
            MobillLog.d(TAG, "Response to verify purchase: " + response.toJsonString(2));

            if (response.isFailure()) {
                MobillTraceException traceException = null;
                if (response.hasTraceError()) {
                    traceException = new MobillTraceException(response.getTraceErrorCode(), response.getTraceErrorMessage());
                }

                throw new MobillException(response.getCode(), response.getMessage(), traceException);
            }

            return response.getPurchase();
        } catch (MalformedURLException e) {
            throw MobillExceptions.newDeveloperError(e.toString(), e);
        } catch (JSONException e) {
            throw MobillExceptions.newDeveloperError(e.toString(), e);
        }
    }

    @Override
    public void verifyUnreservedPurchase(@NonNull final UnreservedVerificationParams params, @NonNull final VerificationCallback callback) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                MobillResult result = MobillResults.VERIFY_PURCHASE;
                MobillPurchase purchase = null;
                try {
                    purchase = verifyUnreservedPurchase(params);
                } catch (MobillException e) {
                    result = e.getResult();
                }
                callback.onResult(result, purchase);
            }
        });
    }

    @Override
    public List<MobillPurchase> queryConsumablePurchases(@NonNull QueryConsumablePurchasesParams params) throws MobillException {
        try {
            // Consumable purchases are queried with POST, not GET, and carry the store code.
            MobillRequestPost request = new ConsumablePurchasesRequest(getUrl(), appKey, storeCode, params);
            MobillLog.d(TAG, "Request to query consumable purchases: " + request.toJsonString(2));
            QueryConsumablePurchasesResponseV3 response = executeRequest(request, QueryConsumablePurchasesResponseV3.class);
            MobillLog.d(TAG, "Response to query consumable purchases: " + response.toJsonString(2));

            if (response.isFailure()) {
                MobillTraceException traceException = null;
                if (response.hasTraceError()) {
                    traceException = new MobillTraceException(response.getTraceErrorCode(), response.getTraceErrorMessage());
                }

                throw new MobillException(response.getCode(), response.getMessage(), traceException);
            }

            return response.getPurchases();
        } catch (MalformedURLException e) {
            throw MobillExceptions.newDeveloperError(e.toString(), e);
        } catch (JSONException e) {
            throw MobillExceptions.newDeveloperError(e.toString(), e);
        }
    }

    @Override
    public void queryConsumablePurchases(@NonNull final QueryConsumablePurchasesParams params, @NonNull final ConsumablePurchasesCallback callback) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                MobillResult result = MobillResults.QUERY_CONSUMABLE_PURCHASES;
                List<MobillPurchase> purchases = null;
                try {
                    purchases = queryConsumablePurchases(params);
                } catch (MobillException e) {
                    result = e.getResult();
                }
                callback.onResult(result, purchases);
            }
        });
    }

    @Override
    public List<MobillPurchase> querySubscriptions(@NonNull SubscriptionListParams params) throws MobillException {
        try {
            // Also a POST; subscriptions come back as the same MobillPurchase list type as
            // consumables.
            MobillRequestPost request = new SubscriptionListRequest(getUrl(), appKey, storeCode, params);
            MobillLog.d(TAG, "Request to query subscriptions: " + request.toJsonString(2));
            QuerySubscriptionsResponseV3 response = executeRequest(request, QuerySubscriptionsResponseV3.class);
            MobillLog.d(TAG, "Response to query subscriptions: " + response.toJsonString(2));

            if (response.isFailure()) {
                MobillTraceException traceException = null;
                if (response.hasTraceError()) {
                    traceException = new MobillTraceException(response.getTraceErrorCode(), response.getTraceErrorMessage());
                }

                throw new MobillException(response.getCode(), response.getMessage(), traceException);
            }

            return response.getPurchases();
        } catch (MalformedURLException e) {
            throw MobillExceptions.newDeveloperError(e.toString(), e);
        } catch (JSONException e) {
            throw MobillExceptions.newDeveloperError(e.toString(), e);
        }
    }

    @Override
    public void querySubscriptions(@NonNull final SubscriptionListParams params, @NonNull final ConsumablePurchasesCallback callback) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                MobillResult result = MobillResults.QUERY_SUBSCRIPTIONS;
                List<MobillPurchase> purchases = null;
                try {
                    purchases = querySubscriptions(params);
                } catch (MobillException e) {
                    result = e.getResult();
                }
                callback.onResult(result, purchases);
            }
        });
    }

    @Override
    public List<MobillPurchase> querySubscriptionsStatus(@NonNull QuerySubscriptionsStatusParams params) throws MobillException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void querySubscriptionsStatus(@NonNull QuerySubscriptionsStatusParams params, @NonNull SubscriptionsStatusCallback callback) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void changeStatus(@NonNull ChangeStatusParams params) throws MobillException {
        try {
            // Unlike the query and verification requests, this one takes no store code.
            MobillRequestPost request = new ChangeStatusRequest(getUrl(), appKey, params);
            MobillLog.d(TAG, "Request to change purchase status: " + request.toJsonString(2));
            // Typed as the base MobillResponse because only the success check is needed; nothing
            // is returned on success.
            MobillResponse response = executeRequest(request, ChangeStatusResponseV3.class);
            MobillLog.d(TAG, "Response to change purchase status: " + response.toJsonString(2));

            if (response.isFailure()) {
                MobillTraceException traceException = null;
                if (response.hasTraceError()) {
                    traceException = new MobillTraceException(response.getTraceErrorCode(), response.getTraceErrorMessage());
                }

                throw new MobillException(response.getCode(), response.getMessage(), traceException);
            }
        } catch (MalformedURLException e) {
            throw MobillExceptions.newDeveloperError(e.toString(), e);
        } catch (JSONException e) {
            throw MobillExceptions.newDeveloperError(e.toString(), e);
        }
    }

    @Override
    public void changeStatus(@NonNull final ChangeStatusParams params, @NonNull final ResultCallback callback) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                // The callback receives only a result, with no payload; CHANGE_PURCHASE_STATUS
                // signals success.
                MobillResult result = MobillResults.CHANGE_PURCHASE_STATUS;
                try {
                    changeStatus(params);
                } catch (MobillException e) {
                    result = e.getResult();
                }
                callback.onResult(result);
            }
        });
    }

    @Override
    public void logPurchaseEvent(@NonNull PurchaseEventParams params) throws MobillException {
        try {
            // Also sent without the store code; the response class adds nothing to MobillResponse.
            MobillRequestPost request = new PurchaseEventRequest(getUrl(), appKey, params);
            MobillLog.d(TAG, "Request to log purchase event: " + request.toJsonString(2));
            MobillResponse response = executeRequest(request, PurchaseEventResponseV3.class);
            MobillLog.d(TAG, "Response to log purchase event: " + response.toJsonString(2));

            if (response.isFailure()) {
                MobillTraceException traceException = null;
                if (response.hasTraceError()) {
                    traceException = new MobillTraceException(response.getTraceErrorCode(), response.getTraceErrorMessage());
                }

                throw new MobillException(response.getCode(), response.getMessage(), traceException);
            }
        } catch (MalformedURLException e) {
            throw MobillExceptions.newDeveloperError(e.toString(), e);
        } catch (JSONException e) {
            throw MobillExceptions.newDeveloperError(e.toString(), e);
        }
    }

    @Override
    public void logPurchaseEvent(@NonNull final PurchaseEventParams event, @NonNull final ResultCallback listener) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                // LOG_PURCHASE_EVENT is reported unless logPurchaseEvent throws a MobillException.
                MobillResult result = MobillResults.LOG_PURCHASE_EVENT;
                try {
                    logPurchaseEvent(event);
                } catch (MobillException e) {
                    result = e.getResult();
                }
                listener.onResult(result);
            }
        });
    }

    /**
     * The user's purchases in this store: the active subscriptions, then the consumable
     * purchases, as the params include them. Either query failing fails the whole call.
     */
    @Override
    public List<MobillPurchase> queryUserPurchases(@NonNull UserPurchasesParams params) throws MobillException {
        // Results are appended, so subscriptions come before consumables; with both flags false
        // the returned list is empty. Only the user id is carried into the sub-queries.
        List<MobillPurchase> purchases = new ArrayList<>();
        if (params.includeSubscriptions()) {
            purchases.addAll(querySubscriptions(new SubscriptionListParams.Builder()
                    .setUserId(params.getUserId())
                    .build()));
        }
        if (params.includeConsumables()) {
            purchases.addAll(queryConsumablePurchases(new QueryConsumablePurchasesParams.Builder()
                    .setUserId(params.getUserId())
                    .build()));
        }
        return purchases;
    }

    @Override
    public void queryUserPurchases(@NonNull final UserPurchasesParams params, @NonNull final ConsumablePurchasesCallback callback) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                MobillResult result = MobillResults.QUERY_USER_PURCHASES;
                List<MobillPurchase> purchases = null;
                try {
                    purchases = queryUserPurchases(params);
                } catch (MobillException e) {
                    result = e.getResult();
                }
                callback.onResult(result, purchases);
            }
        });
    }

    @Override
    public String getSdkVersion() {
        // The version name comes from the core module's generated BuildConfig, not the app's.
        return BuildConfig.VERSION_NAME;
    }

    /**
     * No accelerated base URL is configured, so requests keep going to the zone's (or the forced)
     * URL; the choice is only logged.
     */
    @Override
    public void setEnabledAccelerationDomain(boolean enabled) {
        MobillLog.d(TAG, "Acceleration domain " + (enabled ? "enabled" : "disabled")
                + ": no accelerated URL is configured, the service zone URL is kept.");
    }

    /**
     * Every callback variant goes through here, so a slow request delays each one queued behind
     * it.
     */
    void runAsync(Runnable runnable) {
        executor.execute(runnable);
    }

}
