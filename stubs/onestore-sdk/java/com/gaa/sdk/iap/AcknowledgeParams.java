// Stand-in for com.gaa.sdk.iap.AcknowledgeParams of the ONE store IAP SDK: the purchase to acknowledge.
package com.gaa.sdk.iap;

public class AcknowledgeParams {
    private PurchaseData purchaseData;

    private AcknowledgeParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    PurchaseData getPurchaseData() {
        return purchaseData;
    }

    public static class Builder {
        private final AcknowledgeParams params = new AcknowledgeParams();

        private Builder() {
        }

        public Builder setPurchaseData(PurchaseData purchaseData) {
            params.purchaseData = purchaseData;
            return this;
        }

        public AcknowledgeParams build() {
            return params;
        }
    }
}
