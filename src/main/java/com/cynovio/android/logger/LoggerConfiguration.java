/*
 * Holds the app key and service zone that a Logger prints before each entry. The Builder starts
 * with a null app key and the REAL zone, and build() copies both into final fields without checks.
 * The getters are package-private and are read by Logger and LoggerManager.
 */
package com.cynovio.android.logger;

import com.cynovio.android.ServiceZone;

/**
 * The settings of one {@link Logger}: its app key and service zone.
 */
public class LoggerConfiguration {

    private final String appKey;
    private final ServiceZone serviceZone;

    private LoggerConfiguration(Builder builder) {
        this.appKey = builder.appKey;
        this.serviceZone = builder.serviceZone;
    }

    String getAppKey() {
        return appKey;
    }

    ServiceZone getServiceZone() {
        return serviceZone;
    }

    public static class Builder {
        private String appKey;
        private ServiceZone serviceZone = ServiceZone.REAL;

        public Builder setAppKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setServiceZone(ServiceZone serviceZone) {
            this.serviceZone = serviceZone;
            return this;
        }

        public LoggerConfiguration build() {
            return new LoggerConfiguration(this);
        }
    }
}
