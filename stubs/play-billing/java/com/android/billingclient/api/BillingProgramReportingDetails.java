// Stand-in for com.android.billingclient.api.BillingProgramReportingDetails of the Google Play
// Billing Library (not served by any registry here): the token an app reports a transaction made
// through a billing program with.
package com.android.billingclient.api;

public final class BillingProgramReportingDetails {
    private final int billingProgram;
    private final String externalTransactionToken;

    BillingProgramReportingDetails(int billingProgram, String externalTransactionToken) {
        this.billingProgram = billingProgram;
        this.externalTransactionToken = externalTransactionToken;
    }

    public int getBillingProgram() {
        return billingProgram;
    }

    public String getExternalTransactionToken() {
        return externalTransactionToken;
    }
}
