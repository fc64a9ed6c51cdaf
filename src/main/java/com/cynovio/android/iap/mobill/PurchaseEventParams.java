/*
 * Immutable input of a purchase event log call. A Builder collects the values, and the private
 * constructor copies them into final fields. Values never set stay null, and occurredTime stays 0.
 * build performs no checks, so the caller must set whatever the server needs.
 */
package com.cynovio.android.iap.mobill;

/**
 * Input of {@link MobillClient#logPurchaseEvent(PurchaseEventParams)}: one step of a purchase
 * (e.g. stepCode RESERVED, status success), recorded in the server's purchase trace.
 */
public class PurchaseEventParams {
    private final String storeCode;
    private final String category;
    private final String paymentSeq;
    private final String stepCode;
    private final String status;
    private final String message;
    private final String receipt;
    /**
     * Stays 0 when setOccurredTime is never called.
     */
    private final long occurredTime;

    /**
     * Copies the Builder's values at build time, so changing the Builder afterwards does not
     * change an instance already built.
     */
    private PurchaseEventParams(Builder builder) {
        this.storeCode = builder.storeCode;
        this.category = builder.category;
        this.paymentSeq = builder.paymentSeq;
        this.stepCode = builder.stepCode;
        this.status = builder.status;
        this.message = builder.message;
        this.receipt = builder.receipt;
        this.occurredTime = builder.occurredTime;
    }

    /**
     * The Builder's constructor is private, so this is the only way to get one.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    public String getStoreCode() {
        return storeCode;
    }

    public String getCategory() {
        return category;
    }

    public String getPaymentSeq() {
        return paymentSeq;
    }

    public String getStepCode() {
        return stepCode;
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    /**
     * @return No payload is set for an event: null, so the request leaves it out.
     */
    public String getPayload() {
        // Null in every case, because the Builder has no payload field to set it from.
        return null;
    }

    public String getReceipt() {
        return receipt;
    }

    /**
     * @return When the step occurred, in epoch milliseconds.
     */
    public long getOccurredTime() {
        return occurredTime;
    }

    public static class Builder {
        private String storeCode;
        private String category;
        private String paymentSeq;
        private String stepCode;
        private String status;
        private String message;
        private String receipt;
        private long occurredTime;

        private Builder() {
        }

        /**
         * Each setter overwrites the previous value and returns the same Builder, so calls chain
         * and the last call wins.
         */
        public Builder setStoreCode(String storeCode) {
            this.storeCode = storeCode;
            return this;
        }

        public Builder setCategory(String category) {
            this.category = category;
            return this;
        }

        public Builder setPaymentSeq(String paymentSeq) {
            this.paymentSeq = paymentSeq;
            return this;
        }

        public Builder setStepCode(String stepCode) {
            this.stepCode = stepCode;
            return this;
        }

        public Builder setStatus(String status) {
            this.status = status;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setReceipt(String receipt) {
            this.receipt = receipt;
            return this;
        }

        public Builder setOccurredTime(long occurredTime) {
            this.occurredTime = occurredTime;
            return this;
        }

        /**
         * May be called more than once; each call makes a new instance from the Builder's current
         * values.
         */
        public PurchaseEventParams build() {
            return new PurchaseEventParams(this);
        }
    }
}
