package com.cynovio.android.iap.onestore.billing;

import androidx.annotation.NonNull;

import com.gaa.sdk.iap.IapResult;

public final class BillingException extends Exception {
    private static final long serialVersionUID = 3457738282032099762L;
    /**
     * Kept so callers can read the response code, not only the message text.
     */
    private final IapResult mResult;

    /**
     * Constructs with a result.
     *
     * @param result Response result.
     */
    public BillingException(@NonNull IapResult result) {
        // The message is "code:message", for example "6:No response." for
        // BillingResults.NO_RESPONSE.
        super(result.getResponseCode() + ":" + result.getMessage());
        mResult = result;
    }

    /**
     * Returns the result.
     *
     * @return The result.
     */
    @NonNull
    public IapResult getResult() {
        return mResult;
    }
}
