// Stand-in for com.android.billingclient.api.BillingProgramAvailabilityDetails of the Google Play
// Billing Library (not served by any registry here): the details of an availability answer, of which
// the code reads nothing.
package com.android.billingclient.api;

public final class BillingProgramAvailabilityDetails {

    BillingProgramAvailabilityDetails() {
    }
}
