/*
 * Turns store results and billing failures into the library's IapResult. A raw result is first
 * wrapped in a BillingException, so every converted result carries an exception.
 */
package com.cynovio.android.iap.onestore;

import androidx.annotation.NonNull;

import com.cynovio.android.iap.IapResult;
import com.cynovio.android.iap.onestore.billing.BillingException;

import onestore.OneStoreResultCodes;

final class ResultConverter {

    @NonNull
    static IapResult convert(@NonNull com.gaa.sdk.iap.IapResult result) {
        return convert(new BillingException(result));
    }

    @NonNull
    static IapResult convert(@NonNull BillingException exception) {
        com.gaa.sdk.iap.IapResult result = exception.getResult();
        int responseCode = result.getResponseCode();
        String message = result.getMessage();

        // OneStoreResultCodes maps the response code to the library's code and builds the message
        // from that code and the store's text.
        return new IapResult(OneStoreResultCodes.toIapErrorCode(responseCode),
                OneStoreResultCodes.getErrorMessage(responseCode, message),
                exception);
    }
}
