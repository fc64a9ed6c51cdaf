package com.cynovio.android.iap.onestore.audit;

import com.cynovio.android.iap.audit.IapAuditFields;

/**
 * OneStore 감사 로그 필드.
 */
final class OneStoreAuditFields extends IapAuditFields {

    // Billing API version
    static final String BILLING_API_VERSION = "billingApiVersion";

    // Is acknowledged
    static final String IS_ACKNOWLEDGED = "isAcknowledged";

}
