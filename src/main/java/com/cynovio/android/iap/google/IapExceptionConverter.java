/*
 * Turns a BillingException into an IapException whose IapResult comes from IapResultConverter.
 */
package com.cynovio.android.iap.google;

import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.google.billing.BillingException;

/**
 * Billing 예외를 IAP 예외로 변환하는 클래스.
 */
public class IapExceptionConverter {
    static IapException toIapException(BillingException e) {
        return new IapException(IapResultConverter.toIapResult(e));
    }
}
