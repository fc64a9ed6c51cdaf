/*
 * Wraps an IapProfile purchase record as a transaction. Callers get a Builder from the
 * package-private builder(), set a product ID and an account ID on it, and build() checks both
 * with Validate.notNullOrEmpty before calling the private constructor. Product type, purchase
 * token and payment sequence are not stored; each is read from the IapProfile on every call.
 * toJson adds the payment sequence to the superclass JSON.
 */
package com.cynovio.android.iap.google.transaction;

import com.cynovio.android.iap.google.IapProfile;
import com.cynovio.android.util.Validate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A reserved transaction.
 */
public class ReservedTransaction extends IapTransaction {
    /**
     * Single source for product type, purchase token and payment sequence. It is set once from the
     * builder and never replaced.
     */
    private final IapProfile purchaseData;
    private final String obfuscatedAccountId;

    @Override
    public String getObfuscatedAccountId() {
        return obfuscatedAccountId;
    }

    public boolean verifySignature(String signature) {
        return purchaseData.equalsEncoded(signature);
    }

    @Override
    public String getProductType() {
        return purchaseData.getProductType();
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        // putOpt skips the key when the payment sequence is null, so the JSON then carries only
        // the superclass fields.
        json.putOpt("paymentSeq", purchaseData.getPaymentSequence());
        return json;
    }

    public String getPurchaseToken() {
        // The token is the profile's getEncoded value rather than a stored field, so it always
        // follows the profile.
        return purchaseData.getEncoded();
    }

    public String getPaymentSeq() {
        return purchaseData.getPaymentSequence();
    }

    public IapProfile getPurchaseData() {
        return purchaseData;
    }

    @Override
    public String toString() {
        return "IapReservedTransaction: " + describe();
    }

    private ReservedTransaction(IapProfile purchaseData, String productId, String obfuscatedAccountId) {
        super(productId);
        this.purchaseData = purchaseData;
        this.obfuscatedAccountId = obfuscatedAccountId;
    }

    /**
     * Package-private, so code outside this package reaches the builder only through a factory
     * here.
     */
    static Builder builder(IapProfile purchaseData) {
        return new Builder(purchaseData);
    }


    public static class Builder {
        private final IapProfile purchaseData;
        private String productId;
        private String obfuscatedAccountId;

        public Builder setObfuscatedAccountId(String obfuscatedAccountId) {
            this.obfuscatedAccountId = obfuscatedAccountId;
            return this;
        }

        public Builder setProductId(String productId) {
            this.productId = productId;
            return this;
        }

        private Builder(IapProfile purchaseData) {
            this.purchaseData = purchaseData;
        }

        /**
         * Creates a new transaction of {@link ReservedTransaction}.
         *
         * @return the transaction created.
         */
        public ReservedTransaction build() {
            // Both checks run before construction, so a transaction is never created without a
            // product ID and an account ID. purchaseData itself is not checked.
            Validate.notNullOrEmpty(productId, "Product ID cannot be null or empty.");
            Validate.notNullOrEmpty(obfuscatedAccountId, "Obfuscated account ID cannot be null or empty.");

            return new ReservedTransaction(purchaseData, productId, obfuscatedAccountId);
        }
    }
}
