/*
 * A checked exception wrapping an IapResult. The result supplies the message and cause, and
 * getResult returns it so callers can branch on the failure.
 */
package com.cynovio.android.iap;

/**
 * <p>상품 및 결제 요청이 실패했을 때 발생하는 예외</p>
 * Checked, so every IAP call that can fail declares it; it carries the {@link IapResult} that
 * tells why.
 */
public class IapException extends Exception {
    private static final long serialVersionUID = 1L;

    private final IapResult result;

    /**
     * The result's message becomes the exception message and its cause the exception cause.
     *
     * @param result 실패 결과
     */
    public IapException(IapResult result) {
        super(result.getMessage(), result.getCause());
        // Kept whole so a handler can read every field of the result, not just the message.
        this.result = result;
    }

    /**
     * <p>실패 결과</p>
     *
     * @return 실패 결과
     */
    public IapResult getResult() {
        return result;
    }
}
