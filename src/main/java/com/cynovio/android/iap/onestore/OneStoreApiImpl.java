/*
 * Implements OneStoreApi on top of the store billing client, passing a MobillClient to
 * BaseIapClient. Queries, consume, acknowledge and login are guarded by
 * Validate.runningNotOnUiThread, while initialize and dispose require the UI thread. A purchase
 * starts in launchPurchaseFlow, which records the reserved transaction and a busy flag under lock.
 * The billing client then calls onPurchasesUpdated, which pairs the returned purchases with that
 * transaction, clears the state and forwards the converted result to the UpdatedPurchaseListener.
 * Billing failures become IapException through ResultConverter.
 */
package com.cynovio.android.iap.onestore;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gaa.sdk.iap.AcknowledgeParams;
import com.gaa.sdk.iap.ConsumeParams;
import com.gaa.sdk.iap.IapResult;
import com.gaa.sdk.iap.ProductDetail;
import com.gaa.sdk.iap.ProductDetailsParams;
import com.gaa.sdk.iap.PurchaseData;
import com.gaa.sdk.iap.PurchaseFlowParams;
import com.gaa.sdk.iap.PurchasesUpdatedListener;
import com.cynovio.android.ServiceZone;
import com.cynovio.android.iap.BaseIapClient;
import com.cynovio.android.iap.IapConfiguration;
import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.IapExceptions;
import com.cynovio.android.iap.IapResults;
import com.cynovio.android.iap.IapClient;
import com.cynovio.android.iap.mobill.MobillClient;
import com.cynovio.android.iap.onestore.billing.BillingException;
import com.cynovio.android.iap.onestore.billing.BillingClient;
import com.cynovio.android.iap.onestore.payloads.DeveloperPayload;
import com.cynovio.android.iap.onestore.payloads.DeveloperPayloadFactory;
import com.cynovio.android.iap.onestore.transaction.ReservedTransaction;
import com.cynovio.android.util.UiThreadHelper;
import com.cynovio.android.util.Validate;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

final class OneStoreApiImpl extends BaseIapClient implements OneStoreApi, PurchasesUpdatedListener {

    /**
     * getProductTypes returns this array itself, so changing the returned array changes
     * isProductTypeSupported.
     */
    private static final String[] PRODUCT_TYPES = new String[] {
            "CONSUMABLE",
            "AUTO_RENEWABLE",
            "CONSUMABLE_AUTO_RENEWABLE",
    };

    /**
     * Guards purchaseInProgress and pendingTransaction, which launchPurchaseFlow,
     * onPurchasesUpdated, clearPurchaseInProgress and dispose all read or change.
     */
    @NonNull private final Object lock = new Object();
    @NonNull private final BillingClient billing;
    @NonNull private final UpdatedPurchaseListener listener;

    /**
     * Allows at most one purchase flow at a time. It is cleared by the purchase callback, by a
     * launch that fails before the flow starts, or by dispose.
     */
    private boolean purchaseInProgress = false;
    /**
     * Set by launchPurchaseFlow and read by onPurchasesUpdated to tag the matching purchase or the
     * failure entry. dispose leaves it in place; the next launch or callback replaces or clears
     * it.
     */
    @Nullable private ReservedTransaction pendingTransaction = null;

    /**
     * Takes its collaborators ready-made; the public constructor builds them from the app key and
     * service zone.
     */
    OneStoreApiImpl(@NonNull Context context,
                @NonNull MobillClient mobillClient,
                @NonNull BillingClient billing,
                @NonNull UpdatedPurchaseListener listener) {
        super(context, mobillClient);

        this.billing = billing;
        // From here on, the billing client reports purchase results to onPurchasesUpdated.
        this.billing.setPurchasesUpdatedListener(this);
        this.listener = listener;
    }

    public OneStoreApiImpl(@NonNull Context context,
                       @NonNull String appKey,
                       @NonNull ServiceZone serviceZone,
                       @NonNull UpdatedPurchaseListener listener) {
        this(context,
                createMobillClient(context, appKey, serviceZone),
                new BillingClient.Factory(context).create(),
                listener);
    }

    private static MobillClient createMobillClient(@NonNull Context context,
                                                  @NonNull String appKey,
                                                  @NonNull ServiceZone serviceZone) {
        // Ties the server client to this app's package name and the STORE_ONESTORE code.
        return new MobillClient.Builder()
                       .packageName(context.getPackageName())
                       .appKey(appKey)
                       .serviceZone(serviceZone)
                       .storeCode(IapConfiguration.STORE_ONESTORE)
                       .build();
    }

    /**
     * Resets the busy flag before releasing the billing client, so the flag no longer makes a
     * later launchPurchaseFlow answer PURCHASE_IN_PROGRESS.
     */
    @Override
    public void dispose() {
        Validate.runningOnUiThread();

        synchronized (lock) {
            purchaseInProgress = false;
        }

        billing.dispose();
    }

    @Override
    public boolean isProductTypeSupported(@NonNull String productType) {
        // The match ignores case, so "consumable" matches CONSUMABLE. A null or unknown type
        // returns false, because equalsIgnoreCase(null) is false.
        for (String type : PRODUCT_TYPES) {
            if (type.equalsIgnoreCase(productType)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getBillingVersion() {
        return billing.getVersion();
    }

    @Override
    public String getStoreCode() {
        return IapConfiguration.STORE_ONESTORE;
    }

    @Override
    public String[] getProductTypes() {
        return PRODUCT_TYPES;
    }

    @Override
    public void onPurchasesUpdated(@NonNull com.gaa.sdk.iap.IapResult result, @Nullable List<PurchaseData> purchases) {
        // There are three outcomes. On success with a list, each purchase gets an entry, which
        // carries the pending transaction only when isPendingPurchase matches it. On success with
        // a null list, the listener gets null. On failure, it gets one entry with no purchase data
        // and the pending transaction, which may be null. Example: a pending transaction for p1
        // with sequence S, plus purchases p1 (unacknowledged, payload sequence S) and p2, gives
        // [(p1, transaction), (p2, null)].
        synchronized (lock) {
            final boolean success = result.isSuccess();
            final ReservedTransaction transaction = pendingTransaction;

            List<UpdatedPurchase> updatedPurchases = null;
            if (success && purchases != null) {
                updatedPurchases = new ArrayList<>();
                for (PurchaseData purchaseData : purchases) {
                    updatedPurchases.add(isPendingPurchase(purchaseData, transaction) ?
                                                 new UpdatedPurchase(purchaseData, transaction) :
                                                 new UpdatedPurchase(purchaseData, null));
                }

            } else if (!success) {
                updatedPurchases = new ArrayList<>();
                updatedPurchases.add(new UpdatedPurchase(null, transaction));
            }

            // Any callback ends the current flow whatever its result, so the next
            // launchPurchaseFlow is accepted.
            pendingTransaction = null;
            purchaseInProgress = false;

            // Runs inside the lock, but notifyListener only hands the call to
            // UiThreadHelper.runOnUiThread.
            notifyListener(ResultConverter.convert(result), updatedPurchases);
        }
    }

    @Override
    public void launchUpdateOrInstallFlow(@NonNull Activity activity) throws IapException {
        // BillingException is mapped through ResultConverter, and InterruptedException becomes an
        // IapException from IapExceptions. The other billing calls below follow the same pattern.
        try {
            billing.updateOrInstall(activity);
        } catch (BillingException e) {
            throw ExceptionConverter.convert(e);
        } catch (InterruptedException e) {
            throw IapExceptions.newInterruptedException(e);
        }
    }

    @Override
    public PurchaseData acknowledge(@NonNull PurchaseData purchaseData) throws IapException {
        // billing.acknowledge can throw InterruptedException, so it may block, and the thread
        // check keeps that off the UI thread.
        Validate.runningNotOnUiThread();

        AcknowledgeParams acknowledgeParams = AcknowledgeParams.newBuilder()
                                                      .setPurchaseData(purchaseData)
                                                      .build();
        try {
            return billing.acknowledge(acknowledgeParams);
        } catch (BillingException e) {
            throw ExceptionConverter.convert(e);
        } catch (InterruptedException e) {
            throw IapExceptions.newInterruptedException(e);
        }
    }

    @Override
    public void initialize(@NonNull IapClient.OnSetupFinishedListener listener) {
        Validate.runningOnUiThread();

        // Inside the callback, listener is the method parameter, which shadows the field. Setup
        // results therefore go to the caller and not to UpdatedPurchaseListener.
        billing.startConnection(new BillingClient.SetupFinishedListener() {
            @Override
            public void onSetupFinished(@NonNull com.gaa.sdk.iap.IapResult result) {
                listener.onSetupFinished(ResultConverter.convert(result));
            }
        });
    }

    @Override
    public List<ProductDetail> getProductDetails(@NonNull String productType,
                                                 @NonNull List<String> productIdList)
            throws IapException {

        Validate.runningNotOnUiThread();

        final ProductDetailsParams params = ProductDetailsParams.newBuilder()
                                         .setProductIdList(productIdList).setProductType(productType).build();

        try {
            return billing.queryProductDetails(params);
        } catch (BillingException e) {
            // Same mapping as ExceptionConverter.convert, written out inline.
            throw new IapException(ResultConverter.convert(e));
        } catch (InterruptedException e) {
            throw IapExceptions.newInterruptedException(e);
        }
    }

    /**
     * A purchase belongs to the pending transaction only if all of these hold: a transaction is
     * pending, the purchase is not yet acknowledged, its product id equals the transaction's
     * (case-sensitively), and its developer payload holds the same payment sequence.
     */
    private static boolean isPendingPurchase(@NonNull PurchaseData purchaseData,
                                                          @Nullable ReservedTransaction pendingTransaction) {
        if (pendingTransaction == null) {
            return false;
        }

        if (purchaseData.isAcknowledged()) {
            return false;
        }

        if (purchaseData.getProductId().equals(pendingTransaction.getProductId())) {
            return matchesTransaction(purchaseData, pendingTransaction);
        }

        return false;
    }

    @Override
    public ProductDetail getProductDetail(@NonNull String productType,
                                          @NonNull String productId) throws IapException {
        Validate.runningNotOnUiThread();

        // Asks for exactly one id and returns the first result whose id matches it, ignoring case.
        // An empty or non-matching list ends in the product-not-registered exception.
        final List<ProductDetail> productDetails = getProductDetails(productType, Collections.singletonList(productId));
        for (ProductDetail item : productDetails) {
            if (productId.equalsIgnoreCase(item.getProductId())) {
                return item;
            }
        }

        throw IapExceptions.newProductNotRegistered(productId);
    }

    @Override
    public List<PurchaseData> getPurchases(@NonNull String productType) throws IapException {
        Validate.runningNotOnUiThread();

        try {
           return billing.queryPurchases(productType);
        } catch (BillingException e) {
            throw ExceptionConverter.convert(e);
        } catch (InterruptedException e) {
            throw IapExceptions.newInterruptedException(e);
        }
    }

    @Override
    public void launchPurchaseFlow(@NonNull Activity activity, @NonNull ProductDetail productDetail,
                                                  @NonNull ReservedTransaction pendingTransaction) throws IapException {
        // The check and the set happen under one lock, so of two overlapping launches only the
        // first proceeds. The second returns normally after sending PURCHASE_IN_PROGRESS with a
        // null list, and it leaves the first flow's transaction untouched.
        synchronized (lock) {
            if (purchaseInProgress) {
                notifyListener(IapResults.PURCHASE_IN_PROGRESS, null);
                return;
            }

            // Stored before the launch so onPurchasesUpdated can match the callback's purchases
            // against it.
            this.pendingTransaction = pendingTransaction;
            this.purchaseInProgress = true;
        }

        try {
            // The payload packs the app key and the payment sequence. Its JSON goes out as the
            // developer payload, and matchesTransaction later reads the sequence back from the
            // purchase data.
            final DeveloperPayload payload = DeveloperPayloadFactory.create(getAppKey(),
                    pendingTransaction.getPaymentSeq());

            PurchaseFlowParams purchaseParams = PurchaseFlowParams.newBuilder()
                                                        .setProductId(productDetail.getProductId())
                                                        .setProductName(productDetail.getTitle())
                                                        .setProductType(productDetail.getType())
                                                        .setDeveloperPayload(payload.toJson())
                                                        .build();

            billing.launchPurchaseFlow(activity, purchaseParams);

        } catch (JSONException e) {
            // Only these two failures reset the state here. Otherwise the state stays set until
            // onPurchasesUpdated or dispose.
            clearPurchaseInProgress();
            throw IapExceptions.newJsonParsingError(e);
        } catch (NoSuchAlgorithmException e) {
            clearPurchaseInProgress();
            throw IapExceptions.newNoSuchAlgorithmException(e);
        }
    }

    /**
     * Frees the next purchase when this launch fails before the flow starts.
     */
    private void clearPurchaseInProgress() {
        synchronized (lock) {
            pendingTransaction = null;
            purchaseInProgress = false;
        }
    }

    @Override
    public void launchLoginFlow(@NonNull Activity activity) throws IapException {
        // Guarded like the queries, since billing.signIn can throw InterruptedException.
        Validate.runningNotOnUiThread();

        try {
            billing.signIn(activity);
        } catch (BillingException e) {
            throw ExceptionConverter.convert(e);
        } catch (InterruptedException e) {
            throw IapExceptions.newInterruptedException(e);
        }
    }

    void notifyListener(@NonNull final com.cynovio.android.iap.IapResult result,
                        @Nullable final List<UpdatedPurchase> purchases) {
        // result and purchases are final so the Runnable can capture them. The listener runs
        // whenever UiThreadHelper executes the Runnable, not necessarily before this method
        // returns.
        UiThreadHelper.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onUpdated(result, purchases);
            }
        });
    }

    private static boolean matchesTransaction(@NonNull PurchaseData purchaseData,
                                                           @Nullable ReservedTransaction pendingTransaction) {
        if (pendingTransaction == null) {
            return false;
        }

        try {
            // Reads the developer payload back from the purchase. A null payload or a
            // JSONException counts as no match; otherwise the two payment sequences must be equal.
            final DeveloperPayload payload = DeveloperPayloadFactory.create(purchaseData);
            if (payload == null) {
                return false;
            }

            return pendingTransaction.getPaymentSeq().equals(payload.getPaymentSeq());

        } catch (JSONException ignored) {
        }

        return false;
    }

    @Override
    public PurchaseData consume(@NonNull PurchaseData purchaseData) throws IapException {
        Validate.runningNotOnUiThread();

        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                              .setPurchaseData(purchaseData)
                                              .build();
        try {
            return billing.consume(consumeParams);
        } catch (BillingException e) {
            throw ExceptionConverter.convert(e);
        } catch (InterruptedException e) {
            throw IapExceptions.newInterruptedException(e);
        }
    }
}
