/*
 * Records a purchase of one product that was not reserved on the server, with its price in
 * micro-units, its currency and its user, for later verification. The Builder from newBuilder()
 * collects the fields, and build() passes them to the private constructor, which hands the id and
 * type to Transaction. The class is final and has no setters, so an instance never changes after
 * build().
 */
package com.cynovio.android.iap.onestore.transaction;

import androidx.annotation.NonNull;

/**
 * A transaction with no reservation on the purchase server. The price and user go to the server
 * with the purchase when it is verified.
 */
public final class UnreservedTransaction extends Transaction {
    /**
     * A long count of millionths of the currency unit, e.g. 990000 for 0.99, and 0 when unset;
     * IapHelper.priceFloatValueOfMicros converts it to a float price.
     */
    private final long priceAmountMicros;
    private final String priceCurrencyCode;
    /**
     * Not part of toString: the inherited Transaction.toString prints only the product id and type
     * under this class's name, so the price and user stay out of its text.
     */
    private final String userId;

    private UnreservedTransaction(String productId, String productType, long priceAmountMicros,
                                  String priceCurrencyCode, String userId) {
        super(productId, productType);
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
        this.userId = userId;
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public String getUserId() {
        return userId;
    }

    public static final class Builder {
        private String productId;
        private String productType;
        private long priceAmountMicros;
        private String priceCurrencyCode;
        private String userId;

        private Builder() {
        }

        public Builder setProductId(String productId) {
            this.productId = productId;
            return this;
        }

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        public Builder setPriceAmountMicros(long priceAmountMicros) {
            this.priceAmountMicros = priceAmountMicros;
            return this;
        }

        public Builder setPriceCurrencyCode(String priceCurrencyCode) {
            this.priceCurrencyCode = priceCurrencyCode;
            return this;
        }

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        @NonNull
        public UnreservedTransaction build() {
            return new UnreservedTransaction(productId, productType, priceAmountMicros, priceCurrencyCode, userId);
        }
    }
}
