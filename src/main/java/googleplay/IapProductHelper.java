package googleplay;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.IapExceptions;
import com.cynovio.android.iap.IapProduct;
import com.cynovio.android.iap.IapProductDetails;
import com.cynovio.android.iap.IapPurchase;
import com.cynovio.android.iap.IapResult;
import com.cynovio.android.iap.google.IapProfile;
import com.cynovio.android.iap.util.IapHelper;
import com.cynovio.android.util.TextUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

/**
 * Static helpers that translate Google Play Billing objects into this SDK's IAP types.
 */
public class IapProductHelper {

    /**
     * Converts product type to the billing type of Google Play.
     *
     * @param productType The product type.
     * @return The billing type defined at Google Play.
     */
    public static String toBillingType(String productType) {
        // A null productType throws NullPointerException from the string switch; unknown types
        // throw IllegalArgumentException.
        switch (productType) {
            case "CONSUMABLE":
            case "NON_CONSUMABLE":
            case "NON_RENEWABLE":
                return BillingClient.ProductType.INAPP;
            case "AUTO_RENEWABLE":
            case "CONSUMABLE_AUTO_RENEWABLE":
                return BillingClient.ProductType.SUBS;
            default:
                throw new IllegalArgumentException("Unsupported product type(" + productType + ").");
        }
    }

    /**
     * Get offerToken from ProductDetails 
     *
     * @param productDetails The ProductDetails created by getProductDetails.
     * @return The offer token of the first subscription offer.
     * @throws IllegalStateException If the product has no subscription offer.
     */
    public static String getOfferToken(ProductDetails productDetails) {
        // Only the first offer is used, in the order Play Billing returns them.
        if (hasSubscriptionOffers(productDetails)) {
            List<ProductDetails.SubscriptionOfferDetails> offerDetails = productDetails.getSubscriptionOfferDetails();
            return offerDetails.get(0).getOfferToken();
        }
        throw new IllegalStateException("SubscriptionOfferDetails is missing for product: " +
                productDetails.getProductId());
    }

    /**
     * Returns a suitable priceAmountMicros for IapProductDetails
     */
    public static long getPriceAmountMicros(ProductDetails productDetails) {
        // Takes the first non-zero phase of the first offer, so a free trial is skipped. For
        // example, phases [0, 990000] return 990000.
        if (hasSubscriptionOffers(productDetails)) {
            List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
            List<ProductDetails.PricingPhase> phaseList = offers.get(0).getPricingPhases().getPricingPhaseList();
            for (ProductDetails.PricingPhase phase : phaseList) {
                if (phase.getPriceAmountMicros() > 0L) {
                    return phase.getPriceAmountMicros();
                }
            }
        } else {
            ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetails.getOneTimePurchaseOfferDetails();
            if (offerDetails != null) {
                return offerDetails.getPriceAmountMicros();
            }
        }
        // Zero means no paid price was found: all phases are free, or there is no offer at all.
        return 0L;
    }

    /**
     * Returns true if a product has multiple base plan IDs.
     *
     * In the offer object, {@link ProductDetails.SubscriptionOfferDetails#getBasePlanId()} returns
     * a base plan ID. A product can have one or more offers and each offer will be attached to
     * a related base plan.
     *
     * @param productDetails the product detail object for the product.
     * @return true if a product has multiple base plan IDs, false otherwise.
     */
    public static boolean hasMultipleBasePlans(ProductDetails productDetails) {
        return countBasePlans(productDetails) > 1;
    }

    /**
     * Returns the number of distinct base plan IDs among the subscription offers.
     */
    public static int countBasePlans(ProductDetails productDetails) {
        if (!hasSubscriptionOffers(productDetails)) {
            return 0;
        }
        List<ProductDetails.SubscriptionOfferDetails> offerDetailsList = productDetails.getSubscriptionOfferDetails();
        // Offers on the same base plan count once. For example, plans "m", "m", "y" give 2.
        Set<String> basePlanIds = new HashSet<>();
        for (ProductDetails.SubscriptionOfferDetails offerDetails : offerDetailsList) {
            basePlanIds.add(offerDetails.getBasePlanId());
        }
        return basePlanIds.size();
    }

    /**
     * Returns true if the purchase state is {@link com.android.billingclient.api.Purchase.PurchaseState#PENDING}.
     *
     * @param purchase The purchase retrieved from Google Play.
     * @return True if the purchase state is {@link com.android.billingclient.api.Purchase.PurchaseState#PENDING}.
     */
    public static boolean isPending(Purchase purchase) {
        return purchase.getPurchaseState() == Purchase.PurchaseState.PENDING;
    }

    /**
     * Converts product details to {@link IapProductDetails} object.
     *
     * @param product        The request product.
     * @param productDetails The Google product detail object.
     * @return The Iap product detail object.
     */
    public static IapProductDetails toIapProductDetails(IapProduct product, ProductDetails productDetails) {
        IapProductDetails.Builder builder = new IapProductDetails.Builder(product)
                .setProductId(productDetails.getProductId())
                .setProductTitle(productDetails.getTitle())
                .setProductDescription(productDetails.getDescription());
        // Subscription pricing wins whenever offers exist. If the product has neither kind of
        // offer, the price fields stay unset.
        if (hasSubscriptionOffers(productDetails)) {
            applySubscriptionPricing(productDetails.getSubscriptionOfferDetails(), builder);
        } else {
            applyOneTimePricing(productDetails, builder);
        }
        return builder.build();
    }

    /**
     *  Returns true if a product has subscription offer.
     */
    public static boolean hasSubscriptionOffers(ProductDetails productDetails) {
        List<ProductDetails.SubscriptionOfferDetails> offerDetailsList = productDetails.getSubscriptionOfferDetails();
        return offerDetailsList != null && !offerDetailsList.isEmpty();
    }

    /**
     * Set subscription products' prices.
     *
     * @param offers A list of SubscriptionOfferDetails derived from the product details.
     * @param builder The IapProductDetails builder.
     */
    private static void applySubscriptionPricing(List<ProductDetails.SubscriptionOfferDetails> offers, IapProductDetails.Builder builder) {
        // Only the first offer's phases are considered.
        List<ProductDetails.PricingPhase> pricingPhases = offers.get(0).getPricingPhases().getPricingPhaseList();
        // Get a phase with recurring price amounts and subscription period from the pricing phase list.
        ProductDetails.PricingPhase fixedPhase = null;
        String freeTrialPeriod = null;
        for (ProductDetails.PricingPhase phase : pricingPhases) {
            // If several phases qualify, the last one wins. A zero-priced infinite phase counts as
            // the fixed phase, not as a trial.
            if (phase.getRecurrenceMode() == ProductDetails.RecurrenceMode.INFINITE_RECURRING) {
                fixedPhase = phase;
            } else if (phase.getPriceAmountMicros() == 0) {
                freeTrialPeriod = phase.getBillingPeriod();
            }
        }

        // Without an infinite-recurring phase, for example with finite or prepaid plans, the last
        // phase stands in for the recurring price.
        if (fixedPhase == null && !pricingPhases.isEmpty()) {
            // Fall back to the last pricing phase.
            fixedPhase = pricingPhases.get(pricingPhases.size() - 1);
        }
        // An empty phase list leaves all price fields unset.
        if (fixedPhase != null) {
            builder.setPrice(IapHelper.priceFloatValueOfMicros(fixedPhase.getPriceAmountMicros()))
                    .setPriceAmountMicros(fixedPhase.getPriceAmountMicros())
                    .setPriceCurrencyCode(fixedPhase.getPriceCurrencyCode())
                    .setLocalizedPrice(fixedPhase.getFormattedPrice())
                    .setSubscriptionPeriod(fixedPhase.getBillingPeriod());
        }
        // Absence of a trial is reported as an empty string, never null.
        builder.setFreeTrialPeriod(freeTrialPeriod == null ? "" : freeTrialPeriod);
    }

    /**
     * Set one-time products' price values.
     *
     * @param productDetails The ProductDetails object.
     * @param builder The IapProductDetails builder.
     */
    private static void applyOneTimePricing(ProductDetails productDetails, IapProductDetails.Builder builder) {
        ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOffers = productDetails.getOneTimePurchaseOfferDetails();
        // Products without a one-time offer get no price fields set.
        if (oneTimePurchaseOffers != null) {
            builder.setPrice(IapHelper.priceFloatValueOfMicros(oneTimePurchaseOffers.getPriceAmountMicros()))
                    .setPriceAmountMicros(oneTimePurchaseOffers.getPriceAmountMicros())
                    .setPriceCurrencyCode(oneTimePurchaseOffers.getPriceCurrencyCode())
                    .setLocalizedPrice(oneTimePurchaseOffers.getFormattedPrice())
                    .setSubscriptionPeriod("")
                    .setFreeTrialPeriod("");
        }
    }

    /**
     * Returns true if the purchase doesn't have OrderId and are purchased state.
     *
     * @param purchase The purchase retrieved from Google Play.
     * @return True if the purchase doesn't have OrderId and are purchased state.
     */
    public static boolean isPurchasedWithoutOrderId(Purchase purchase) {
        // Pending purchases are excluded even if they have no order ID.
        return TextUtil.isEmpty(purchase.getOrderId()) && isPurchased(purchase);
    }

    /**
     * Returns true if the purchase state is {@link com.android.billingclient.api.Purchase.PurchaseState#PURCHASED}.
     *
     * @param purchase The purchase retrieved from Google Play.
     * @return True if the purchase state is {@link com.android.billingclient.api.Purchase.PurchaseState#PURCHASED}.
     */
    public static boolean isPurchased(Purchase purchase) {
        return purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED;
    }

    /**
     * Returns the profile ID parsed from the obfuscatedProfileId value of AccountIdentifiers.
     */
    public static String getProfileIdFromAccount(Purchase purchase) throws IapException {
        AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
        if (accountIdentifiers == null) {
            throw IapExceptions.newError("AccountIdentifiers is null");
        }
        String obfuscatedProfileId = accountIdentifiers.getObfuscatedProfileId();
        if (obfuscatedProfileId == null) {
            throw IapExceptions.newError("ObfuscatedProfileId is null");
        }
        IapProfile profile;
        try {
            profile = IapProfile.fromEncoded(obfuscatedProfileId);
        } catch (JSONException | IllegalArgumentException e) {
            throw IapExceptions.newJsonParsingError(e);
        }
        return profile.getPaymentSequence();
    }

    /**
     * Returns true if the purchase carries no reservation, i.e. it has no account identifiers or
     * no obfuscatedProfileId (the encoded {@link IapProfile} set when the purchase flow was
     * launched). Such purchases were made outside the purchase flow of this SDK.
     *
     * @param purchase The purchase retrieved from Google Play.
     * @return True if the purchase has no reservation information.
     */
    public static boolean isMissingReservation(Purchase purchase) {
        AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
        return accountIdentifiers == null || TextUtil.isEmpty(accountIdentifiers.getObfuscatedProfileId());
    }

    /**
     * Converts a Google Play Billing response code to the IAP result code. The codes Google Play
     * defines (-3 to 8 and 12) have the same values in {@link IapResult}; any other code is
     * {@link IapResult#UNDEFINED_ERROR}.
     *
     * @param billingCode The response code of Google Play Billing.
     * @return The IAP result code.
     */
    public static int toResultCode(int billingCode) {
        if ((billingCode >= IapResult.SERVICE_TIMEOUT && billingCode <= IapResult.PRODUCT_NOT_OWNED)
                || billingCode == IapResult.NETWORK_ERROR) {
            return billingCode;
        }
        return IapResult.UNDEFINED_ERROR;
    }

    /**
     * Returns the IAP result message for a Google Play Billing response. A non-empty debug message
     * from Google Play wins; otherwise the message of the IAP result code is used.
     *
     * @param billingCode  The response code of Google Play Billing.
     * @param debugMessage The debug message of Google Play Billing.
     * @return The message.
     */
    public static String toResultMessage(int billingCode, String debugMessage) {
        if (!TextUtil.isEmpty(debugMessage)) {
            return debugMessage;
        }
        return IapResult.getResultMessages(toResultCode(billingCode));
    }

    /**
     * Returns true if the purchased item is promotion purchase item.
     *
     * For indicating promotion purchase, {@link IapPurchase#getPurchaseType()} is used with
     *
     * <pre>
     *     'Promo' - The transaction is a Promo purchase.
     * </pre>
     *
     * @param iapPurchase the purchased item.
     * @return true if the purchased item is promotion item, false otherwise.
     */
    public static boolean isPromoPurchase(IapPurchase iapPurchase) {
        // Case-insensitive. A null purchase type returns false.
        return "Promo".equalsIgnoreCase(iapPurchase.getPurchaseType());
    }

    /**
     * Returns the offer token of the one-time purchase offer, or null if there is none.
     *
     * @param productDetails The ProductDetails object.
     */
    public static String getOneTimeOfferToken(ProductDetails productDetails) {
        // Returns null for products without a one-time offer, such as subscriptions.
        ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOffers = productDetails.getOneTimePurchaseOfferDetails();
        if (oneTimePurchaseOffers != null) {
            return oneTimePurchaseOffers.getOfferToken();
        }
        return null;
    }

    /**
     * Verifies that {@link Purchase#getProducts} contains exactly one product id.
     *
     * @param purchase the purchased item in Google Play.
     * @return a defined product id.
     * @throws IapException When the list of {@link Purchase#getProducts}
     *                      - is empty
     *                      - has two or more product ids.
     */
    public static String getSingleProductId(Purchase purchase) throws IapException {
        // Multi-product purchases are rejected, so callers can rely on a single ID.
        List<String> productIds = purchase.getProducts();
        if (productIds.isEmpty()) {
            throw IapExceptions.newDeveloperError("The list of product IDs in the purchase object " +
                    "is empty.");
        } else if (productIds.size() > 1) {
            throw IapExceptions.newDeveloperError("The purchase object must have only one " +
                    "product ID.");
        } else {
            return productIds.get(0);
        }
    }
}
