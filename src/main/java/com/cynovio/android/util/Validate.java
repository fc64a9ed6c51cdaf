/*
 * Static checks that throw on a null or empty argument or on the wrong thread. The thread test
 * compares the caller's looper with the main one and is shared with UiThreadHelper.
 */
package com.cynovio.android.util;

import android.os.Looper;

/**
 * Static guards. A bad value throws IllegalArgumentException; a call on the wrong thread throws
 * IllegalStateException.
 */
public final class Validate {

    private Validate() {
    }

    public static void notNull(Object object, String message) {
        if (object == null) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void notNullOrEmpty(String string, String message) {
        // An empty string fails just as null does, since TextUtil.isEmpty treats both alike.
        if (TextUtil.isEmpty(string)) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void runningOnUiThread() {
        runningOnUiThread("This method should be called from the UI thread.");
    }

    public static void runningOnUiThread(String message) {
        if (!isUiThread()) {
            throw new IllegalStateException(message);
        }
    }

    public static void runningNotOnUiThread() {
        if (isUiThread()) {
            throw new IllegalStateException("This method should not be called from the UI thread.");
        }
    }

    static boolean isUiThread() {
        // A background thread without a looper has a null myLooper, which differs from the main
        // looper, so it counts as not being the UI thread.
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
