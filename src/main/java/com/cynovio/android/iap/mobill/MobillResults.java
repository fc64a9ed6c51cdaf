/*
 * Shared success results, one for each Mobill call. All of them are immutable, so one instance
 * serves every completed call of its kind.
 */
package com.cynovio.android.iap.mobill;

/**
 * The success result of each asynchronous Mobill call.
 */
class MobillResults {
    /**
     * All eight have code 0; only the message tells which call succeeded.
     */
    static final MobillResult RESERVE_PURCHASE = new MobillResult(0, "Purchase reserved.");
    static final MobillResult QUERY_PRODUCTS = new MobillResult(0, "Products queried.");
    static final MobillResult VERIFY_PURCHASE = new MobillResult(0, "Purchase verified.");
    static final MobillResult QUERY_CONSUMABLE_PURCHASES = new MobillResult(0, "Consumable purchases queried.");
    static final MobillResult QUERY_SUBSCRIPTIONS = new MobillResult(0, "Subscriptions queried.");
    static final MobillResult CHANGE_PURCHASE_STATUS = new MobillResult(0, "Purchase status changed.");
    static final MobillResult LOG_PURCHASE_EVENT = new MobillResult(0, "Purchase event logged.");
    static final MobillResult QUERY_USER_PURCHASES = new MobillResult(0, "User purchases queried.");
}
