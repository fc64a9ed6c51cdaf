/*
 * Translates a Mobill server result code into the IapResult code space through one static method;
 * the private constructor allows no instances.
 */
package com.cynovio.android.iap.internal;

import com.cynovio.android.iap.IapResult;

/**
 * Maps the code of a Mobill (IAP server) result to an {@link IapResult} code.
 */
public final class MobillResultCodes {

    private MobillResultCodes() {
    }

    /**
     * The server answers in the IapResult code space, so its codes pass through: success, an
     * unknown product, a developer or general error, and the server-side purchase outcomes
     * (101 and 103 to 106). The client's own network error (12) passes too. An HTTP error status
     * (400 and up) means the service is unavailable; any other code is undefined.
     *
     * @param mobillCode The code of a MobillResult.
     * @return The IapResult code.
     */
    public static int toIapCode(int mobillCode) {
        // Matching on the IapResult constants keeps the two code spaces aligned: a server code
        // equal to one of them is returned as is.
        switch (mobillCode) {
            case IapResult.OK:
            case IapResult.PRODUCT_UNAVAILABLE:
            case IapResult.DEVELOPER_ERROR:
            case IapResult.ERROR:
            case IapResult.NETWORK_ERROR:
            case IapResult.INACTIVATED_APP:
            case IapResult.VERIFY_PURCHASE_FAILED:
            case IapResult.PURCHASE_ALREADY_CONSUMED:
            case IapResult.PURCHASE_ALREADY_REFUNDED:
            case IapResult.PURCHASE_LIMIT_EXCEEDED:
                return mobillCode;
            default:
                // For example 503 gives SERVICE_UNAVAILABLE, while 600, or any code below 400 not
                // listed above, gives UNDEFINED_ERROR.
                return mobillCode >= 400 && mobillCode < 600
                        ? IapResult.SERVICE_UNAVAILABLE
                        : IapResult.UNDEFINED_ERROR;
        }
    }
}
