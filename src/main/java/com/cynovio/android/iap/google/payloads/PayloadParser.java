/*
 * Pulls the developer payload out of a purchase's original JSON and, in parse, turns the reserved
 * form into a TransactionPayload. readDeveloperPayload is the shared first step and is also used
 * by LegacyPayloadParser. It returns null instead of throwing, so both parsers fall through to
 * null on missing or malformed data.
 */
package com.cynovio.android.iap.google.payloads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.Purchase;
import com.cynovio.android.util.TextUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the developer payload of a purchase.
 * <p>
 * Google Play keeps the payload an earlier SDK passed with the purchase in the "developerPayload"
 * key of the purchase's original JSON. The payload is itself a JSON object; a reserved purchase's
 * holds "transactionId" (payment sequence), "transactionKey" (product type) and "accountInfo"
 * (user ID).
 */
public final class PayloadParser {

    /**
     * Parses the payload of a reserved purchase.
     *
     * @param purchase The purchase.
     * @return The payload, or null if the purchase has none of this form.
     */
    @Nullable
    public static PurchasePayload parse(@NonNull Purchase purchase) {
        JSONObject payload = readDeveloperPayload(purchase);
        if (payload == null) {
            return null;
        }

        String accountInfo = payload.optString("accountInfo");
        String transactionId = payload.optString("transactionId");
        String transactionKey = payload.optString("transactionKey");
        // All three keys must be non-empty, so a payload missing any of them, such as the legacy
        // form, gives null here.
        if (TextUtil.isEmpty(accountInfo) || TextUtil.isEmpty(transactionId) || TextUtil.isEmpty(transactionKey)) {
            return null;
        }
        return new TransactionPayload(accountInfo, transactionId, transactionKey);
    }

    /**
     * Returns the developer payload of the purchase as a JSON object.
     *
     * @param purchase The purchase.
     * @return The payload, or null if it is absent or not a JSON object.
     */
    @Nullable
    public static JSONObject readDeveloperPayload(@NonNull Purchase purchase) {
        try {
            // optString gives an empty string when the key is absent, and the next line treats
            // that the same as no payload.
            String payload = new JSONObject(purchase.getOriginalJson()).optString("developerPayload");
            return TextUtil.isEmpty(payload) ? null : new JSONObject(payload);
        } catch (JSONException e) {
            return null;
        }
    }
}
