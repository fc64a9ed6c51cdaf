package com.cynovio.android.iap.onestore.audit;

import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.onestore.OneStoreApi;

/**
 * Writes an audit log.
 *
 * @hide
 */
public abstract class AuditLogger {

    /**
     * Creates a new instance of AuditLogger.
     *
     * @param billing An instance of OneStoreApi.
     * @return Returns a new instance of AuditLogger.
     */
    public static AuditLogger create(OneStoreApi billing) {
        // Each call builds a new AuditLoggerImpl bound to this billing, whose IapLogger is created
        // from the billing context.
        return new AuditLoggerImpl(billing);
    }

    /**
     * @hide
     */
    public abstract void log(String task, String action, String message, String userId);

    /**
     * @hide
     */
    public abstract void log(String task, String action, String message, String userId, AuditInfo payload);

    /**
     * @hide
     */
    public abstract void logError(String task, String action, String message, String userId, IapException error);

    /**
     * @hide
     */
    public abstract void logError(String task, String action, String message, String userId, IapException error, AuditInfo payload);
}
