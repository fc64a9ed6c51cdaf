package com.cynovio.android.iap.google.transaction;

import com.cynovio.android.iap.google.IapAccount;
import com.cynovio.android.iap.google.IapProfile;

/**
 * A collection of factory methods for each IAP transactions.
 */
public class TransactionFactory {
    /**
     * Creates a builder for {@link ReservedTransaction}.
     *
     * @param purchaseData the purchase data of the receipt.
     * @return the builder.
     */
    public static ReservedTransaction.Builder createReservedTransactionBuilder(
            IapProfile purchaseData) {
        // Public entry point, because ReservedTransaction.builder() is package-private.
        return ReservedTransaction.builder(purchaseData);
    }

    /**
     * Creates a builder for {@link UnreservedTransaction}.
     *
     * @param account the purchasing account.
     * @return the builder.
     */
    public static UnreservedTransaction.Builder createUnreservedTransactionBuilder(IapAccount account) {
        // Public entry point, because UnreservedTransaction.builder() is package-private.
        return UnreservedTransaction.builder(account);
    }
}
