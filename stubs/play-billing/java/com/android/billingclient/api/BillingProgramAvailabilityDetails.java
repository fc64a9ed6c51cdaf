// Stand-in for com.android.billingclient.api.BillingProgramAvailabilityDetails of the Google Play
// Billing Library (not served by any registry here): the billing program an availability answer is for.
package com.android.billingclient.api;

public final class BillingProgramAvailabilityDetails {
    private final int billingProgram;

    BillingProgramAvailabilityDetails(int billingProgram) {
        this.billingProgram = billingProgram;
    }

    public int getBillingProgram() {
        return billingProgram;
    }
}
