/*
 * Holds one static test of whether a Google Play Billing call succeeded; only the response code is
 * compared, so the debug message never changes the outcome.
 */
package com.cynovio.android.iap.google.billing;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;

/**
 * Helpers for Google Play Billing results.
 */
public final class BillingResultUtil {
    /**
     * Checks the result is a success.
     *
     * @param billingResult Billing result.
     * @return <i>true</i> if the response code is OK; <i>false</i> otherwise.
     */
    public static boolean isOk(@NonNull BillingResult billingResult) {
        // Every other code, including a user cancel, counts as not OK.
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }
}
