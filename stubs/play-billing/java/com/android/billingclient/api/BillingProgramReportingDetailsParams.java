// Stand-in for com.android.billingclient.api.BillingProgramReportingDetailsParams of the Google
// Play Billing Library (not served by any registry here).
package com.android.billingclient.api;

public final class BillingProgramReportingDetailsParams {
    private final int billingProgram;

    private BillingProgramReportingDetailsParams(int billingProgram) {
        this.billingProgram = billingProgram;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    int getBillingProgram() {
        return billingProgram;
    }

    public static final class Builder {
        private int billingProgram;

        private Builder() {
        }

        public Builder setBillingProgram(int billingProgram) {
            this.billingProgram = billingProgram;
            return this;
        }

        public BillingProgramReportingDetailsParams build() {
            return new BillingProgramReportingDetailsParams(billingProgram);
        }
    }
}
