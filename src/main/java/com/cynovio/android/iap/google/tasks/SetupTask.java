/*
 * Runs billing setup as a task: call checks that it runs on the UI thread, starts setup with the
 * listener given at construction, and returns null, so any setup outcome reaches the caller only
 * through that listener.
 */
package com.cynovio.android.iap.google.tasks;

import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.IapService;
import com.cynovio.android.iap.google.GoogleIapClient;
import com.cynovio.android.iap.google.IapAccount;
import com.cynovio.android.iap.google.audit.AuditLogger;
import com.cynovio.android.util.Validate;

class SetupTask extends GoogleIapTask<Void> {
    private final IapService.SetupFinishedListener listener;

    SetupTask(GoogleIapClient client,
              IapAccount account,
              IapService.SetupFinishedListener listener) {
        super(client, "SETUP", account);
        this.listener = listener;
    }

    SetupTask(GoogleIapClient client,
              IapAccount account,
              AuditLogger auditLogger,
              IapService.SetupFinishedListener listener) {
        super(client, "SETUP", account, auditLogger);
        this.listener = listener;
    }

    @Override
    public Void call() throws IapException {
        // The thread check runs before startSetup is reached.
        Validate.runningOnUiThread();
        startSetup(listener);
        return null;
    }
}
