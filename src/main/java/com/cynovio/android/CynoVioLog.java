/*
 * Gates SDK log lines by priority before passing them to android.util.Log. d, i, w and e map to
 * the DEBUG, INFO, WARN and ERROR priorities, and println writes a line only when its priority is
 * at least the shared volatile threshold.
 */
package com.cynovio.android;

import android.util.Log;

/**
 * Logcat writer of the SDK. A line is written only when its priority is at least the level that
 * {@link CynoVioSdk#setDebugMode(boolean)} sets (DEBUG in debug mode, WARN otherwise).
 */
public final class CynoVioLog {

    /**
     * Volatile so a level set on one thread is seen by logging calls on others. With the default
     * WARN (5), an i call at INFO (4) is dropped and an e call at ERROR (6) is written.
     */
    private static volatile int logLevel = Log.WARN;

    private CynoVioLog() {
    }

    /**
     * @param androidLogLevel one of the android.util.Log priorities, e.g. Log.DEBUG or Log.WARN
     */
    public static void setLogLevel(int androidLogLevel) {
        logLevel = androidLogLevel;
    }

    public static void d(String tag, String msg) {
        println(Log.DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        println(Log.INFO, tag, msg);
    }

    public static void w(String tag, String msg) {
        println(Log.WARN, tag, msg);
    }

    public static void e(String tag, String msg) {
        println(Log.ERROR, tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        // The stack trace is folded into the message text because println takes no throwable; the
        // string is built even when the line is then dropped.
        println(Log.ERROR, tag, msg + '\n' + Log.getStackTraceString(tr));
    }

    private static void println(int priority, String tag, String msg) {
        if (priority >= logLevel) {
            // String.valueOf writes a null message as the text "null".
            Log.println(priority, tag, String.valueOf(msg));
        }
    }
}
