// Stand-in for com.gaa.sdk.iap.ConsumeListener of the ONE store IAP SDK: receives consumption results.
package com.gaa.sdk.iap;

public interface ConsumeListener {
    void onConsumeResponse(IapResult iapResult, PurchaseData purchaseData);
}
