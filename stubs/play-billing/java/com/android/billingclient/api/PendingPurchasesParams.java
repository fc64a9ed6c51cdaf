// Stand-in for com.android.billingclient.api.PendingPurchasesParams of the Google Play Billing
// Library (not served by any registry here): whether purchases may stay pending. The stand-in
// Play service always lets a purchase stay pending, so it holds nothing.
package com.android.billingclient.api;

public final class PendingPurchasesParams {

    private PendingPurchasesParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        private Builder() {
        }

        public Builder enableOneTimeProducts() {
            return this;
        }

        /**
         * This builds even when enableOneTimeProducts was not called, whereas the library's
         * build() then throws IllegalArgumentException.
         */
        public PendingPurchasesParams build() {
            return new PendingPurchasesParams();
        }
    }
}
