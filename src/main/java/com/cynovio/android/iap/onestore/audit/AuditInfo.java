/*
 * Holds one audit record of billing data as a set of optional fields, filled through a fluent
 * builder and read back through plain getters. builder() wraps a new empty AuditInfo; each setter
 * assigns straight into that instance and returns the builder for chaining, and build() hands the
 * instance back. No code in the class assigns the exception field, so records made here leave it
 * null.
 */
package com.cynovio.android.iap.onestore.audit;

import androidx.annotation.NonNull;

import com.gaa.sdk.iap.PurchaseData;
import com.cynovio.android.iap.IapException;
import com.cynovio.android.iap.IapProduct;
import com.cynovio.android.iap.IapProductDetails;
import com.cynovio.android.iap.IapPurchase;
import com.cynovio.android.iap.IapReservation;
import com.cynovio.android.iap.IapSubscriptionStatus;

import java.util.List;

public class AuditInfo {
    /**
     * All fields start null and stay null until the matching builder setter runs; getters return
     * them as stored, so a list set through the builder is the same list object a reader gets
     * back.
     */
    private List<IapProduct> products;
    private String launchType;
    private PurchaseData purchaseData;
    private List<IapPurchase> purchases;
    private List<IapSubscriptionStatus> subscriptionStatuses;
    private List<IapProductDetails> productDetails;
    private IapPurchase purchase;
    private IapReservation reservation;
    private IapProduct product;
    private String productId;
    /**
     * No builder setter: an error entry carries its exception beside the record.
     */
    private IapException exception;

    /**
     * Default constructor.
     */
    private AuditInfo() {
    }

    /**
     * Returns a audit info builder.
     *
     * @return A builder.
     */
    @NonNull
    public static AuditInfo.Builder builder() {
        // Each call creates a fresh AuditInfo, so separate builders never share a record.
        return new AuditInfo.Builder(new AuditInfo());
    }

    public List<IapProduct> getProducts() {
        return products;
    }

    public String getLaunchType() {
        return launchType;
    }

    public PurchaseData getPurchaseData() {
        return purchaseData;
    }

    public List<IapSubscriptionStatus> getSubscriptionStatuses() {
        return subscriptionStatuses;
    }

    public List<IapProductDetails> getProductDetails() {
        return productDetails;
    }

    public IapPurchase getPurchase() {
        return purchase;
    }

    public List<IapPurchase> getPurchases() {
        return purchases;
    }

    public IapReservation getReservation() {
        return reservation;
    }

    public IapProduct getProduct() {
        return product;
    }

    public String getProductId() {
        return productId;
    }

    public IapException getException() {
        return exception;
    }

    public static class Builder {
        /**
         * The record under construction; setters write into it directly rather than into
         * builder-side copies.
         */
        private final AuditInfo info;

        private Builder(@NonNull AuditInfo info) {
            this.info = info;
        }

        public Builder setLaunchType(String launchType) {
            info.launchType = launchType;
            return this;
        }

        public Builder setSubscriptionStatuses(@NonNull List<IapSubscriptionStatus> subscriptionStatuses) {
            info.subscriptionStatuses = subscriptionStatuses;
            return this;
        }

        public Builder setProducts(@NonNull List<IapProduct> products) {
            info.products = products;
            return this;
        }

        public Builder setProductDetails(@NonNull List<IapProductDetails> productDetails) {
            info.productDetails = productDetails;
            return this;
        }

        public Builder setProduct(@NonNull IapProduct product) {
            info.product = product;
            return this;
        }

        public Builder setProductId(@NonNull String productId) {
            info.productId = productId;
            return this;
        }

        public Builder setReservation(@NonNull IapReservation reservation) {
            info.reservation = reservation;
            return this;
        }

        public Builder setPurchase(@NonNull IapPurchase purchase) {
            info.purchase = purchase;
            return this;
        }

        public Builder setPurchaseData(@NonNull PurchaseData purchaseData) {
            info.purchaseData = purchaseData;
            return this;
        }

        public Builder setPurchases(@NonNull List<IapPurchase> purchases) {
            info.purchases = purchases;
            return this;
        }

        @NonNull
        public AuditInfo build() {
            // Returns the same instance the setters wrote to, not a copy: calling a setter after
            // build() still changes the returned record, and calling build() twice yields one
            // object.
            return info;
        }
    }
}
