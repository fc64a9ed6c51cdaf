package com.cynovio.android.iap.onestore.audit;

import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.onestore.OneStoreBilling;

/**
 * Writes an audit log.
 *
 * @hide
 */
public abstract class AuditLogger {

    /**
     * Creates a new instance of AuditLogger.
     *
     * @param billing An instance of OneStoreBilling.
     * @return Returns a new instance of AuditLogger.
     */
    public static AuditLogger create(OneStoreBilling billing) {
        // Each call builds a new AuditLoggerImpl bound to this billing, whose LogWriter is created
        // from the billing context.
        return new AuditLoggerImpl(billing);
    }

    /**
     * @hide
     */
    public abstract void log(String task, String action, String method, String userId);

    /**
     * @hide
     */
    public abstract void log(String task, String action, String method, String userId, AuditPayload payload);

    /**
     * @hide
     */
    public abstract void logError(String task, String action, String method, String userId, IapException error);

    /**
     * @hide
     */
    public abstract void logError(String task, String action, String method, String userId, IapException error, AuditPayload payload);
}
