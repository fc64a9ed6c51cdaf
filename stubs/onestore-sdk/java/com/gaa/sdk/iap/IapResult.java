// Stand-in for com.gaa.sdk.iap.IapResult of the ONE store IAP SDK (not served by any registry here):
// the response code and message of an SDK call.
package com.gaa.sdk.iap;

public class IapResult {
    private final int responseCode;
    private final String message;

    private IapResult(int responseCode, String message) {
        this.responseCode = responseCode;
        this.message = message;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getMessage() {
        return message;
    }

    /** Response code 0 (RESULT_OK) is the only success. */
    public boolean isSuccess() {
        return responseCode == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IapResult{responseCode=" + responseCode + ", message='" + message + "'}";
    }

    public static class Builder {
        private int responseCode;
        private String message;

        private Builder() {
        }

        public Builder setResponseCode(int responseCode) {
            this.responseCode = responseCode;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public IapResult build() {
            return new IapResult(responseCode, message);
        }
    }
}
