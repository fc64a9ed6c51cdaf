/*
 * Fixed IapResult values that the billing client reports for its own outcomes. Only code 0 counts
 * as success in BillingUtils.isSuccess, so every other entry here is a failure there; entries
 * sharing code 5 or 6 differ only in their message.
 */
package com.cynovio.android.iap.onestore.billing;

import com.gaa.sdk.iap.IapResult;

final class BillingResults {
    public static final IapResult SUCCESS = BillingUtils.createResult(0, BillingMessages.SUCCESS);
    public static final IapResult USER_CANCELED = BillingUtils.createResult(1, BillingMessages.USER_CANCELED);
    public static final IapResult BILLING_CLIENT_NULL = BillingUtils.createResult(5, BillingMessages.BILLING_CLIENT_NULL);
    public static final IapResult SIGN_IN_CLIENT_NULL = BillingUtils.createResult(5, BillingMessages.SIGN_IN_CLIENT_NULL);
    public static final IapResult NO_RESPONSE = BillingUtils.createResult(6, BillingMessages.NO_RESPONSE);
    public static final IapResult NO_DATA = BillingUtils.createResult(6, BillingMessages.NO_DATA);
    public static final IapResult ERROR = BillingUtils.createResult(6, BillingMessages.ERROR);
}
