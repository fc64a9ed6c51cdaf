// Stand-in for the ONE store payment service that the ONE store IAP SDK talks to on the device. It
// knows the app's products from products.json beside it and keeps the purchases of this device.
// Unpaid by default: no purchase exists and a launched purchase flow ends canceled by the user, until
// a test calls PurchaseClient.payNextPurchase().
package com.gaa.sdk.iap;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

final class OneStoreService {
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private static final List<JSONObject> products = loadProducts();
    private static final List<PurchaseData> purchases = new ArrayList<>();
    private static boolean payNextPurchase;
    private static int connectionResponseCode;
    private static int updateOrInstallResponseCode;
    private static int orderSequence;

    static {
        reset();
    }

    private OneStoreService() {
    }

    static synchronized void payNextPurchase() {
        payNextPurchase = true;
    }

    static synchronized void setConnectionResponseCode(int responseCode) {
        connectionResponseCode = responseCode;
    }

    static synchronized void setUpdateOrInstallResponseCode(int responseCode) {
        updateOrInstallResponseCode = responseCode;
    }

    static synchronized void reset() {
        purchases.clear();
        payNextPurchase = false;
        connectionResponseCode = RESULT_OK;
        updateOrInstallResponseCode = RESULT_USER_CANCELED;
    }

    private static List<JSONObject> loadProducts() {
        try (InputStream in = OneStoreService.class.getResourceAsStream("products.json")) {
            JSONArray array = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("products");
            List<JSONObject> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getJSONObject(i));
            }
            return list;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read the products of the ONE store stand-in.", e);
        }
    }

    private static JSONObject findProduct(String productId, String productType) {
        for (JSONObject product : products) {
            if (product.optString("productId").equals(productId)
                    && (productType == null || product.optString("type").equals(productType))) {
                return product;
            }
        }
        return null;
    }

    private static int indexOfPurchase(PurchaseData purchaseData) {
        for (int i = 0; i < purchases.size(); i++) {
            if (purchases.get(i).getPurchaseToken().equals(purchaseData.getPurchaseToken())) {
                return i;
            }
        }
        return -1;
    }

    private static IapResult result(int responseCode) {
        String message;
        switch (responseCode) {
            case RESULT_OK:
                message = "Success.";
                break;
            case RESULT_USER_CANCELED:
                message = "User canceled.";
                break;
            case RESULT_ITEM_UNAVAILABLE:
                message = "Requested product is unavailable.";
                break;
            case RESULT_ITEM_ALREADY_OWNED:
                message = "Product is already owned.";
                break;
            case RESULT_ITEM_NOT_OWNED:
                message = "Product is not owned.";
                break;
            default:
                message = null;
        }
        return IapResult.newBuilder().setResponseCode(responseCode).setMessage(message).build();
    }

    /** A paid purchase as the payment service records it, with its receipt and signature. */
    private static PurchaseData newPurchase(Context context, PurchaseFlowParams params) throws JSONException {
        String json = new JSONObject()
                .put("orderId", String.format("ONESTORE7_%026d", ++orderSequence))
                .put("packageName", context.getPackageName())
                .put("productId", params.getProductId())
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseToken", UUID.randomUUID().toString())
                .putOpt("developerPayload", params.getDeveloperPayload())
                .put("purchaseState", 0)
                .put("acknowledgeState", 0)
                .put("quantity", 1)
                .toString();
        return new PurchaseData(json, sign(json));
    }

    private static PurchaseData withAcknowledged(PurchaseData purchaseData) throws JSONException {
        String json = new JSONObject(purchaseData.getOriginalJson()).put("acknowledgeState", 1).toString();
        return new PurchaseData(json, sign(json));
    }

    /**
     * In this stub the signature is only a Base64 SHA-256 digest of the JSON, not a signature made
     * with a ONE store key as the SDK's purchases carry, so it will not verify against the app's
     * license key.
     */
    private static String sign(String json) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Answers of the UI flows arrive later on the main thread, as after the SDK's own screens. */
    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static final class Client extends PurchaseClient {
        private final Context context;
        private final PurchasesUpdatedListener listener;

        Client(Context context, PurchasesUpdatedListener listener) {
            this.context = context;
            this.listener = listener;
        }

        @Override
        public void startConnection(final PurchaseClientStateListener stateListener) {
            final int responseCode;
            synchronized (OneStoreService.class) {
                responseCode = connectionResponseCode;
            }
            // Binding to the service answers later on the main thread, never within this call.
            post(new Runnable() {
                @Override
                public void run() {
                    stateListener.onSetupFinished(result(responseCode));
                }
            });
        }

        /**
         * The body is empty in this stub, unlike the SDK, whose endConnection releases the
         * connection to the ONE store service; later calls here still answer as before.
         */
        @Override
        public void endConnection() {
        }

        @Override
        public void queryProductDetailsAsync(ProductDetailsParams params, ProductDetailsListener detailsListener) {
            List<ProductDetail> details = new ArrayList<>();
            for (String productId : params.getProductIdList()) {
                JSONObject product = findProduct(productId, params.getProductType());
                if (product != null) {
                    details.add(new ProductDetail(product));
                }
            }
            detailsListener.onProductDetailsResponse(result(RESULT_OK), details);
        }

        @Override
        public void queryPurchasesAsync(String productType, QueryPurchasesListener purchasesListener) {
            List<PurchaseData> owned = new ArrayList<>();
            synchronized (OneStoreService.class) {
                for (PurchaseData purchase : purchases) {
                    if (findProduct(purchase.getProductId(), productType) != null) {
                        owned.add(purchase);
                    }
                }
            }
            purchasesListener.onPurchasesResponse(result(RESULT_OK), owned);
        }

        /**
         * The activity is ignored in this stub and no payment screen is shown, unlike the SDK,
         * which opens the ONE store purchase screen from it.
         */
        @Override
        public IapResult launchPurchaseFlow(Activity activity, PurchaseFlowParams params) {
            final IapResult launchResult;
            final List<PurchaseData> paid;
            synchronized (OneStoreService.class) {
                JSONObject product = findProduct(params.getProductId(), params.getProductType());
                boolean owned = false;
                for (PurchaseData purchase : purchases) {
                    owned |= purchase.getProductId().equals(params.getProductId());
                }
                if (product == null) {
                    launchResult = result(RESULT_ITEM_UNAVAILABLE);
                    paid = null;
                } else if (owned) {
                    launchResult = result(RESULT_ITEM_ALREADY_OWNED);
                    paid = null;
                } else if (payNextPurchase) {
                    payNextPurchase = false;
                    try {
                        paid = new ArrayList<>();
                        paid.add(newPurchase(context, params));
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                    purchases.addAll(paid);
                    launchResult = result(RESULT_OK);
                } else {
                    launchResult = result(RESULT_OK);
                    paid = null;
                }
            }
            final IapResult flowResult = launchResult.isSuccess() && paid == null ? result(RESULT_USER_CANCELED) : launchResult;
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onPurchasesUpdated(flowResult, paid);
                }
            });
            return launchResult;
        }

        /**
         * The activity is ignored in this stub and nothing is installed or updated, unlike the
         * SDK, which leads the user through installing or updating the ONE store service from that
         * activity.
         */
        @Override
        public void launchUpdateOrInstallFlow(Activity activity, final IapResultListener resultListener) {
            final IapResult flowResult;
            synchronized (OneStoreService.class) {
                flowResult = result(updateOrInstallResponseCode);
                if (flowResult.isSuccess()) {
                    // The ONE store service is installed and up to date from now on.
                    connectionResponseCode = RESULT_OK;
                }
            }
            post(new Runnable() {
                @Override
                public void run() {
                    resultListener.onResponse(flowResult);
                }
            });
        }

        @Override
        public void acknowledgeAsync(AcknowledgeParams params, AcknowledgeListener acknowledgeListener) {
            PurchaseData acknowledged = null;
            synchronized (OneStoreService.class) {
                int index = indexOfPurchase(params.getPurchaseData());
                if (index >= 0) {
                    try {
                        acknowledged = withAcknowledged(purchases.get(index));
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                    purchases.set(index, acknowledged);
                }
            }
            acknowledgeListener.onAcknowledgeResponse(result(acknowledged != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED), acknowledged);
        }

        @Override
        public void consumeAsync(ConsumeParams params, ConsumeListener consumeListener) {
            PurchaseData consumed = null;
            synchronized (OneStoreService.class) {
                int index = indexOfPurchase(params.getPurchaseData());
                if (index >= 0) {
                    consumed = purchases.remove(index);
                }
            }
            consumeListener.onConsumeResponse(result(consumed != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED), consumed);
        }
    }
}
