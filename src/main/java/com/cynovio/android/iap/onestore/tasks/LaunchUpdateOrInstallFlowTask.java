package com.cynovio.android.iap.onestore.tasks;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.VelreVo;
import com.cynovio.android.iap.onestore.OneStoreClient;
import com.cynovio.android.iap.onestore.audit.AuditLogger;

final class LaunchUpdateOrInstallFlowTask extends OneStoreTask<Void> {

    private static final String TAG = "LaunchUpdateOrInstallFlowTask";
    private final Activity activity;

    LaunchUpdateOrInstallFlowTask(@NonNull OneStoreClient client, @NonNull Activity activity, @NonNull String requestId) {
        super(client, "LAUNCH_UPDATE_OR_INSTALL", requestId);

        this.activity = activity;
    }

    @Nullable
    @Override
    public Void call() throws IapException {
        VelreVo.d(TAG, "Execute the login flow launching task.");

        launchUpdateOrInstallFlow(activity);
        return null;
    }

    LaunchUpdateOrInstallFlowTask(@NonNull OneStoreClient client, AuditLogger auditLogger, @NonNull Activity activity, @NonNull String requestId) {
        super(client, "LAUNCH_UPDATE_OR_INSTALL", requestId, auditLogger);

        this.activity = activity;
    }
}
