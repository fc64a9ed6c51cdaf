/*
 * Immutable settings that CynoVioIap.initialize consumes. It reads only the store code to choose a
 * service class and hands the whole object to that store's newService. Instances come only from
 * Builder.build, which copies every builder field once and validates nothing. Checks happen later,
 * in the store's service factory.
 */
package com.cynovio.android.iap;

import android.content.Context;

import com.cynovio.android.ServiceZone;

/**
 * What {@link CynoVioIap#initialize(IapConfiguration)} needs to create the store's service: the
 * store, and the values that store's service builder reads.
 */
public class IapConfiguration {
    /**
     * Store code of Google Play.
     */
    public static final String STORE_GOOGLE = "GG";
    /**
     * Store code of ONE store.
     */
    public static final String STORE_ONESTORE = "ONESTORE";

    /**
     * The Context the builder received, kept as given; this class does not convert it to the
     * application context.
     */
    private final Context context;
    private final String storeCode;
    private final String appKey;
    private final ServiceZone serviceZone;
    private final IapService.PurchasesUpdatedListener purchasesUpdatedListener;
    /**
     * False unless the builder's setter is called.
     */
    private final boolean enableExternalPayment;

    /**
     * Because fields are copied here, changing the builder after build does not alter
     * configurations already built.
     */
    private IapConfiguration(Builder builder) {
        this.context = builder.context;
        this.storeCode = builder.storeCode;
        this.appKey = builder.appKey;
        this.serviceZone = builder.serviceZone;
        this.purchasesUpdatedListener = builder.purchasesUpdatedListener;
        this.enableExternalPayment = builder.enableExternalPayment;
    }

    public Context getContext() {
        return context;
    }

    /**
     * @return {@link #STORE_GOOGLE} or {@link #STORE_ONESTORE}.
     */
    public String getStoreCode() {
        return storeCode;
    }

    public String getAppKey() {
        return appKey;
    }

    public ServiceZone getServiceZone() {
        return serviceZone;
    }

    public IapService.PurchasesUpdatedListener getPurchasesUpdatedListener() {
        return purchasesUpdatedListener;
    }

    /**
     * Read by the Google Play service only.
     *
     * @return Whether external payment is enabled.
     */
    public boolean isEnableExternalPayment() {
        return enableExternalPayment;
    }

    /**
     * The values are checked by the store's service builder when the service is created.
     */
    public static class Builder {
        private final Context context;
        private String storeCode;
        private String appKey;
        /**
         * REAL when setServiceZone is never called; passing null stores null.
         */
        private ServiceZone serviceZone = ServiceZone.REAL;
        private IapService.PurchasesUpdatedListener purchasesUpdatedListener;
        private boolean enableExternalPayment;

        /**
         * The context is taken up front; every other value comes through an optional chained
         * setter.
         */
        public Builder(Context context) {
            this.context = context;
        }

        /**
         * @param storeCode {@link #STORE_GOOGLE} or {@link #STORE_ONESTORE}.
         * @return This builder.
         */
        public Builder setStoreCode(String storeCode) {
            this.storeCode = storeCode;
            return this;
        }

        public Builder setAppKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setServiceZone(ServiceZone serviceZone) {
            this.serviceZone = serviceZone;
            return this;
        }

        public Builder setPurchasesUpdatedListener(IapService.PurchasesUpdatedListener listener) {
            this.purchasesUpdatedListener = listener;
            return this;
        }

        public Builder setEnableExternalPayment(boolean enableExternalPayment) {
            this.enableExternalPayment = enableExternalPayment;
            return this;
        }

        /**
         * No checks here. A builder with no store code builds a configuration whose null code
         * CynoVioIap.initialize rejects with IllegalArgumentException.
         */
        public IapConfiguration build() {
            return new IapConfiguration(this);
        }
    }
}
