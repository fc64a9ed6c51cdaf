// Stand-in for com.gaa.sdk.iap.AcknowledgeListener of the ONE store IAP SDK: receives acknowledgement results.
package com.gaa.sdk.iap;

public interface AcknowledgeListener {
    void onAcknowledgeResponse(IapResult iapResult, PurchaseData purchaseData);
}
