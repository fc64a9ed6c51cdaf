/*
 * Immutable reporting record, built only through newBuilder, holding a token string and an int
 * program value. build copies both fields as they stand, and toString prints them.
 */
package com.cynovio.android.iap;

/**
 * <p>외부 결제 거래를 스토어에 보고하기 위한 정보</p>
 */
public class IapExternalPaymentReportingDetails {
    private final String externalTransactionToken;
    /**
     * Its meaning is not checked here; it is 0 when setBillingProgram is never called.
     */
    private final int billingProgram;

    private IapExternalPaymentReportingDetails(Builder builder) {
        this.externalTransactionToken = builder.externalTransactionToken;
        this.billingProgram = builder.billingProgram;
    }

    /**
     * The only way to obtain a Builder, because its constructor is private.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * <p>외부 결제 거래를 보고할 때 사용하는 토큰</p>
     *
     * @return 외부 거래 토큰
     */
    public String getExternalTransactionToken() {
        return externalTransactionToken;
    }

    public int getBillingProgram() {
        return billingProgram;
    }

    @Override
    public String toString() {
        return "IapExternalPaymentReportingDetails: {externalTransactionToken: " + externalTransactionToken
                + ", billingProgram: " + billingProgram + "}";
    }

    public static class Builder {
        private String externalTransactionToken;
        private int billingProgram;

        private Builder() {
        }

        public Builder setExternalTransactionToken(String externalTransactionToken) {
            this.externalTransactionToken = externalTransactionToken;
            return this;
        }

        public Builder setBillingProgram(int billingProgram) {
            this.billingProgram = billingProgram;
            return this;
        }

        /**
         * Nothing is validated; a missing token stays null.
         */
        public IapExternalPaymentReportingDetails build() {
            return new IapExternalPaymentReportingDetails(this);
        }
    }
}
