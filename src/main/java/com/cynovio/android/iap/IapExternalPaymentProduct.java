/*
 * Immutable product entry for an external payment, built only through newBuilder. build copies the
 * three builder fields, and toString lists them all.
 */
package com.cynovio.android.iap;

/**
 * <p>외부 결제(개발자 제공 결제)로 구매할 상품</p>
 */
public class IapExternalPaymentProduct {
    private final String productId;
    private final String offerToken;
    private final String type;

    private IapExternalPaymentProduct(Builder builder) {
        this.productId = builder.productId;
        this.offerToken = builder.offerToken;
        this.type = builder.type;
    }

    /**
     * The only way to obtain a Builder, because its constructor is private.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    public String getProductId() {
        return productId;
    }

    public String getOfferToken() {
        return offerToken;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        // All three fields are printed, including the offer token.
        return "IapExternalPaymentProduct: {productId: " + productId + ", offerToken: " + offerToken
                + ", type: " + type + "}";
    }

    public static class Builder {
        private String productId;
        private String offerToken;
        private String type;

        private Builder() {
        }

        public Builder setProductId(String productId) {
            this.productId = productId;
            return this;
        }

        public Builder setOfferToken(String offerToken) {
            this.offerToken = offerToken;
            return this;
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        /**
         * No field is required; anything not set is null in the built product.
         */
        public IapExternalPaymentProduct build() {
            return new IapExternalPaymentProduct(this);
        }
    }
}
