/*
 * Checked exception built only inside this package, from the code and message of a response's
 * trace error.
 */
package com.cynovio.android.iap.mobill;

/**
 * The trace error a failed server response carries; the cause of the MobillException thrown for
 * it. Its message reads "traceCode:traceMessage".
 */
public class MobillTraceException extends Exception {
    private static final long serialVersionUID = 1L;

    MobillTraceException(String traceCode, String traceMessage) {
        super(traceCode + ":" + traceMessage);
    }
}
