/*
 * Immutable pair of a user ID and an all-stores flag, built through a public Builder.
 */
package com.cynovio.android.iap.mobill;

/**
 * Input of the activated (subscription) purchases query of the IAP client.
 */
public class QueryActivatedPurchasesParams {
    private final String userId;
    /**
     * False, meaning the client's own store, when the Builder's setter is never called.
     */
    private final boolean queryAllStores;

    private QueryActivatedPurchasesParams(String userId, boolean queryAllStores) {
        this.userId = userId;
        this.queryAllStores = queryAllStores;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * @return true to query the purchases of every store, false for the client's store only.
     */
    public boolean isQueryAllStores() {
        return queryAllStores;
    }

    /**
     * Unlike PurchaseEventParams, this Builder is created directly with new; build does no checks,
     * so a user ID that was never set reaches the instance as null.
     */
    public static class Builder {
        private String userId;
        private boolean queryAllStores;

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setQueryAllStores(boolean queryAllStores) {
            this.queryAllStores = queryAllStores;
            return this;
        }

        public QueryActivatedPurchasesParams build() {
            // Each call makes a new instance from the Builder's current values.
            return new QueryActivatedPurchasesParams(userId, queryAllStores);
        }
    }
}
