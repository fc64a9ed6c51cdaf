// Stand-in for com.gaa.sdk.iap.PurchaseClient of the ONE store IAP SDK (not served by any registry
// here): the client of the ONE store payment service. newBuilder() gives a client backed by the
// stand-in service (OneStoreService), which answers unpaid until a test makes the next flow pay.
// The public static methods at the end are for tests only.
package com.gaa.sdk.iap;

import android.app.Activity;
import android.content.Context;

public abstract class PurchaseClient {

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public abstract void startConnection(PurchaseClientStateListener listener);

    public abstract void endConnection();

    public abstract void queryProductDetailsAsync(ProductDetailsParams params, ProductDetailsListener listener);

    public abstract void queryPurchasesAsync(String productType, QueryPurchasesListener listener);

    /** The outcome of the flow is delivered to the PurchasesUpdatedListener; the returned result says only whether it launched. */
    public abstract IapResult launchPurchaseFlow(Activity activity, PurchaseFlowParams params);

    public abstract void launchUpdateOrInstallFlow(Activity activity, IapResultListener listener);

    public abstract void acknowledgeAsync(AcknowledgeParams params, AcknowledgeListener listener);

    public abstract void consumeAsync(ConsumeParams params, ConsumeListener listener);

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public PurchaseClient build() {
            return new OneStoreService.Client(context, listener);
        }
    }

    /** Test only: the next purchase flow is paid instead of canceled by the user. */
    public static void payNextPurchase() {
        OneStoreService.payNextPurchase();
    }

    /** Test only: the response code of startConnection (e.g. 11, the ONE store service needs an update). */
    public static void setConnectionResponseCode(int responseCode) {
        OneStoreService.setConnectionResponseCode(responseCode);
    }

    /** Test only: the response code the update or install flow ends with (1, canceled by the user, until set). */
    public static void setUpdateOrInstallResponseCode(int responseCode) {
        OneStoreService.setUpdateOrInstallResponseCode(responseCode);
    }

    /** Test only: forgets every purchase and setting. */
    public static void reset() {
        OneStoreService.reset();
    }
}
