/*
 * Wraps a Runnable in a try/catch so that a failing block is logged at warning level instead of
 * reaching the caller.
 */
package com.pridalio.android.gamebase.common;

import android.content.Context;

import com.pridalio.android.gamebase.base.log.Logger;

/**
 * Runs a block whose failure must not reach the caller, such as reporting an error: an exception
 * it throws is logged and dropped.
 */
public final class SafeExecutor {

    private static final String TAG = "SafeExecutor";

    private SafeExecutor() {
    }

    public static void execute( Context context, Runnable block ) {
        try {
            block.run();
        } catch ( Exception e ) {
            // Only Exception is caught, so an Error thrown by the block still propagates.
            Logger.w( TAG, "Exception from the executed block : " + e );
        }
    }
}
