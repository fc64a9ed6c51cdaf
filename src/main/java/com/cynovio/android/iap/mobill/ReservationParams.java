/*
 * Holds what a reservation request needs: product, type, price with currency, user, payload,
 * country and extra fields. Values are gathered on the mutable Builder from newBuilder(), and the
 * private constructor copies them field by field into the immutable instance at build(). Nothing
 * is validated, so unset strings stay null and an unset price is 0.
 */
package com.cynovio.android.iap.mobill;

import java.util.Map;

/**
 * Input of {@link MobillClient#reserve(ReservationParams)}: the product to buy, its price and the
 * buyer.
 */
public class ReservationParams {
    private final String productId;
    private final String productType;
    /**
     * A float keeps about seven significant digits, so a large amount is stored rounded
     * (12345678.9 becomes 12345679.0).
     */
    private final float price;
    private final String priceCurrencyCode;
    private final String userId;
    private final String developerPayload;
    private final String countryCode;
    /**
     * Held by reference: the constructor assigns the builder's map, so later changes to that map,
     * or to the map passed to setExtras, show through getExtras, and every instance built from one
     * builder shares it.
     */
    private final Map<String, String> extras;

    private ReservationParams(Builder builder) {
        this.productId = builder.productId;
        this.productType = builder.productType;
        this.price = builder.price;
        this.priceCurrencyCode = builder.priceCurrencyCode;
        this.userId = builder.userId;
        this.developerPayload = builder.developerPayload;
        this.countryCode = builder.countryCode;
        this.extras = builder.extras;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * @return No custom headers are set for a reservation: null.
     */
    public Map<String, String> getHeaders() {
        // Always null whatever the builder held, since there is neither a field nor a setter for
        // headers.
        return null;
    }

    public String getProductId() {
        return productId;
    }

    /**
     * Kept on the client side (the reservation takes it); not sent to the server.
     *
     * @return The product type.
     */
    public String getProductType() {
        return productType;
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

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    public static class Builder {
        private String productId;
        private String productType;
        private float price;
        private String priceCurrencyCode;
        private String userId;
        private String developerPayload;
        private String countryCode;
        private Map<String, String> extras;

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

        public Builder setDeveloperPayload(String developerPayload) {
            this.developerPayload = developerPayload;
            return this;
        }

        public Builder setCountryCode(String countryCode) {
            this.countryCode = countryCode;
            return this;
        }

        public Builder setExtras(Map<String, String> extras) {
            this.extras = extras;
            return this;
        }

        /**
         * Each call makes a new instance from the builder's current values, so one builder can
         * build several that differ only by what was set between calls.
         */
        public ReservationParams build() {
            return new ReservationParams(this);
        }
    }
}
