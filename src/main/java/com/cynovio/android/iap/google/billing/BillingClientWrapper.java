/*
 * Wraps Google Play Billing so callers get blocking calls that throw on failure. Each query or
 * purchase action becomes a Request whose start() is issued on the UI thread once connectThen has
 * a ready connection. Its answer releases a latch that the calling worker thread waits on in
 * await. connectThen is the single gate for every call: it shares one connection attempt among
 * callers and refuses all work after dispose. Purchase-flow outcomes and the developer-billing
 * choice reach this object as the library's listener and are forwarded to the listeners the caller
 * set. The external-payment calls stay asynchronous and report through listener arguments.
 */
package com.cynovio.android.iap.google.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingProgramAvailabilityListener;
import com.android.billingclient.api.BillingProgramReportingDetailsListener;
import com.android.billingclient.api.BillingProgramReportingDetailsParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.DeveloperProvidedBillingDetails;
import com.android.billingclient.api.DeveloperProvidedBillingListener;
import com.android.billingclient.api.EnableBillingProgramParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.cynovio.android.util.UiThreadHelper;
import com.cynovio.android.util.Validate;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Google Play Billing client with blocking calls.
 * <p>
 * Every request runs on the UI thread once the connection to Google Play is up, connecting first
 * when it is not. The blocking methods wait for the answer and must run off the UI thread, because
 * the answer is delivered on the UI thread. An answer other than OK becomes a {@link BillingException}.
 */
public final class BillingClientWrapper implements PurchasesUpdatedListener, DeveloperProvidedBillingListener {
    /**
     * Version of the Google Play Billing Library this wrapper is written against.
     */
    private static final String BILLING_VERSION = "8.3.0";

    /**
     * Given to every request made while disposed; built once because it never changes.
     */
    private static final BillingResult SERVICE_DISCONNECTED = BillingResult.newBuilder()
            .setResponseCode(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED)
            .setDebugMessage("Billing client is disposed.")
            .build();

    private final BillingClient billingClient;
    /**
     * Requests waiting for the connection that is being made. Touched only on the UI thread, like
     * disposed.
     */
    private final List<ResultCallback> waitingForConnection = new ArrayList<>();
    /**
     * Set by dispose and cleared only by startConnection; while it is true, connectThen answers
     * every request with SERVICE_DISCONNECTED without trying to connect.
     */
    private boolean disposed;
    /**
     * Null until set; events that arrive before then are dropped by the forwarding methods.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener;
    private DeveloperProvidedBillingListener developerProvidedBillingListener;

    private BillingClientWrapper(Context context, boolean externalPaymentEnabled) {
        // This object is registered as the library's purchases listener, so purchase outcomes
        // always pass through onPurchasesUpdated here before they reach the caller's listener.
        // Pending one-time purchases are enabled.
        BillingClient.Builder builder = BillingClient.newBuilder(context)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build());

        // The developer's billing option is offered only by a client that enables the program.
        if (externalPaymentEnabled) {
            // The developer-billing listener is this object too, and it forwards to the caller's
            // listener in the same way as purchase updates.
            builder.enableBillingProgram(EnableBillingProgramParams.newBuilder()
                    .setBillingProgram(BillingClient.BillingProgram.EXTERNAL_PAYMENTS)
                    .setDeveloperProvidedBillingListener(this)
                    .build());
        }

        billingClient = builder.build();
    }

    /**
     * Sets the listener for the outcome of purchase flows.
     *
     * @param listener The listener.
     */
    public void setPurchasesUpdatedListener(@NonNull PurchasesUpdatedListener listener) {
        purchasesUpdatedListener = listener;
    }

    /**
     * Sets the listener told when the user picks the developer's billing option.
     *
     * @param listener The listener.
     */
    public void setDeveloperProvidedBillingListener(@NonNull DeveloperProvidedBillingListener listener) {
        developerProvidedBillingListener = listener;
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> purchases) {
        // Launch failures from launchBillingFlow are also routed here with null purchases, so the
        // caller's listener sees both kinds of outcome through one path.
        if (purchasesUpdatedListener != null) {
            purchasesUpdatedListener.onPurchasesUpdated(billingResult, purchases);
        }
    }

    @Override
    public void onUserSelectedDeveloperBilling(@NonNull DeveloperProvidedBillingDetails details) {
        if (developerProvidedBillingListener != null) {
            developerProvidedBillingListener.onUserSelectedDeveloperBilling(details);
        }
    }

    /**
     * Connects to Google Play. A disposed client may be set up again.
     *
     * @param listener Told the result of the connection, on the UI thread.
     */
    public void startConnection(@NonNull final SetupListener listener) {
        UiThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clearing disposed before connectThen lets a disposed client reconnect; if the
                // client is already ready, the listener gets OK without a new connection attempt.
                disposed = false;
                connectThen(new ResultCallback() {
                    @Override
                    public void onResult(BillingResult result) {
                        listener.onSetupFinished(result);
                    }
                });
            }
        });
    }

    /**
     * Ends the connection. Later requests answer SERVICE_DISCONNECTED until startConnection is
     * called again.
     */
    public void dispose() {
        UiThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The flag is set in the same UI-thread task as endConnection, so a request queued
                // after this sees disposed and never reconnects on its own.
                disposed = true;
                billingClient.endConnection();
            }
        });
    }

    /**
     * Returns the version of the Google Play Billing Library.
     *
     * @return The version.
     */
    @NonNull
    public String getBillingVersion() {
        // A fixed constant, not queried from the library at runtime.
        return BILLING_VERSION;
    }

    /**
     * Finds the details of the products registered in Google Play.
     *
     * @param params The products to look up.
     * @return The details of the products found.
     * @throws BillingException     If Google Play answers other than OK.
     * @throws InterruptedException If the waiting thread is interrupted.
     */
    @NonNull
    public List<ProductDetails> queryProductDetails(@NonNull final QueryProductDetailsParams params)
            throws BillingException, InterruptedException {
        return await(new Request<List<ProductDetails>>() {
            @Override
            void start() {
                // The product details list from the result is passed as data; when the call fails,
                // await throws before any list is returned.
                billingClient.queryProductDetailsAsync(params, (billingResult, result) ->
                        answer(billingResult, result.getProductDetailsList()));
            }
        });
    }

    /**
     * Finds the purchases of a product type that the user owns.
     *
     * @param productType {@link BillingClient.ProductType#INAPP} or {@link BillingClient.ProductType#SUBS}.
     * @return The purchases.
     * @throws BillingException     If Google Play answers other than OK.
     * @throws InterruptedException If the waiting thread is interrupted.
     */
    @NonNull
    public List<Purchase> queryPurchases(@NonNull final String productType) throws BillingException, InterruptedException {
        final QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(productType).build();
        return await(new Request<List<Purchase>>() {
            @Override
            void start() {
                // The purchases listener's (result, list) arguments match answer directly, so the
                // method reference completes the request.
                billingClient.queryPurchasesAsync(params, this::answer);
            }
        });
    }

    /**
     * Acknowledges a purchase.
     *
     * @param params The purchase to acknowledge.
     * @throws BillingException     If Google Play answers other than OK.
     * @throws InterruptedException If the waiting thread is interrupted.
     */
    public void acknowledgePurchase(@NonNull final AcknowledgePurchaseParams params) throws BillingException, InterruptedException {
        await(new Request<Void>() {
            @Override
            void start() {
                // Acknowledgement returns no data, so null is answered and the return value of
                // await is ignored.
                billingClient.acknowledgePurchase(params, billingResult -> answer(billingResult, null));
            }
        });
    }

    /**
     * Consumes a purchase.
     *
     * @param params The purchase to consume.
     * @throws BillingException     If Google Play answers other than OK.
     * @throws InterruptedException If the waiting thread is interrupted.
     */
    public void consumePurchase(@NonNull final ConsumeParams params) throws BillingException, InterruptedException {
        await(new Request<String>() {
            @Override
            void start() {
                // The consume listener passes the purchase token as data; it fills Request<String>
                // but is discarded by this void method.
                billingClient.consumeAsync(params, this::answer);
            }
        });
    }

    /**
     * Starts a purchase flow. Its outcome, and a launch that fails, go to the purchases listener.
     *
     * @param activity The activity the flow starts from.
     * @param params   The purchase flow parameters.
     */
    public void launchBillingFlow(@NonNull final Activity activity, @NonNull final BillingFlowParams params) {
        // Unlike the blocking methods, this returns at once and does no thread check, because its
        // result arrives through the purchases listener.
        connectThen(new ResultCallback() {
            @Override
            public void onResult(BillingResult result) {
                // A failed connection skips the launch and its result is forwarded as the launch
                // result. An OK launch reports nothing here, since the flow's outcome comes later
                // through onPurchasesUpdated.
                BillingResult launchResult = BillingResultUtil.isOk(result) ? billingClient.launchBillingFlow(activity, params) : result;
                if (!BillingResultUtil.isOk(launchResult)) {
                    onPurchasesUpdated(launchResult, null);
                }
            }
        });
    }

    /**
     * Checks whether the user may pay through the external payments program.
     *
     * @param listener Told the availability. Its details are null when there is no connection.
     */
    public void isBillingProgramAvailable(@NonNull final BillingProgramAvailabilityListener listener) {
        connectThen(new ResultCallback() {
            @Override
            public void onResult(BillingResult result) {
                if (!BillingResultUtil.isOk(result)) {
                    // Without a connection, the listener hears the connection result with null
                    // details.
                    listener.onBillingProgramAvailabilityResponse(result, null);
                    return;
                }
                // On OK, the caller's listener is handed straight to the library, so its answer
                // comes directly from the library.
                billingClient.isBillingProgramAvailableAsync(BillingClient.BillingProgram.EXTERNAL_PAYMENTS, listener);
            }
        });
    }

    /**
     * Creates the details that report a transaction made through the external payments program.
     *
     * @param listener Told the details, or null with a result other than OK.
     */
    public void createBillingProgramReportingDetails(@NonNull final BillingProgramReportingDetailsListener listener) {
        // The params are built on the calling thread and captured, so only the library call waits
        // for the connection.
        final BillingProgramReportingDetailsParams params = BillingProgramReportingDetailsParams.newBuilder()
                .setBillingProgram(BillingClient.BillingProgram.EXTERNAL_PAYMENTS)
                .build();
        connectThen(new ResultCallback() {
            @Override
            public void onResult(BillingResult result) {
                if (!BillingResultUtil.isOk(result)) {
                    listener.onCreateBillingProgramReportingDetailsResponse(result, null);
                    return;
                }
                billingClient.createBillingProgramReportingDetailsAsync(params, listener);
            }
        });
    }

    /**
     * Runs the callback on the UI thread with OK once the client is connected. A client that is not
     * connected connects first, and requests arriving meanwhile wait for the same connection.
     */
    private void connectThen(final ResultCallback callback) {
        UiThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked before isReady, so a disposed client answers SERVICE_DISCONNECTED
                // instead of falling through to a new connection attempt.
                if (disposed) {
                    callback.onResult(SERVICE_DISCONNECTED);
                    return;
                }
                if (billingClient.isReady()) {
                    callback.onResult(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build());
                    return;
                }

                // Example: three requests arriving before the connection is up give sizes 1, 2 and
                // 3. Only the first starts a connection and the other two return here, and all
                // three receive the same setup result in arrival order.
                waitingForConnection.add(callback);
                if (waitingForConnection.size() > 1) {
                    return;
                }

                billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                        // Copying and clearing before notifying means a callback that queues
                        // another request during the loop starts a fresh wait list. It does not
                        // change the list being iterated or join a batch that has already been
                        // answered.
                        List<ResultCallback> waiting = new ArrayList<>(waitingForConnection);
                        waitingForConnection.clear();
                        for (ResultCallback waitingCallback : waiting) {
                            waitingCallback.onResult(billingResult);
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        // The next request sees the client not ready and connects again.
                    }
                });
            }
        });
    }

    /**
     * Starts the request once connected and waits for its answer.
     */
    private <T> T await(final Request<T> request) throws BillingException, InterruptedException {
        // The answer is delivered on the UI thread, so waiting there would never end.
        Validate.runningNotOnUiThread();

        // A connection failure is answered straight into the request with null data, so the
        // waiting thread wakes and the failure is thrown below as a BillingException carrying that
        // setup result.
        connectThen(new ResultCallback() {
            @Override
            public void onResult(BillingResult result) {
                if (BillingResultUtil.isOk(result)) {
                    request.start();
                } else {
                    request.answer(result, null);
                }
            }
        });

        // Waits with no timeout; it returns only when answer() counts down, or it throws
        // InterruptedException if this thread is interrupted.
        request.done.await();
        // Only the result code decides success; data is returned as given and may be null, as it
        // is for the Void request.
        if (!BillingResultUtil.isOk(request.result)) {
            throw new BillingException(request.result);
        }
        return request.data;
    }

    /**
     * Notified when the connection to Google Play has been made.
     */
    public interface SetupListener {
        /**
         * Notifies that setup is finished.
         *
         * @param result Result of the connection.
         */
        void onSetupFinished(@NonNull BillingResult result);
    }

    /**
     * Continuation run by connectThen with either OK or the failing connection result.
     */
    private interface ResultCallback {
        void onResult(BillingResult result);
    }

    /**
     * One asynchronous call and the answer it receives. The latch publishes the answer to the
     * waiting thread.
     */
    private abstract static class Request<T> {
        /**
         * Count of one: the first answer releases the waiting thread.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        private BillingResult result;
        private T data;

        abstract void start();

        /**
         * Must be called once for each request, either by the library callback or by await after a
         * failed connection, or the caller waits forever.
         */
        void answer(BillingResult result, T data) {
            this.result = result;
            this.data = data;
            done.countDown();
        }
    }

    /**
     * Builder for {@link BillingClientWrapper}.
     */
    public static final class Builder {
        private final Context context;
        /**
         * Defaults to false, so the external payments program is enabled only on request.
         */
        private boolean externalPaymentEnabled;

        /**
         * Constructs with a context.
         *
         * @param context Caller context.
         */
        public Builder(@NonNull Context context) {
            this.context = context;
        }

        /**
         * Offers the developer's billing option (the external payments program) in purchase flows.
         *
         * @param enabled Whether external payment is enabled.
         * @return This builder.
         */
        public Builder enableExternalPayment(boolean enabled) {
            this.externalPaymentEnabled = enabled;
            return this;
        }

        /**
         * Creates the client. Nothing is connected until a request or startConnection.
         *
         * @return A new client.
         */
        @NonNull
        public BillingClientWrapper build() {
            // The flag is read once here; changing the builder afterwards does not affect clients
            // already built.
            return new BillingClientWrapper(context, externalPaymentEnabled);
        }
    }
}
