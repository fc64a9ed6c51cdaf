/*
 * Turns Google Play IAP steps into structured audit entries. Each log overload picks DEBUG or
 * ERROR depending on whether an IapException is passed. write then flattens the AuditInfo, the
 * exception and the client's identity into one key-value map on the caller's thread, and hands it
 * to a single static writer thread that passes it to IapLogger. Because that writer is shared and
 * single-threaded, entries from all logger instances are written in submission order, and flush
 * relies on that order to wait for everything queued before it.
 */
package com.cynovio.android.iap.google.audit;

import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.cynovio.android.iap.IapConfiguration;
import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.IapProduct;
import com.cynovio.android.iap.IapPurchase;
import com.cynovio.android.iap.IapReservation;
import com.cynovio.android.iap.IapResult;
import com.cynovio.android.iap.IapSubscriptionStatus;
import com.cynovio.android.iap.google.GoogleIapClient;
import com.cynovio.android.iap.google.IapAccount;
import com.cynovio.android.iap.google.billing.BillingException;
import com.cynovio.android.iap.mobill.MobillException;
import com.cynovio.android.iap.mobill.MobillResult;
import com.cynovio.android.logger.LogLevel;
import com.cynovio.android.util.TextUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import velrevo.IapLogger;

/**
 * Google Play 작업의 호출 및 결과 로그.
 * <p>
 * Entries are written through {@link IapLogger} on one background writer, in the order they were
 * logged, so a task is not held up by the log. {@link #flush()} waits until every entry logged so
 * far has been written.
 */
public final class AuditLogger {

    private static final String TAG = "cynovio-iap";

    /**
     * Shared by all loggers, so entries of every task keep one order. Its thread is a daemon and
     * never keeps the process alive.
     */
    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "IapAuditWriter");
        thread.setDaemon(true);
        return thread;
    });

    private final GoogleIapClient client;

    private AuditLogger(GoogleIapClient client) {
        this.client = client;
    }

    /**
     * Returns an audit logger of the given client.
     *
     * @param client The Google IAP client whose app key, zone and billing version each entry carries.
     * @return The audit logger.
     */
    public static AuditLogger getInstance(GoogleIapClient client) {
        // A new instance per call costs little: its only state is the client, and ordering lives
        // in the static writer.
        return new AuditLogger(client);
    }

    /**
     * Overloads without an IapException log at DEBUG; those with one log at ERROR and add the
     * error keys.
     */
    public void log(String task, String action, String description, IapAccount account) {
        write(LogLevel.DEBUG, task, action, description, account, null, null);
    }

    public void log(String task, String action, String description, IapAccount account, AuditInfo info) {
        write(LogLevel.DEBUG, task, action, description, account, null, info);
    }

    public void log(String task, String action, String description, IapAccount account, IapException error) {
        write(LogLevel.ERROR, task, action, description, account, error, null);
    }

    public void log(String task, String action, String description, IapAccount account, IapException error, AuditInfo info) {
        write(LogLevel.ERROR, task, action, description, account, error, info);
    }

    /**
     * Waits until every entry logged so far has been written.
     */
    public void flush() {
        try {
            // The empty task runs only after every earlier task on the single writer thread, so
            // get() returning means all prior entries have been passed to IapLogger.
            WRITER.submit(() -> {
            }).get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns early; entries still queued are written
            // later but not waited for.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
    }

    private void write(final LogLevel level, String task, String action, final String description,
                       IapAccount account, IapException error, AuditInfo info) {
        // The fields are collected on the caller's thread, so the entry shows the state at the
        // time it was logged. Later puts win: info, then error, then user, action, task and the
        // common fields.
        final Map<String, Object> params = new HashMap<>(infoParams(info));
        // The key sets of the info, error and fixed groups do not currently overlap, so the
        // precedence matters only if a key is added to more than one group.
        params.putAll(exceptionParams(error));
        params.put("userID", account != null ? account.getAccountId() : "");
        params.put("action", action);
        params.put("task", task);
        params.put("appKey", client.getAppKey());
        params.put("serviceZone", client.getServiceZone().name());
        params.put("storeCode", IapConfiguration.STORE_GOOGLE);
        params.put("billingApiVersion", client.getBillingVersion());

        // The map is not touched again on this thread after the handoff, so the writer reads it
        // alone; IapLogger is looked up for each entry with the client's context.
        WRITER.execute(() -> IapLogger.getInstance(client.getContext()).log(TAG, level, description, params));
    }

    private static Map<String, Object> exceptionParams(IapException exception) {
        Map<String, Object> params = new HashMap<>();

        // Without an exception, no error keys are added at all.
        if (exception != null) {
            // An IapException passed here is expected to carry a result, since the result is read
            // without a null check.
            IapResult result = exception.getResult();
            params.put("errorCode", result.getCode());
            params.put("errorMessage", TextUtil.emptyStringIfNull(result.getMessage()));
            params.put("txtStackTrace", Log.getStackTraceString(exception));

            // Only MOBILL and GOOGLE causes add the detail of the error.
            final String source;
            // A null cause matches neither instanceof test and falls to SDK. Example: a
            // BillingException cause with response code 3 gives source GOOGLE, detailErrorCode 3
            // and its debug message, or an empty string if that message is null.
            Throwable cause = result.getCause();
            if (cause instanceof MobillException) {
                source = "MOBILL";
                MobillResult mobillResult = ((MobillException) cause).getResult();
                params.put("detailErrorCode", mobillResult.getCode());
                params.put("detailErrorMessage", TextUtil.emptyStringIfNull(mobillResult.getMessage()));
            } else if (cause instanceof BillingException) {
                source = "GOOGLE";
                params.put("detailErrorCode", ((BillingException) cause).getBillingResult().getResponseCode());
                params.put("detailErrorMessage", TextUtil.emptyStringIfNull(((BillingException) cause).getBillingResult().getDebugMessage()));
            } else {
                source = "SDK";
            }
            params.put("source", source);
        }

        return params;
    }

    private static Map<String, Object> infoParams(AuditInfo info) {
        Map<String, Object> params = new HashMap<>();
        if (info == null) {
            return params;
        }

        // Later groups win on shared keys, and an explicit product ID wins over all of them.
        if (info.getReservation() != null) {
            IapReservation reservation = info.getReservation();
            params.put("productType", reservation.getProductType());
            params.put("productID", reservation.getProductId());
            params.put("paymentSeq", reservation.getPaymentSeq());
        }
        if (info.getPurchase() != null) {
            Purchase purchase = info.getPurchase();
            // Only the first product of a multi-product purchase is logged; an empty product list
            // or a null order ID becomes an empty string.
            params.put("productID", TextUtil.emptyStringIfNull(purchase.getProducts().isEmpty() ? null : purchase.getProducts().get(0)));
            params.put("paymentID", TextUtil.emptyStringIfNull(purchase.getOrderId()));
            params.put("purchaseState", purchase.getPurchaseState());
            params.put("isAcknowledged", purchase.isAcknowledged());
            params.put("txtReceipt", TextUtil.emptyStringIfNull(purchase.getOriginalJson()));
        }
        if (info.getIapPurchase() != null) {
            IapPurchase purchase = info.getIapPurchase();
            params.put("productType", purchase.getProductType());
            params.put("productID", purchase.getProductId());
            params.put("paymentSeq", purchase.getPaymentSequence());
        }
        // productParams returns an empty map for null, so an unset product adds nothing; product
        // details go second and win over the product.
        params.putAll(productParams(info.getProduct()));
        params.putAll(productParams(info.getProductDetails()));
        if (info.getProductId() != null) {
            params.put("productID", info.getProductId());
        }

        // putJson skips a null array, so an unset list adds no key, while an empty list logs "[]".
        putJson(params, "products", productsJson(info.getProductDetailsList()));
        putJson(params, "invalidProducts", productsJson(info.getInvalidProducts()));
        if (info.getPurchases() != null) {
            JSONArray purchases = new JSONArray();
            for (IapPurchase purchase : info.getPurchases()) {
                // Each purchase becomes one "productId:paymentSequence" string, which keeps the
                // entry short instead of logging whole purchases.
                purchases.put(purchase.getProductId() + ":" + purchase.getPaymentSequence());
            }
            params.put("txtPurchases", purchases.toString());
        }
        if (info.getSubscriptionStatuses() != null) {
            JSONArray statuses = new JSONArray();
            for (IapSubscriptionStatus status : info.getSubscriptionStatuses()) {
                statuses.put(status.getProductId());
            }
            params.put("txtSubscriptionsStatus", statuses.toString());
        }
        return params;
    }

    private static Map<String, Object> productParams(IapProduct product) {
        Map<String, Object> params = new HashMap<>();
        if (product != null) {
            params.put("productType", product.getProductType());
            params.put("productID", product.getProductId());
            params.put("productActivated", product.isActivated());
        }
        return params;
    }

    private static JSONArray productsJson(List<? extends IapProduct> products) {
        if (products == null) {
            return null;
        }
        JSONArray json = new JSONArray();
        for (IapProduct product : products) {
            try {
                // putOpt omits a key whose value is null, so a product without a type logs only
                // its ID.
                json.put(new JSONObject()
                        .putOpt("productType", product.getProductType())
                        .putOpt("productId", product.getProductId()));
            } catch (JSONException e) {
                // A failing product is recorded as the exception message in its place, so one bad
                // element neither drops the array nor aborts the entry.
                json.put(e.getMessage());
            }
        }
        return json;
    }

    private static void putJson(Map<String, Object> params, String key, JSONArray json) {
        if (json != null) {
            params.put(key, json.toString());
        }
    }
}
