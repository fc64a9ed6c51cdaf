/*
 * Immutable input of the consumable purchases query. It holds a user ID and an all-stores flag set
 * through a public Builder, and no custom headers.
 */
package com.cynovio.android.iap.mobill;

import java.util.Map;

/**
 * Input of {@link MobillClient#queryConsumablePurchases(QueryConsumablePurchasesParams)}.
 */
public class QueryConsumablePurchasesParams {
    private final String userId;
    /**
     * False unless setQueryAllStores(true) is called, which limits the query to the client's
     * store.
     */
    private final boolean queryAllStores;

    private QueryConsumablePurchasesParams(String userId, boolean queryAllStores) {
        this.userId = userId;
        this.queryAllStores = queryAllStores;
    }

    /**
     * @return No custom headers are set for the query: null.
     */
    public Map<String, String> getHeaders() {
        // Fixed whatever the Builder held, since the Builder has no header setter.
        return null;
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

        /**
         * build checks nothing, so a user ID that was never set arrives as null; each call makes a
         * new instance.
         */
        public QueryConsumablePurchasesParams build() {
            return new QueryConsumablePurchasesParams(userId, queryAllStores);
        }
    }
}
