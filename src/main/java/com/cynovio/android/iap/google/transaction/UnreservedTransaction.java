/*
 * Describes a transaction tied to an IapAccount instead of a purchase record. The account is fixed
 * by builder(). The Builder collects product type, product ID, price in micros and currency code,
 * and build() checks the three strings with Validate.notNullOrEmpty before the private constructor
 * runs. The account ID, the purchase token and the userId JSON field are all read from the account
 * on each call rather than copied. toJson adds userId, price and currency to the superclass JSON.
 */
package com.cynovio.android.iap.google.transaction;

import com.cynovio.android.iap.google.IapAccount;
import com.cynovio.android.util.Validate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An unreserved transaction.
 */
public class UnreservedTransaction extends IapTransaction {
    private final IapAccount account;
    private final String productType;
    /**
     * Price in millionths of a currency unit. For example, 1990000 with priceCurrencyCode "USD"
     * means 1.99 USD.
     */
    private final long priceAmountMicros;
    private final String priceCurrencyCode;

    /**
     * The account ID comes from the account given to builder(); the builder has no setter for it.
     */
    @Override
    public String getObfuscatedAccountId() {
        return account.getObfuscatedAccountId();
    }

    boolean verifySignature(String signature) {
        return account.matchesObfuscatedAccountId(signature);
    }

    @Override
    public String getProductType() {
        return productType;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        // putOpt leaves userId out when the account returns a null account ID.
        json.putOpt("userId", account.getAccountId());
        // The long is boxed to a non-null value, so putOpt always writes this key, even when it is
        // 0.
        json.putOpt("priceAmountMicros", priceAmountMicros);
        json.putOpt("priceCurrencyCode", priceCurrencyCode);
        return json;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    /**
     * Returns the purchasing account's ID, which the developer-payload verification sends as the
     * user ID. The purchase's own token comes from the Play purchase, not from this transaction.
     */
    public String getPurchaseToken() {
        return account.getAccountId();
    }

    @Override
    public String toString() {
        return "IapUnreservedTransaction: " + describe();
    }

    /**
     * The argument order (type, ID, price, currency) must match the call in build(). Swapping the
     * two String parameters would still compile.
     */
    private UnreservedTransaction(IapAccount account, String productType, String productId, long priceMicros, String currencyCode) {
        super(productId);
        this.account = account;
        this.productType = productType;
        this.priceAmountMicros = priceMicros;
        this.priceCurrencyCode = currencyCode;
    }

    /**
     * Package-private. Outside callers get a builder through TransactionFactory.
     */
    static Builder builder(IapAccount account) {
        return new Builder(account);
    }

    public static class Builder {
        private final IapAccount account;
        private String productType;
        private String productId;
        /**
         * Stays 0 unless setPriceAmountMicros is called, because build() does not check it.
         */
        private long priceAmountMicros;
        private String priceCurrencyCode;

        public Builder setPriceAmountMicros(long priceAmount) {
            this.priceAmountMicros = priceAmount;
            return this;
        }

        public Builder setProductId(String productId) {
            this.productId = productId;
            return this;
        }

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }


        private Builder(IapAccount account) {
            this.account = account;
        }

        public Builder setPriceCurrencyCode(String priceCurrencyCode) {
            this.priceCurrencyCode = priceCurrencyCode;
            return this;
        }

        /**
         * Creates a new transaction of {@link UnreservedTransaction}.
         *
         * @return the transaction created.
         */
        public UnreservedTransaction build() {
            // Only the three string fields are checked. The account and the price pass through
            // exactly as given.
            Validate.notNullOrEmpty(productType, "Product type cannot be null or empty.");
            Validate.notNullOrEmpty(productId, "Product ID cannot be null or empty.");
            Validate.notNullOrEmpty(priceCurrencyCode, "Price currency code cannot be null or empty.");

            return new UnreservedTransaction(account, productType, productId,
                    priceAmountMicros, priceCurrencyCode);
        }
    }
}
