/*
 * Base of the two payload forms, holding the account ID they share.
 */
package com.cynovio.android.iap.google.payloads;

/**
 * The developer payload an earlier SDK stored with a Google Play purchase. It names the user the
 * purchase belongs to.
 */
public abstract class PurchasePayload {
    private final String accountInfo;

    /**
     * Package-private, so only classes in this package can extend it.
     */
    PurchasePayload(String accountInfo) {
        this.accountInfo = accountInfo;
    }

    /**
     * Returns the user ID the purchase was made for.
     *
     * @return The user ID.
     */
    public String getAccountInfo() {
        return accountInfo;
    }
}
