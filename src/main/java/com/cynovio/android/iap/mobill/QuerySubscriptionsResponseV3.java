/*
 * Parses a subscriptions response and reads its purchases through the consumable response's
 * toPurchases, so both lists skip non-object entries in the same way.
 */
package com.cynovio.android.iap.mobill;

import androidx.annotation.NonNull;

import java.util.List;

import org.json.JSONException;

class QuerySubscriptionsResponseV3 extends MobillResponse {

    /**
     * A body that is not a JSON object throws here, from the MobillResponse constructor.
     */
    QuerySubscriptionsResponseV3(@NonNull String body) throws JSONException {
        super(body);
    }

    /**
     * Reads result.purchases as the consumable purchase list is read; each carries its status in
     * marketPurchaseStatus. Call only after success.
     */
    List<MobillPurchase> getPurchases() throws JSONException {
        return QueryConsumablePurchasesResponseV3.toPurchases(
                getJSONObject().getJSONObject("result").optJSONArray("purchases"));
    }
}
