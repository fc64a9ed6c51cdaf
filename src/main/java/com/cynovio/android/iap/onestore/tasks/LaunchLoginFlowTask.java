/*
 * Task, labelled LAUNCH_LOGIN and tied to a user id, that opens the login flow on the given
 * activity. call hands the activity to the inherited launchLogin and returns null. The two
 * constructors differ only in whether an AuditLogger is passed to the base task.
 */
package com.cynovio.android.iap.onestore.tasks;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.VelreVo;
import com.cynovio.android.iap.onestore.OneStoreApi;
import com.cynovio.android.iap.onestore.audit.AuditLogger;

final class LaunchLoginFlowTask extends OneStoreIapTask<Void> {

    private static final String TAG = "LaunchLoginFlowTask";

    private final Activity activity;

    LaunchLoginFlowTask(@NonNull OneStoreApi client, @NonNull Activity activity, @NonNull String userId) {
        super(client, "LAUNCH_LOGIN", userId);

        this.activity = activity;
    }

    @Nullable
    @Override
    public Void call() throws IapException {
        VelreVo.d(TAG, "Execute the login flow launching task.");

        // Any IapException from launchLogin propagates to the caller of call.
        launchLogin(activity);
        return null;
    }

    LaunchLoginFlowTask(@NonNull OneStoreApi client, AuditLogger auditLogger, @NonNull Activity activity, @NonNull String userId) {
        super(client, "LAUNCH_LOGIN", userId, auditLogger);

        this.activity = activity;
    }
}
