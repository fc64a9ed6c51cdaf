/*
 * Wraps a verification response, used for both reserved and unreserved checks, and exposes the
 * purchase.
 */
package com.cynovio.android.iap.mobill;

import androidx.annotation.NonNull;

import org.json.JSONException;

public class VerificationResponseV3 extends MobillResponse {

    VerificationResponseV3(@NonNull String body) throws JSONException {
        super(body);
    }

    MobillPurchase getPurchase() throws JSONException {
        // getJSONObject throws JSONException when result is missing or not an object; the client
        // reads it only on success.
        return new MobillPurchase(getJSONObject().getJSONObject("result"));
    }

}
