/*
 * Runs store setup for the task's user and reports completion through the listener given at
 * construction. call first checks that it is on the UI thread and returns null once setup has been
 * started.
 */
package com.cynovio.android.iap.onestore.tasks;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.IapService;
import com.cynovio.android.iap.onestore.OneStoreApi;
import com.cynovio.android.util.Validate;

final class SetupTask extends OneStoreIapTask<Void> {
    private final IapService.SetupFinishedListener listener;

    SetupTask(@NonNull final OneStoreApi store,
              @Nullable final String userId,
              @NonNull final IapService.SetupFinishedListener listener) {
        super(store, "SETUP", userId);
        this.listener = listener;
    }

    @Override
    public Void call() throws IapException {
        Validate.runningOnUiThread();
        setup(listener);
        return null;
    }
}
