package com.cynovio.android.iap;

import android.content.Context;

import com.cynovio.android.ServiceZone;
import com.cynovio.android.function.Predicate;
import com.cynovio.android.iap.mobill.ChangeStatusParams;
import com.cynovio.android.iap.mobill.ProductListParams;
import com.cynovio.android.iap.mobill.PurchaseEventParams;
import com.cynovio.android.iap.mobill.QueryActivatedPurchasesParams;
import com.cynovio.android.iap.mobill.QueryConsumablePurchasesParams;
import com.cynovio.android.iap.mobill.QuerySubscriptionsStatusParams;
import com.cynovio.android.iap.mobill.ReservationParams;
import com.cynovio.android.iap.mobill.ReservedVerificationParams;
import com.cynovio.android.iap.mobill.UnreservedVerificationParams;

import java.util.List;

/**
 * The IapClient is the main class of IAP.
 */
public interface IapClient {
    /**
     * Gets the {@link ServiceZone} set to use the IAP.
     *
     * @return The {@link ServiceZone}.
     */
    ServiceZone getServiceZone();

    /**
     * Gets the app key set to use the IAP.
     *
     * @return The app key.
     */
    String getAppKey();

    /**
     * Gets the {@link Context} set to use the IAP.
     *
     * @return The {@link Context}.
     */
    Context getContext();

    /**
     * Gets the country code.
     *
     * @return The country code.
     */
    String getCountryCode();

    /**
     * Gets all product types supported by IAP.
     *
     * @return All product types.
     */
    String[] getProductTypes();

    /**
     * Checks whether the specified product type is supported or not.
     *
     * @param productType The product item type defined in IAP.
     * @return Whether the specified product type is supported or not.
     */
    boolean isProductTypeSupported(String productType);

    /**
     * Gets the version of IAP SDK.
     *
     * @return The version of IAP SDK.
     */
    String getSdkVersion();

    /**
     * Initializes the IapClient.
     *
     * @param listener The initialization callback.
     */
    void initialize(final OnSetupFinishedListener listener);

    /**
     * Disposes the IapClient.
     */
    void dispose();

    /**
     * Receives all products from IAP server synchronously.
     * <p>You should call this method in a background thread.</p>
     * <p>As a result of calling this method, cached products are updated.</p>
     *
     * @param params The parameters used for product querying.
     * @return The products.
     * @throws IapException If the products cannot be received.
     */
    List<IapProduct> fetchProducts(ProductListParams params) throws IapException;

    /**
     * Receives all products from IAP server and filters them on the basis of {@link Predicate} synchronously.
     * <p>You should call this method in a background thread.</p>
     * <p>As a result of calling this method, cached products are updated.</p>
     *
     * @param params    The parameters used for product querying.
     * @param predicate The condition the returned products satisfy.
     * @return The products.
     * @throws IapException If the products cannot be received.
     */
    List<IapProduct> fetchProducts(ProductListParams params, Predicate<IapProduct> predicate) throws IapException;

    /**
     * Gets the app ID.
     *
     * @return The app ID.
     */
    String getAppId();

    /**
     * Gets the cached products synchronously.<br/>
     * If no products are cached, they are received from IAP server.
     * <p>You should call this method in a background thread.</p>
     *
     * @param params The parameters used for product querying.
     * @return The products.
     * @throws IapException If the products cannot be received.
     */
    List<IapProduct> getCachedProducts(ProductListParams params) throws IapException;

    /**
     * Gets the products that satisfy the predicate using the cached products.
     * <p>You should call this method in a background thread.</p>
     *
     * @param params    The parameters used for product querying.
     * @param predicate The condition the returned products satisfy.
     * @return The products.
     * @throws IapException If the products cannot be received.
     */
    List<IapProduct> getCachedProducts(ProductListParams params, Predicate<IapProduct> predicate) throws IapException;

    /**
     * Gets the product of the specified product ID synchronously.<br/>
     * <p>This method is an auxiliary method based on cached products.</p>
     * <p>You should call this method in a background thread.</p>
     *
     * @param params    The parameters used for product querying.
     * @param productId The product ID.
     * @return The product.
     * @throws IapException If no product has the specified product ID or the products cannot be received.
     */
    IapProduct getProduct(ProductListParams params, String productId) throws IapException;

    /**
     * Reserves a purchase synchronously.
     * <p>You should call this method in a background thread.</p>
     *
     * @param params The parameters used to reserve the purchase.
     * @return The {@link IapReservation}.
     * @throws IapException If the reservation fails.
     */
    IapReservation reserve(ReservationParams params) throws IapException;

    /**
     * Verifies a reserved purchase synchronously.
     * <p>You should call this method in a background thread.</p>
     *
     * @param params The parameters used for purchase verification.
     * @return The purchase information.
     * @throws IapException If the verification fails.
     */
    IapPurchase verifyReservedPurchase(ReservedVerificationParams params) throws IapException;

    /**
     * Verifies a purchase synchronously, without the reservation process.
     * <p>You should call this method in a background thread.</p>
     *
     * @param params The parameters used for purchase verification.
     * @return The purchase information.
     * @throws IapException If the verification fails.
     */
    IapPurchase verifyUnreservedPurchase(UnreservedVerificationParams params) throws IapException;

    /**
     * Processes consumption of purchase synchronously.
     * <p>You should call this method in a background thread.</p>
     *
     * @param params The parameters to consume the purchased product.
     * @throws IapException If the consumption fails.
     */
    void consumePurchase(ChangeStatusParams params) throws IapException;

    /**
     * Queries the consumable purchases synchronously.
     * <p>You should call this method in a background thread.</p>
     *
     * @param params The parameters used for querying the purchases.
     * @return The list of purchases.
     * @throws IapException If the query fails.
     */
    List<IapPurchase> queryConsumablePurchases(QueryConsumablePurchasesParams params) throws IapException;

    /**
     * Queries the activated purchases synchronously.
     * <p>You should call this method in a background thread.</p>
     *
     * @param params The parameters used for querying the activated purchases.
     * @return The list of activated purchases.
     * @throws IapException If the query fails.
     */
    List<IapPurchase> queryActivatedPurchases(QueryActivatedPurchasesParams params) throws IapException;

    /**
     * Queries subscription status synchronously.<br/>
     * Expired subscriptions are only included if the parameters ask for them.
     * <p>You should call this method in a background thread.</p>
     *
     * @param params The parameters used for querying the status information.
     * @return The subscription status list.
     * @throws IapException If the query fails.
     */
    List<IapSubscriptionStatus> querySubscriptionsStatus(QuerySubscriptionsStatusParams params) throws IapException;

    /**
     * Sends the purchase related event synchronously.
     * <p>You should call this method in a background thread.</p>
     *
     * @param params The parameters to send the purchase related event.
     * @throws IapException If sending the event fails.
     */
    void sendPurchaseEvent(PurchaseEventParams params) throws IapException;

    /**
     * The callback interface invoked when setup of IAP is completed.
     */
    interface OnSetupFinishedListener {
        /**
         * Called to notify that setup is completed.
         *
         * @param result The result of setup.
         */
        void onSetupFinished(IapResult result);
    }
}
