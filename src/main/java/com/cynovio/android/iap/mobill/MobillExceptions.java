/*
 * Collects a shared instance and factories of MobillException for the failures the client detects
 * itself.
 */
package com.cynovio.android.iap.mobill;

/**
 * The client's own Mobill failures. Their codes are those of IapResult: DEVELOPER_ERROR (5) and
 * NETWORK_ERROR (12).
 */
class MobillExceptions {
    private static final int DEVELOPER_ERROR = 5;
    private static final int NETWORK_ERROR = 12;

    /**
     * The product list the server answered belongs to another app than the client's package.
     */
    static final MobillException APP_ID_MISMATCH =
            new MobillException(DEVELOPER_ERROR, "App ID of the products does not match the package name.");

    /**
     * Each call makes a new exception, so each one carries its own cause and stack trace, unlike
     * the shared APP_ID_MISMATCH.
     */
    static MobillException newDeveloperError(String message, Throwable cause) {
        return new MobillException(DEVELOPER_ERROR, message, cause);
    }

    static MobillException newNetworkError(String message, Throwable cause) {
        return new MobillException(NETWORK_ERROR, message, cause);
    }
}
