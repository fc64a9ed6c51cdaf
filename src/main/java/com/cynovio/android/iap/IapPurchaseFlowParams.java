/*
 * Bundles the product to buy, a developer payload, free-form extras and the external payment link
 * settings into an immutable object. It can only be made through the Builder from newBuilder.
 * Unset strings and extras stay null and the launch mode stays 0. Nothing checks that a product ID
 * was given before build.
 */
package com.cynovio.android.iap;

import java.util.Map;

/**
 * <p>구매 요청 파라미터</p>
 * What the app passes to {@link IapService#launchPurchaseFlow}. The external payment values are
 * read only by the Google Play service.
 */
public class IapPurchaseFlowParams {
    private final String productId;
    private final String developerPayload;
    private final Map<String, String> extras;
    private final String externalPaymentLinkUri;
    /**
     * Is 0 when setExternalPaymentLaunchMode is never called, and no range is checked in this
     * class.
     */
    private final int externalPaymentLaunchMode;

    private IapPurchaseFlowParams(Builder builder) {
        this.productId = builder.productId;
        this.developerPayload = builder.developerPayload;
        // Keeps the builder's map reference rather than a copy, so changes to that map after build
        // are seen through getExtras.
        this.extras = builder.extras;
        this.externalPaymentLinkUri = builder.externalPaymentLinkUri;
        this.externalPaymentLaunchMode = builder.externalPaymentLaunchMode;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getProductId() {
        return productId;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    public String getExternalPaymentLinkUri() {
        return externalPaymentLinkUri;
    }

    public int getExternalPaymentLaunchMode() {
        return externalPaymentLaunchMode;
    }

    @Override
    public String toString() {
        // Prints the payload and extras as they are, using the map's own toString, and a null map
        // shows as null.
        return "IapPurchaseFlowParams: {productId: " + productId
                + ", developerPayload: " + developerPayload
                + ", extras: " + extras
                + ", externalPaymentLinkUri: " + externalPaymentLinkUri
                + ", externalPaymentLaunchMode: " + externalPaymentLaunchMode + "}";
    }

    public static class Builder {
        private String productId;
        private String developerPayload;
        private Map<String, String> extras;
        private String externalPaymentLinkUri;
        private int externalPaymentLaunchMode;

        private Builder() {
        }

        public Builder setProductId(String productId) {
            this.productId = productId;
            return this;
        }

        public Builder setDeveloperPayload(String developerPayload) {
            this.developerPayload = developerPayload;
            return this;
        }

        public Builder setExtras(Map<String, String> extras) {
            this.extras = extras;
            return this;
        }

        public Builder setExternalPaymentLinkUri(String externalPaymentLinkUri) {
            this.externalPaymentLinkUri = externalPaymentLinkUri;
            return this;
        }

        public Builder setExternalPaymentLaunchMode(int externalPaymentLaunchMode) {
            this.externalPaymentLaunchMode = externalPaymentLaunchMode;
            return this;
        }

        /**
         * Each call makes a new object from the current builder fields. Nothing is validated here,
         * including whether a product ID was set.
         */
        public IapPurchaseFlowParams build() {
            return new IapPurchaseFlowParams(this);
        }
    }
}
