/*
 * Turns OneStore task calls and results into audit entries written through an IapLogger under one
 * tag. Every log and logError overload funnels into write, using DEBUG or ERROR, and write merges
 * several parameter maps into one. The maps are built by static helpers that flatten reservations,
 * purchases, purchase data, products and exceptions into keys, or serialize lists to JSON strings.
 * Because the maps are merged with put and putAll in a fixed order, a key set later replaces the
 * same key set earlier. JSON failures do not propagate; the exception message is stored as the
 * value.
 */
package com.cynovio.android.iap.onestore.audit;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.gaa.sdk.iap.PurchaseData;
import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.IapProduct;
import com.cynovio.android.iap.IapProductDetails;
import com.cynovio.android.iap.IapPurchase;
import com.cynovio.android.iap.IapReservation;
import com.cynovio.android.iap.IapResult;
import com.cynovio.android.iap.IapSubscriptionStatus;
import com.cynovio.android.iap.mobill.MobillException;
import com.cynovio.android.iap.mobill.MobillResult;
import com.cynovio.android.iap.onestore.OneStoreApi;
import com.cynovio.android.iap.onestore.billing.BillingException;
import com.cynovio.android.logger.LogLevel;
import com.cynovio.android.util.TextUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import velrevo.IapLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * OneStore 작업의 호출 및 결과 로그
 *
 * @hide
 */
final class AuditLoggerImpl extends AuditLogger {

    /**
     * Every entry is written with this tag.
     */
    private static final String TAG = "cynovio-iap";

    private final IapLogger logWriter;

    /**
     * Read on every write to supply the common app key, service zone, store code and billing
     * version.
     */
    private final OneStoreApi billing;

    AuditLoggerImpl(OneStoreApi billing) {
        // The IapLogger comes from the billing context. The second constructor lets a caller
        // supply the writer.
        this(IapLogger.getInstance(billing.getContext()), billing);
    }

    AuditLoggerImpl(IapLogger logWriter, OneStoreApi billing) {
        this.logWriter = logWriter;
        this.billing = billing;
    }

    // 공통 param 들을 만들어낸다.
    static Map<String, Object> commonParams(OneStoreApi billing) {
        Map<String, Object> params = new HashMap<>();

        params.put("appKey", billing.getAppKey());
        // Stored by enum constant name, not the zone object itself.
        params.put("serviceZone", billing.getServiceZone().name());
        params.put("storeCode", billing.getStoreCode());
        params.put(OneStoreAuditFields.BILLING_API_VERSION, billing.getBillingVersion());

        return params;
    }

    /**
     * A null list gives null so the caller omits the key, an empty list gives "[]", and putOpt
     * leaves out null fields of each purchase; a JSONException yields its message as the value.
     */
    static String purchasesJson(List<IapPurchase> purchases) {
        if (purchases != null) {
            try {
                JSONArray purchasesJson = new JSONArray();
                for (IapPurchase purchase : purchases) {
                    JSONObject purchaseJson = new JSONObject()
                            .putOpt("productId", purchase.getProductId())
                            .putOpt("paymentId", purchase.getPaymentId())
                            .putOpt("originalPaymentId", purchase.getOriginalPaymentId());

                    purchasesJson.put(purchaseJson);
                }

                return purchasesJson.toString();
            } catch (JSONException e) {
                return e.getMessage();
            }
        } else {
            return null;
        }
    }

    /**
     * Same shape as purchasesJson, with status code and description per entry.
     */
    static String subscriptionStatusesJson(List<IapSubscriptionStatus> subscriptionStatuses) {
        if (subscriptionStatuses != null) {
            try {
                JSONArray subscriptionsStatusJsonArray = new JSONArray();
                for (IapSubscriptionStatus status : subscriptionStatuses) {
                    JSONObject statusJson = new JSONObject()
                            .putOpt("productId", status.getProductId())
                            .putOpt("paymentId", status.getPaymentId())
                            .putOpt("statusCode", status.getStatusCode())
                            .putOpt("statusDescription", status.getStatusDescription());

                    subscriptionsStatusJsonArray.put(statusJson);
                }

                return subscriptionsStatusJsonArray.toString();
            } catch (JSONException e) {
                return e.getMessage();
            }
        } else {
            return null;
        }
    }

    @Override
    public void log(String task, String action, String message, String userId) {
        // No payload, so only the error, user, action, task and common keys are written.
        log(task, action, message, userId, null);
    }

    @Override
    public void log(String task, String action, String message, String userId, AuditInfo payload) {
        write(LogLevel.DEBUG, task, action, message, userId, null, payload);
    }

    @Override
    public void logError(String task, String action, String message, String userId, IapException error) {
        logError(task, action, message, userId, error, null);
    }

    @Override
    public void logError(String task, String action, String message, String userId, IapException error, AuditInfo payload) {
        write(LogLevel.ERROR, task, action, message, userId, error, payload);
    }


    //
    // 로그 작성 시에 사용하는 파라미터들 만들기.
    //

    private void write(LogLevel level, String task, String action, String message, String userId, IapException error, AuditInfo payload) {
        // Merge order decides conflicts: payload keys first, then the error argument, user ID,
        // action and task, then common billing keys. For example, a payload exception and the
        // error argument both set errorCode, and the argument's value wins; the payload can never
        // override task, action or common keys.
        Map<String, Object> params = new HashMap<>(payloadParams(payload));
        params.putAll(exceptionParams(error));
        params.putAll(userParams(userId));

        params.put("action", action);
        params.put("task", task);
        params.putAll(commonParams(billing));

        // The message argument is written as the log message.
        logWriter.log(TAG, level, message, params);
    }

    static Map<String, Object> productParams(IapProduct product) {
        Map<String, Object> params = new HashMap<>();

        if (product != null) {
            params.put("productType", product.getProductType());
            params.put("productID", product.getProductId());
            params.put("productSeq", product.getProductSequence());
            params.put("productActivated", product.isActivated());
        }

        return params;
    }

    static Map<String, Object> userParams(String userId) {
        Map<String, Object> params = new HashMap<>();
        // A null ID becomes "" so the userID key is always present.
        params.put("userID", TextUtil.emptyStringIfNull(userId));
        return params;
    }

    /**
     * Returns an empty map for null. source comes from the result's cause: null or an unknown type
     * gives "SDK", a MobillException gives "MOBILL" and a BillingException gives "ONESTORE", the
     * last two adding detailErrorCode and detailErrorMessage from their own result objects.
     */
    static Map<String, Object> exceptionParams(IapException exception) {
        Map<String, Object> params = new HashMap<>();

        if (exception != null) {
            IapResult result = exception.getResult();
            params.put("errorCode", result.getCode());
            params.put("errorMessage", result.getMessage());
            // The full stack trace of the exception is kept as a string.
            params.put("txtStackTrace", Log.getStackTraceString(exception));

            final String source;
            Throwable cause = result.getCause();
            if (cause == null) {
                source = "SDK";
            } else {
                if (cause instanceof MobillException) {
                    source = "MOBILL";
                    MobillResult mobillResult = ((MobillException) cause).getResult();
                    params.put("detailErrorCode", mobillResult.getCode());
                    params.put("detailErrorMessage", TextUtil.emptyStringIfNull(mobillResult.getMessage()));
                } else if (cause instanceof BillingException) {
                    source = "ONESTORE";
                    com.gaa.sdk.iap.IapResult onestoreResult = ((BillingException) cause).getResult();
                    params.put("detailErrorCode", onestoreResult.getResponseCode());
                    params.put("detailErrorMessage", TextUtil.emptyStringIfNull(onestoreResult.getMessage()));
                } else {
                    source = "SDK";
                }
            }

            params.put("source", source);
        }

        return params;
    }

    /**
     * Null gives null so the key is omitted; each product goes through productJson.
     */
    static String productsJson(List<IapProduct> products) {
        if (products != null) {
            try {
                JSONArray productsJson = new JSONArray();
                for (IapProduct product : products) {
                    productsJson.put(productJson(product));
                }

                return productsJson.toString();
            } catch (JSONException e) {
                return e.getMessage();
            }
        } else {
            return null;
        }
    }

    /**
     * Later maps replace shared keys: productType and productID from the product override those
     * from purchase data, purchase and reservation, and an explicit productId overrides them all.
     */
    private static Map<String, Object> payloadParams(AuditInfo payload) {
        Map<String, Object> params = new HashMap<>();

        if (payload != null) {
            // Exception params.
            params.putAll(exceptionParams(payload.getException()));

            // Reservation params.
            params.putAll(reservationParams(payload.getReservation()));

            // Purchase params.
            params.putAll(purchaseParams(payload.getPurchase()));

            // Purchase data params.
            params.putAll(purchaseDataParams(payload.getPurchaseData()));

            // Product params.
            params.putAll(productParams(payload.getProduct()));

            // Product ID
            String productId = payload.getProductId();
            if (productId != null) {
                params.put("productID", productId);
            }

            // Product details.
            String productDetailsJson = productDetailsJson(payload.getProductDetails());
            if (productDetailsJson != null) {
                // Product details go under "products", while the plain product list goes under
                // "invalidProducts".
                params.put("products", productDetailsJson);
            }

            // Invalid products.
            String invalidProductJson = productsJson(payload.getProducts());
            if (invalidProductJson != null) {
                params.put("invalidProducts", invalidProductJson);
            }

            // Purchase List.
            String purchasesJson = purchasesJson(payload.getPurchases());
            if (purchasesJson != null) {
                params.put("txtPurchases", purchasesJson);
            }

            // Subscription status.
            String statusesJson = subscriptionStatusesJson(payload.getSubscriptionStatuses());
            if (statusesJson != null) {
                params.put("txtSubscriptionsStatus", statusesJson);
            }
        }

        return params;
    }

    static Map<String, Object> reservationParams(IapReservation reservation) {
        Map<String, Object> params = new HashMap<>();

        if (reservation != null) {
            params.put("productType", reservation.getProductType());
            params.put("productID", reservation.getProductId());
            // txtReservation is never null; a null pretty string becomes "".
            params.put("paymentSeq", reservation.getPaymentSeq());
            params.put("txtReservation", TextUtil.emptyStringIfNull(reservation.toJsonPrettyString()));
        }

        return params;
    }

    static Map<String, Object> purchaseParams(IapPurchase purchase) {
        Map<String, Object> params = new HashMap<>();

        if (purchase != null) {
            params.put("productType", purchase.getProductType());
            params.put("productID", purchase.getProductId());
            params.put("productSeq", purchase.getProductSeq());
            // paymentID is stored as "" when missing, so the key is present whenever a purchase is
            // given.
            params.put("paymentID", TextUtil.emptyStringIfNull(purchase.getPaymentId()));
            params.put("paymentSeq", purchase.getPaymentSequence());

            // Purchase data.
            params.put("txtPurchase", TextUtil.emptyStringIfNull(purchase.toJsonPrettyString()));
        }

        return params;
    }

    static Map<String, Object> purchaseDataParams(PurchaseData purchaseData) {
        Map<String, Object> params = new HashMap<>();

        if (purchaseData != null) {
            params.put("productID", purchaseData.getProductId());
            // The order ID from the purchase data fills the same paymentID key used by
            // purchaseParams.
            params.put("paymentID", purchaseData.getOrderId());
            params.put("purchaseState", purchaseStateName(purchaseData.getPurchaseState()));
            params.put(OneStoreAuditFields.IS_ACKNOWLEDGED, purchaseData.isAcknowledged());

            // Original json.
            String receipt;
            try {
                // The raw receipt is re-indented by two spaces; if it is not valid JSON the parse
                // message is stored instead, and a null result becomes "".
                receipt = new JSONObject(purchaseData.getOriginalJson()).toString(2);
            } catch (JSONException e) {
                receipt = e.getMessage();
            }

            params.put("txtReceipt", TextUtil.emptyStringIfNull(receipt));

            // Developer payload.
            String developerPayload = purchaseData.getDeveloperPayload();
            // A null or empty payload adds no key; otherwise it is decoded as NO_WRAP Base64 and
            // parsed as JSON. Since the variable is only reassigned after both steps succeed, a
            // failure in either leaves the raw string in the log.
            if (!TextUtils.isEmpty(developerPayload)) {
                try {
                    byte[] decodedData = Base64.decode(developerPayload, Base64.NO_WRAP);

                    developerPayload = new JSONObject(new String(decodedData)).toString(2);
                } catch (IllegalArgumentException | JSONException e) {
                    // Ignored.
                }

                params.put("developerPayload", developerPayload);
            }
        }

        return params;
    }

    /**
     * Passing IapProductDetails to productJson compiles only because it is an IapProduct, so each
     * entry carries just type, sequence and ID.
     */
    static String productDetailsJson(List<IapProductDetails> productDetailsList) {
        if (productDetailsList != null) {
            try {
                JSONArray productsJson = new JSONArray();
                for (IapProductDetails product : productDetailsList) {
                    productsJson.put(productJson(product));
                }

                return productsJson.toString();
            } catch (JSONException e) {
                return e.getMessage();
            }
        } else {
            return null;
        }
    }

    /**
     * putOpt omits any field whose value is null.
     */
    private static JSONObject productJson(IapProduct product) throws JSONException {
        return new JSONObject()
                .putOpt("productType", product.getProductType())
                .putOpt("productSeq", product.getProductSequence())
                .putOpt("productId", product.getProductId());
    }

    /**
     * Values other than 0, 1 and 2 are logged as "UNSPECIFIED_STATE" rather than failing.
     */
    private static String purchaseStateName(int purchaseState) {
        switch (purchaseState) {
            case 0:
                return "PURCHASED";

            case 1:
                return "CANCEL";

            case 2:
                return "REFUND";

            default:
                return "UNSPECIFIED_STATE";
        }
    }

}
