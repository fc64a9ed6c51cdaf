/*
 * Declares the calls an app makes on one store's IAP service and the callback interfaces that
 * carry every answer back, since no method returns its result. startSetup must come first and
 * dispose ends the service. launchPurchaseFlow reports to a PurchasesUpdatedListener rather than
 * to a listener passed with the call. Three external payment methods have default bodies that
 * refuse the feature, so only an implementation that overrides them offers it.
 */
package com.cynovio.android.iap;

import android.app.Activity;

import java.util.List;

/**
 * The app-facing IAP service of one store. Created by the store's builder or by
 * {@link CynoVioIap#initialize(IapConfiguration)}; every result is reported through a listener.
 */
public interface IapService {

    /**
     * Starts the service. Call it from the UI thread before any other call.
     *
     * @param listener Receives the result of the setup.
     */
    void startSetup(SetupFinishedListener listener);

    /**
     * Ends the service. Call it from the UI thread.
     */
    void dispose();

    /**
     * Sets the user whose purchases are made and queried. Purchases left over for the user are
     * processed again.
     *
     * @param userId The user ID.
     */
    void setUserId(String userId);

    /**
     * @return The user ID set, or null.
     */
    String getUserId();

    /**
     * Starts the store's purchase flow. The outcome reaches the {@link PurchasesUpdatedListener}.
     *
     * @param activity The activity that shows the flow.
     * @param params   The product to buy and its payload.
     */
    void launchPurchaseFlow(Activity activity, IapPurchaseFlowParams params);

    /**
     * Queries the details of the products registered on the IAP server, with the store's prices.
     *
     * @param activity The activity.
     * @param listener Receives the valid product details and the products the store does not know.
     */
    void queryProductDetails(Activity activity, ProductDetailsResponseListener listener);

    /**
     * Queries the status of the user's subscriptions.
     *
     * @param activity                    The activity.
     * @param includeExpiredSubscriptions Whether expired subscriptions are included.
     * @param listener                    Receives the status list.
     */
    void querySubscriptionsStatus(Activity activity, boolean includeExpiredSubscriptions,
                                  SubscriptionsStatusResponseListener listener);

    /**
     * Queries the user's consumable purchases not yet consumed, in this store.
     *
     * @param activity The activity.
     * @param listener Receives the purchases.
     */
    void queryConsumablePurchases(Activity activity, PurchasesResponseListener listener);

    /**
     * Queries the user's consumable purchases not yet consumed.
     *
     * @param activity The activity.
     * @param params   Whether every store is queried.
     * @param listener Receives the purchases.
     */
    void queryConsumablePurchases(Activity activity, IapQueryPurchasesParams params,
                                  PurchasesResponseListener listener);

    /**
     * Queries the user's activated (subscription) purchases.
     *
     * @param activity The activity.
     * @param listener Receives the purchases.
     */
    void queryActivatedPurchases(Activity activity, PurchasesResponseListener listener);

    /**
     * Queries the user's activated (subscription) purchases.
     *
     * @param activity The activity.
     * @param params   Whether every store is queried.
     * @param listener Receives the purchases.
     */
    void queryActivatedPurchases(Activity activity, IapQueryPurchasesParams params,
                                 PurchasesResponseListener listener);

    /**
     * Creates the details to report an external payment. Only the Google Play service supports
     * it; others answer {@link IapResult#FEATURE_NOT_SUPPORTED}.
     *
     * @param listener Receives the details.
     */
    default void createExternalPaymentReportingDetails(ExternalPaymentReportingDetailsListener listener) {
        // Calls the listener at once on the caller's thread, before returning, with null details.
        // A null listener throws NullPointerException.
        listener.onExternalPaymentDetailsResponse(IapResults.FEATURE_NOT_SUPPORTED, null);
    }

    /**
     * Checks whether external payment is available. Only the Google Play service supports it;
     * others answer {@link IapResult#FEATURE_NOT_SUPPORTED}.
     *
     * @param listener Receives the result.
     */
    default void isExternalPaymentAvailable(ExternalPaymentAvailabilityListener listener) {
        // Answers synchronously without contacting any store, so the caller gets the refusal
        // within this call.
        listener.onExternalPaymentAvailabilityResponse(IapResults.FEATURE_NOT_SUPPORTED);
    }

    /**
     * Sets the listener told when the user chooses the developer's billing. Only the Google Play
     * service supports it; others answer {@link IapResult#FEATURE_NOT_SUPPORTED} at once.
     *
     * @param listener The listener.
     */
    default void setExternalPaymentSelectedListener(ExternalPaymentSelectedListener listener) {
        // The listener is not stored. It is called once, right away, with null billing details,
        // and never again.
        listener.onExternalPaymentSelected(IapResults.FEATURE_NOT_SUPPORTED, null);
    }

    /**
     * Receives the outcome of purchases: launched flows, and purchases processed again.
     */
    interface PurchasesUpdatedListener {
        /**
         * Each entry carries its own result, so one call can deliver both successes and failures.
         * A failed entry's purchase is null.
         */
        void onPurchasesUpdated(List<IapPurchaseResult> purchaseResults);
    }

    interface PurchasesResponseListener {
        /**
         * Shared by the consumable and the activated purchase queries, both with and without
         * IapQueryPurchasesParams.
         */
        void onPurchasesResponse(IapResult result, List<IapPurchase> purchases);
    }

    /**
     * Products the store knows arrive with prices in the first list. Registered products it does
     * not know arrive as plain IapProduct objects in the second.
     */
    interface ProductDetailsResponseListener {
        /**
         * @param result             The result.
         * @param productDetailsList The products the store knows, with its prices.
         * @param invalidProducts    The registered products the store does not know.
         */
        void onProductDetailsResponse(IapResult result, List<IapProductDetails> productDetailsList,
                                      List<IapProduct> invalidProducts);
    }

    interface SubscriptionsStatusResponseListener {
        /**
         * Filled by querySubscriptionsStatus, whose flag decides whether expired subscriptions
         * appear in the list.
         */
        void onSubscriptionsStatusResponse(IapResult result, List<IapSubscriptionStatus> subscriptionsStatusList);
    }

    interface SetupFinishedListener {
        void onSetupFinished(IapResult result);
    }

    interface ExternalPaymentAvailabilityListener {
        /**
         * Carries no data beyond the result, so availability is read from the result itself.
         */
        void onExternalPaymentAvailabilityResponse(IapResult result);
    }

    /**
     * details may be null: the default createExternalPaymentReportingDetails passes null along
     * with its refusal.
     */
    interface ExternalPaymentReportingDetailsListener {
        void onExternalPaymentDetailsResponse(IapResult result, IapExternalPaymentReportingDetails details);
    }

    /**
     * The default setExternalPaymentSelectedListener calls this with null details, so the result
     * must be checked before details is used.
     */
    interface ExternalPaymentSelectedListener {
        void onExternalPaymentSelected(IapResult result, IapExternalPaymentBillingDetails details);
    }
}
