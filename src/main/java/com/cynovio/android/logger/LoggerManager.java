/*
 * Keeps a process-wide map from app key to Logger behind one eagerly created instance. Every
 * method is synchronized on that instance, so the map is never read while it is being written.
 * newLogger puts the new logger under the configuration's app key, and getLogger returns null for
 * a key never registered.
 */
package com.cynovio.android.logger;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one {@link Logger} per app key.
 */
public final class LoggerManager {

    private static final LoggerManager INSTANCE = new LoggerManager();

    private final Map<String, Logger> loggers = new HashMap<String, Logger>();

    private LoggerManager() {
    }

    public static LoggerManager getInstance() {
        return INSTANCE;
    }

    public synchronized boolean hasLogger(String appKey) {
        return loggers.containsKey(appKey);
    }

    public synchronized Logger getLogger(String appKey) {
        return loggers.get(appKey);
    }

    /**
     * Creates the logger for the configuration's app key and keeps it, replacing any earlier one.
     */
    public synchronized Logger newLogger(Context context, LoggerConfiguration configuration) {
        Logger logger = new Logger(configuration);
        // A null app key is accepted too, since a HashMap allows one null key.
        loggers.put(configuration.getAppKey(), logger);
        return logger;
    }
}
