/*
 * Wraps one flag that says whether purchases are queried across all stores. The constructor is
 * private, so the Builder is the only way to make one.
 */
package com.cynovio.android.iap;

/**
 * <p>구매 목록 조회 파라미터</p>
 */
public class IapQueryPurchasesParams {
    private final boolean queryAllStores;

    private IapQueryPurchasesParams(boolean queryAllStores) {
        this.queryAllStores = queryAllStores;
    }

    /**
     * <p>모든 스토어의 구매를 조회할지 여부</p>
     *
     * @return 모든 스토어를 조회하면 true, 현재 스토어만 조회하면 false
     */
    public boolean isQueryAllStores() {
        return queryAllStores;
    }

    public static class Builder {
        /**
         * Defaults to false, so a Builder used without setQueryAllStores gives params that query
         * only the current store.
         */
        private boolean queryAllStores;

        public Builder setQueryAllStores(boolean queryAllStores) {
            this.queryAllStores = queryAllStores;
            return this;
        }

        public IapQueryPurchasesParams build() {
            return new IapQueryPurchasesParams(queryAllStores);
        }
    }
}
