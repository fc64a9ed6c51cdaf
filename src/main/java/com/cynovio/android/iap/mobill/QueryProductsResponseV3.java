/*
 * Wraps the product-list response and exposes its result object as MobillProducts.
 */
package com.cynovio.android.iap.mobill;

import androidx.annotation.NonNull;

import org.json.JSONException;

class QueryProductsResponseV3 extends MobillResponse {

    QueryProductsResponseV3(@NonNull String body) throws JSONException {
        super(body);
    }

    /**
     * getJSONObject throws JSONException when result is missing or not an object; the client calls
     * this only after isFailure is false.
     */
    MobillProducts getProductList() throws JSONException {
        return new MobillProducts(getJSONObject().getJSONObject("result"));
    }

}
