/*
 * Message texts for the fixed results in BillingResults, each used as the message of one IapResult
 * there.
 */
package com.cynovio.android.iap.onestore.billing;

final class BillingMessages {
    static final String SUCCESS = "Success.";
    static final String USER_CANCELED = "User canceled.";
    static final String BILLING_CLIENT_NULL = "Billing client can't be null.";
    static final String SIGN_IN_CLIENT_NULL = "Sign in client can't be null.";
    static final String NO_RESPONSE = "No response.";
    static final String NO_DATA = "No data.";
    static final String ERROR = "Error.";
}
