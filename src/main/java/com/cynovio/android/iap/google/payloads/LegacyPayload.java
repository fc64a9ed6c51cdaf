/*
 * Immutable result of LegacyPayloadParser. It holds the account from PurchasePayload plus the
 * product type, a price in micros and its currency, all set once in the constructor.
 */
package com.cynovio.android.iap.google.payloads;

/**
 * Payload of an unreserved purchase of the legacy SDK: the product type and the price paid.
 */
public final class LegacyPayload extends PurchasePayload {
    private final String productType;
    /**
     * Micros are millionths of the currency unit, so 1990000 means 1.99.
     */
    private final long priceAmountMicros;
    private final String priceCurrencyCode;

    public LegacyPayload(String accountInfo, String productType, long priceAmountMicros, String priceCurrencyCode) {
        super(accountInfo);
        this.productType = productType;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public String getProductType() {
        return productType;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }
}
