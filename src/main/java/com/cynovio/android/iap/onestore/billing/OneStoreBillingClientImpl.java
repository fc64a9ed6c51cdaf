/*
 * Wraps the SDK's PurchaseClient and GaaSignInClient behind the billing client interface. Every
 * operation goes through connectThen, which moves to the UI thread and runs
 * startServiceConnection: it connects only from DISCONNECTED, rechecks every 10 ms while
 * CONNECTING and answers SUCCESS at once when CONNECTED, then hands the setup result to the
 * operation, which reports a failure to its listener or calls the SDK. Blocking methods wrap the
 * async ones with a BlockingResult and must run off the UI thread. startConnection creates the SDK
 * clients; before it and after dispose, every operation reports BILLING_CLIENT_NULL.
 */
package com.cynovio.android.iap.onestore.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gaa.sdk.auth.GaaSignInClient;
import com.gaa.sdk.auth.OnAuthListener;
import com.gaa.sdk.auth.SignInResult;
import com.gaa.sdk.iap.AcknowledgeListener;
import com.gaa.sdk.iap.AcknowledgeParams;
import com.gaa.sdk.iap.ConsumeListener;
import com.gaa.sdk.iap.ConsumeParams;
import com.gaa.sdk.iap.IapResult;
import com.gaa.sdk.iap.IapResultListener;
import com.gaa.sdk.iap.ProductDetail;
import com.gaa.sdk.iap.ProductDetailsListener;
import com.gaa.sdk.iap.ProductDetailsParams;
import com.gaa.sdk.iap.PurchaseClient;
import com.gaa.sdk.iap.PurchaseClientStateListener;
import com.gaa.sdk.iap.PurchaseData;
import com.gaa.sdk.iap.PurchaseFlowParams;
import com.gaa.sdk.iap.PurchasesUpdatedListener;
import com.gaa.sdk.iap.QueryPurchasesListener;
import com.cynovio.android.util.UiThreadHelper;
import com.cynovio.android.util.Validate;

import java.util.List;

final class OneStoreBillingClientImpl implements BillingClient, PurchasesUpdatedListener {
    private static final String TAG = "OneStoreBillingClientImpl";
    /**
     * One guard shared by all purchase flows: launchPurchaseFlow registers it and
     * onPurchasesUpdated unregisters it. Its cancel report reads purchasesUpdatedListener when it
     * fires, so a listener set after construction still receives it, and with no listener the
     * cancel is dropped.
     */
    private final ProxyActivityLifecycleCallbacks userCancelGuard = new ProxyActivityLifecycleCallbacks() {
        @Override
        void sendCancelledBroadcast() {
            if (purchasesUpdatedListener != null) {
                purchasesUpdatedListener.onPurchasesUpdated(BillingResults.USER_CANCELED, null);
            }
        }
    };
    /**
     * Written by dispose and startConnection, which both check for the UI thread, and by
     * startServiceConnection and its SDK callbacks; CLOSED comes only from dispose, and
     * startConnection puts the state back to DISCONNECTED.
     */
    @ConnectionState
    private int connectionState;
    /**
     * Null until startConnection and again after dispose; operations check it and report
     * BILLING_CLIENT_NULL instead of calling the SDK.
     */
    private PurchaseClient purchaseClient;
    private GaaSignInClient signInClient;
    private PurchasesUpdatedListener purchasesUpdatedListener;
    final private Context context;

    OneStoreBillingClientImpl(@NonNull Context context) {
        // Keeps the application context, so a client made from an Activity does not hold that
        // Activity.
        this.context = context.getApplicationContext();
        connectionState = ConnectionState.DISCONNECTED;
    }

    @Override
    public void dispose() {
        log("Disposing the billing client.");
        Validate.runningOnUiThread();
        // Only the purchase client is released; signInClient stays, but sign-in still reports
        // BILLING_CLIENT_NULL because the connection step checks purchaseClient first. A later
        // startConnection builds new clients and reopens the client.
        connectionState = ConnectionState.CLOSED;
        if (purchaseClient != null) {
            purchaseClient.endConnection();
        }

        purchaseClient = null;
    }

    @Override
    public void onPurchasesUpdated(@NonNull IapResult result, @Nullable List<PurchaseData> purchases) {
        log("Purchases updated.");
        // Drops the cancel guard that launchPurchaseFlow registered, now that the SDK has
        // delivered a result for the flow.
        userCancelGuard.unregister();

        // With no listener set, the update is dropped.
        if (purchasesUpdatedListener != null) {
            purchasesUpdatedListener.onPurchasesUpdated(result, purchases);
        }
    }

    @Override
    @ConnectionState
    public int getConnectionState() {
        return connectionState;
    }

    @Override
    public void signIn(@NonNull final Activity activity, @NonNull final IapResultListener listener) {
        connectThen(new ResultCallback() {
            // A guard per call, so a cancel reaches this call's listener rather than the purchase
            // listener.
            private final ProxyActivityLifecycleCallbacks guard = new ProxyActivityLifecycleCallbacks() {
                @Override
                void sendCancelledBroadcast() {
                    listener.onResponse(BillingResults.USER_CANCELED);
                }
            };

            @Override
            public void onResult(@NonNull IapResult result) {
                // Covers connection failures, including BILLING_CLIENT_NULL from
                // startServiceConnection.
                if (result.isFailure()) {
                    listener.onResponse(result);
                    return;
                }
                // The fields are read when the callback runs, which can come after asynchronous
                // setup, so they are checked again here.
                if (purchaseClient == null) {
                    listener.onResponse(BillingResults.BILLING_CLIENT_NULL);
                    return;
                }
                if (signInClient == null) {
                    listener.onResponse(BillingResults.SIGN_IN_CLIENT_NULL);
                    return;
                }

                // Registered just before the flow starts and unregistered in the auth callback,
                // which then reports the real outcome.
                guard.register();
                signInClient.launchSignInFlow(activity, new OnAuthListener() {
                    @Override
                    public void onResponse(@NonNull SignInResult signInResult) {
                        guard.unregister();
                        // Turns the sign-in code and message into an IapResult, so callers and
                        // BlockingResult treat sign-in like the other operations.
                        IapResult result = IapResult.newBuilder()
                                .setMessage(signInResult.getMessage())
                                .setResponseCode(signInResult.getCode())
                                .build();
                        listener.onResponse(result);
                    }
                });
            }
        });
    }

    @Override
    public void startConnection(@NonNull final SetupFinishedListener listener) {
        log("Starting setup.");
        Validate.runningOnUiThread();
        // Each call builds new SDK clients; the state is reset so connectThen calls
        // startConnection on the new client instead of answering SUCCESS from an earlier CONNECTED
        // state.
        purchaseClient = createPurchaseClient(context);
        signInClient = createSignInClient(context);

        connectionState = ConnectionState.DISCONNECTED;
        connectThen(new ResultCallback() {
            @Override
            public void onResult(@NonNull IapResult result) {
                listener.onSetupFinished(result);
            }
        });
    }

    @Override
    @NonNull
    public List<ProductDetail> queryProductDetails(@NonNull final ProductDetailsParams params) throws BillingException, InterruptedException {
        Validate.runningNotOnUiThread();
        // Blocking pattern used by all blocking methods: the async call fills the holder from its
        // callback, get() waits with no timeout and throws BillingException on a failed result,
        // and a success that carries null data is turned into NO_DATA. The runningNotOnUiThread
        // check comes first because the connection step runs on the UI thread, which a wait there
        // could hold up.
        final BlockingResult<List<ProductDetail>> holder = new BlockingResult<>();
        queryProductDetailsAsync(params, new ProductDetailsListener() {
            @Override
            public void onProductDetailsResponse(@NonNull IapResult result, @Nullable List<ProductDetail> products) {
                holder.set(result, products);
            }
        });

        List<ProductDetail> data = holder.get();
        if (data == null) {
            throw new BillingException(BillingResults.NO_DATA);
        }

        return data;
    }

    @Override
    public void queryProductDetailsAsync(@NonNull final ProductDetailsParams params, @NonNull final ProductDetailsListener listener) {
        connectThen(new ResultCallback() {
            @Override
            public void onResult(@NonNull IapResult result) {
                if (result.isFailure()) {
                    listener.onProductDetailsResponse(result, null);
                    return;
                }
                if (purchaseClient == null) {
                    listener.onProductDetailsResponse(BillingResults.BILLING_CLIENT_NULL, null);
                    return;
                }

                // The caller's listener goes straight to the SDK, so SDK results and errors reach
                // it unchanged.
                purchaseClient.queryProductDetailsAsync(params, listener);
            }
        });
    }

    @Override
    @NonNull
    public List<PurchaseData> queryPurchases(@NonNull final String productType) throws BillingException, InterruptedException {
        Validate.runningNotOnUiThread();
        final BlockingResult<List<PurchaseData>> holder = new BlockingResult<>();
        queryPurchasesAsync(productType, new QueryPurchasesListener() {
            @Override
            public void onPurchasesResponse(@NonNull IapResult result, @Nullable List<PurchaseData> purchases) {
                holder.set(result, purchases);
            }
        });

        List<PurchaseData> data = holder.get();
        if (data == null) {
            throw new BillingException(BillingResults.NO_DATA);
        }

        return data;
    }

    @Override
    public void signIn(@NonNull Activity activity) throws BillingException, InterruptedException {
        Validate.runningNotOnUiThread();
        final BlockingResult<Object> holder = new BlockingResult<>();
        signIn(activity, new IapResultListener() {
            @Override
            public void onResponse(@NonNull IapResult result) {
                holder.set(result, null);
            }
        });

        // The returned data is always null here; get() only matters for throwing on failure.
        holder.get();
    }

    @NonNull
    PurchaseClient createPurchaseClient(@NonNull Context context) {
        // Sets this object as the purchase listener, so every purchase-flow result passes through
        // onPurchasesUpdated first.
        return PurchaseClient.newBuilder(context).setListener(this).build();
    }

    @Override
    public void queryPurchasesAsync(@NonNull final String productType, @NonNull final QueryPurchasesListener listener) {
        connectThen(new ResultCallback() {
            @Override
            public void onResult(@NonNull IapResult result) {
                if (result.isFailure()) {
                    listener.onPurchasesResponse(result, null);
                    return;
                }
                if (purchaseClient == null) {
                    listener.onPurchasesResponse(BillingResults.BILLING_CLIENT_NULL, null);
                    return;
                }

                purchaseClient.queryPurchasesAsync(productType, listener);
            }
        });
    }

    @Override
    public void setPurchasesUpdatedListener(@NonNull PurchasesUpdatedListener listener) {
        // Replaces any earlier listener; the field is read at delivery time by onPurchasesUpdated,
        // launchPurchaseFlow and userCancelGuard.
        purchasesUpdatedListener = listener;
    }

    @Override
    public void launchPurchaseFlow(@NonNull final Activity activity, @NonNull final PurchaseFlowParams params) {
        connectThen(new ResultCallback() {
            @Override
            public void onResult(@NonNull IapResult result) {
                // The flow has no per-call listener, so setup failures go to the purchases
                // listener, and are dropped when none is set.
                if (result.isFailure()) {
                    if (purchasesUpdatedListener != null) {
                        purchasesUpdatedListener.onPurchasesUpdated(result, null);
                    }
                    return;
                }
                if (purchaseClient == null) {
                    if (purchasesUpdatedListener != null) {
                        purchasesUpdatedListener.onPurchasesUpdated(BillingResults.BILLING_CLIENT_NULL, null);
                    }
                    return;
                }

                // Registered before launching; onPurchasesUpdated unregisters it when the SDK
                // reports the flow's result.
                userCancelGuard.register();
                purchaseClient.launchPurchaseFlow(activity, params);
            }
        });
    }

    @Override
    public void updateOrInstall(@NonNull Activity activity) throws BillingException, InterruptedException {
        Validate.runningNotOnUiThread();
        final BlockingResult<Object> holder = new BlockingResult<>();
        updateOrInstall(activity, new IapResultListener() {
            @Override
            public void onResponse(@NonNull IapResult result) {
                holder.set(result, null);
            }
        });

        holder.get();
    }

    @Override
    public void updateOrInstall(@NonNull final Activity activity, @NonNull final IapResultListener listener) {
        connectThen(new ResultCallback() {
            private final ProxyActivityLifecycleCallbacks guard = new ProxyActivityLifecycleCallbacks() {
                @Override
                void sendCancelledBroadcast() {
                    listener.onResponse(BillingResults.USER_CANCELED);
                }
            };

            @Override
            public void onResult(@NonNull IapResult result) {
                // A working connection means no update or installation is needed.
                if (result.isSuccess()) {
                    listener.onResponse(result);
                    return;
                }
                // A failure with no purchase client, such as before startConnection or after
                // dispose, cannot run the install flow.
                if (purchaseClient == null) {
                    listener.onResponse(BillingResults.BILLING_CLIENT_NULL);
                    return;
                }

                // The guard covers the install flow and is unregistered before its result is
                // passed on.
                guard.register();
                purchaseClient.launchUpdateOrInstallFlow(activity, new IapResultListener() {
                    @Override
                    public void onResponse(@NonNull IapResult result) {
                        guard.unregister();
                        listener.onResponse(result);
                    }
                });
            }
        });
    }

    @NonNull
    GaaSignInClient createSignInClient(@NonNull Context context) {
        return GaaSignInClient.getClient(context);
    }

    @Override
    @NonNull
    public PurchaseData acknowledge(@NonNull final AcknowledgeParams params) throws BillingException, InterruptedException {
        Validate.runningNotOnUiThread();
        final BlockingResult<PurchaseData> holder = new BlockingResult<>();
        acknowledgeAsync(params, new AcknowledgeListener() {
            @Override
            public void onAcknowledgeResponse(@NonNull IapResult result, @Nullable PurchaseData purchase) {
                holder.set(result, purchase);
            }
        });

        PurchaseData data = holder.get();
        if (data == null) {
            throw new BillingException(BillingResults.NO_DATA);
        }

        return data;
    }

    @Override
    public void acknowledgeAsync(@NonNull final AcknowledgeParams params, @NonNull final AcknowledgeListener listener) {
        connectThen(new ResultCallback() {
            @Override
            public void onResult(@NonNull IapResult result) {
                if (result.isFailure()) {
                    listener.onAcknowledgeResponse(result, null);
                    return;
                }
                if (purchaseClient == null) {
                    listener.onAcknowledgeResponse(BillingResults.BILLING_CLIENT_NULL, null);
                    return;
                }

                purchaseClient.acknowledgeAsync(params, listener);
            }
        });
    }

    @Override
    @NonNull
    public PurchaseData consume(@NonNull final ConsumeParams params) throws BillingException, InterruptedException {
        Validate.runningNotOnUiThread();
        final BlockingResult<PurchaseData> holder = new BlockingResult<>();
        consumeAsync(params, new ConsumeListener() {
            @Override
            public void onConsumeResponse(@NonNull IapResult result, @Nullable PurchaseData purchase) {
                holder.set(result, purchase);
            }
        });

        PurchaseData data = holder.get();
        if (data == null) {
            throw new BillingException(BillingResults.NO_DATA);
        }

        return data;
    }

    @Override
    public void consumeAsync(@NonNull final ConsumeParams params, @NonNull final ConsumeListener listener) {
        connectThen(new ResultCallback() {
            @Override
            public void onResult(@NonNull IapResult result) {
                if (result.isFailure()) {
                    // Unlike acknowledgeAsync, failures here carry the purchase data from params
                    // instead of null.
                    listener.onConsumeResponse(result, params.getPurchaseData());
                    return;
                }
                if (purchaseClient == null) {
                    listener.onConsumeResponse(BillingResults.BILLING_CLIENT_NULL, params.getPurchaseData());
                    return;
                }

                purchaseClient.consumeAsync(params, listener);
            }
        });
    }

    @NonNull
    @Override
    public String getVersion() {
        return "21.01.00";
    }

    private void connectThen(final ResultCallback callback) {
        log("Start service connection.");
        // startServiceConnection checks it is on the UI thread, so the call is posted through
        // UiThreadHelper from whatever thread the operation started on.
        UiThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startServiceConnection(new PurchaseClientStateListener() {
                    @Override
                    public void onSetupFinished(@NonNull IapResult result) {
                        callback.onResult(result);
                    }

                    // Ignored here; the state reset on disconnect is done by
                    // startServiceConnection's SDK listener.
                    @Override
                    public void onServiceDisconnected() {
                    }
                });
            }
        });
    }

    void startServiceConnection(final PurchaseClientStateListener listener) {
        Validate.runningOnUiThread();
        log("Current connection state: " + connectionStateName(connectionState));
        // Checked before the switch, so a disposed client (CLOSED, client null) reports
        // BILLING_CLIENT_NULL instead of reaching the exception in the default branch.
        if (purchaseClient == null) {
            listener.onSetupFinished(BillingResults.BILLING_CLIENT_NULL);
            return;
        }

        switch (connectionState) {
            case ConnectionState.CONNECTED:
                log("Billing service is already connected.");
                listener.onSetupFinished(BillingResults.SUCCESS);
                break;
            // Another call is mid-connection, so this one rechecks every 10 ms until the state
            // changes. Example: calls A and B arrive together; A sets CONNECTING and starts the
            // SDK connection, B polls; on success B then sees CONNECTED and gets SUCCESS, and on
            // failure B sees DISCONNECTED and starts its own attempt.
            case ConnectionState.CONNECTING:
                log("Billing service is connecting.");
                runDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startServiceConnection(listener);
                    }
                }, 10);
                break;
            case ConnectionState.DISCONNECTED:
                log("Try connecting to a billing service.");
                // Set before calling the SDK so calls arriving meanwhile take the polling branch
                // instead of starting a second connection.
                connectionState = ConnectionState.CONNECTING;

                purchaseClient.startConnection(new PurchaseClientStateListener() {
                    @Override
                    public void onServiceDisconnected() {
                        log("Billing service has been disconnected.");
                        // Back to DISCONNECTED, so the next operation reconnects instead of
                        // answering SUCCESS from CONNECTED.
                        connectionState = ConnectionState.DISCONNECTED;
                        listener.onServiceDisconnected();
                    }

                    @Override
                    public void onSetupFinished(@NonNull IapResult result) {
                        log("Billing setup is finished. Response code: " + result.getResponseCode());
                        if (BillingUtils.isSuccess(result)) {
                            log("Billing service connection succeeded.");
                            connectionState = ConnectionState.CONNECTED;
                        } else {
                            log("Billing service connection failed.");
                            // A failed setup returns to DISCONNECTED, so the next operation, or a
                            // call that was polling, tries again.
                            connectionState = ConnectionState.DISCONNECTED;
                        }

                        listener.onSetupFinished(result);
                    }
                });
                break;
            default:
                throw new IllegalStateException("Invalid connection state.");
        }
    }

    private String connectionStateName(int state) {
        switch (state) {
            case ConnectionState.CONNECTED:
                return "CONNECTED";
            case ConnectionState.CONNECTING:
                return "CONNECTING";
            case ConnectionState.DISCONNECTED:
                return "DISCONNECTED";
            case ConnectionState.CLOSED:
                return "CLOSED";
            default:
                throw new IllegalStateException("Invalid connection state.");
        }
    }

    /**
     * Package-private and overridable, so the delay can be replaced; by default it posts to the UI
     * thread through UiThreadHelper.
     */
    void runDelayed(@NonNull Runnable runnable, long delayMillis) {
        UiThreadHelper.runOnUiThreadDelayed(runnable, delayMillis);
    }

    private static void log(String message) {
    }

    private interface ResultCallback {
        void onResult(IapResult result);
    }
}
