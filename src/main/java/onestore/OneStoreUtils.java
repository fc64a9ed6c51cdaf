package onestore;

import com.gaa.sdk.iap.ProductDetail;
import com.gaa.sdk.iap.PurchaseData;
import com.cynovio.android.iap.IapProduct;
import com.cynovio.android.iap.IapProductDetails;
import com.cynovio.android.iap.onestore.payloads.DeveloperPayload;
import com.cynovio.android.iap.onestore.payloads.DeveloperPayloadFactory;
import com.cynovio.android.iap.onestore.transaction.ReservedTransaction;
import com.cynovio.android.iap.onestore.transaction.UnreservedTransaction;
import com.cynovio.android.iap.util.IapHelper;

import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.Currency;

import org.json.JSONException;

/**
 * Static helpers that translate ONE store SDK objects into this SDK's IAP types.
 */
public final class OneStoreUtils {

    /**
     * Converts product type to the onestore product type.
     * @param productType The product type.
     * @return The OneStore product type.
     */
    public static String toProductTypeName(String productType) {
        switch (productType) {
            case "CONSUMABLE":
            case "NON_CONSUMABLE":
            case "NON_RENEWABLE":
                return "inapp";
            case "AUTO_RENEWABLE":
            case "CONSUMABLE_AUTO_RENEWABLE":
                return "subscription";
            default:
                throw new IllegalArgumentException("Unsupported product type(" + productType + ").");
        }
    }

    /**
     * Converts product details for the OneStore product to the IAP product.
     *
     * @param product The product instance created by OneStore SDK.
     * @param productDetail The product details for product.
     * @return The IAP product detail instance.
     */
    public static IapProductDetails toIapProductDetails(IapProduct product, ProductDetail productDetail) {
        // The store gives micros as a string. A null or non-numeric value throws
        // NumberFormatException.
        long priceAmountMicros = Long.parseLong(productDetail.getPriceAmountMicros());
        float price = IapHelper.priceFloatValueOfMicros(priceAmountMicros);
        // Unlike the Google Play path, no description is set.
        return new IapProductDetails.Builder(product)
                .setProductId(productDetail.getProductId())
                .setProductTitle(productDetail.getTitle())
                .setPrice(IapHelper.priceFloatValueOfMicros(priceAmountMicros))
                .setPriceAmountMicros(priceAmountMicros)
                .setPriceCurrencyCode(productDetail.getPriceCurrencyCode())
                .setLocalizedPrice(formatPrice(price, productDetail.getPriceCurrencyCode()))
                .build();
    }

    /**
     * Return formatted price string.
     * It is formatted with at most 5 fraction digits.
     *
     * @param price The price value
     * @return The price string
     */
    private static String formatPrice(float price, String priceCurrencyCode) {
        Currency currency = Currency.getInstance(priceCurrencyCode);
        if (currency == null) {
            return String.valueOf(price);
        }
        // Symbol placement and grouping follow the device's default locale; only the currency
        // comes from the product.
        NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
        numberFormat.setMaximumFractionDigits(5);
        numberFormat.setCurrency(currency);
        return numberFormat.format(price);
    }

    /**
     * Verify the signature and return the purchase transaction, or null if it can't be verified.
     */
    public static ReservedTransaction toPurchaseTransaction(
            String base64PublicKey, String systemId, String appId, PurchaseData purchaseData)
            throws JSONException, NoSuchAlgorithmException {

        // Null means the purchase data could not be turned into a receipt.
        DeveloperPayload onetoreReceipt = DeveloperPayloadFactory.create(purchaseData);
        if (onetoreReceipt == null) {
            return null;
        }

        // An unverified signature returns null rather than throwing, so callers must treat null as
        // rejection.
        if (!onetoreReceipt.verify(base64PublicKey, appId)) {
            return null;
        }

        // A transaction is built only after verification passes.
        return ReservedTransaction.newBuilder()
                .setProductId(purchaseData.getProductId())
                .setProductType(systemId)
                .setPaymentSeq(onetoreReceipt.getPaymentSeq())
                .build();
    }

    /**
     * Create a new purchase request.
     */
    public static UnreservedTransaction toPurchaseRequest(IapProductDetails productDetails, String userId) {
        // Built from the product's ID, type, micros price and currency, plus the given userId.
        return UnreservedTransaction.newBuilder()
                .setProductId(productDetails.getProductId())
                .setProductType(productDetails.getProductType())
                .setPriceAmountMicros(productDetails.getPriceAmountMicros())
                .setPriceCurrencyCode(productDetails.getPriceCurrencyCode())
                .setUserId(userId)
                .build();
    }

    /**
     * Returns true if the purchase state is neither 1 nor 2.
     */
    public static boolean isOtherPurchaseState(PurchaseData purchase) {
        // Any state value other than 1 or 2 returns true.
        return purchase.getPurchaseState() != 1 && purchase.getPurchaseState() != 2;
    }
}
