/*
 * Reads the developer payload of a Google Play purchase as a LegacyPayload when it has the legacy
 * form. Both public methods get the payload through PayloadParser.readDeveloperPayload, and both
 * end in the private create, which requires a non-empty account and product type. parse takes the
 * price from the payload, while the public create takes the price from the caller. Any missing
 * part gives null rather than an exception.
 */
package com.cynovio.android.iap.google.legacy;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.Purchase;
import com.cynovio.android.iap.google.payloads.LegacyPayload;
import com.cynovio.android.iap.google.payloads.PayloadParser;
import com.cynovio.android.iap.google.payloads.PurchasePayload;
import com.cynovio.android.util.TextUtil;

import org.json.JSONObject;

/**
 * Reads the developer payload the legacy SDK stored with an unreserved purchase: a JSON object with
 * "accountInfo" (user ID) and "productType", and "priceAmountMicros" and "priceCurrencyCode" when
 * the price was recorded.
 */
public final class LegacyPayloadParser {

    /**
     * Parses a legacy payload that records the price.
     *
     * @param purchase The purchase.
     * @return The payload, or null if the purchase has none of this form.
     */
    @Nullable
    public static PurchasePayload parse(@NonNull Purchase purchase) {
        JSONObject payload = PayloadParser.readDeveloperPayload(purchase);
        // Returns null when the price key is absent or the currency is empty, so a payload that
        // never stored a price is not read as a price of zero.
        if (payload == null || !payload.has("priceAmountMicros") || TextUtil.isEmpty(payload.optString("priceCurrencyCode"))) {
            return null;
        }
        return create(payload, payload.optLong("priceAmountMicros"), payload.optString("priceCurrencyCode"));
    }

    /**
     * Creates a legacy payload with the given price, for a legacy payload that does not record it.
     *
     * @param purchase          The purchase.
     * @param priceAmountMicros The current price of the product in micros.
     * @param priceCurrencyCode The currency of the price.
     * @return The payload, or null if the purchase has no legacy payload.
     */
    @Nullable
    public static PurchasePayload create(@NonNull Purchase purchase, long priceAmountMicros, String priceCurrencyCode) {
        // A null from readDeveloperPayload passes straight to the private create, which returns
        // null for it.
        return create(PayloadParser.readDeveloperPayload(purchase), priceAmountMicros, priceCurrencyCode);
    }

    /**
     * Both public paths end here; an empty accountInfo or productType gives null even when a valid
     * price was given.
     */
    @Nullable
    private static PurchasePayload create(@Nullable JSONObject payload, long priceAmountMicros, String priceCurrencyCode) {
        if (payload == null) {
            return null;
        }
        String accountInfo = payload.optString("accountInfo");
        String productType = payload.optString("productType");
        if (TextUtil.isEmpty(accountInfo) || TextUtil.isEmpty(productType)) {
            return null;
        }
        return new LegacyPayload(accountInfo, productType, priceAmountMicros, priceCurrencyCode);
    }
}
