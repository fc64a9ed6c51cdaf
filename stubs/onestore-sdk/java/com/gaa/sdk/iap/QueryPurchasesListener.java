// Stand-in for com.gaa.sdk.iap.QueryPurchasesListener of the ONE store IAP SDK: receives purchase query results.
package com.gaa.sdk.iap;

import java.util.List;

public interface QueryPurchasesListener {
    void onPurchasesResponse(IapResult iapResult, List<PurchaseData> purchaseData);
}
