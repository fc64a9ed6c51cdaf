/*
 * Carries the product id, the payment sequence of the earlier reservation and the store's purchase
 * data with its signature to a reserved-purchase verification. Values go onto the Builder from
 * newBuilder() and are copied into final fields at build() without checks. Headers and extras
 * cannot be set and always read as null.
 */
package com.cynovio.android.iap.mobill;

import java.util.Map;

/**
 * Input of {@link MobillClient#verifyReservedPurchase(ReservedVerificationParams)}: the store's
 * receipt of a purchase and the payment sequence of its reservation.
 */
public class ReservedVerificationParams {
    private final String productId;
    private final String paymentSequence;
    private final String purchaseData;
    private final String purchaseSignature;

    private ReservedVerificationParams(Builder builder) {
        this.productId = builder.productId;
        this.paymentSequence = builder.paymentSequence;
        this.purchaseData = builder.purchaseData;
        this.purchaseSignature = builder.purchaseSignature;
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

    /**
     * Null unless setPaymentSequence was called, because build() does not check it.
     */
    public String getPaymentSequence() {
        return paymentSequence;
    }

    /**
     * @return The store's original purchase JSON (the receipt).
     */
    public String getPurchaseData() {
        return purchaseData;
    }

    /**
     * Kept exactly as given; this class does not check the signature against the purchase data.
     */
    public String getPurchaseSignature() {
        return purchaseSignature;
    }

    /**
     * @return No extra body fields are set for a reserved verification: null.
     */
    public Map<String, String> getExtras() {
        return null;
    }

    public static class Builder {
        private String productId;
        private String paymentSequence;
        private String purchaseData;
        private String purchaseSignature;

        private Builder() {
        }

        public Builder setProductId(String productId) {
            this.productId = productId;
            return this;
        }

        public Builder setPaymentSequence(String paymentSequence) {
            this.paymentSequence = paymentSequence;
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

        /**
         * Reads the four builder fields at call time, and only immutable strings are copied, so
         * reusing the builder afterwards does not touch instances already built.
         */
        public ReservedVerificationParams build() {
            return new ReservedVerificationParams(this);
        }
    }
}
