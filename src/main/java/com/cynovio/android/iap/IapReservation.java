/*
 * Records a purchase reserved on the IAP server: product type and ID, payment sequence, user,
 * access token and reservation time, fixed at build through the Builder from newBuilder.
 * toJsonObject, toJsonPrettyString and toString form one chain, each building on the one before. A
 * failure in the first therefore shows as null text in the last. Unset strings are null and the
 * time is 0.
 */
package com.cynovio.android.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>IAP 서버에 예약된 구매 정보</p>
 * The payment sequence is set as setPaymentSequence and read as getPaymentSeq.
 */
public class IapReservation {
    private final String productType;
    private final String productId;
    private final String paymentSequence;
    private final String userId;
    private final String accessToken;
    /**
     * Stays 0 if setReservationTime is never called, and no unit conversion happens in this class.
     */
    private final long reservationTime;

    private IapReservation(Builder builder) {
        this.productType = builder.productType;
        this.productId = builder.productId;
        this.paymentSequence = builder.paymentSequence;
        this.userId = builder.userId;
        this.accessToken = builder.accessToken;
        this.reservationTime = builder.reservationTime;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getProductType() {
        return productType;
    }

    public String getProductId() {
        return productId;
    }

    public String getPaymentSeq() {
        return paymentSequence;
    }

    public String getUserId() {
        return userId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public long getReservationTime() {
        return reservationTime;
    }

    /**
     * reservationTime is a long, so it is always written, even as 0. The JSON key for the payment
     * sequence is paymentSequence, which matches the setter rather than getPaymentSeq.
     */
    public JSONObject toJsonObject() throws JSONException {
        // putOpt leaves out null values, as in IapResult.
        return new JSONObject()
                .putOpt("productType", productType)
                .putOpt("productId", productId)
                .putOpt("paymentSequence", paymentSequence)
                .putOpt("userId", userId)
                .putOpt("accessToken", accessToken)
                .putOpt("reservationTime", reservationTime);
    }

    /**
     * Catches JSONException, prints its stack trace and returns null rather than throwing, so
     * toString never fails on serialization.
     */
    public String toJsonPrettyString() {
        try {
            return toJsonObject().toString(2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String toString() {
        // Prints "IapReservation: null" when serialization failed.
        return "IapReservation: " + toJsonPrettyString();
    }

    public static class Builder {
        private String productType;
        private String productId;
        private String paymentSequence;
        private String userId;
        private String accessToken;
        private long reservationTime;

        private Builder() {
        }

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        public Builder setProductId(String productId) {
            this.productId = productId;
            return this;
        }

        public Builder setPaymentSequence(String paymentSequence) {
            this.paymentSequence = paymentSequence;
            return this;
        }

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setAccessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        public Builder setReservationTime(long reservationTime) {
            this.reservationTime = reservationTime;
            return this;
        }

        /**
         * Every call builds a new reservation from the builder's current fields, with nothing
         * checked first.
         */
        public IapReservation build() {
            return new IapReservation(this);
        }
    }
}
