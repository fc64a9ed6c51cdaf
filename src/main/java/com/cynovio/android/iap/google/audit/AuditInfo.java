/*
 * Carries the optional details attached to one audit entry. A caller chains Builder setters for
 * whichever purchases, products, reservation or subscription statuses apply, and build() hands
 * over that same instance. AuditLogger reads it through the package-private getters and turns each
 * non-null field into log keys, so an unset field adds no keys. The object stays mutable, with no
 * validation or copying.
 */
package com.cynovio.android.iap.google.audit;

import androidx.annotation.NonNull;

import com.android.billingclient.api.Purchase;
import com.cynovio.android.iap.IapProduct;
import com.cynovio.android.iap.IapProductDetails;
import com.cynovio.android.iap.IapPurchase;
import com.cynovio.android.iap.IapReservation;
import com.cynovio.android.iap.IapSubscriptionStatus;

import java.util.List;

/**
 * Value holder for one audit event. Every field is optional and stays null unless its builder
 * setter was called.
 */
public class AuditInfo {
    /**
     * Raw Google Play purchase; unlike iapPurchase, it supplies the order ID, state,
     * acknowledgement and original JSON to the log.
     */
    private Purchase purchase;
    private IapPurchase iapPurchase;
    private List<IapPurchase> purchases;
    private IapProduct product;
    /**
     * Explicit product ID; in the log it overrides the ID taken from every other field.
     */
    private String productId;
    private IapProductDetails productDetails;
    private List<IapProductDetails> productDetailsList;
    /**
     * Products reported invalid; they are logged as a JSON array under a separate key from
     * productDetailsList.
     */
    private List<IapProduct> invalidProducts;
    private IapReservation reservation;
    private List<IapSubscriptionStatus> subscriptionStatuses;

    /**
     * Private so an instance comes only from newBuilder, which is where its fields get filled.
     */
    private AuditInfo() {
    }

    /**
     * Returns a audit info builder.
     *
     * @return A builder.
     */
    @NonNull
    public static AuditInfo.Builder newBuilder() {
        // Each call creates a fresh empty AuditInfo, so builders never share state.
        return new AuditInfo.Builder(new AuditInfo());
    }

    Purchase getPurchase() {
        return purchase;
    }

    IapPurchase getIapPurchase() {
        return iapPurchase;
    }

    List<IapPurchase> getPurchases() {
        return purchases;
    }

    IapProduct getProduct() {
        return product;
    }

    String getProductId() {
        return productId;
    }

    IapProductDetails getProductDetails() {
        return productDetails;
    }

    List<IapProductDetails> getProductDetailsList() {
        return productDetailsList;
    }

    List<IapProduct> getInvalidProducts() {
        return invalidProducts;
    }

    IapReservation getReservation() {
        return reservation;
    }

    List<IapSubscriptionStatus> getSubscriptionStatuses() {
        return subscriptionStatuses;
    }

    /**
     * Fills the AuditInfo it was given in place. Lists and objects are stored as passed in, not
     * copied.
     */
    public static class Builder {
        /**
         * The instance being filled; build() returns this same object, so a setter called after
         * build() still changes the info already handed out.
         */
        private final AuditInfo info;

        private Builder(@NonNull AuditInfo info) {
            this.info = info;
        }

        public Builder setPurchase(@NonNull Purchase purchase) {
            info.purchase = purchase;
            return this;
        }

        public Builder setIapPurchase(@NonNull IapPurchase purchase) {
            info.iapPurchase = purchase;
            return this;
        }

        public Builder setPurchases(@NonNull List<IapPurchase> purchases) {
            info.purchases = purchases;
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

        public Builder setProductDetails(@NonNull IapProductDetails productDetails) {
            info.productDetails = productDetails;
            return this;
        }

        public Builder setProductDetailsList(@NonNull List<IapProductDetails> productDetailsList) {
            info.productDetailsList = productDetailsList;
            return this;
        }

        public Builder setInvalidProducts(@NonNull List<IapProduct> invalidProducts) {
            info.invalidProducts = invalidProducts;
            return this;
        }

        public Builder setReservation(@NonNull IapReservation reservation) {
            info.reservation = reservation;
            return this;
        }

        public Builder setSubscriptionStatuses(@NonNull List<IapSubscriptionStatus> subscriptionStatuses) {
            info.subscriptionStatuses = subscriptionStatuses;
            return this;
        }

        @NonNull
        public AuditInfo build() {
            return info;
        }
    }
}
