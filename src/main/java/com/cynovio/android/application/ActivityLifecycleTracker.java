/*
 * Registers and unregisters activity lifecycle callbacks on the app's Application. The Application
 * is recovered from the context CynoVioSdk holds, so CynoVioSdk must be initialized with a context
 * whose application context is an Application before either call. Otherwise both calls throw
 * IllegalStateException.
 */
package com.cynovio.android.application;

import android.app.Application;
import android.content.Context;

import com.cynovio.android.CynoVioSdk;

/**
 * Registers activity lifecycle callbacks on the app's Application, taken from the context that
 * CynoVioSdk was initialized with.
 */
public final class ActivityLifecycleTracker {

    /**
     * The seven callbacks of {@link Application.ActivityLifecycleCallbacks}.
     */
    public interface ActivityLifecycleCallbacks extends Application.ActivityLifecycleCallbacks {
    }

    private ActivityLifecycleTracker() {
    }

    public static void registerActivityLifecycleCallbacks(ActivityLifecycleCallbacks callbacks) {
        // Register and unregister must receive the same callbacks object for the removal to match.
        getApplication().registerActivityLifecycleCallbacks(callbacks);
    }

    public static void unregisterActivityLifecycleCallbacks(ActivityLifecycleCallbacks callbacks) {
        getApplication().unregisterActivityLifecycleCallbacks(callbacks);
    }

    private static Application getApplication() {
        Context context = CynoVioSdk.getApplicationContext();
        // The instanceof test also fails when the context is null, so a call made before
        // initialization throws IllegalStateException instead of reaching the cast.
        if (!(context instanceof Application)) {
            throw new IllegalStateException("CynoVioSdk is not initialized with an application context.");
        }
        return (Application) context;
    }
}
