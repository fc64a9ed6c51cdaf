package com.cynovio.android.iap.google.tasks;

import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.IapService;
import com.cynovio.android.iap.google.GoogleIapService;
import com.cynovio.android.iap.google.TaskFactory;
import com.cynovio.android.iap.google.audit.AuditLogger;
import com.cynovio.android.util.Validate;

/**
 * Connects the billing service and reports completion through the listener.
 */
class SetupTask extends ServiceConnectionTask<Void> {
    private final IapService.SetupFinishedListener listener;

    SetupTask(GoogleIapService googleIapService,
              TaskFactory taskFactory,
              IapService.SetupFinishedListener listener) {
        super(googleIapService, "SETUP", taskFactory);
        this.listener = listener;
    }

    SetupTask(GoogleIapService googleIapService,
              TaskFactory taskFactory,
              AuditLogger auditLogger,
              IapService.SetupFinishedListener listener) {
        super(googleIapService, "SETUP", taskFactory, auditLogger);
        this.listener = listener;
    }

    @Override
    public Void call() throws IapException {
        // Setup may only run on the UI thread. This check comes before any connection work.
        Validate.runningOnUiThread();
        setup(listener);
        // The outcome reaches the caller through the listener, so the return value is always null.
        return null;
    }
}
