/*
 * Base of an IAP transaction. It holds the product ID itself, and subclasses supply the product
 * type and account ID. toJson gathers all three into one object, and describe renders that object
 * with two-space indentation.
 */
package com.cynovio.android.iap.google.transaction;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An IAP transaction: the product a purchase is for and the account that buys it.
 */
public abstract class IapTransaction {
    private final String productId;

    IapTransaction(String productId) {
        this.productId = productId;
    }

    public String getProductId() {
        return productId;
    }

    public abstract String getObfuscatedAccountId();

    public abstract String getProductType();

    /**
     * Subclasses add their own keys to this object.
     */
    public JSONObject toJson() throws JSONException {
        // putOpt skips a null value, so a missing type or account leaves its key out rather than
        // writing null.
        return new JSONObject()
                .putOpt("productId", productId)
                .putOpt("productType", getProductType())
                .putOpt("obfuscatedAccountId", getObfuscatedAccountId());
    }

    /**
     * Returns the JSON text used by toString(), or null if it cannot be built.
     */
    String describe() {
        try {
            return toJson().toString(2);
        } catch (JSONException e) {
            // A failure prints the stack trace and returns null rather than letting toString
            // throw.
            e.printStackTrace();
        }
        return null;
    }
}
