package com.cynovio.android.iap.google.tasks;

import android.app.Activity;

import com.android.billingclient.api.ProductDetails;
import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.VelreVo;
import com.cynovio.android.iap.IapProduct;
import com.cynovio.android.iap.IapPurchase;
import com.cynovio.android.iap.IapPurchaseResult;
import com.cynovio.android.iap.IapReservation;
import com.cynovio.android.iap.google.GoogleIapClient;
import com.cynovio.android.iap.google.IapAccount;
import com.cynovio.android.iap.google.audit.AuditLogger;
import com.cynovio.android.iap.util.IapHelper;

import java.util.Collections;
import java.util.Map;

/**
 * Launch purchase flow task.
 */
class LaunchPurchaseFlowTask extends ReprocessPurchaseTask<Void> {
    private static final String TAG = "LaunchPurchaseFlowTask";

    private final Activity activity;
    private final String productId;
    private final String developerPayload;
    private final Map<String, String> extras;
    private final String externalPaymentLinkUri;
    private final int externalPaymentLaunchMode;
    private final TaskFactory.PurchaseResultListener listener;

    /**
     * Constructor.
     *
     * @param client                    client
     * @param activity                  activity
     * @param account                   account
     * @param productId                 product ID
     * @param developerPayload          developer payload
     * @param extras                    extras
     * @param externalPaymentLinkUri    external payment link URI
     * @param externalPaymentLaunchMode external payment launch mode
     * @param listener                  listener
     */
    LaunchPurchaseFlowTask(GoogleIapClient client, Activity activity, IapAccount account,
                           String productId, String developerPayload, Map<String, String> extras,
                           String externalPaymentLinkUri, int externalPaymentLaunchMode,
                           TaskFactory.PurchaseResultListener listener) {
        // Both constructors set the same fields and differ only in whether an audit logger
        // reaches the superclass. Keep their assignments in step.
        super(client, "LAUNCH_PURCHASE", account);
        this.activity = activity;
        this.productId = productId;
        this.developerPayload = developerPayload;
        this.extras = extras;
        this.externalPaymentLinkUri = externalPaymentLinkUri;
        this.externalPaymentLaunchMode = externalPaymentLaunchMode;
        this.listener = listener;
    }

    /**
     * Constructor with audit logger.
     *
     * @param client                    client
     * @param auditLogger               audit logger
     * @param activity                  activity
     * @param account                   account
     * @param productId                 product ID
     * @param developerPayload          developer payload
     * @param extras                    extras
     * @param externalPaymentLinkUri    external payment link URI
     * @param externalPaymentLaunchMode external payment launch mode
     * @param listener                  listener
     */
    LaunchPurchaseFlowTask(GoogleIapClient client, AuditLogger auditLogger,
                           Activity activity, IapAccount account,
                           String productId, String developerPayload, Map<String, String> extras,
                           String externalPaymentLinkUri, int externalPaymentLaunchMode,
                           TaskFactory.PurchaseResultListener listener) {
        super(client, "LAUNCH_PURCHASE", account, auditLogger);
        this.activity = activity;
        this.productId = productId;
        this.developerPayload = developerPayload;
        this.extras = extras;
        this.externalPaymentLinkUri = externalPaymentLinkUri;
        this.externalPaymentLaunchMode = externalPaymentLaunchMode;
        this.listener = listener;
    }

    @Override
    public Void call() throws IapException {
        VelreVo.d(TAG, "Execute the purchase flow launching task."
                + "\nproductId: " + productId
                + "\ndeveloperPayload: " + developerPayload);

        // Wait for the foreground.
        awaitForeground();

        // Get product.
        IapProduct product = queryProduct(productId);
        // Order matters: reprocessing runs before product details and the reservation are fetched,
        // because Google Play does not let an owned, unconsumed in-app item be bought again.
        checkProductAvailable(product);

        // Reprocess unconsumed purchase.
        reprocessUnconsumed(product);

        // Get product details.
        ProductDetails productDetails = queryStoreProductDetails(product);

        // Make reservation.
        IapReservation reservation = reserveProduct(product, productDetails, IapHelper.getCountryCode(activity.getApplicationContext()), developerPayload, extras);

        // Launch purchase flow.
        launchPurchaseFlow(activity, productDetails, reservation, externalPaymentLinkUri, externalPaymentLaunchMode);

        VelreVo.i(TAG, "Purchase flow launching was successful.");

        // Nothing is returned. A purchase reprocessed before launch reaches the listener, not the
        // caller.
        return null;
    }

    /**
     * Only consumable, auto-renewable and consumable auto-renewable products are reprocessed.
     * Other types go straight on to the purchase flow.
     */
    void reprocessUnconsumed(IapProduct product) throws IapException {
        // Consumable reprocessing failures are swallowed, so the flow still launches. Subscription
        // reprocessing failures propagate and abort the launch, and its result is never delivered.
        if (IapHelper.isConsumable(product)) {
            try {
                // Reprocess purchases.
                IapPurchase unconsumedPurchase = reprocessMatchingPurchase("inapp", product.getProductId());
                if (unconsumedPurchase != null) {
                    deliverReprocessedPurchase(unconsumedPurchase);
                }
            } catch (IapException e) {
                // Reprocessing errors are ignored.
            }
        } else if (IapHelper.isAutoRenewable(product) || IapHelper.isConsumableAutoRenewable(product)) {
            // Reprocess subscriptions.
            reprocessMatchingPurchase("subs", product.getProductId());
        }
    }

    void deliverReprocessedPurchase(IapPurchase purchase) {
        // Without a listener, the purchase is not even verified.
        if (listener == null) {
            return;
        }

        IapPurchaseResult result = toSuccessResult(purchase);
        // A null verification result means nothing is delivered.
        if (result == null) {
            return;
        }

        VelreVo.i(TAG, "An unconsumed purchase of the product was reprocessed before launching the purchase flow. "
                + "Deliver it to the listener: " + purchase.getProductId());

        // Runs on the thread executing call(), before the purchase flow is launched, as a
        // one-element list.
        listener.onResult(Collections.singletonList(result));
    }
}
