/*
 * Immutable query parameters for a user's purchases, made only through the nested Builder. The
 * Builder requires a user ID and carries two flags that choose whether subscriptions and
 * consumables are included.
 */
package com.cynovio.android.iap.mobill;

import com.cynovio.android.util.Validate;

public class UserPurchasesParams {
    private final String userId;
    private final boolean includeSubscriptions;
    private final boolean includeConsumables;

    public static Builder builder() {
        return new Builder();
    }

    public String getUserId() {
        return userId;
    }

    public boolean includeConsumables() {
        return includeConsumables;
    }

    public boolean includeSubscriptions() {
        return includeSubscriptions;
    }

    private UserPurchasesParams(String userId, boolean includeSubscriptions, boolean includeConsumables) {
        this.userId = userId;
        this.includeSubscriptions = includeSubscriptions;
        this.includeConsumables = includeConsumables;
    }

    public static class Builder {
        private String userId;
        /**
         * Both flags default to false unless set, so a builder given only a user ID yields params
         * with both flags false.
         */
        private boolean includeSubscriptions;
        private boolean includeConsumables;

        public Builder userId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder includeSubscriptions(boolean includeSubscriptions) {
            this.includeSubscriptions = includeSubscriptions;
            return this;
        }

        public Builder includeConsumables(boolean includeConsumables) {
            this.includeConsumables = includeConsumables;
            return this;
        }

        public UserPurchasesParams build() {
            // Validate.notNullOrEmpty is given the user ID, so an empty string is checked too, not
            // only null. Each build call makes a new snapshot, so later builder changes don't
            // affect params built earlier.
            Validate.notNullOrEmpty(userId, "User ID cannot be null.");
            return new UserPurchasesParams(userId, includeSubscriptions, includeConsumables);
        }
    }
}
