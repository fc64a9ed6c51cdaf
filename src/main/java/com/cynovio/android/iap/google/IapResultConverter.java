/*
 * Maps a Play Billing result to an IapResult, taking code and message from IapProductHelper and
 * keeping the BillingException.
 */
package com.cynovio.android.iap.google;

import com.android.billingclient.api.BillingResult;
import com.cynovio.android.iap.IapResult;
import com.cynovio.android.iap.google.billing.BillingException;

import googleplay.IapProductHelper;

class IapResultConverter {
    static IapResult toIapResult(BillingResult billingResult) {
        // A plain BillingResult is wrapped first, so both overloads build results one way.
        return toIapResult(new BillingException(billingResult));
    }

    static IapResult toIapResult(BillingException e) {
        int responseCode = e.getBillingResult().getResponseCode();
        String message = e.getBillingResult().getDebugMessage();
        return new IapResult(IapProductHelper.toResultCode(responseCode), IapProductHelper.toResultMessage(responseCode, message), e);
    }
}
