package com.cynovio.android.iap.google;

import android.content.Context;

import com.cynovio.android.ServiceZone;
import com.cynovio.android.iap.IapConfiguration;
import com.cynovio.android.iap.IapService;
import com.cynovio.android.util.Validate;

/**
 * Google IAP Service.
 */
public abstract class GoogleIapService implements IapService {

    /**
     * Copies every configuration field into the builder, so the same validation in build() applies
     * to configured services. A missing app key or listener therefore fails here rather than
     * later.
     */
    static GoogleIapService newService(IapConfiguration configuration) {
        return new Builder(configuration.getContext())
                .setAppKey(configuration.getAppKey())
                .setPurchasesUpdatedListener(configuration.getPurchasesUpdatedListener())
                .setServiceZone(configuration.getServiceZone())
                .setEnableExternalPayment(configuration.isEnableExternalPayment())
                .build();
    }

    /**
     * Google IAP Service Builder.
     */
    public static class Builder {
        private final Context context;
        private String appKey;
        private PurchasesUpdatedListener purchasesUpdatedListener;
        private ServiceZone serviceZone;
        private boolean enableExternalPayment;

        /**
         * Instantiates a new Google IAP Service Builder.
         *
         * @param context Application context.
         */
        public Builder(Context context) {
            this.context = context;
            // Defaults are the REAL zone with external payment off. Passing null to setServiceZone
            // overrides this default and makes build() fail.
            this.serviceZone = ServiceZone.REAL;
            this.enableExternalPayment = false;
        }

        /**
         * Returns a new {@link GoogleIapService} instance.
         *
         * @return The IapService.
         */
        public GoogleIapService build() {
            // All checks run before any service object is created, so an invalid builder never
            // yields a partially set up service.
            Validate.notNullOrEmpty(appKey, "App key cannot be null or empty.");
            Validate.notNull(purchasesUpdatedListener, "Purchases updated listener cannot be null.");
            Validate.notNull(serviceZone, "Service zone cannot be null.");

            return new GoogleIapServiceImpl(context, appKey, purchasesUpdatedListener, serviceZone, enableExternalPayment);
        }

        /**
         * Sets the NHN Cloud IAP service app key.
         *
         * @param appKey The app key.
         * @return The reference of this Builder.
         */
        public Builder setAppKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        /**
         * Sets the external payment enabled.
         *
         * @param enabled true to enable external payment, false to disable.
         * @return The reference of this Builder.
         */
        public Builder setEnableExternalPayment(boolean enabled) {
            this.enableExternalPayment = enabled;
            return this;
        }

        /**
         * Sets the purchases updated listener.
         *
         * @param listener The purchases updated listener.
         * @return The reference of this Builder.
         */
        public Builder setPurchasesUpdatedListener(PurchasesUpdatedListener listener) {
            this.purchasesUpdatedListener = listener;
            return this;
        }

        /**
         * Sets the Google IAP service zone.
         *
         * @param serviceZone The service zone.
         * @return The reference of this Builder.
         */
        public Builder setServiceZone(ServiceZone serviceZone) {
            this.serviceZone = serviceZone;
            return this;
        }
    }
}
