// Stand-in for com.android.billingclient.api.DeveloperBillingOptionParams of the Google Play
// Billing Library (not served by any registry here): the developer's billing option offered beside
// Google Play in a purchase flow.
package com.android.billingclient.api;

import android.net.Uri;

public final class DeveloperBillingOptionParams {
    private final int billingProgram;
    private final Uri linkUri;

    private DeveloperBillingOptionParams(int billingProgram, Uri linkUri) {
        this.billingProgram = billingProgram;
        this.linkUri = linkUri;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    int getBillingProgram() {
        return billingProgram;
    }

    Uri getLinkUri() {
        return linkUri;
    }

    public static final class Builder {
        private int billingProgram;
        private Uri linkUri;

        private Builder() {
        }

        public Builder setBillingProgram(int billingProgram) {
            this.billingProgram = billingProgram;
            return this;
        }

        public Builder setLinkUri(Uri linkUri) {
            this.linkUri = linkUri;
            return this;
        }

        /** How the link opens (in an external browser or app); the stand-in opens nothing. */
        public Builder setLaunchMode(int launchMode) {
            return this;
        }

        public DeveloperBillingOptionParams build() {
            return new DeveloperBillingOptionParams(billingProgram, linkUri);
        }
    }
}
