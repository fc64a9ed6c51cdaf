// Stand-in for com.android.billingclient.api.BillingProgramAvailabilityListener of the Google Play
// Billing Library (not served by any registry here).
package com.android.billingclient.api;

public interface BillingProgramAvailabilityListener {
    void onBillingProgramAvailabilityResponse(BillingResult billingResult,
                                              BillingProgramAvailabilityDetails billingProgramAvailabilityDetails);
}
