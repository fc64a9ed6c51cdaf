/*
 * Holds a user id and two flags, the store scope and the inclusion of inactive subscriptions, for
 * a subscription list query. Unlike the sibling params classes it has no newBuilder(). The nested
 * Builder has the implicit public constructor, so callers write new
 * SubscriptionListParams.Builder(), and build() passes the three values to the private constructor
 * unchecked.
 */
package com.cynovio.android.iap.mobill;

/**
 * Input of {@link MobillClient#querySubscriptions(SubscriptionListParams)}: whose subscriptions,
 * in which stores, and whether inactive (e.g. expired) ones are included.
 */
public class SubscriptionListParams {
    private final String userId;
    private final boolean allMarkets;
    private final boolean includeInactive;

    private SubscriptionListParams(String userId, boolean allMarkets, boolean includeInactive) {
        this.userId = userId;
        this.allMarkets = allMarkets;
        this.includeInactive = includeInactive;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * @return true for every store, false for the client's store only.
     */
    public boolean isAllMarkets() {
        return allMarkets;
    }

    public boolean isIncludeInactive() {
        return includeInactive;
    }

    public static class Builder {
        private String userId;
        /**
         * Both flags default to false: unless set, only the client's store is covered and inactive
         * subscriptions are left out.
         */
        private boolean allMarkets;
        private boolean includeInactive;

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setAllMarkets(boolean allMarkets) {
            this.allMarkets = allMarkets;
            return this;
        }

        public Builder setIncludeInactive(boolean includeInactive) {
            this.includeInactive = includeInactive;
            return this;
        }

        public SubscriptionListParams build() {
            return new SubscriptionListParams(userId, allMarkets, includeInactive);
        }
    }
}
