/*
 * Wraps a billing failure in an IapException whose result ResultConverter derives from the
 * failure's response code and message.
 */
package com.cynovio.android.iap.onestore;

import androidx.annotation.NonNull;

import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.onestore.billing.BillingException;

final class ExceptionConverter {

    @NonNull
    static IapException convert(@NonNull BillingException exception) {
        return new IapException(ResultConverter.convert(exception));
    }
}
