/*
 * Exposes Gamebase's debug switch, which is read from the Android log-tag property on every call
 * and never cached.
 */
package com.pridalio.android.gamebase;

import android.util.Log;

/**
 * Gamebase-wide settings.
 */
public final class Gamebase {

    private static final String TAG = "Gamebase";

    private Gamebase() {
    }

    /**
     * Debug mode is on while the "Gamebase" log tag is loggable at DEBUG level
     * (adb shell setprop log.tag.Gamebase DEBUG).
     */
    public static boolean isDebugMode() {
        return Log.isLoggable( TAG, Log.DEBUG );
    }
}
