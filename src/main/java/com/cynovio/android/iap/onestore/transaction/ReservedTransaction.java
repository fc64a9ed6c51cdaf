/*
 * Records a purchase of one product together with the payment sequence its server reservation
 * produced. The Builder from newBuilder() gathers the id, type and sequence. build() hands the id
 * and type to Transaction and keeps the sequence. No field is checked, so anything unset is null.
 */
package com.cynovio.android.iap.onestore.transaction;

import androidx.annotation.NonNull;

/**
 * A transaction reserved on the purchase server. Its payment sequence travels in the developer
 * payload of the ONE store purchase.
 */
public final class ReservedTransaction extends Transaction {
    private final String paymentSeq;

    private ReservedTransaction(String productId, String productType, String paymentSeq) {
        super(productId, productType);
        this.paymentSeq = paymentSeq;
    }

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    public String getPaymentSeq() {
        return paymentSeq;
    }

    @NonNull
    @Override
    public String toString() {
        // Adds the sequence to what Transaction prints, e.g. ReservedTransaction{productId='p1',
        // productType='CONSUMABLE', paymentSeq='123'}; a null value prints as null inside the
        // quotes.
        return "ReservedTransaction{productId='" + getProductId() + "', productType='" + getType()
                + "', paymentSeq='" + paymentSeq + "'}";
    }

    public static final class Builder {
        private String productId;
        private String productType;
        private String paymentSeq;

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

        public Builder setPaymentSeq(String paymentSeq) {
            this.paymentSeq = paymentSeq;
            return this;
        }

        @NonNull
        public ReservedTransaction build() {
            return new ReservedTransaction(productId, productType, paymentSeq);
        }
    }
}
