// Stand-in for com.android.billingclient.api.BillingClient of the Google Play Billing Library (not
// served by any registry here): the app's connection to Google Play. newBuilder() gives a client
// backed by the stand-in Play service of this device (PlayStoreService), which answers unpaid: no
// purchase exists and a launched purchase flow ends canceled by the user, until a test's own call
// sets the outcome. The public static methods at the end are for tests only.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

public abstract class BillingClient {

    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    /**
     * Only the codes used here are declared. The library declares more, such as ERROR (6) and
     * NETWORK_ERROR (12).
     */
    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int DEVELOPER_ERROR = 5;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface BillingProgram {
        int EXTERNAL_PAYMENTS = 4;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public abstract boolean isReady();

    public abstract void startConnection(BillingClientStateListener listener);

    public abstract void endConnection();

    public abstract void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener);

    public abstract void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener);

    /** The outcome of the flow goes to the PurchasesUpdatedListener; the returned result says only whether it launched. */
    public abstract BillingResult launchBillingFlow(Activity activity, BillingFlowParams params);

    public abstract void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener);

    public abstract void consumeAsync(ConsumeParams params, ConsumeResponseListener listener);

    public abstract void isBillingProgramAvailableAsync(int billingProgram, BillingProgramAvailabilityListener listener);

    public abstract void createBillingProgramReportingDetailsAsync(BillingProgramReportingDetailsParams params,
                                                                   BillingProgramReportingDetailsListener listener);

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;
        private EnableBillingProgramParams enableBillingProgramParams;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The argument is ignored here and nothing is recorded, so build() cannot check it, unlike
         * the library.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams pendingPurchasesParams) {
            return this;
        }

        public Builder enableBillingProgram(EnableBillingProgramParams enableBillingProgramParams) {
            this.enableBillingProgramParams = enableBillingProgramParams;
            return this;
        }

        /**
         * This builds even without a PurchasesUpdatedListener or a call to enablePendingPurchases,
         * whereas the library's build() throws IllegalArgumentException in either case.
         */
        public BillingClient build() {
            return new PlayStoreService.Client(PlayStoreService.of(context), listener, enableBillingProgramParams);
        }
    }

    /** Test only: the next purchase flow on this device is paid. */
    public static void payNextPurchaseFlow(Context context) {
        PlayStoreService.of(context).setNextFlow(PlayStoreService.FLOW_PAID);
    }

    /** Test only: the next purchase flow on this device ends with a pending payment. */
    public static void leaveNextPurchaseFlowPending(Context context) {
        PlayStoreService.of(context).setNextFlow(PlayStoreService.FLOW_PENDING);
    }

    /** Test only: in the next purchase flow the user picks the developer's billing option, when it is offered. */
    public static void chooseDeveloperBillingInNextPurchaseFlow(Context context) {
        PlayStoreService.of(context).setNextFlow(PlayStoreService.FLOW_DEVELOPER_BILLING);
    }

    /** Test only: the user of this device may pay through the external payments program. */
    public static void makeExternalPaymentsAvailable(Context context) {
        PlayStoreService.of(context).makeExternalPaymentsAvailable();
    }

    /** Test only: the user buys the product outside the app (e.g. in the Play Store app); returns the purchase. */
    public static Purchase makePurchaseOutsideApp(Context context, String productId) {
        return PlayStoreService.of(context).makePurchaseOutsideApp(productId);
    }
}
