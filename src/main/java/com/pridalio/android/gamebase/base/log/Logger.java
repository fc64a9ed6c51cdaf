/*
 * Thin static wrappers that pass a tag and a message straight to android.util.Log at debug, error,
 * verbose or warning level, with no filtering of their own.
 */
package com.pridalio.android.gamebase.base.log;

import android.util.Log;

/**
 * Gamebase log lines, written to logcat.
 */
public final class Logger {

    private Logger() {
    }

    public static void d( String tag, String message ) {
        Log.d( tag, message );
    }

    public static void e( String tag, String message ) {
        Log.e( tag, message );
    }

    public static void v( String tag, String message ) {
        Log.v( tag, message );
    }

    public static void w( String tag, String message ) {
        Log.w( tag, message );
    }
}
