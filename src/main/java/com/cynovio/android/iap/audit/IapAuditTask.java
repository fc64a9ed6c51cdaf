package com.cynovio.android.iap.audit;

/**
 * SDK audit task constants.
 */
public class IapAuditTask {

    /**
     * The SDK launch purchase task.
     */
    public static final String LAUNCH_PURCHASE = "LAUNCH_PURCHASE";

    /**
     * The processing purchases update task.
     */
    public static final String UPDATE_PURCHASES = "UPDATE_PURCHASES";

    /**
     * The processing consumable purchases task.
     */
    public static final String QUERY_CONSUMABLE_PURCHASES = "QUERY_CONSUMABLE_PURCHASES";

    /**
     * The processing active purchases task.
     */
    public static final String QUERY_ACTIVATED_PURCHASES = "QUERY_ACTIVATED_PURCHASES";

    /**
     * The reprocessing legacy purchases task.
     */
    public static final String REPROCESS_LEGACY_PURCHASES = "REPROCESS_LEGACY_PURCHASES";

    /**
     * The login task.
     */
    public static final String LOGIN = "LOGIN";

    /**
     * The product query task.
     */
    public static final String QUERY_PRODUCTS = "QUERY_PRODUCTS";

    /**
     * The subscription status query task.
     */
    public static final String QUERY_SUBSCRIPTIONS_STATUS = "QUERY_SUBSCRIPTIONS_STATUS";

    /**
     * The SDK setup task.
     */
    public static final String SETUP = "SETUP";

    /**
     * The OOAP purchase reprocessing task.
     */
    public static final String REPROCESS_OOAP_PURCHASES = "REPROCESS_OOAP_PURCHASES";
}
