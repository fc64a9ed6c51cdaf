/*
 * Turns a Google Play Billing result that was not OK into a checked exception. It keeps the
 * BillingResult so a caller can branch on its response code, while the message carries the code
 * and debug text.
 */
package com.cynovio.android.iap.google.billing;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingResult;

/**
 * A Google Play Billing call that did not answer OK.
 */
public final class BillingException extends Exception {
    private static final long serialVersionUID = -2297447218427434212L;
    /**
     * Kept so callers can read the response code, not only the message text.
     */
    private final BillingResult billingResult;

    /**
     * Constructs with a result.
     *
     * @param billingResult Response result.
     */
    public BillingException(@NonNull BillingResult billingResult) {
        // The message is "code:debug message", for example "7:Item is already owned.".
        super(billingResult.getResponseCode() + ":" + billingResult.getDebugMessage());
        // Stored as given, so getBillingResult returns the very object passed to the constructor.
        this.billingResult = billingResult;
    }

    /**
     * Returns the result.
     *
     * @return The result.
     */
    @NonNull
    public BillingResult getBillingResult() {
        return billingResult;
    }
}
