/*
 * Translates ONE store response codes into the SDK's result codes and readable messages. The two
 * static methods are independent and share only the set of codes they recognize: 0 to 8, 10, 11
 * and 1007 to 1009.
 */
package onestore;

import com.cynovio.android.iap.IapResult;
import com.cynovio.android.util.TextUtil;

/**
 * <p>The result codes returned by ONE store.
 */
public final class OneStoreResultCodes {

    /**
     * A non-empty store message is returned as is; otherwise the code picks a fixed text. For
     * example, getErrorMessage(1009, null) gives the timeout text, while getErrorMessage(1009,
     * "Busy") gives "Busy". Code 9 and any unlisted code fall to "Unknown error.".
     */
    public static String getErrorMessage(int code, String message) {
        // The message returned by OneStore must take precedence over all else.
        if (!TextUtil.isEmpty(message)) {
            return message;
        }
        switch (code) {
            case 0:
                return "Success.";
            case 1:
                return "User canceled.";
            case 2:
                return "Service is unavailable.";
            case 3:
                return "API version is not supported.";
            case 4:
                return "Requested product is unavailable.";
            case 5:
                return "Developer error.";
            case 6:
                return "Fatal error during the API action.";
            case 7:
                return "Failure to purchase since product is already owned.";
            case 8:
                return "Failure to consume since product is not owned.";
            // The 1007 to 1009 cases are separate store codes, not a continuation of 0 to 8; each
            // gets its own message here and, in toIapErrorCode, its own IapResult value.
            case 1007:
                return "Store service is not connected.";
            case 1008:
                return "Requested feature is not supported.";
            case 1009:
                return "Timeout communicating with service.";
            case 10:
                return "OneStore service is not logged in.";
            case 11:
                return "OneStore service is not updated or installed.";
            default:
                return "Unknown error.";
        }
    }

    /**
     * Codes 0 to 8 pass through unchanged, 1007 to 1009 and 10 to 11 are remapped to IapResult
     * constants, and anything else, including 9 and negative codes, becomes
     * IapResult.UNDEFINED_ERROR.
     */
    public static int toIapErrorCode(int code) {
        switch (code) {
            case 1007: // service disconnected
                return IapResult.SERVICE_DISCONNECTED;
            case 1008: // feature not supported
                return IapResult.FEATURE_NOT_SUPPORTED;
            case 1009: // timeout
                return IapResult.SERVICE_TIMEOUT;
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
                return 5;
            case 6:
                return 6;
            case 7:
                return 7;
            case 8:
                return 8;
            case 10: // need login
                return IapResult.ONESTORE_SERVICE_NOT_LOGGED_IN;
            case 11: // need update
                return IapResult.ONESTORE_SERVICE_NOT_UPDATED_OR_INSTALLED;
            default:
                return IapResult.UNDEFINED_ERROR;
        }
    }
}
