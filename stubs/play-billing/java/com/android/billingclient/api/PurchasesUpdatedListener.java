// Stand-in for com.android.billingclient.api.PurchasesUpdatedListener of the Google Play Billing
// Library (not served by any registry here): the outcome of a purchase flow.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
