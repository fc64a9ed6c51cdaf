/*
 * Carries one purchase as the IAP server verified it, as immutable fields filled through the
 * Builder that newBuilder returns. Any field may be left unset: strings and the extras map stay
 * null, price is 0 and both times are 0. toJsonObject turns the fields into a JSONObject,
 * toJsonPrettyString indents that by two spaces, and toString prefixes the text, so all three
 * share one serialization path. The extras map is stored by reference, so later changes to the
 * caller's map show through getExtras and in the JSON.
 */
package com.cynovio.android.iap;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>IAP 서버에서 검증된 구매 정보</p>
 * Built by PurchaseMapper from the server's purchase; the extras hold the iapPayload and
 * gamebasePayload values.
 */
public class IapPurchase {
    private final String storeCode;
    private final String paymentId;
    private final String originalPaymentId;
    private final String linkedPaymentId;
    private final String paymentSequence;
    private final String productId;
    private final String productSeq;
    private final String productType;
    private final String userId;
    /**
     * Stored as a float, with no micro-unit amount kept beside it. In the JSON it is written as a
     * plain number.
     */
    private final float price;
    private final String priceCurrencyCode;
    private final String accessToken;
    private final String purchaseType;
    /**
     * purchaseTime and expiryTime stay 0 when the builder never sets them. Their units are
     * whatever the caller passes, and no conversion happens in this class.
     */
    private final long purchaseTime;
    private final long expiryTime;
    private final String developerPayload;
    /**
     * Holds the builder's map itself rather than a copy, and getExtras returns it as-is.
     */
    private final Map<String, String> extras;

    private IapPurchase(Builder builder) {
        this.storeCode = builder.storeCode;
        this.paymentId = builder.paymentId;
        this.originalPaymentId = builder.originalPaymentId;
        this.linkedPaymentId = builder.linkedPaymentId;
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
        // Assigns the builder's map reference, so one map may be shared by the builder, this
        // object and any later IapPurchase built from the same builder.
        this.extras = builder.extras;
    }

    /**
     * The Builder constructor is private, so this is the only way to get one from outside.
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

    public String getLinkedPaymentId() {
        return linkedPaymentId;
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

    public Map<String, String> getExtras() {
        return extras;
    }

    /**
     * price, purchaseTime and expiryTime are primitives, so they always appear, as 0 when unset.
     * The extras map is wrapped in a new JSONObject so that it nests as an object rather than a
     * string, and a null map leaves the key out.
     */
    public JSONObject toJsonObject() throws JSONException {
        // putOpt leaves out null values, as in IapResult.
        return new JSONObject()
                .putOpt("storeCode", storeCode)
                .putOpt("paymentId", paymentId)
                .putOpt("originalPaymentId", originalPaymentId)
                .putOpt("linkedPaymentId", linkedPaymentId)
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
                .putOpt("extras", extras != null ? new JSONObject(extras) : null);
    }

    /**
     * Returns null instead of throwing when toJsonObject fails, after printing the stack trace.
     * For example, a NaN or infinite price makes org.json reject the number and lands here.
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
        // If serialization failed, this prints "IapPurchase: null", because string concatenation
        // turns the null into that text.
        return "IapPurchase: " + toJsonPrettyString();
    }

    /**
     * Every setter stores one field and returns this, so calls chain. Values never set keep Java's
     * defaults, and a setter called twice keeps the last value.
     */
    public static class Builder {
        private String storeCode;
        private String paymentId;
        private String originalPaymentId;
        private String linkedPaymentId;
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

        public Builder setLinkedPaymentId(String linkedPaymentId) {
            this.linkedPaymentId = linkedPaymentId;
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
         * The map is kept by reference and passed on unchanged at build.
         */
        public Builder setExtras(Map<String, String> extras) {
            this.extras = extras;
            return this;
        }

        /**
         * Reusable: calling build again makes a separate IapPurchase from the current values,
         * though both share the same extras map.
         */
        public IapPurchase build() {
            return new IapPurchase(this);
        }
    }
}
