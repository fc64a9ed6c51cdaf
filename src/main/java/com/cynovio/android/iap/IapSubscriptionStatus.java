/*
 * Describes one subscription's state as reported by the IAP server. It holds the purchase fields
 * of IapPurchase other than linkedPaymentId, plus a status code, its description, a management
 * page URL and free-form extras. Instances are immutable and made only through the Builder from
 * newBuilder, which leaves unset strings and extras null and leaves price, times and statusCode at
 * 0. toJsonObject feeds toJsonPrettyString, which feeds toString, so all three show the same
 * fields.
 */
package com.cynovio.android.iap;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>구독 상품의 상태 정보</p>
 * Built by SubscriptionStatusMapper; statusDescription keeps the server's status text behind the
 * code.
 */
public class IapSubscriptionStatus {
    private final String storeCode;
    private final String paymentId;
    private final String originalPaymentId;
    private final String paymentSequence;
    private final String productId;
    private final String productSeq;
    private final String productType;
    private final String userId;
    /**
     * A float price kept beside priceCurrencyCode. No micro-unit amount is stored in this class.
     */
    private final float price;
    private final String priceCurrencyCode;
    private final String accessToken;
    private final String purchaseType;
    /**
     * purchaseTime and expiryTime stay 0 if never set, and they are passed through without unit
     * conversion.
     */
    private final long purchaseTime;
    private final long expiryTime;
    private final String developerPayload;
    /**
     * Defaults to 0 when setStatusCode is not called, so this class alone cannot tell a 0 apart
     * from an unset code.
     */
    private final int statusCode;
    private final String statusDescription;
    /**
     * Stored as a plain string, and nothing here parses it or checks it as a URL.
     */
    private final String subscriptionManagementPageUrl;
    /**
     * Holds the builder's map itself, so edits to that map after build show up here and in the
     * JSON.
     */
    private final Map<String, String> extras;

    private IapSubscriptionStatus(Builder builder) {
        this.storeCode = builder.storeCode;
        this.paymentId = builder.paymentId;
        this.originalPaymentId = builder.originalPaymentId;
        this.paymentSequence = builder.paymentSequence;
        this.productId = builder.productId;
        this.productSeq = builder.productSeq;
        this.productType = builder.productType;
        this.userId = builder.userId;
        this.price = builder.price;
        this.priceCurrencyCode = builder.priceCurrencyCode;
        this.accessToken = builder.accessToken;
        this.purchaseType = builder.purchaseType;
        this.purchaseTime = builder.purchaseTime;
        this.expiryTime = builder.expiryTime;
        this.developerPayload = builder.developerPayload;
        this.statusCode = builder.statusCode;
        this.statusDescription = builder.statusDescription;
        this.subscriptionManagementPageUrl = builder.subscriptionManagementPageUrl;
        // Copies the map reference, not its entries.
        this.extras = builder.extras;
    }

    /**
     * The Builder constructor is private, so this is the only way to obtain one.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    public String getStoreCode() {
        return storeCode;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getOriginalPaymentId() {
        return originalPaymentId;
    }

    public String getPaymentSequence() {
        return paymentSequence;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductSeq() {
        return productSeq;
    }

    public String getProductType() {
        return productType;
    }

    public String getUserId() {
        return userId;
    }

    public float getPrice() {
        return price;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getPurchaseType() {
        return purchaseType;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public long getExpiryTime() {
        return expiryTime;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    /**
     * Returned exactly as set. This class defines no code values and checks no range.
     */
    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusDescription() {
        return statusDescription;
    }

    public String getSubscriptionManagementPageUrl() {
        return subscriptionManagementPageUrl;
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    /**
     * price, purchaseTime, expiryTime and statusCode are primitives, so they always appear in the
     * JSON, as 0 when unset. extras is wrapped in its own JSONObject so that it nests as an
     * object, and it is dropped when null.
     */
    public JSONObject toJsonObject() throws JSONException {
        // putOpt leaves out null values, as in IapResult.
        return new JSONObject()
                .putOpt("storeCode", storeCode)
                .putOpt("paymentId", paymentId)
                .putOpt("originalPaymentId", originalPaymentId)
                .putOpt("paymentSequence", paymentSequence)
                .putOpt("productId", productId)
                .putOpt("productSeq", productSeq)
                .putOpt("productType", productType)
                .putOpt("userId", userId)
                .putOpt("price", price)
                .putOpt("priceCurrencyCode", priceCurrencyCode)
                .putOpt("accessToken", accessToken)
                .putOpt("purchaseType", purchaseType)
                .putOpt("purchaseTime", purchaseTime)
                .putOpt("expiryTime", expiryTime)
                .putOpt("developerPayload", developerPayload)
                .putOpt("statusCode", statusCode)
                .putOpt("statusDescription", statusDescription)
                .putOpt("subscriptionManagementPageUrl", subscriptionManagementPageUrl)
                .putOpt("extras", extras != null ? new JSONObject(extras) : null);
    }

    /**
     * Returns null after printing the stack trace if toJsonObject throws. For example, a NaN or
     * infinite price is refused by org.json and ends here.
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
        // Shows "IapSubscriptionStatus: null" when serialization failed, because concatenation
        // writes a null string as null.
        return "IapSubscriptionStatus: " + toJsonPrettyString();
    }

    /**
     * Each setter stores one value and returns this for chaining. A setter called twice keeps the
     * last value, and fields never set keep Java's defaults.
     */
    public static class Builder {
        private String storeCode;
        private String paymentId;
        private String originalPaymentId;
        private String paymentSequence;
        private String productId;
        private String productSeq;
        private String productType;
        private String userId;
        private float price;
        private String priceCurrencyCode;
        private String accessToken;
        private String purchaseType;
        private long purchaseTime;
        private long expiryTime;
        private String developerPayload;
        private int statusCode;
        private String statusDescription;
        private String subscriptionManagementPageUrl;
        private Map<String, String> extras;

        private Builder() {
        }

        public Builder setStoreCode(String storeCode) {
            this.storeCode = storeCode;
            return this;
        }

        public Builder setPaymentId(String paymentId) {
            this.paymentId = paymentId;
            return this;
        }

        public Builder setOriginalPaymentId(String originalPaymentId) {
            this.originalPaymentId = originalPaymentId;
            return this;
        }

        public Builder setPaymentSequence(String paymentSequence) {
            this.paymentSequence = paymentSequence;
            return this;
        }

        public Builder setProductId(String productId) {
            this.productId = productId;
            return this;
        }

        public Builder setProductSeq(String productSeq) {
            this.productSeq = productSeq;
            return this;
        }

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        public Builder setUserId(String userId) {
            this.userId = userId;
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

        public Builder setAccessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        public Builder setPurchaseType(String purchaseType) {
            this.purchaseType = purchaseType;
            return this;
        }

        public Builder setPurchaseTime(long purchaseTime) {
            this.purchaseTime = purchaseTime;
            return this;
        }

        public Builder setExpiryTime(long expiryTime) {
            this.expiryTime = expiryTime;
            return this;
        }

        public Builder setDeveloperPayload(String developerPayload) {
            this.developerPayload = developerPayload;
            return this;
        }

        /**
         * No range check is made, so any int is kept as given.
         */
        public Builder setStatusCode(int statusCode) {
            this.statusCode = statusCode;
            return this;
        }

        public Builder setStatusDescription(String statusDescription) {
            this.statusDescription = statusDescription;
            return this;
        }

        public Builder setSubscriptionManagementPageUrl(String subscriptionManagementPageUrl) {
            this.subscriptionManagementPageUrl = subscriptionManagementPageUrl;
            return this;
        }

        /**
         * Keeps the caller's map reference, which build passes on unchanged.
         */
        public Builder setExtras(Map<String, String> extras) {
            this.extras = extras;
            return this;
        }

        /**
         * Can be called repeatedly, and each call yields a new instance that shares the same
         * extras map.
         */
        public IapSubscriptionStatus build() {
            return new IapSubscriptionStatus(this);
        }
    }
}
