package com.cynovio.android.iap;

import com.cynovio.android.iap.internal.MobillResultCodes;
import com.cynovio.android.iap.mobill.MobillException;
import com.cynovio.android.iap.mobill.MobillResult;

/**
 * <p>{@link IapResult} 객체 생성 유틸리티</p>
 */
public class IapResults {

    /**
     * 요청한 기능이 지원되지 않는 상태
     */
    public static final IapResult FEATURE_NOT_SUPPORTED =
            create(IapResult.FEATURE_NOT_SUPPORTED, "Requested feature is not supported.");

    /**
     * 스토어 서비스와 연결할 수 없는 상태
     */
    public static final IapResult SERVICE_DISCONNECTED =
            create(IapResult.SERVICE_DISCONNECTED, "Store service is not connected.");

    /**
     * 서비스를 사용할 수 없는 상태
     */
    public static final IapResult SERVICE_UNAVAILABLE =
            create(IapResult.SERVICE_UNAVAILABLE, "Service is unavailable.");

    /**
     * 이미 소유한 상품이라 구매할 수 없는 상태
     */
    public static final IapResult PRODUCT_ALREADY_OWNED =
            create(IapResult.PRODUCT_ALREADY_OWNED, "Failure to purchase since product is already owned.");

    /**
     * 결과값 응답 성공
     */
    public static final IapResult SUCCESS =
            create(IapResult.OK, "Success.");

    /**
     * 사용자 ID가 등록되지 않은 상태 (사용자 ID 등록 필요)
     */
    public static final IapResult USER_ID_NOT_REGISTERED =
            create(IapResult.USER_ID_NOT_REGISTERED, "User ID is not registered.");

    /**
     * 아직 결제가 완료되지 않은 상태
     */
    public static final IapResult PURCHASE_PENDING =
            create(IapResult.PURCHASE_PENDING, "Purchase is pending.");
    
    /**
     * 인-앱 결제 진행 중인 상태
     */
    public static final IapResult PURCHASE_IN_PROGRESS =
            create(IapResult.DEVELOPER_ERROR, "Purchase in progress.");

    /**
     * 인-앱 결제 진행이 불가능한 상태
     */
    public static final IapResult PURCHASE_CANNOT_BE_PROCESSED =
            create(IapResult.ERROR, "Purchase cannot be processed.");

    /**
     * packageName 값이 null 또는 빈 스트링
     */
    public static final IapResult NULL_PACKAGE_NAME =
            create(IapResult.DEVELOPER_ERROR, "Package name cannot be null or empty.");

    /**
     * storeCode 값이 null 또는 빈 스트링
     */
    public static final IapResult NULL_STORE_CODE =
            create(IapResult.DEVELOPER_ERROR, "Store code cannot be null or empty.");
    
    /**
     * userId 값이 null 또는 빈 스트링
     */
    public static final IapResult NULL_USER_ID =
            create(IapResult.DEVELOPER_ERROR, "User ID cannot be null or empty.");

    /**
     * productId 값이 null 또는 빈 스트링
     */
    public static final IapResult NULL_PRODUCT_ID =
            create(IapResult.DEVELOPER_ERROR, "Product ID cannot be null or empty.");

    /**
     * productType 값이 null 또는 빈 스트링
     */
    public static final IapResult NULL_PRODUCT_TYPE =
            create(IapResult.DEVELOPER_ERROR, "Product type cannot be null or empty.");

    /**
     * productTitle 값이 null 또는 빈 스트링
     */
    public static final IapResult NULL_PRODUCT_TITLE =
            create(IapResult.DEVELOPER_ERROR, "Product title cannot be null or empty.");

    /**
     * productSequence 값이 null 또는 빈 스트링
     */
    public static final IapResult NULL_PRODUCT_SEQUENCE =
            create(IapResult.DEVELOPER_ERROR, "Product sequence cannot be null or empty.");

    /**
     * priceCurrencyCode 값이 null
     */
    public static final IapResult NULL_PRICE_CURRENCY_CODE =
            create(IapResult.DEVELOPER_ERROR, "Price currency code cannot be null.");

    /**
     * paymentSequence 값이 null 또는 빈 스트링
     */
    public static final IapResult NULL_PAYMENT_SEQUENCE =
            create(IapResult.DEVELOPER_ERROR, "Payment sequence cannot be null or empty.");

    /**
     * orderId 값이 null 또는 빈 스트링
     */
    public static final IapResult NULL_ORDER_ID =
            create(IapResult.DEVELOPER_ERROR, "Order ID cannot be null or empty.");

    /**
     * accessToken 값이 null 또는 빈 스트링
     */
    public static final IapResult NULL_ACCESS_TOKEN =
            create(IapResult.DEVELOPER_ERROR, "Access token cannot be null or empty.");

    /**
     * 구매 상태 값이 null 또는 빈 스트링
     */
    public static final IapResult NULL_PURCHASE_STATUS =
            create(IapResult.DEVELOPER_ERROR, "Purchase status cannot be null or empty.");

    /**
     * updatePurchases 값이 null
     */
    public static final IapResult NULL_UPDATE_PURCHASES =
            create(IapResult.DEVELOPER_ERROR, "Update purchases can't be null.");

    /**
     * IapResult fields are final, so the shared constants above cannot be altered by whoever holds
     * them.
     */
    private static IapResult create(int code, String message) {
        return new IapResult(code, message);
    }

    private static IapResult create(int code, String message, Throwable cause) {
        return new IapResult(code, message, cause);
    }

    /**
     * Unsupported types, unregistered products and deactivated products all use
     * PRODUCT_UNAVAILABLE; only the message carries the distinction.
     */
    public static IapResult newProductTypeNotSupported(String productType) {
        return create(IapResult.PRODUCT_UNAVAILABLE,
                String.format("Product type(\"%s\") is not supported.", productType));
    }

    /**
     * Concatenation turns a null productId into the text "null" rather than failing; String.format
     * in the neighbouring factories does the same.
     */
    public static IapResult newProductNotRegistered(String productId) {
        return create(IapResult.PRODUCT_UNAVAILABLE,
                "\"" + productId + "\" is the unregistered product ID.");
    }

    public static IapResult newProductNotActivated(String productId) {
        return create(IapResult.PRODUCT_UNAVAILABLE,
                String.format("Product(\"%s\") is deactivated.", productId));
    }

    /**
     * cause must not be null. Its message, which may itself be null, becomes the result message,
     * as in the other factories that take cause.getMessage().
     */
    public static IapResult newInterruptedException(Throwable cause) {
        return create(IapResult.ERROR, cause.getMessage(), cause);
    }

    public static IapResult newError(String message) {
        return create(IapResult.ERROR, message);
    }

    /**
     * The caller supplies the full message; unlike the PRODUCT_ALREADY_OWNED constant, no default
     * text is used.
     */
    public static IapResult newProductAlreadyOwned(String message) {
        return create(IapResult.PRODUCT_ALREADY_OWNED, message);
    }

    /**
     * Reported as generic ERROR, like an interruption; only the cause tells the two apart.
     */
    public static IapResult newNoSuchAlgorithmException(Throwable cause) {
        return create(IapResult.ERROR, cause.getMessage(), cause);
    }

    public static IapResult newDeveloperError(String message, Throwable cause) {
        return create(IapResult.DEVELOPER_ERROR, message, cause);
    }

    /**
     * Parsing failures count as DEVELOPER_ERROR, not ERROR.
     */
    public static IapResult newJsonParsingError(Throwable cause) {
        return create(IapResult.DEVELOPER_ERROR, cause.getMessage(), cause);
    }

    /**
     * The server's result code is translated with MobillResultCodes.toIapCode and the message
     * comes from IapResult.getResultMessages, so a code with no case there reads "Unknown error.".
     * The MobillException stays as the cause.
     */
    public static IapResult newResult(MobillException cause) {
        int code = MobillResultCodes.toIapCode(cause.getResult().getCode());
        return create(code, IapResult.getResultMessages(code), cause);
    }

    /**
     * Wraps the result in a MobillException only so it travels as the cause, giving the same code
     * and message as the exception overload.
     */
    public static IapResult newResult(MobillResult result) {
        return newResult(new MobillException(result));
    }

}
