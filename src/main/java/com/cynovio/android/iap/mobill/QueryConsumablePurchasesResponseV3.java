/*
 * Parses a consumable purchases response and turns its result.purchases array into MobillPurchase
 * objects through toPurchases, which QuerySubscriptionsResponseV3 also uses.
 */
package com.cynovio.android.iap.mobill;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

class QueryConsumablePurchasesResponseV3 extends MobillResponse {

    QueryConsumablePurchasesResponseV3(@NonNull String body) throws JSONException {
        super(body);
    }

    /**
     * Reads result.purchases; entries that are not objects are skipped. Throws JSONException when
     * the body has no result object; call only after success.
     */
    List<MobillPurchase> getPurchases() throws JSONException {
        return toPurchases(getJSONObject().getJSONObject("result").optJSONArray("purchases"));
    }

    /**
     * Never returns null: a missing array, or one with no object entries, gives an empty list.
     */
    static List<MobillPurchase> toPurchases(JSONArray array) {
        List<MobillPurchase> purchases = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); ++i) {
            // An array such as [{...}, 5, {...}] gives two purchases, because the number is
            // skipped.
            if (array.optJSONObject(i) != null) {
                purchases.add(new MobillPurchase(array.optJSONObject(i)));
            }
        }
        return purchases;
    }
}
