/*
 * Prints each entry through Log.println at the priority of the entry's level. The entry's JSON is
 * prefixed with the app key and service zone from the configuration the logger was made with. The
 * constructor is package-private, so instances come from LoggerManager.newLogger.
 */
package com.cynovio.android.logger;

import android.util.Log;

/**
 * Writes log entries to logcat, under the tag "Logger" with the logger's app key and service zone
 * in front of the entry's JSON.
 */
public class Logger {

    private static final String TAG = "Logger";

    private final LoggerConfiguration configuration;

    Logger(LoggerConfiguration configuration) {
        this.configuration = configuration;
    }

    public void log(LogEntry entry) {
        Log.println(entry.getLogLevel().getPriority(), TAG,
                "[" + configuration.getAppKey() + "/" + configuration.getServiceZone() + "] " + entry);
    }
}
