// Stand-in for com.gaa.sdk.iap.PurchaseClientStateListener of the ONE store IAP SDK: receives the
// outcome of PurchaseClient.startConnection.
package com.gaa.sdk.iap;

public interface PurchaseClientStateListener {
    void onSetupFinished(IapResult iapResult);

    void onServiceDisconnected();
}
