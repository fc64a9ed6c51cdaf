/*
 * Reprocesses pending INAPP purchases, then runs the legacy reprocessing task, then reprocesses
 * SUBS purchases. It returns only the successful INAPP results, for delivery to the listener.
 */
package com.cynovio.android.iap.google.tasks;

import com.android.billingclient.api.BillingClient;
import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.VelreVo;
import com.cynovio.android.iap.IapPurchaseResult;
import com.cynovio.android.iap.google.GoogleIapClient;
import com.cynovio.android.iap.google.IapAccount;
import com.cynovio.android.iap.google.audit.AuditLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Login task.
 */
class LoginTask extends ReprocessPurchasesTask<List<IapPurchaseResult>> {
    /**
     * Constructor.
     *
     * @param client  client
     * @param account account
     */
    @SuppressWarnings("WeakerAccess")
    LoginTask(GoogleIapClient client, IapAccount account) {
        // This builds the task without an audit logger, while the second constructor passes one to
        // the superclass.
        super(client, "LOGIN", account);
    }

    @Override
    public List<IapPurchaseResult> call() {
        VelreVo.d("GoogleIapTask", "Execute the login task.");
        List<IapPurchaseResult> reprocessedResults = new ArrayList<>();

        // Reprocess inapp purchases.
        try {
            // If this call throws, the legacy task below is skipped as well because both are in
            // the same try block. The SUBS step still runs.
            List<IapPurchaseResult> inappPurchases = reprocessPurchases(BillingClient.ProductType.INAPP);
            reprocessedResults.addAll(filterSuccessful(inappPurchases));

            // The result of this call is discarded and adds nothing to the returned list.
            newLegacyReprocessTaskFactory().create().call();
        } catch (IapException e) {
            VelreVo.e("GoogleIapTask", "Failed to reprocess the INAPP purchases at login: " + e);
        }

        // Reprocess subs purchases.
        try {
            // SUBS purchases are reprocessed, but their results are not returned.
            reprocessPurchases(BillingClient.ProductType.SUBS);
        } catch (IapException e) {
            VelreVo.e("GoogleIapTask", "Failed to reprocess the SUBS purchases at login: " + e);
        }

        VelreVo.d("GoogleIapTask", "Login task finished. Reprocessed purchases to deliver to the listener: "
                + reprocessedResults.size());

        // The list is never null. It is empty when nothing succeeded or when every step failed.
        return reprocessedResults;
    }

    /**
     * Constructor with audit logger.
     *
     * @param client      client
     * @param account     account
     * @param auditLogger audit logger
     */
    LoginTask(GoogleIapClient client, IapAccount account,
              AuditLogger auditLogger) {
        super(client, "LOGIN", account, auditLogger);
    }
}
