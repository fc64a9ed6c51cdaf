package com.cynovio.android.iap.onestore.billing;

import androidx.annotation.NonNull;

import com.gaa.sdk.iap.IapResult;

public final class BillingUtils {
    /**
     * Checks if the result is a failure.
     *
     * @param result Action result.
     * @return <i>true</i> if the result is a failure; <i>false</i> otherwise.
     */
    public static boolean isFailure(@NonNull IapResult result) {
        return !isSuccess(result);
    }

    /**
     * Checks the result is a success.
     *
     * @param result Actions result.
     * @return <i>true</i> if the result is a success; <i>false</i> otherwise.
     */
    public static boolean isSuccess(@NonNull IapResult result) {
        // Only response code 0 is success. Any other value, negative ones included, counts as
        // failure.
        return result.getResponseCode() == 0;
    }

    /**
     * Creates a result.
     *
     * @param responseCode Actions result response.
     * @param message      Actions result message.
     * @return A new action result.
     */
    @NonNull
    static IapResult createResult(int responseCode, @NonNull String message) {
        // Package-private. Used to build the constant results in BillingResults.
        return IapResult.newBuilder()
                .setResponseCode(responseCode)
                .setMessage(message)
                .build();
    }
}
