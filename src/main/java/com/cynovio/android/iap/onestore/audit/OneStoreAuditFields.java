package com.cynovio.android.iap.onestore.audit;

/**
 * OneStore 감사 로그 필드.
 */
final class OneStoreAuditFields {

    // Billing API version
    static final String BILLING_API_VERSION = "billingApiVersion";

    // Is acknowledged
    static final String IS_ACKNOWLEDGED = "isAcknowledged";

}
