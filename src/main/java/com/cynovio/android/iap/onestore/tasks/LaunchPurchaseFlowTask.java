/*
 * Launches a purchase for one product ID on behalf of a user, labelled LAUNCH_PURCHASE. call runs
 * a fixed sequence: check the user id, look up and check the product, reprocess any earlier
 * purchase of it, fetch its store detail, reserve the purchase with the country code, payload and
 * extras, then open the purchase flow with that reservation. An IapException from any step other
 * than a consumable's reprocessing ends call before the purchase flow opens.
 */
package com.cynovio.android.iap.onestore.tasks;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gaa.sdk.iap.ProductDetail;
import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.VelreVo;
import com.cynovio.android.iap.IapProduct;
import com.cynovio.android.iap.IapPurchaseFlowParams;
import com.cynovio.android.iap.IapReservation;
import com.cynovio.android.iap.onestore.OneStoreApi;
import com.cynovio.android.iap.onestore.audit.AuditLogger;
import com.cynovio.android.iap.util.IapHelper;

import java.util.Map;

final class LaunchPurchaseFlowTask extends ReprocessPurchaseTask<Void> {

    private static final String TAG = "LaunchPurchaseFlowTask";

    private final Activity activity;
    private final String productId;
    private final String developerPayload;
    private final Map<String, String> extras;

    LaunchPurchaseFlowTask(@NonNull OneStoreApi client, @NonNull Activity activity, @NonNull String productId, @NonNull String userId, @Nullable String developerPayload, @Nullable Map<String, String> extras) {
        super(client, "LAUNCH_PURCHASE", userId);

        this.activity = activity;
        this.productId = productId;
        this.developerPayload = developerPayload;
        this.extras = extras;
    }

    LaunchPurchaseFlowTask(@NonNull OneStoreApi client, AuditLogger auditLogger, @NonNull Activity activity, @NonNull String productId, @NonNull String userId, @Nullable String developerPayload, @Nullable Map<String, String> extras) {
        super(client, "LAUNCH_PURCHASE", userId, auditLogger);

        this.activity = activity;
        this.productId = productId;
        this.developerPayload = developerPayload;
        this.extras = extras;
    }

    /**
     * Unpacks the flow params into the main fields and uses no AuditLogger.
     */
    LaunchPurchaseFlowTask(@NonNull OneStoreApi client, @NonNull Activity activity, @NonNull IapPurchaseFlowParams flowParams, @NonNull String userId) {
        this(client, activity, flowParams.getProductId(), userId, flowParams.getDeveloperPayload(), flowParams.getExtras());
    }

    /**
     * Consumables are reprocessed as "inapp" with failures ignored, so a failed retry does not
     * block the new purchase. Auto-renewable kinds use "subscription", and a failure there aborts
     * the launch. Any other product type skips this step.
     */
    void requestPurchaseByType(@NonNull IapProduct product) throws IapException {
        if (IapHelper.isConsumable(product)) {
            try {
                reprocessPurchase("inapp", product.getProductId());
            } catch (IapException ignored) {
            }
        } else if (IapHelper.isAutoRenewable(product) || IapHelper.isConsumableAutoRenewable(product)) {
            reprocessPurchase("subscription", product.getProductId());
        }
    }

    @Nullable
    @Override
    public Void call() throws IapException {
        VelreVo.d(TAG, "Execute the purchase flow launching task.\n" +
                "productId: " + productId + "\n" +
                "developerPayload: " + developerPayload);

        // The user id is checked before any store query is made.
        checkUserId();

        final IapProduct product = queryProduct(productId);
        checkProduct(product);
        requestPurchaseByType(product);

        final ProductDetail productDetail = queryProductDetail(product);
        final String countryCode = IapHelper.getCountryCode(activity.getApplicationContext());
        // The reservation must exist before launching, since launchPurchaseFlow takes it together
        // with the product detail.
        final IapReservation reservation = reservePurchase(product, productDetail, countryCode, developerPayload, extras);

        launchPurchaseFlow(activity, productDetail, reservation);

        VelreVo.i(TAG, "Purchase flow launching was successful.");
        return null;
    }
}
