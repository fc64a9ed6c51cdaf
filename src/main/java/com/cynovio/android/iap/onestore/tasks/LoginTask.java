/*
 * Task labelled LOGIN that checks the user id and then runs the inherited reprocessAllPurchases.
 * call returns null, so callers learn only success or an IapException. The second constructor adds
 * an AuditLogger.
 */
package com.cynovio.android.iap.onestore.tasks;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.VelreVo;
import com.cynovio.android.iap.onestore.OneStoreApi;
import com.cynovio.android.iap.onestore.audit.AuditLogger;

final class LoginTask extends ReprocessPurchasesTask<Void> {

    private static final String TAG = "LoginTask";

    LoginTask(@NonNull OneStoreApi client, @NonNull String userId) {
        super(client, "LOGIN", userId);
    }

    @Nullable
    @Override
    public Void call() throws IapException {
        VelreVo.d(TAG, "Execute the login task.");

        login();
        return null;
    }

    /**
     * Reprocesses the purchases the user left unfinished. Their results are not reported.
     */
    private void login() throws IapException {
        // The check comes first so that no reprocessing starts for a user id that fails it.
        checkUserId();
        reprocessAllPurchases();
    }

    LoginTask(@NonNull OneStoreApi client, @NonNull String userId, AuditLogger auditLogger) {
        super(client, "LOGIN", userId, auditLogger);
    }
}
