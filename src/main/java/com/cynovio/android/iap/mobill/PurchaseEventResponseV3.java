/*
 * Response to a purchase-event log call; it adds no accessors, so callers use only the base
 * success check.
 */
package com.cynovio.android.iap.mobill;

import androidx.annotation.NonNull;

import org.json.JSONException;

class PurchaseEventResponseV3 extends MobillResponse {

    PurchaseEventResponseV3(@NonNull String body) throws JSONException {
        super(body);
    }

}
