package com.cynovio.android.iap.google;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.cynovio.android.ServiceZone;
import com.cynovio.android.function.Predicate;
import com.cynovio.android.iap.IapClient;
import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.IapExternalPaymentBillingDetails;
import com.cynovio.android.iap.IapExternalPaymentReportingDetails;
import com.cynovio.android.iap.IapPurchase;
import com.cynovio.android.iap.IapResult;
import com.cynovio.android.iap.google.transaction.IapTransaction;
import com.cynovio.android.iap.google.transaction.ReservedTransaction;
import com.cynovio.android.util.Validate;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Google IAP Client. This is an interface for Google IAP.
 */
public interface GoogleIapClient extends IapClient {

    /**
     * Returns the NHN Cloud IAP service app Key.
     *
     * @return The app key.
     */
    String getAppKey();

    /**
     * Returns whether external payment is available.
     *
     * @param listener The listener that receives the availability.
     */
    void isExternalPaymentAvailable(ExternalPaymentAvailabilityListener listener);

    /**
     * The listener that is notified when the purchases are updated.
     */
    interface PurchaseUpdatedListener {
        /**
         * Notify that the purchases were updated without any purchase data.
         */
        void onPurchasesUpdatedWithoutData();

        /**
         * Notify that this device's user's purchases has been updated.
         *
         * @param result           Result of the purchases update.
         * @param updatedPurchases Purchases that has been updated.
         */
        void onPurchasesUpdated(IapResult result, List<UpdatedPurchase> updatedPurchases);
    }

    /**
     * The listener that is notified when the external payment billing details is received.
     */
    interface ExternalBillingListener {
        /**
         * Notify that external billing details got from the purchase.
         *
         * @param details External payment billing details.
         */
        void onExternalPaymentSelected(IapExternalPaymentBillingDetails details);
    }

    /**
     * The listener that is notified when the external payment availability changed.
     */
    interface ExternalPaymentAvailabilityListener {
        /**
         * Notify that external payment availability result.
         *
         * @param result Result of checking external payment availability.
         */
        void onExternalPaymentAvailabilityResponse(IapResult result);
    }

    /**
     * The listener that is notified when the external payment details is received.
     */
    interface ExternalPaymentDetailsListener {
        /**
         * Notify that external payment of reporting details response.
         *
         * @param result                             Result of getting external payment reporting details.
         * @param externalPaymentReportingDetailsList External payment reporting details list.
         */
        void onExternalPaymentDetailsResponse(IapResult result, IapExternalPaymentReportingDetails externalPaymentReportingDetailsList);
    }

    /**
     * Builder for {@link GoogleIapClient}.
     */
    final class Builder {

        /**
         * Builder for the package-internal client. Only code in this package can create or
         * configure one.
         */
        private final Context context;
        private String appKey;
        private PurchaseUpdatedListener purchaseUpdatedListener;
        /**
         * Optional, because build() does not check it and may pass null to the client.
         */
        private ExternalBillingListener externalBillingListener;
        /**
         * Has no default here, unlike GoogleIapService.Builder, so setServiceZone must always be
         * called or build() fails.
         */
        private ServiceZone serviceZone;
        /**
         * Defaults to false when setEnableExternalPayment is never called.
         */
        private boolean externalPaymentEnabled;

        Builder(Context context) {
            this.context = context;
        }

        Builder setAppKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        Builder setExternalBillingListener(ExternalBillingListener externalBillingListener) {
            this.externalBillingListener = externalBillingListener;
            return this;
        }

        Builder setEnableExternalPayment(boolean enabled) {
            this.externalPaymentEnabled = enabled;
            return this;
        }

        Builder setPurchaseUpdatedListener(PurchaseUpdatedListener listener) {
            this.purchaseUpdatedListener = listener;
            return this;
        }

        Builder setServiceZone(ServiceZone serviceZone) {
            this.serviceZone = serviceZone;
            return this;
        }

        /**
         * Rejects a null or empty app key, a null service zone and a null purchase listener before
         * the client is created. The external billing listener is not checked.
         */
        GoogleIapClient build() {
            Validate.notNullOrEmpty(appKey, "App key cannot be null or empty.");
            Validate.notNull(serviceZone, "Service zone cannot be null.");
            Validate.notNull(purchaseUpdatedListener, "Purchase updated listener cannot be null.");

            // The argument order here differs from the setter order. Keep it matching the
            // GoogleIapClientImpl constructor when adding fields.
            return new GoogleIapClientImpl(context, appKey, serviceZone, purchaseUpdatedListener, externalBillingListener, externalPaymentEnabled);
        }
    }

    /**
     * Purchase with its transaction that returned through {@link PurchaseUpdatedListener#onPurchasesUpdated}.
     */
    final class UpdatedPurchase {
        /**
         * Pairs a billing library purchase with the transaction it belongs to. Both are fixed at
         * construction and only read afterwards.
         */
        private final Purchase purchase;
        private final IapTransaction transaction;

        UpdatedPurchase(Purchase purchase, IapTransaction transaction) {
            this.purchase = purchase;
            this.transaction = transaction;
        }

        /**
         * Return purchase for the product.
         *
         * @return Purchase.
         */
        public Purchase getPurchase() {
            return purchase;
        }

        /**
         * Get transaction for the purchase.
         *
         * @return Transaction for the purchase.
         */
        public IapTransaction getTransaction() {
            return transaction;
        }

        JSONObject toJsonObject() throws JSONException {
            // The keys are "Transaction" and "Purchase". putOpt drops a null value, so an update
            // without a transaction serializes with only the "Purchase" key.
            return new JSONObject()
                    .putOpt("Transaction", transaction)
                    .putOpt("Purchase", purchase);
        }

        String toPrettyJsonString() {
            try {
                // Multi-line form with an indent of 2, used by toString(). It returns null if
                // serialization fails.
                return toJsonObject().toString(2);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        String toJsonString() {
            try {
                // Single-line form of the same object, with the same null-on-failure rule as the
                // pretty form.
                return toJsonObject().toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public String toString() {
            // Prints "UpdatedPurchase: null" if the JSON conversion fails, rather than throwing.
            return "UpdatedPurchase: " + toPrettyJsonString();
        }
    }

    /**
     * Launch a Google IAP purchase flow.
     *
     * @param activity                   Application activity to start buying process.
     * @param productDetails             Product detail for buying.
     * @param transaction                Transaction object for processing purchase.
     * @param externalPaymentLinkUri     External payment link URI.
     * @param externalPaymentLaunchMode  External payment launch mode.
     */
    void launchPurchaseFlow(
            Activity activity,
            ProductDetails productDetails,
            ReservedTransaction transaction,
            String externalPaymentLinkUri,
            int externalPaymentLaunchMode);

    /**
     * Queries for in-app or subscription products details.
     */
    List<ProductDetails> queryProductDetails(String productType, List<String> productIds) throws IapException;

    /**
     * Queries for in-app or subscription status by purchase.
     */
    List<Purchase> queryPurchases(String productType) throws IapException;

    /**
     * Queries for in-app or subscription status by purchase filtered by predicate.
     *
     * @param predicate Predicate for filtering results.
     * @see #queryPurchases(String)
     */
    List<Purchase> queryPurchases(String productType, Predicate<Purchase> predicate) throws IapException;

    /**
     * Retrieves the external payment details that must be reported back to Google.
     */
    void createExternalPaymentReportingDetails(ExternalPaymentDetailsListener listener);

    /**
     * Acknowledge product purchase.
     */
    void acknowledgePurchase(Purchase purchase) throws IapException;

    /**
     * Consume the given product.
     */
    void consumePurchase(Purchase purchase) throws IapException;

    /**
     * Retrieves {@link ProductDetails} instance from the given product information.
     */
    ProductDetails queryProductDetail(String productType, String productId) throws IapException;

    /**
     * Whether the given purchase is the result of the purchase flow in progress.
     */
    boolean matchesPurchaseInProgress(Purchase purchase);

    /**
     * Ends the purchase flow in progress, so a new one can be launched.
     */
    void resetPurchaseInProgress();

    /**
     * Whether the app is in the foreground.
     */
    boolean isInForeground();

    /**
     * Waits until the app is in the foreground.
     */
    void awaitForeground() throws IapException;

    /**
     * Returns the version of the Google Play Billing Library.
     */
    String getBillingVersion();

    /**
     * Verifies a purchase made with a reservation; paymentSeq is its payment sequence.
     */
    IapPurchase verifyReservedPurchase(Purchase purchase, String productId, String paymentSeq) throws IapException;

    /**
     * Verifies a purchase made without a reservation, at the given price, for the given user.
     */
    IapPurchase verifyUnreservedPurchase(Purchase purchase, String productId, float price, String priceCurrencyCode, String userId) throws IapException;
}
