/*
 * Reports the subscription statuses of the account. call waits for the app to reach the
 * foreground, queries the statuses with the stored includeInactive flag, then logs and audits the
 * list before returning it.
 */
package com.cynovio.android.iap.google.tasks;

import androidx.annotation.NonNull;

import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.VelreVo;
import com.cynovio.android.iap.IapSubscriptionStatus;
import com.cynovio.android.iap.google.GoogleIapClient;
import com.cynovio.android.iap.google.IapAccount;
import com.cynovio.android.iap.google.audit.AuditInfo;
import com.cynovio.android.iap.google.audit.AuditLogger;

import java.util.List;

class SubscriptionsStatusQueryTask extends GoogleIapTask<List<IapSubscriptionStatus>> {

    /**
     * Passed unchanged to querySubscriptions on every call.
     */
    private final boolean includeInactive;

    SubscriptionsStatusQueryTask(@NonNull GoogleIapClient client,
                                 @NonNull IapAccount account,
                                 boolean includeInactive) {
        super(client, "QUERY_SUBSCRIPTIONS_STATUS", account);
        this.includeInactive = includeInactive;
    }

    /**
     * Takes the audit logger before the flag, the reverse of the order used by the other task
     * constructors.
     */
    SubscriptionsStatusQueryTask(@NonNull GoogleIapClient client,
                                 @NonNull IapAccount account,
                                 @NonNull AuditLogger auditLogger,
                                 boolean includeInactive) {
        super(client, "QUERY_SUBSCRIPTIONS_STATUS", account, auditLogger);
        this.includeInactive = includeInactive;
    }

    @Override
    public List<IapSubscriptionStatus> call() throws IapException {
        VelreVo.d("GoogleIapTask", "Execute the subscriptions status query task.");

        // The status query runs only after this wait returns.
        awaitForeground();

        List<IapSubscriptionStatus> statusList = querySubscriptions(includeInactive);

        VelreVo.d("GoogleIapTask", "Subscriptions status query was successful: " + statusList);

        // An empty list is returned without an audit entry; the count in the message is the number
        // of statuses.
        if (!statusList.isEmpty()) {
            AuditInfo eventData = AuditInfo.newBuilder()
                    .setSubscriptionStatuses(statusList)
                    .build();
            logAudit("QUERY_SUBSCRIPTIONS_STATUS",
                    "Subscriptions status query was successful(" + statusList.size() + " purchases).", eventData);
        }
        return statusList;
    }
}
