package com.cynovio.android.iap.onestore.tasks;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.VelreVo;
import com.cynovio.android.iap.onestore.OneStoreClient;
import com.cynovio.android.iap.onestore.audit.AuditLogger;

final class LaunchLoginFlowTask extends OneStoreTask<Void> {

    private static final String TAG = "LaunchLoginFlowTask";

    private final Activity activity;

    LaunchLoginFlowTask(@NonNull OneStoreClient client, @NonNull Activity activity, @NonNull String requestId) {
        super(client, "LAUNCH_LOGIN", requestId);

        this.activity = activity;
    }

    @Nullable
    @Override
    public Void call() throws IapException {
        VelreVo.d(TAG, "Execute the login flow launching task.");

        launchLoginFlow(activity);
        return null;
    }

    LaunchLoginFlowTask(@NonNull OneStoreClient client, AuditLogger auditLogger, @NonNull Activity activity, @NonNull String requestId) {
        super(client, "LAUNCH_LOGIN", requestId, auditLogger);

        this.activity = activity;
    }
}
