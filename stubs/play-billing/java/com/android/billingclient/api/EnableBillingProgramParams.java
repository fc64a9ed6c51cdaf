// Stand-in for com.android.billingclient.api.EnableBillingProgramParams of the Google Play Billing
// Library (not served by any registry here): a billing program the client offers, with the
// listener told when the user picks the developer's billing option.
package com.android.billingclient.api;

public final class EnableBillingProgramParams {
    private final int billingProgram;
    private final DeveloperProvidedBillingListener developerProvidedBillingListener;

    private EnableBillingProgramParams(int billingProgram, DeveloperProvidedBillingListener listener) {
        this.billingProgram = billingProgram;
        this.developerProvidedBillingListener = listener;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    int getBillingProgram() {
        return billingProgram;
    }

    DeveloperProvidedBillingListener getDeveloperProvidedBillingListener() {
        return developerProvidedBillingListener;
    }

    public static final class Builder {
        private int billingProgram;
        private DeveloperProvidedBillingListener developerProvidedBillingListener;

        private Builder() {
        }

        public Builder setBillingProgram(int billingProgram) {
            this.billingProgram = billingProgram;
            return this;
        }

        public Builder setDeveloperProvidedBillingListener(DeveloperProvidedBillingListener listener) {
            this.developerProvidedBillingListener = listener;
            return this;
        }

        public EnableBillingProgramParams build() {
            return new EnableBillingProgramParams(billingProgram, developerProvidedBillingListener);
        }
    }
}
