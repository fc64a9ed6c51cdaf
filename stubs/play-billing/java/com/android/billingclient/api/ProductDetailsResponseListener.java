// Stand-in for com.android.billingclient.api.ProductDetailsResponseListener of the Google Play
// Billing Library (not served by any registry here).
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result);
}
