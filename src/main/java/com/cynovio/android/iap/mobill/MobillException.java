/*
 * A checked exception that carries a MobillResult. Every public constructor ends in the private
 * one, which builds the message from the result's code and text.
 */
package com.cynovio.android.iap.mobill;

/**
 * A failed Mobill call: the server's failure code and message, an HTTP error status and its
 * reason, or an error of the client itself (see {@link MobillExceptions}).
 */
public class MobillException extends Exception {
    private static final long serialVersionUID = 1L;

    private final MobillResult result;

    /**
     * The message reads "code:message".
     *
     * @param result The failure.
     */
    public MobillException(MobillResult result) {
        this(result, null);
    }

    public MobillException(int code, String message) {
        // Each code-and-message constructor wraps the pair in a new MobillResult, so getResult
        // works the same whichever constructor was used.
        this(new MobillResult(code, message), null);
    }

    /**
     * @param cause A {@link MobillTraceException} with the server's trace error, or the client's
     *              own cause; may be null.
     */
    public MobillException(int code, String message, Throwable cause) {
        this(new MobillResult(code, message), cause);
    }

    private MobillException(MobillResult result, Throwable cause) {
        // For example code 12 with message "timeout" gives "12:timeout"; a null message shows as
        // "null".
        super(result.getCode() + ":" + result.getMessage(), cause);
        this.result = result;
    }

    public MobillResult getResult() {
        return result;
    }
}
