/*
 * Immutable result of PayloadParser.parse for a reserved purchase; it adds the transaction ID and
 * key to the account held by PurchasePayload.
 */
package com.cynovio.android.iap.google.payloads;

/**
 * Payload of a reserved purchase: the payment sequence of the reservation (transaction ID) and the
 * product type (transaction key).
 */
public final class TransactionPayload extends PurchasePayload {
    private final String transactionId;
    private final String transactionKey;

    /**
     * Package-private, so only code in this package, such as PayloadParser, can create one; parse
     * calls it only after all three values prove non-empty.
     */
    TransactionPayload(String accountInfo, String transactionId, String transactionKey) {
        super(accountInfo);
        this.transactionId = transactionId;
        this.transactionKey = transactionKey;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getTransactionKey() {
        return transactionKey;
    }
}
