/*
 * Carries the product, the store's purchase data and signature, and the price, currency, user and
 * country that a reservation would otherwise have supplied, for verifying a purchase made without
 * one. The private constructor copies every Builder field into final fields at build(). Nothing is
 * checked, so unset strings stay null and an unset price is 0. Headers and extras have no setters
 * and always read as null.
 */
package com.cynovio.android.iap.mobill;

import java.util.Map;

/**
 * Input of {@link MobillClient#verifyUnreservedPurchase(UnreservedVerificationParams)}: the
 * store's receipt of a purchase made without a reservation, with what a reservation would have
 * held.
 */
public class UnreservedVerificationParams {
    private final String productId;
    private final String purchaseData;
    private final String purchaseSignature;
    /**
     * A float, while UnreservedTransaction keeps its price as long micros;
     * IapHelper.priceFloatValueOfMicros turns such an amount into this form, e.g. 4990000 becomes
     * 4.99.
     */
    private final float price;
    private final String priceCurrencyCode;
    private final String userId;
    /**
     * Null unless set, and no format is enforced here.
     */
    private final String countryCode;

    private UnreservedVerificationParams(Builder builder) {
        this.productId = builder.productId;
        this.purchaseData = builder.purchaseData;
        this.purchaseSignature = builder.purchaseSignature;
        this.price = builder.price;
        this.priceCurrencyCode = builder.priceCurrencyCode;
        this.userId = builder.userId;
        this.countryCode = builder.countryCode;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * @return No custom headers are set for a verification: null.
     */
    public Map<String, String> getHeaders() {
        return null;
    }

    public String getProductId() {
        return productId;
    }

    public String getPurchaseData() {
        return purchaseData;
    }

    public String getPurchaseSignature() {
        return purchaseSignature;
    }

    public float getPrice() {
        return price;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public String getUserId() {
        return userId;
    }

    public String getCountryCode() {
        return countryCode;
    }

    /**
     * @return No extra body fields are set for an unreserved verification: null.
     */
    public Map<String, String> getExtras() {
        return null;
    }

    public static class Builder {
        private String productId;
        private String purchaseData;
        private String purchaseSignature;
        private float price;
        private String priceCurrencyCode;
        private String userId;
        private String countryCode;

        private Builder() {
        }

        public Builder setProductId(String productId) {
            this.productId = productId;
            return this;
        }

        public Builder setPurchaseData(String purchaseData) {
            this.purchaseData = purchaseData;
            return this;
        }

        public Builder setPurchaseSignature(String purchaseSignature) {
            this.purchaseSignature = purchaseSignature;
            return this;
        }

        public Builder setPrice(float price) {
            this.price = price;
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

        public Builder setCountryCode(String countryCode) {
            this.countryCode = countryCode;
            return this;
        }

        /**
         * Copies the builder's current values, so changes made to the builder after this call do
         * not reach the built instance.
         */
        public UnreservedVerificationParams build() {
            return new UnreservedVerificationParams(this);
        }
    }
}
