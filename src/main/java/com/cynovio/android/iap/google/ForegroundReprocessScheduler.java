/*
 * Turns app foreground transitions into reprocess requests, at most one until the flag is cleared.
 * start() adds this object as a lifecycle listener and stop() removes it, and the registered flag
 * makes the callbacks do nothing when not started. On each foreground entry the pending flag is
 * claimed atomically before the callback fires, and going to the background or calling
 * clearPending() allows the next request.
 */
package com.cynovio.android.iap.google;

import com.cynovio.android.iap.VelreVo;
import com.cynovio.android.iap.lifecycle.AppLifecycleTracker;

import java.util.concurrent.atomic.AtomicBoolean;

final class ForegroundReprocessScheduler implements AppLifecycleTracker.Listener {

    private static final String TAG = "ForegroundReprocessScheduler";

    private final AppLifecycleTracker lifecycle;
    private final Callback callback;
    /**
     * Flipped only by compareAndSet in start() and stop(), so repeated calls add or remove the
     * listener at most once.
     */
    private final AtomicBoolean registered = new AtomicBoolean(false);
    private final AtomicBoolean pending = new AtomicBoolean(false);

    ForegroundReprocessScheduler(AppLifecycleTracker lifecycle, Callback callback) {
        this.lifecycle = lifecycle;
        this.callback = callback;
    }

    @Override
    public void onEnterForeground() {
        // Ignores events arriving before start() or after stop().
        if (!registered.get()) {
            return;
        }

        // Only one reprocessing request may be pending at a time.
        if (!pending.compareAndSet(false, true)) {
            VelreVo.d(TAG, "An OOAP purchases reprocessing task is already pending. Skip the request.");
            return;
        }

        VelreVo.d(TAG, "The app entered the foreground. Request the OOAP purchases reprocessing task.");
        callback.onReprocessRequested();
    }

    @Override
    public void onEnterBackground() {
        if (registered.get()) {
            // Resetting here lets the next foreground entry request reprocessing again.
            pending.set(false);
        }
    }

    boolean isRegistered() {
        return registered.get();
    }

    boolean isPending() {
        return pending.get();
    }

    void clearPending() {
        pending.set(false);
    }

    void start() {
        if (registered.compareAndSet(false, true)) {
            lifecycle.addListener(this);
            VelreVo.d(TAG, "Started listening for foreground transitions.");
        }
    }

    void stop() {
        if (registered.compareAndSet(true, false)) {
            lifecycle.removeListener(this);
            // Cleared so that a later start() begins with no request pending.
            pending.set(false);
            VelreVo.d(TAG, "Stopped listening for foreground transitions.");
        }
    }

    interface Callback {
        void onReprocessRequested();
    }
}
