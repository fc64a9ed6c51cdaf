/*
 * Carries a user id and a flag for including expired subscriptions, built through newBuilder() and
 * the nested Builder. build() copies the two builder values into an immutable instance and checks
 * neither, so an unset user id stays null.
 */
package com.cynovio.android.iap.mobill;

/**
 * Input of the subscription status query.
 */
public class QuerySubscriptionsStatusParams {
    private final String userId;
    private final boolean includeExpiredSubscriptions;

    private QuerySubscriptionsStatusParams(String userId, boolean includeExpiredSubscriptions) {
        this.userId = userId;
        this.includeExpiredSubscriptions = includeExpiredSubscriptions;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getUserId() {
        return userId;
    }

    public boolean isIncludeExpiredSubscriptions() {
        return includeExpiredSubscriptions;
    }

    public static class Builder {
        private String userId;
        /**
         * Defaults to false, so expired subscriptions are left out unless the setter is called.
         */
        private boolean includeExpiredSubscriptions;

        private Builder() {
        }

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setIncludeExpiredSubscriptions(boolean includeExpiredSubscriptions) {
            this.includeExpiredSubscriptions = includeExpiredSubscriptions;
            return this;
        }

        public QuerySubscriptionsStatusParams build() {
            return new QuerySubscriptionsStatusParams(userId, includeExpiredSubscriptions);
        }
    }
}
