package com.cynovio.android.iap.onestore.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import com.gaa.sdk.iap.AcknowledgeListener;
import com.gaa.sdk.iap.AcknowledgeParams;
import com.gaa.sdk.iap.ConsumeListener;
import com.gaa.sdk.iap.ConsumeParams;
import com.gaa.sdk.iap.IapResult;
import com.gaa.sdk.iap.IapResultListener;
import com.gaa.sdk.iap.ProductDetail;
import com.gaa.sdk.iap.ProductDetailsListener;
import com.gaa.sdk.iap.ProductDetailsParams;
import com.gaa.sdk.iap.PurchaseData;
import com.gaa.sdk.iap.PurchaseFlowParams;
import com.gaa.sdk.iap.PurchasesUpdatedListener;
import com.gaa.sdk.iap.QueryPurchasesListener;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

/**
 * Billing API for ONE store.
 */
public interface BillingClient {
    /**
     * Connection state.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({ConnectionState.DISCONNECTED, ConnectionState.CONNECTING, ConnectionState.CONNECTED, ConnectionState.CLOSED})
    @interface ConnectionState {
        // The initial state, and the state a failed setup or a dropped service returns to. A new
        // connection attempt starts only from here; startConnection() also resets to it.
        int DISCONNECTED = 0;
        // Set while an attempt is in progress. Requests arriving in this state re-check every 10
        // ms on the UI thread until the attempt ends, so only one connection is started at a time.
        int CONNECTING = 1;
        // Requests proceed immediately with a success result and do not reconnect.
        int CONNECTED = 2;
        // Set by dispose(), which also drops the purchase client. Every later request then answers
        // BILLING_CLIENT_NULL until startConnection() creates new clients and resets the state to
        // DISCONNECTED.
        int CLOSED = 3;
    }

    /**
     * Disposes the client.
     */
    void dispose();

    /**
     * Returns the connection state.
     *
     * @return The {@link ConnectionState}
     */
    @ConnectionState
    int getConnectionState();

    /**
     * Signs in to the ONE store service.
     *
     * @param activity Caller activity.
     * @throws BillingException     If an error occurs.
     * @throws InterruptedException If the thread waiting for delivery of the action result is interrupted.
     */
    void signIn(@NonNull Activity activity) throws BillingException, InterruptedException;

    /**
     * Signs in to the ONE store service.
     *
     * @param activity Caller activity.
     * @param listener Action result listener.
     */
    void signIn(@NonNull Activity activity, @NonNull IapResultListener listener);

    /**
     * Starts the connection to the ONE store service.
     *
     * @param listener The listener.
     */
    void startConnection(@NonNull SetupFinishedListener listener);

    /**
     * Finds the details of the product registered in the ONE store service.
     *
     * @param params The product details parameters.
     * @return The list of product details.
     * @throws BillingException     If an error occurs.
     * @throws InterruptedException If the thread waiting for delivery of the action result is interrupted.
     */
    @NonNull
    List<ProductDetail> queryProductDetails(@NonNull ProductDetailsParams params) throws BillingException, InterruptedException;

    /**
     * Finds the details of the product registered in the ONE store service.
     *
     * @param params   The product details parameters.
     * @param listener The listener.
     */
    void queryProductDetailsAsync(@NonNull ProductDetailsParams params, @NonNull ProductDetailsListener listener);

    /**
     * Finds the PurchaseData information registered in the ONE store service.
     *
     * @param productType Product type.
     * @return The list of PurchaseData information.
     * @throws BillingException     If an error occurs.
     * @throws InterruptedException If the thread waiting for delivery of the action result is interrupted.
     */
    @NonNull
    List<PurchaseData> queryPurchases(@NonNull String productType) throws BillingException, InterruptedException;

    /**
     * Finds the PurchaseData information registered in the ONE store service.
     *
     * @param productType Product type.
     * @param listener    The listener.
     */
    void queryPurchasesAsync(@NonNull String productType, @NonNull QueryPurchasesListener listener);

    /**
     * Sets the listener for payment process.
     *
     * @param listener The listener.
     */
    void setPurchasesUpdatedListener(@NonNull PurchasesUpdatedListener listener);

    /**
     * Starts the purchase flow to the payment module.
     *
     * @param activity Caller activity.
     * @param params   The purchase flow parameters.
     */
    void launchPurchaseFlow(@NonNull Activity activity, @NonNull PurchaseFlowParams params);

    /**
     * Checks the version of the ONE store service and installs or updates the ONE store service if necessary.
     *
     * @param activity Caller activity.
     * @throws BillingException     If an error occurs.
     * @throws InterruptedException If the thread waiting for delivery of the action result is interrupted.
     */
    void updateOrInstall(@NonNull Activity activity) throws BillingException, InterruptedException;

    /**
     * Checks the version of the ONE store service and installs or updates the ONE store service if necessary.
     *
     * @param activity Caller activity.
     * @param listener The listener.
     */
    void updateOrInstall(@NonNull Activity activity, @NonNull IapResultListener listener);

    /**
     * Acknowledges the non-consumable product and subscription.
     *
     * @param params The parameters of AcknowledgeParams.
     * @return The PurchaseData information configured with the acknowledgement result.
     * @throws BillingException     If an error occurs.
     * @throws InterruptedException If the thread waiting for delivery of the action result is interrupted.
     */
    @NonNull
    PurchaseData acknowledge(@NonNull AcknowledgeParams params) throws BillingException, InterruptedException;

    /**
     * Acknowledges the non-consumable product and subscription.
     *
     * @param params   The parameters of AcknowledgeParams.
     * @param listener The listener.
     */
    void acknowledgeAsync(@NonNull AcknowledgeParams params, @NonNull AcknowledgeListener listener);

    /**
     * Consumes an item.
     *
     * @param params The parameters of ConsumeParams.
     * @return The PurchaseData information configured with the consumption result.
     * @throws BillingException     If an error occurs.
     * @throws InterruptedException If the thread waiting for delivery of the action result is interrupted.
     */
    @NonNull
    PurchaseData consume(@NonNull ConsumeParams params) throws BillingException, InterruptedException;

    /**
     * Consumes an item.
     *
     * @param params   The parameters of ConsumeParams.
     * @param listener The listener.
     */
    void consumeAsync(@NonNull ConsumeParams params, @NonNull ConsumeListener listener);

    /**
     * Returns the version.
     *
     * @return The version.
     */
    @NonNull
    String getVersion();

    /**
     * Receives the result of the connection attempt made by startConnection(). A failure code here
     * leaves the state DISCONNECTED, so the next request tries to connect again.
     */
    interface SetupFinishedListener {
        /**
         * Notifies when setup is finished.
         *
         * @param result Result of the operation.
         */
        void onSetupFinished(@NonNull IapResult result);
    }

    /**
     * Creates a new billing client.
     */
    final class Factory {
        /**
         * Only passed on to the client, which keeps the application context rather than this one.
         */
        private final Context context;

        /**
         * Constructs with a context.
         *
         * @param context Caller context.
         */
        public Factory(@NonNull Context context) {
            this.context = context;
        }

        /**
         * Creates a new billing client.
         *
         * @return A new instance of billing client.
         */
        @NonNull
        public BillingClient create() {
            // Each call makes an independent client with its own connection state and clients.
            // Nothing is connected until startConnection() is called.
            return new OneStoreBillingClientImpl(context);
        }
    }
}
