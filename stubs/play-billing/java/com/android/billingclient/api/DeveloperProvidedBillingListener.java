// Stand-in for com.android.billingclient.api.DeveloperProvidedBillingListener of the Google Play
// Billing Library (not served by any registry here): told when the user picks the developer's
// billing option in a purchase flow.
package com.android.billingclient.api;

public interface DeveloperProvidedBillingListener {
    void onUserSelectedDeveloperBilling(DeveloperProvidedBillingDetails details);
}
