// Stand-in for com.gaa.sdk.iap.ConsumeParams of the ONE store IAP SDK: the purchase to consume.
package com.gaa.sdk.iap;

public class ConsumeParams {
    private PurchaseData purchaseData;

    private ConsumeParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public PurchaseData getPurchaseData() {
        return purchaseData;
    }

    public static class Builder {
        private final ConsumeParams params = new ConsumeParams();

        private Builder() {
        }

        public Builder setPurchaseData(PurchaseData purchaseData) {
            params.purchaseData = purchaseData;
            return this;
        }

        public ConsumeParams build() {
            return params;
        }
    }
}
