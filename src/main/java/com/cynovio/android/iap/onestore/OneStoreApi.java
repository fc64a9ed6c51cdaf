/*
 * Declares the store-facing client that the in-app purchase layer uses: product and purchase
 * queries, consume and acknowledge, and the login, update-or-install and purchase flows. Builder
 * checks its settings and creates OneStoreApiImpl. Purchase outcomes arrive later through
 * UpdatedPurchaseListener as UpdatedPurchase entries. Each entry pairs the store's purchase data
 * with the reserved transaction it matched, and either one may be null.
 */
package com.cynovio.android.iap.onestore;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gaa.sdk.iap.ProductDetail;
import com.gaa.sdk.iap.PurchaseData;
import com.cynovio.android.ServiceZone;
import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.IapResult;
import com.cynovio.android.iap.IapClient;
import com.cynovio.android.iap.onestore.transaction.ReservedTransaction;
import com.cynovio.android.iap.onestore.transaction.Transaction;
import com.cynovio.android.util.Validate;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public interface OneStoreApi extends IapClient {

    final class Builder {

        private final Context context;
        private String appKey;
        private ServiceZone serviceZone;
        private UpdatedPurchaseListener listener;

        Builder(@NonNull Context context) {
            this.context = context;
        }

        @NonNull
        Builder setAppKey(@Nullable String appKey) {
            this.appKey = appKey;
            return this;
        }

        @NonNull
        Builder setServiceZone(@Nullable ServiceZone serviceZone) {
            this.serviceZone = serviceZone;
            return this;
        }

        @NonNull
        Builder setPurchaseUpdatedListener(@NonNull UpdatedPurchaseListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The setters accept anything, including null. appKey, serviceZone and listener are
         * checked only here, in that order, before the implementation is created.
         */
        @NonNull
        OneStoreApi build() {
            Validate.notNullOrEmpty(appKey, "App key cannot be null or empty.");
            Validate.notNull(serviceZone, "Service zone cannot be null.");
            Validate.notNull(listener, "Purchase updated listener cannot be null.");

            return new OneStoreApiImpl(context, appKey, serviceZone, listener);
        }
    }

    String getBillingVersion();

    String getStoreCode();

    ProductDetail getProductDetail(@NonNull String productType, @NonNull String productId) throws IapException;

    PurchaseData consume(@NonNull PurchaseData purchaseData) throws IapException;

    List<PurchaseData> getPurchases(@NonNull String productType) throws IapException;

    List<ProductDetail> getProductDetails(@NonNull String productType,
                                          @NonNull List<String> productIdList)
            throws IapException;

    void launchLoginFlow(@NonNull Activity activity) throws IapException;

    /**
     * Starts the store purchase screen for a product linked to the given reserved transaction. In
     * OneStoreApiImpl the outcome, including a busy rejection, comes later through
     * UpdatedPurchaseListener and not as a return value.
     */
    void launchPurchaseFlow(@NonNull Activity activity,
                            @NonNull ProductDetail productDetail,
                            @NonNull ReservedTransaction pendingTransaction)
            throws IapException;

    PurchaseData acknowledge(@NonNull PurchaseData purchaseData) throws IapException;

    void launchUpdateOrInstallFlow(@NonNull Activity activity) throws IapException;

    /**
     * purchaseData is null in the entry OneStoreApiImpl builds for a failed purchase. transaction
     * is null when a purchase matched no pending transaction.
     */
    final class UpdatedPurchase {

        private final PurchaseData purchaseData;
        private final Transaction transaction;

        UpdatedPurchase(@Nullable PurchaseData purchaseData,
                        @Nullable Transaction transaction) {
            this.purchaseData = purchaseData;
            this.transaction = transaction;
        }

        public PurchaseData getPurchaseData() {
            return purchaseData;
        }

        public Transaction getTransaction() {
            return transaction;
        }

        /* internal */ JSONObject toJson() throws JSONException {
            // putOpt leaves out whichever member is null. The two objects are stored as they are,
            // so the written JSON uses their string forms.
            JSONObject json = new JSONObject();
            json.putOpt("Transaction", transaction);
            json.putOpt("PurchaseData", purchaseData);
            return json;
        }

        /* internal */ String toPrettyJsonString() {
            String json = null;
            try {
                // Indents by two spaces. On a JSONException the trace is printed and null is
                // returned, so toString can show "UpdatedPurchase: null".
                json = toJson().toString(2);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }

        /* internal */ String toJsonString() {
            String json = null;
            try {
                json = toJson().toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }

        @NonNull
        @Override
        public String toString() {
            return "UpdatedPurchase: " +
                       toPrettyJsonString();
        }
    }

    /**
     * OneStoreApiImpl calls this through UiThreadHelper.runOnUiThread. The list is null for a
     * successful callback that has no purchases and for a launch rejected as PURCHASE_IN_PROGRESS.
     */
    interface UpdatedPurchaseListener {

        /* internal */ void onUpdated(@NonNull IapResult result, @Nullable List<UpdatedPurchase> purchaseList);
    }
}
