/*
 * Validates the user id, then fetches the subscription statuses for the task's user, with
 * includeAll passed through to the query. The list is returned as it comes, and an audit event
 * with the statuses is written only when it is not empty.
 */
package com.cynovio.android.iap.onestore.tasks;

import androidx.annotation.NonNull;

import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.VelreVo;
import com.cynovio.android.iap.IapSubscriptionStatus;
import com.cynovio.android.iap.onestore.OneStoreApi;
import com.cynovio.android.iap.onestore.audit.AuditLogger;
import com.cynovio.android.iap.onestore.audit.AuditInfo;

import java.util.List;

class QuerySubscriptionsStatusTask extends OneStoreIapTask<List<IapSubscriptionStatus>> {
    private static final String TAG = "QuerySubscriptionsStatusTask";

    /**
     * Only forwarded to querySubscriptionStatuses.
     */
    private final boolean includeAll;

    QuerySubscriptionsStatusTask(@NonNull final OneStoreApi store, final String userId, final boolean includeAll) {
        super(store, "QUERY_SUBSCRIPTIONS_STATUS", userId);
        this.includeAll = includeAll;
    }

    @NonNull
    @Override
    public List<IapSubscriptionStatus> call() throws IapException {
        VelreVo.d(TAG, "Execute the subscriptions status query task.");

        // If checkUserId throws, the status query is never made.
        checkUserId();

        List<IapSubscriptionStatus> statuses = querySubscriptionStatuses(includeAll);

        VelreVo.d(TAG, "Subscriptions status query was successful: " + statuses);

        if (!statuses.isEmpty()) {
            AuditInfo record = AuditInfo.builder()
                    .setSubscriptionStatuses(statuses)
                    .build();
            logEvent("QUERY_SUBSCRIPTIONS_STATUS",
                    "Subscriptions status query was successful(" + statuses.size() + " purchases).", record);
        }

        return statuses;
    }

    QuerySubscriptionsStatusTask(@NonNull final OneStoreApi store, final String userId, final boolean includeAll,
                                 AuditLogger auditLogger) {
        super(store, "QUERY_SUBSCRIPTIONS_STATUS", userId, auditLogger);
        this.includeAll = includeAll;
    }
}
