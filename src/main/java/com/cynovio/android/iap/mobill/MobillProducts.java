/*
 * Wraps a product-list response object, keeping its text for toString and exposing the app id and
 * the products array as a list of MobillProduct wrappers.
 */
package com.cynovio.android.iap.mobill;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class MobillProducts {

    private static final String MARKET_APP_ID_KEY = "marketAppId";
    private static final String PRODUCTS_KEY = "products";

    private final String jsonString;
    private final JSONObject json;

    MobillProducts(JSONObject products) {
        jsonString = products.toString();
        json = products;
    }

    String getMarketAppId() {
        return JsonUtils.optString(json, MARKET_APP_ID_KEY);
    }

    List<MobillProduct> getProducts() {
        JSONArray products = json.optJSONArray(PRODUCTS_KEY);
        // A missing key, a non-array value or an empty array all give a new empty list, never
        // null.
        if (products == null || products.length() == 0) {
            return new ArrayList<>();
        }

        List<MobillProduct> productList = new ArrayList<>();
        for (int i = 0; i < products.length(); ++i) {
            JSONObject productJson = products.optJSONObject(i);
            // Entries that are not objects are skipped, so [{...}, 5, {...}] yields two products.
            if (productJson == null) {
                continue;
            }
            productList.add(new MobillProduct(productJson));
        }

        return productList;
    }

    @Override
    public String toString() {
        return "MobillProducts: " + jsonString;
    }
}
