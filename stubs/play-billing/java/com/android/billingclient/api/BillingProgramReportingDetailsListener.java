// Stand-in for com.android.billingclient.api.BillingProgramReportingDetailsListener of the Google
// Play Billing Library (not served by any registry here).
package com.android.billingclient.api;

public interface BillingProgramReportingDetailsListener {
    void onCreateBillingProgramReportingDetailsResponse(BillingResult billingResult,
                                                        BillingProgramReportingDetails billingProgramReportingDetails);
}
