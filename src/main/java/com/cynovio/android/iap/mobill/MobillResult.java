/*
 * An immutable pair of a result code and a message, used for success results and inside
 * MobillException for failures.
 */
package com.cynovio.android.iap.mobill;

/**
 * The result of a Mobill (IAP server) call: a code (0 on success) and its message.
 */
public class MobillResult {
    private final int code;
    private final String message;

    public MobillResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
