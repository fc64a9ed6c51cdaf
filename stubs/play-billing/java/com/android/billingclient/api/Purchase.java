// Stand-in for com.android.billingclient.api.Purchase of the Google Play Billing Library (not
// served by any registry here): a purchase as Google Play reports it, read from its original JSON.
// The JSON keys are those of a Play purchase: productId or productIds, purchaseState (0 purchased,
// 4 pending), purchaseToken, orderId, acknowledged, autoRenewing, obfuscatedAccountId and
// obfuscatedProfileId.
package com.android.billingclient.api;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject parsedJson;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.parsedJson = new JSONObject(jsonPurchaseInfo);
    }

    public List<String> getProducts() {
        JSONArray productIds = parsedJson.optJSONArray("productIds");
        if (productIds != null) {
            List<String> products = new ArrayList<>();
            for (int i = 0; i < productIds.length(); i++) {
                products.add(productIds.optString(i));
            }
            return products;
        }
        if (parsedJson.has("productId")) {
            return Collections.singletonList(parsedJson.optString("productId"));
        }
        return new ArrayList<>();
    }

    public int getPurchaseState() {
        switch (parsedJson.optInt("purchaseState", 0)) {
            case 0:
                return PurchaseState.PURCHASED;
            case 4:
                return PurchaseState.PENDING;
            default:
                return PurchaseState.UNSPECIFIED_STATE;
        }
    }

    public boolean isAcknowledged() {
        return parsedJson.optBoolean("acknowledged", true);
    }

    public boolean isAutoRenewing() {
        return parsedJson.optBoolean("autoRenewing");
    }

    public String getOrderId() {
        String orderId = parsedJson.optString("orderId");
        return TextUtils.isEmpty(orderId) ? null : orderId;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getPurchaseToken() {
        // Only purchaseToken is read here, while the library reads a token key first and falls
        // back to purchaseToken.
        return parsedJson.optString("purchaseToken");
    }

    public AccountIdentifiers getAccountIdentifiers() {
        String obfuscatedAccountId = parsedJson.optString("obfuscatedAccountId", null);
        String obfuscatedProfileId = parsedJson.optString("obfuscatedProfileId", null);
        if (obfuscatedAccountId == null && obfuscatedProfileId == null) {
            return null;
        }
        return new AccountIdentifiers(obfuscatedAccountId, obfuscatedProfileId);
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson;
    }

    public @interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }
}
