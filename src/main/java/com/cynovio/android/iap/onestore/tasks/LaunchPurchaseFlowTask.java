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
import com.cynovio.android.iap.onestore.OneStoreClient;
import com.cynovio.android.iap.onestore.audit.AuditLogger;
import com.cynovio.android.iap.util.IapHelper;

import java.util.Map;

final class LaunchPurchaseFlowTask extends OneStoreFlowTask<Void> {

    private static final String TAG = "LaunchPurchaseFlowTask";

    private final Activity activity;
    private final String productId;
    private final String developerPayload;
    private final Map<String, String> extras;

    LaunchPurchaseFlowTask(@NonNull OneStoreClient client, @NonNull Activity activity, @NonNull String productId, @NonNull String armeriaHostName, @Nullable String developerPayload, @Nullable Map<String, String> extras) {
        super(client, "LAUNCH_PURCHASE", armeriaHostName);

        this.activity = activity;
        this.productId = productId;
        this.developerPayload = developerPayload;
        this.extras = extras;
    }

    LaunchPurchaseFlowTask(@NonNull OneStoreClient client, AuditLogger auditLogger, @NonNull Activity activity, @NonNull String productId, @NonNull String armeriaHostName, @Nullable String developerPayload, @Nullable Map<String, String> extras) {
        super(client, "LAUNCH_PURCHASE", armeriaHostName, auditLogger);

        this.activity = activity;
        this.productId = productId;
        this.developerPayload = developerPayload;
        this.extras = extras;
    }

    LaunchPurchaseFlowTask(@NonNull OneStoreClient client, @NonNull Activity activity, @NonNull IapPurchaseFlowParams flowParams, @NonNull String armeriaHostName) {
        this(client, activity, flowParams.getProductId(), armeriaHostName, flowParams.getDeveloperPayload(), flowParams.getExtras());
    }

    void requestPurchaseByType(@NonNull IapProduct product) throws IapException {
        if (IapHelper.isConsumable(product)) {
            try {
                requestPurchase("inapp", product.getProductId());
            } catch (IapException ignored) {
            }
        } else if (IapHelper.isAutoRenewable(product) || IapHelper.isConsumableAutoRenewable(product)) {
            requestPurchase("subscription", product.getProductId());
        }
    }

    @Nullable
    @Override
    public Void call() throws IapException {
        VelreVo.d(TAG, "Execute the purchase flow launching task.\n" +
                "productId: " + productId + "\n" +
                "developerPayload: " + developerPayload);

        ensureLoggedIn();

        final IapProduct product = getProduct(productId);
        validateProduct(product);
        requestPurchaseByType(product);

        final ProductDetail productDetail = getProductDetail(product);
        final String countryCode = IapHelper.getCountryCode(activity.getApplicationContext());
        final IapReservation reservation = createReservation(product, productDetail, countryCode, developerPayload, extras);

        launchPurchaseFlow(activity, productDetail, reservation);

        VelreVo.i(TAG, "Purchase flow launching was successful.");
        return null;
    }
}
