// Stand-in for com.gaa.sdk.iap.IapResultListener of the ONE store IAP SDK: receives results of the update or install flow.
package com.gaa.sdk.iap;

public interface IapResultListener {
    void onResponse(IapResult iapResult);
}
