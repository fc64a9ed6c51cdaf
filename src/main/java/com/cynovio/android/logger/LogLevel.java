/*
 * Maps each of the two levels to the android.util.Log priority that Logger passes to Log.println,
 * while name() is what LogEntry writes into its JSON.
 */
package com.cynovio.android.logger;

import android.util.Log;

/**
 * The level of a {@link LogEntry}, with its logcat priority.
 */
public enum LogLevel {
    DEBUG(Log.DEBUG),
    ERROR(Log.ERROR);

    private final int priority;

    LogLevel(int priority) {
        this.priority = priority;
    }

    int getPriority() {
        return priority;
    }
}
