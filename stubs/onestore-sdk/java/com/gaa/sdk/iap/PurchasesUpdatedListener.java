// Stand-in for com.gaa.sdk.iap.PurchasesUpdatedListener of the ONE store IAP SDK: receives purchase flow results.
package com.gaa.sdk.iap;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(IapResult iapResult, List<PurchaseData> purchaseData);
}
