/*
 * Watches activity lifecycle events through ActivityLifecycleTracker and, for ProxyActivity only,
 * tracks one boolean that decides whether a cancellation broadcast is sent when that activity
 * finishes. The flag is set when a ProxyActivity is created, written into its saved state so it
 * survives recreation, and read on destroy. Subclasses supply sendCancelledBroadcast, and register
 * must be called before the ProxyActivity is created or the flag is never set.
 */
package com.cynovio.android.iap.onestore.billing;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gaa.sdk.iap.ProxyActivity;
import com.cynovio.android.application.ActivityLifecycleTracker;
import com.cynovio.android.iap.VelreVo;

abstract class ProxyActivityLifecycleCallbacks implements ActivityLifecycleTracker.ActivityLifecycleCallbacks {

    private static final String TAG = "ProxyActivityLifecycleCallbacks";

    private static final String KEY_SEND_CANCELLED_BROADCAST_IF_FINISHED = "send_cancelled_broadcast_if_finished";
    /**
     * One field shared by every ProxyActivity instance, so the latest create or restore decides
     * its value.
     */
    private boolean sendCancelledBroadcastIfFinished;

    public void register() {
        ActivityLifecycleTracker.registerActivityLifecycleCallbacks(this);
    }

    public void unregister() {
        ActivityLifecycleTracker.unregisterActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        VelreVo.d(TAG, "onActivityCreated : " + activity + ", " + savedInstanceState);
        if (activity instanceof ProxyActivity) {
            // A null bundle means a fresh launch, so the broadcast is armed; on recreation the
            // saved value is restored, and a bundle without the key yields false.
            if (savedInstanceState == null) {
                sendCancelledBroadcastIfFinished = true;
            } else {
                sendCancelledBroadcastIfFinished = savedInstanceState.getBoolean(KEY_SEND_CANCELLED_BROADCAST_IF_FINISHED, false);
            }
        }
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // isFinishing separates a real close from a configuration-change teardown, so a rotation
        // does not send the broadcast.
        if (activity instanceof ProxyActivity && sendCancelledBroadcastIfFinished && activity.isFinishing()) {
            sendCancelledBroadcast();
        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        VelreVo.d(TAG, "onActivitySaveInstanceState : " + activity + ", " + outState);
        if (activity instanceof ProxyActivity) {
            outState.putBoolean(KEY_SEND_CANCELLED_BROADCAST_IF_FINISHED, sendCancelledBroadcastIfFinished);
        }
    }

    abstract void sendCancelledBroadcast();
}
