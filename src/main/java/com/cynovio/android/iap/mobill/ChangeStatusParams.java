/*
 * Holds the three values of a purchase status change and builds them through a fluent Builder
 * whose build() checks each value before creating the immutable result. ChangeStatusRequest reads
 * the getters to form its JSON body. The status is limited to the PurchaseStatus constants by
 * annotation checks only.
 */
package com.cynovio.android.iap.mobill;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringDef;

import com.cynovio.android.util.Validate;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ChangeStatusParams {
    /**
     * SOURCE retention means the constraint exists only for lint and compile-time annotation
     * checks; at run time any string can reach the status field.
     */
    @StringDef({PurchaseStatus.VERIFY_COMPLETED, PurchaseStatus.USER_CLOSE, PurchaseStatus.PAYMENT_FAIL})
    @Retention(RetentionPolicy.SOURCE)
    public @interface PurchaseStatus {
        String VERIFY_COMPLETED = "VERIFY_COMPLETED";
        String USER_CLOSE = "USER_CLOSE";
        String PAYMENT_FAIL = "PAYMENT_FAIL";
    }

    private final String purchaseNo;
    private final String purchaseToken;
    private final String status;

    /**
     * Package-private, so code outside this package gets instances only from Builder.build, which
     * has already checked the arguments.
     */
    ChangeStatusParams(@NonNull String purchaseNo, @NonNull String purchaseToken, @NonNull String status) {
        this.purchaseNo = purchaseNo;
        this.purchaseToken = purchaseToken;
        this.status = status;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getPurchaseNo() {
        return purchaseNo;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    @PurchaseStatus
    public String getStatus() {
        return status;
    }

    /**
     * Setters accept null and return the same Builder, so values can be chained or overwritten;
     * nothing is checked until build.
     */
    public static class Builder {
        private String purchaseNo;
        private String purchaseToken;
        private @PurchaseStatus String status;

        /**
         * Sets the purchase number.
         *
         * @param purchaseNo the purchase number.
         * @return this same object
         */
        @NonNull
        public Builder purchaseNo(@Nullable String purchaseNo) {
            this.purchaseNo = purchaseNo;
            return this;
        }

        /**
         * Sets the purchase token.
         *
         * @param purchaseToken the purchase token.
         * @return this same object
         */
        @NonNull
        public Builder purchaseToken(@Nullable String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        /**
         * Sets the purchase status.
         *
         * @param status the purchase status.
         * @return this same object
         * @see PurchaseStatus
         */
        @NonNull
        public Builder status(@Nullable @PurchaseStatus String status) {
            this.status = status;
            return this;
        }

        /**
         * Private: builder() is the only way to obtain one.
         */
        private Builder() {
        }

        @NonNull
        public ChangeStatusParams build() {
            // Checks run in the order purchaseNo, purchaseToken, status, before any object exists;
            // a Builder can be built again, and each call yields a new object from its current
            // values.
            Validate.notNullOrEmpty(purchaseNo, "Purchase No. cannot be null or empty.");
            Validate.notNullOrEmpty(purchaseToken, "Purchase token cannot be null or empty.");
            Validate.notNullOrEmpty(status, "Status cannot be null or empty.");
            return new ChangeStatusParams(purchaseNo, purchaseToken, status);
        }
    }
}
