/*
 * Implements the IAP client contract on top of a MobillClient. Each blocking operation passes its
 * params to the Mobill client and turns each returned Mobill object into an Iap model through
 * ProductMapper, PurchaseMapper or SubscriptionStatusMapper. A MobillException is rethrown as an
 * IapException. Products share one cached list that only fetchProducts(ProductListParams) refills.
 * getCachedProducts falls back to that fetch when the list is empty, and getProduct and the
 * filtered variants read through it. Product types, initialize and dispose are left to subclasses.
 */
package com.cynovio.android.iap;

import android.content.Context;

import com.cynovio.android.ServiceZone;
import com.cynovio.android.function.Predicate;
import com.cynovio.android.iap.mobill.ChangeStatusParams;
import com.cynovio.android.iap.mobill.MobillClient;
import com.cynovio.android.iap.mobill.MobillException;
import com.cynovio.android.iap.mobill.MobillProduct;
import com.cynovio.android.iap.mobill.MobillPurchase;
import com.cynovio.android.iap.mobill.MobillReservation;
import com.cynovio.android.iap.mobill.ProductListParams;
import com.cynovio.android.iap.mobill.PurchaseEventParams;
import com.cynovio.android.iap.mobill.QueryActivatedPurchasesParams;
import com.cynovio.android.iap.mobill.QueryConsumablePurchasesParams;
import com.cynovio.android.iap.mobill.QuerySubscriptionsStatusParams;
import com.cynovio.android.iap.mobill.ReservationParams;
import com.cynovio.android.iap.mobill.ReservedVerificationParams;
import com.cynovio.android.iap.mobill.SubscriptionListParams;
import com.cynovio.android.iap.mobill.UnreservedVerificationParams;
import com.cynovio.android.iap.util.IapHelper;
import com.cynovio.android.util.TextUtil;
import com.cynovio.android.util.Validate;

import java.util.ArrayList;
import java.util.List;

/**
 * Base implementation of {@link IapClient} interface.
 */
public abstract class BaseIapClient implements IapClient {

    /**
     * getCountryCode reads this application-level context, which comes from the constructor
     * argument.
     */
    private final Context context;
    /**
     * Handles every remote call and serves the zone, app key, app ID and SDK version getters.
     */
    private final MobillClient mobillClient;
    /**
     * Last successful product list. Guarded by its own monitor; only
     * fetchProducts(ProductListParams) replaces it.
     */
    private final List<IapProduct> cachedProducts = new ArrayList<>();

    /**
     * Default constructor.
     *
     * @param context      The {@link Context}.
     * @param mobillClient The API client of Mobill.
     */
    protected BaseIapClient(Context context, MobillClient mobillClient) {
        // Stores the application context rather than the one passed in, so a passed Activity is
        // not held for the client's lifetime. The argument must be non-null because
        // getApplicationContext is called on it.
        this.context = context.getApplicationContext();
        this.mobillClient = mobillClient;
    }

    @Override
    public List<IapProduct> fetchProducts(ProductListParams params) throws IapException {
        // Like every blocking method here, this checks the thread before any remote work.
        Validate.runningNotOnUiThread();

        List<IapProduct> products = new ArrayList<>();
        // The lock is held across the remote query, so a concurrent getCachedProducts waits for
        // this fetch instead of seeing a half-replaced cache.
        synchronized (cachedProducts) {
            try {
                // Only MobillException is caught, so an IapException from ProductMapper escapes as
                // it is. Mapping runs before the cache is touched, so one bad product leaves the
                // previous cache intact.
                for (MobillProduct mobillProduct : mobillClient.queryProducts(params)) {
                    products.add(ProductMapper.toProduct(mobillProduct));
                }

                // The cache is replaced, not merged, so products the server no longer returns
                // disappear. An empty result leaves the cache empty, and the next
                // getCachedProducts fetches again.
                cachedProducts.clear();
                cachedProducts.addAll(products);
            } catch (MobillException ex) {
                throw IapExceptions.newException(ex);
            }
        }
        // Returns the local list rather than the cache, so callers can change it without touching
        // cached state.
        return products;
    }

    @Override
    public List<IapProduct> fetchProducts(ProductListParams params, Predicate<IapProduct> predicate) throws IapException {
        Validate.runningNotOnUiThread();

        List<IapProduct> products = new ArrayList<>();
        // Filtering happens after the fetch, so the cache still receives the full unfiltered list.
        for (IapProduct product : fetchProducts(params)) {
            if (predicate.test(product)) {
                products.add(product);
            }
        }
        return products;
    }

    @Override
    public ServiceZone getServiceZone() {
        return mobillClient.getServiceZone();
    }

    @Override
    public String getAppKey() {
        return mobillClient.getAppKey();
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public String getCountryCode() {
        return IapHelper.getCountryCode(context);
    }

    @Override
    public List<IapProduct> getCachedProducts(ProductListParams params) throws IapException {
        Validate.runningNotOnUiThread();

        // This is the same monitor that fetchProducts takes. Java monitors are reentrant, so
        // calling fetchProducts while holding it does not deadlock.
        synchronized (cachedProducts) {
            if (cachedProducts.isEmpty()) {
                // params are used only on this branch. Once the cache is filled they are ignored,
                // so a cache built with other params is returned as it is.
                return fetchProducts(params);
            } else {
                // Returns a copy so callers cannot change the cache or iterate it outside the
                // lock.
                return new ArrayList<>(cachedProducts);
            }
        }
    }

    @Override
    public String getAppId() {
        return mobillClient.getAppId();
    }

    @Override
    public List<IapProduct> getCachedProducts(ProductListParams params, Predicate<IapProduct> predicate) throws IapException {
        Validate.runningNotOnUiThread();

        List<IapProduct> products = new ArrayList<>();
        for (IapProduct product : getCachedProducts(params)) {
            if (predicate.test(product)) {
                products.add(product);
            }
        }
        return products;
    }

    @Override
    public IapProduct getProduct(ProductListParams params, String productId) throws IapException {
        Validate.runningNotOnUiThread();

        // The lookup goes through the cache. If the cache is non-empty but lacks productId,
        // nothing is refetched and the not-registered error below is thrown.
        List<IapProduct> products = getCachedProducts(params, new Predicate<IapProduct>() {
            @Override
            public boolean test(IapProduct product) {
                return productId.equals(product.getProductId());
            }
        });

        if (products.isEmpty()) {
            throw IapExceptions.newProductNotRegistered(productId);
        }

        // If several products share the ID, the first one in cache order wins.
        return products.get(0);
    }

    @Override
    public IapReservation reserve(ReservationParams params) throws IapException {
        Validate.runningNotOnUiThread();

        final MobillReservation reservation;

        try {
            reservation = mobillClient.reserve(params);
        } catch (MobillException ex) {
            throw IapExceptions.newException(ex);
        }

        // toReservation takes the product type from the request params; every other field comes
        // from the Mobill reservation.
        return toReservation(reservation, params.getProductType());
    }

    @Override
    public IapPurchase verifyReservedPurchase(ReservedVerificationParams params) throws IapException {
        Validate.runningNotOnUiThread();

        try {
            return PurchaseMapper.toPurchase(mobillClient.verifyReservedPurchase(params));
        } catch (MobillException ex) {
            throw IapExceptions.newException(ex);
        }
    }

    @Override
    public IapPurchase verifyUnreservedPurchase(UnreservedVerificationParams params) throws IapException {
        Validate.runningNotOnUiThread();

        try {
            return PurchaseMapper.toPurchase(mobillClient.verifyUnreservedPurchase(params));
        } catch (MobillException ex) {
            throw IapExceptions.newException(ex);
        }
    }

    @Override
    public void consumePurchase(ChangeStatusParams params) throws IapException {
        Validate.runningNotOnUiThread();

        try {
            // Consumption is sent as a status change. Nothing is returned, and success means no
            // exception was thrown.
            mobillClient.changeStatus(params);
        } catch (MobillException ex) {
            throw IapExceptions.newException(ex);
        }
    }

    @Override
    public List<IapPurchase> queryConsumablePurchases(QueryConsumablePurchasesParams params) throws IapException {
        Validate.runningNotOnUiThread();

        final List<IapPurchase> purchases = new ArrayList<>();

        try {
            // If one purchase fails mapping, the exception leaves the loop and the caller gets
            // none of the purchases.
            for (MobillPurchase mobillPurchase : mobillClient.queryConsumablePurchases(params)) {
                purchases.add(PurchaseMapper.toPurchase(mobillPurchase));
            }
        } catch (MobillException ex) {
            throw IapExceptions.newException(ex);
        }

        return purchases;
    }

    @Override
    public List<IapPurchase> queryActivatedPurchases(QueryActivatedPurchasesParams params) throws IapException {
        Validate.runningNotOnUiThread();

        // Active subscriptions only; whether every store is searched is left to the caller.
        final SubscriptionListParams query = new SubscriptionListParams.Builder()
                .setUserId(params.getUserId())
                .setAllMarkets(params.isQueryAllStores())
                .setIncludeInactive(false)
                .build();

        final List<IapPurchase> purchases = new ArrayList<>();

        try {
            for (MobillPurchase mobillPurchase : mobillClient.querySubscriptions(query)) {
                purchases.add(PurchaseMapper.toPurchase(mobillPurchase));
            }
        } catch (MobillException ex) {
            throw IapExceptions.newException(ex);
        }

        return purchases;
    }

    @Override
    public List<IapSubscriptionStatus> querySubscriptionsStatus(QuerySubscriptionsStatusParams params) throws IapException {
        Validate.runningNotOnUiThread();

        // Subscriptions are always queried for the current store only, regardless of params.
        // Inactive ones (such as expired) are asked for only when the params want them.
        final SubscriptionListParams query = new SubscriptionListParams.Builder()
                .setUserId(params.getUserId())
                .setAllMarkets(false)
                .setIncludeInactive(params.isIncludeExpiredSubscriptions())
                .build();
        final List<IapSubscriptionStatus> subscriptionStatusList = new ArrayList<>();

        try {
            boolean includeExpiredSubscription = params.isIncludeExpiredSubscriptions();
            for (MobillPurchase purchase : mobillClient.querySubscriptions(query)) {
                String purchaseStatus = purchase.getMarketPurchaseStatus();
                // A purchase is kept only if it has a status and is not an unrequested EXPIRED
                // one. With includeExpiredSubscription false, "expired" in any case is dropped and
                // "RENEWED" is kept; with it true, both are kept. A null status is skipped here,
                // while an empty one reaches the mapper, which then throws.
                if (purchaseStatus != null && !(!includeExpiredSubscription && "EXPIRED".equalsIgnoreCase(purchaseStatus))) {
                    subscriptionStatusList.add(SubscriptionStatusMapper.toSubscriptionStatus(purchase));
                }
            }
        } catch (MobillException ex) {
            throw IapExceptions.newException(ex);
        }

        return subscriptionStatusList;
    }

    @Override
    public void sendPurchaseEvent(PurchaseEventParams params) throws IapException {
        Validate.runningNotOnUiThread();

        try {
            mobillClient.logPurchaseEvent(params);
        } catch (MobillException ex) {
            throw IapExceptions.newException(ex);
        }
    }

    @Override
    public String getSdkVersion() {
        return mobillClient.getSdkVersion();
    }

    /**
     * Checks the reservation fields in a fixed order: product ID, payment sequence, access token,
     * user ID. The first empty one decides the exception, so a reservation missing both product ID
     * and user ID reports NULL_PRODUCT_ID.
     */
    public static IapReservation toReservation(MobillReservation reservationObject, String productType) throws IapException {
        final String productId = reservationObject.getMarketProductId();
        final String paymentSeq = reservationObject.getPurchaseNo();
        final String userId = reservationObject.getUserId();
        final String accessToken = reservationObject.getPurchaseToken();

        if (TextUtil.isEmpty(productId)) {
            throw IapExceptions.NULL_PRODUCT_ID;
        }

        if (TextUtil.isEmpty(paymentSeq)) {
            throw IapExceptions.NULL_PAYMENT_SEQUENCE;
        }

        if (TextUtil.isEmpty(accessToken)) {
            throw IapExceptions.NULL_ACCESS_TOKEN;
        }

        if (TextUtil.isEmpty(userId)) {
            throw IapExceptions.NULL_USER_ID;
        }

        // The reservation time is copied unchecked from the register time in milliseconds.
        return IapReservation.newBuilder()
                .setProductType(productType)
                .setProductId(productId)
                .setPaymentSequence(paymentSeq)
                .setUserId(userId)
                .setAccessToken(accessToken)
                .setReservationTime(reservationObject.getRegisterTimeMillis())
                .build();
    }
}
