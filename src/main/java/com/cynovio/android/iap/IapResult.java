/*
 * Carries the outcome of a product or payment request as an integer code, a message and an
 * optional cause, and success means the code equals OK (0). The codes fall into groups: general
 * codes 0 to 12, 101 to 106, 301 to 304 for OneStore, 501 to 505 for Galaxy, negative
 * client-internal codes, and 9999. getResultMessages maps a code to a fixed English text. The JSON
 * methods serialize the three fields, and toString prints the pretty-printed form.
 */
package com.cynovio.android.iap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>상품 및 결제 요청에 대한 결과 정보</p>
 */
public class IapResult {

    public static final int OK = 0;
    public static final int USER_CANCELED = 1;
    public static final int SERVICE_UNAVAILABLE = 2;
    public static final int BILLING_UNAVAILABLE = 3;
    public static final int PRODUCT_UNAVAILABLE = 4;
    public static final int DEVELOPER_ERROR = 5;
    public static final int ERROR = 6;
    public static final int PRODUCT_ALREADY_OWNED = 7;
    public static final int PRODUCT_NOT_OWNED = 8;
    public static final int NETWORK_ERROR = 12;
    public static final int ONESTORE_SERVICE_NOT_LOGGED_IN = 301;
    public static final int ONESTORE_SERVICE_NOT_UPDATED_OR_INSTALLED = 302;
    public static final int ONESTORE_SECURITY_ERROR = 303;
    public static final int ONESTORE_PURCHASE_FAILED = 304;
    public static final int GALAXY_NOT_LOGGED_IN = 501;
    public static final int GALAXY_NOT_UPDATED = 502;
    public static final int GALAXY_PURCHASE_FAILED = 504;
    public static final int GALAXY_SERVICE_DENIED = 505;
    /**
     * These two codes sit out of numeric order. getResultMessages has no case for PURCHASE_PENDING
     * (10) or NETWORK_NOT_CONNECTED (102), so both read "Unknown error." there.
     */
    public static final int PURCHASE_PENDING = 10;
    public static final int USER_ID_NOT_REGISTERED = 9;
    public static final int INACTIVATED_APP = 101;
    public static final int VERIFY_PURCHASE_FAILED = 103;
    public static final int PURCHASE_ALREADY_CONSUMED = 104;
    @Deprecated
    public static final int NETWORK_NOT_CONNECTED = 102;
    public static final int PURCHASE_ALREADY_REFUNDED = 105;
    public static final int PURCHASE_LIMIT_EXCEEDED = 106;
    // Client internal error
    public static final int SERVICE_DISCONNECTED = -1;
    public static final int FEATURE_NOT_SUPPORTED = -2;
    public static final int SERVICE_TIMEOUT = -3;

    /**
     * Keeps its own text, "Undefined error.", apart from the "Unknown error." default that
     * getResultMessages gives any code without a case.
     */
    public static final int UNDEFINED_ERROR = 9999;

    private final int code;
    private final String message;
    private final Throwable cause;

    /**
     * Any int is accepted as the code without range checks. Message and cause may be null, and the
     * two-argument form passes a null cause.
     */
    public IapResult(int code, String message, Throwable cause) {
        this.code = code;
        this.message = message;
        this.cause = cause;
    }

    public IapResult(int code, String message) {
        this(code, message, null);
    }

    /**
     * <p>상품 및 결제 요청 실패 시 발생한 예외</p>
     *
     * @return 원인 예외
     */
    public Throwable getCause() {
        return cause;
    }

    /**
     * <p>결과 코드</p>
     *
     * @return 결과 코드
     */
    public int getCode() {
        return code;
    }

    /**
     * <p>결과 설명</p>
     *
     * @return 결과 설명
     */
    public String getMessage() {
        return message;
    }

    /**
     * <p>상품 및 결제 요청 실패 여부</p>
     *
     * @return 실패이면 true
     * @see IapResult#isSuccess()
     */
    public boolean isFailure() {
        // Negates isSuccess, so every code other than 0 counts as a failure, including the
        // negative client-internal codes.
        return !isSuccess();
    }

    /**
     * <p>상품 및 결제 요청 성공 여부</p>
     *
     * @return 성공이면 true
     * @see IapResult#isFailure()
     */
    public boolean isSuccess() {
        // Only OK (0) is success. For example, PURCHASE_PENDING (10) reports isSuccess false even
        // though no error occurred.
        return code == OK;
    }

    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();

        // putOpt skips null values, so a null message or cause leaves that key out. The int code
        // is always present.
        json.putOpt("code", code)
                .putOpt("message", message)
                .putOpt("cause", cause);

        return json;
    }

    /**
     * Indents nested values by 2 spaces. On a JSONException the stack trace is printed and null is
     * returned, so callers must handle a null string.
     */
    public String toJsonPrettyString() {
        try {
            return toJsonObject().toString(2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The same as the pretty form but on one line, and it also returns null after printing the
     * stack trace on a JSONException.
     */
    public String toJsonString() {
        try {
            return toJsonObject().toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String toString() {
        // If serialization fails, toJsonPrettyString returns null and this prints "IapResult:
        // null".
        return "IapResult: " + toJsonPrettyString();
    }

    
    /**
     * Always uses code OK, whatever the message says.
     */
    public static IapResult newSuccess(String message) {
        return new IapResult(OK, message);
    }
    
    /**
     * The default text matches what getResultMessages(OK) returns.
     */
    public static IapResult newSuccess() {
        return newSuccess("Success.");
    }

    /**
     * Looks the code up by exact match. For example, getResultMessages(-3) returns "Timeout
     * communicating with service.", while getResultMessages(11) falls through to the default,
     * "Unknown error.". The message is not taken from a stored IapResult, so it can differ from
     * the text passed to the constructor.
     */
    public static String getResultMessages(int code) {
        switch (code) {
            case IapResult.SERVICE_DISCONNECTED: // -1
                return "Store service is not connected.";
            case IapResult.OK: // 0
                return "Success.";
            case IapResult.USER_CANCELED: // 1
                return "User canceled.";
            case IapResult.SERVICE_UNAVAILABLE: // 2
                return "Service is unavailable.";
            case IapResult.BILLING_UNAVAILABLE: // 3
                return "API version is not supported.";
            case IapResult.PRODUCT_UNAVAILABLE: // 4
                return "Requested product is unavailable.";
            case IapResult.DEVELOPER_ERROR: // 5
                return "Developer error.";
            case IapResult.ERROR: // 6
                return "Fatal error during the API action.";
            case IapResult.PRODUCT_ALREADY_OWNED: // 7
                return "Failure to purchase since product is already owned.";
            case IapResult.PRODUCT_NOT_OWNED: // 8
                return "Failure to consume since product is not owned.";
            case IapResult.USER_ID_NOT_REGISTERED: // 9
                return "User ID is not registered.";
            case IapResult.NETWORK_ERROR: //12
                return "A network error occurred during the operation.";
            case IapResult.ONESTORE_SERVICE_NOT_LOGGED_IN: // 301
                return "OneStore service is not logged in.";
            case IapResult.ONESTORE_SERVICE_NOT_UPDATED_OR_INSTALLED: // 302
                return "OneStore service is not updated or installed.";
            case IapResult.ONESTORE_SECURITY_ERROR: // 303
                return "Abnormal purchase request.";
            case IapResult.ONESTORE_PURCHASE_FAILED: // 304
                return "Purchase request failed.";
            case IapResult.GALAXY_NOT_LOGGED_IN: // 501
                return "Galaxy service is not logged in.";
            case IapResult.GALAXY_NOT_UPDATED: // 502
                return "Galaxy service is not updated or installed.";
            case IapResult.GALAXY_PURCHASE_FAILED: // 504
                return "Galaxy purchase failed.";
            case IapResult.GALAXY_SERVICE_DENIED: // 505
                return "Galaxy service denied.";
            case IapResult.PURCHASE_ALREADY_CONSUMED: // 104
                return "Purchase already consumed.";
            case IapResult.VERIFY_PURCHASE_FAILED: // 103
                return "Failure to verify purchase.";
            case IapResult.PURCHASE_ALREADY_REFUNDED: // 105
                return "Purchase already refunded.";
            case IapResult.PURCHASE_LIMIT_EXCEEDED: // 106
                return "Purchase limit exceeded.";
            case IapResult.INACTIVATED_APP: // 101
                return "App is not active.";
            case IapResult.FEATURE_NOT_SUPPORTED: // -2
                return "Requested feature is not supported.";
            case IapResult.SERVICE_TIMEOUT: //-3
                return "Timeout communicating with service.";
            case IapResult.UNDEFINED_ERROR: // 9999
                return "Undefined error.";
            // Covers every code without its own case, including PURCHASE_PENDING,
            // NETWORK_NOT_CONNECTED and any number outside the declared constants.
            default:
                return "Unknown error.";
        }
    }
}
