// Stand-in for com.gaa.sdk.iap.ProductDetail of the ONE store IAP SDK: one product as registered in
// the ONE store developer center (here: the products file beside the stand-in).
package com.gaa.sdk.iap;

import org.json.JSONObject;

public class ProductDetail {
    private final JSONObject json;

    ProductDetail(JSONObject json) {
        this.json = json;
    }

    public String getProductId() {
        return json.optString("productId");
    }

    /** "inapp" or "subscription". */
    public String getType() {
        return json.optString("type");
    }

    public String getTitle() {
        return json.optString("title");
    }

    /** The price in micros, as the SDK gives it: a decimal string. */
    public String getPriceAmountMicros() {
        return json.optString("priceAmountMicros");
    }

    public String getPriceCurrencyCode() {
        return json.optString("priceCurrencyCode");
    }

    @Override
    public String toString() {
        return "ProductDetail: " + json;
    }
}
