/*
 * Base of the two transaction kinds, holding the product id and type they share in final fields.
 * Its constructor is package-private, so only classes in this package, ReservedTransaction and
 * UnreservedTransaction, can extend it.
 */
package com.cynovio.android.iap.onestore.transaction;

import androidx.annotation.NonNull;

/**
 * A purchase of one product as the SDK tracks it: reserved on the purchase server before the
 * ONE store flow, or unreserved when it is rebuilt from the product details.
 */
public abstract class Transaction {
    private final String productId;
    private final String productType;

    Transaction(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
    }

    public String getProductId() {
        return productId;
    }

    /**
     * The IAP product type, e.g. "CONSUMABLE".
     */
    public String getType() {
        return productType;
    }

    @NonNull
    @Override
    public String toString() {
        // getClass().getSimpleName() names the runtime subclass, e.g.
        // UnreservedTransaction{productId='p1', productType='CONSUMABLE'}.
        return getClass().getSimpleName() + "{productId='" + productId + "', productType='" + productType + "'}";
    }
}
