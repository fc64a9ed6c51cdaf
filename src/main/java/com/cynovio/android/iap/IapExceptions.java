/*
 * Turns IapResults entries into IapException instances. The constants wrap fixed failures. The
 * factories wrap results that take a product ID, type, message or cause. One overload maps a
 * MobillException through IapResults, and the other wraps any ready-made IapResult.
 */
package com.cynovio.android.iap;

import com.cynovio.android.iap.mobill.MobillException;

/**
 * <p>{@link IapException} 객체 생성 유틸리티</p>
 * Each constant and factory wraps the {@link IapResults} one of the same name.
 */
public class IapExceptions {

    /**
     * The constants are created once when the class loads, so every throw of a given constant
     * throws the same exception object.
     */
    public static final IapException SERVICE_UNAVAILABLE = new IapException(IapResults.SERVICE_UNAVAILABLE);
    public static final IapException USER_ID_NOT_REGISTERED = new IapException(IapResults.USER_ID_NOT_REGISTERED);
    public static final IapException PURCHASE_PENDING = new IapException(IapResults.PURCHASE_PENDING);
    public static final IapException NULL_PACKAGE_NAME = new IapException(IapResults.NULL_PACKAGE_NAME);
    public static final IapException NULL_STORE_CODE = new IapException(IapResults.NULL_STORE_CODE);
    public static final IapException NULL_USER_ID = new IapException(IapResults.NULL_USER_ID);
    public static final IapException NULL_PRODUCT_ID = new IapException(IapResults.NULL_PRODUCT_ID);
    public static final IapException NULL_PRODUCT_TYPE = new IapException(IapResults.NULL_PRODUCT_TYPE);
    public static final IapException NULL_PRODUCT_TITLE = new IapException(IapResults.NULL_PRODUCT_TITLE);
    public static final IapException NULL_PRODUCT_SEQUENCE = new IapException(IapResults.NULL_PRODUCT_SEQUENCE);
    public static final IapException NULL_PRICE_CURRENCY_CODE = new IapException(IapResults.NULL_PRICE_CURRENCY_CODE);
    public static final IapException NULL_PAYMENT_SEQUENCE = new IapException(IapResults.NULL_PAYMENT_SEQUENCE);
    public static final IapException NULL_ACCESS_TOKEN = new IapException(IapResults.NULL_ACCESS_TOKEN);
    public static final IapException NULL_PURCHASE_STATUS = new IapException(IapResults.NULL_PURCHASE_STATUS);
    public static final IapException NULL_UPDATE_PURCHASES = new IapException(IapResults.NULL_UPDATE_PURCHASES);

    /**
     * Each factory builds a new exception around a new result, unlike the shared constants above.
     */
    public static IapException newProductTypeNotSupported(String productType) {
        return new IapException(IapResults.newProductTypeNotSupported(productType));
    }

    public static IapException newProductNotRegistered(String productId) {
        return new IapException(IapResults.newProductNotRegistered(productId));
    }

    public static IapException newProductNotActivated(String productId) {
        return new IapException(IapResults.newProductNotActivated(productId));
    }

    public static IapException newInterruptedException(Throwable cause) {
        return new IapException(IapResults.newInterruptedException(cause));
    }

    /**
     * General failure with a message only; no cause is attached.
     */
    public static IapException newError(String message) {
        return new IapException(IapResults.newError(message));
    }

    public static IapException newNoSuchAlgorithmException(Throwable cause) {
        return new IapException(IapResults.newNoSuchAlgorithmException(cause));
    }

    /**
     * Passes null as the cause argument of IapResults.newDeveloperError.
     */
    public static IapException newDeveloperError(String message) {
        return new IapException(IapResults.newDeveloperError(message, null));
    }

    public static IapException newJsonParsingError(Throwable cause) {
        return new IapException(IapResults.newJsonParsingError(cause));
    }

    /**
     * The server's code is mapped as {@link IapResults#newResult(MobillException)} maps it.
     */
    public static IapException newException(MobillException cause) {
        return new IapException(IapResults.newResult(cause));
    }

    /**
     * Wraps a result that is already built, for failures that none of the named helpers covers.
     */
    public static IapException newException(IapResult result) {
        return new IapException(result);
    }
}
