/*
 * Static logging helpers for the IAP layer: each method passes its tag, message and optional
 * throwable unchanged to the same level of the shared SDK log class, adding no filtering or
 * formatting of its own.
 */
package com.cynovio.android.iap;

import com.cynovio.android.CynoVioLog;

/**
 * Logcat facade of the IAP layer. Lines go through {@link CynoVioLog}, so the level set by
 * CynoVioSdk.setDebugMode applies to them too.
 */
public final class VelreVo {

    private VelreVo() {
    }

    public static void d(String tag, String msg) {
        CynoVioLog.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        CynoVioLog.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        CynoVioLog.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        CynoVioLog.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        CynoVioLog.e(tag, msg, tr);
    }
}
