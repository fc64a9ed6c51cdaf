/*
 * Builds developer payloads. New ones are always made in the V1 form from an app key. Existing
 * ones are parsed from a Base64 JSON string, trying V1 first and falling back to V2.
 */
package com.cynovio.android.iap.onestore.payloads;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.gaa.sdk.iap.PurchaseData;
import com.cynovio.android.util.TextUtil;

import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class DeveloperPayloadFactory {

    @NonNull
    public static DeveloperPayload create(@NonNull String appKey, @NonNull String paymentSeq) throws NoSuchAlgorithmException {
        return new DeveloperPayloadV1(appKey, paymentSeq);
    }

    @Nullable
    public static DeveloperPayload create(@Nullable String base64) throws JSONException {
        // Null or empty input, invalid Base64 and unparsable JSON all yield null; a JSONException
        // escapes only when the V2 constructor also fails.
        if (TextUtil.isEmpty(base64)) {
            return null;
        }

        final String jsonText;
        try {
            jsonText = new String(Base64.decode(base64, Base64.NO_WRAP));
        } catch (IllegalArgumentException e) {
            return null;
        }

        final JSONObject json;
        try {
            json = new JSONObject(jsonText);
        } catch (JSONException e) {
            return null;
        }

        // Payloads without the V1 fields are read as V2.
        try {
            return new DeveloperPayloadV1(json);
        } catch (JSONException ignored) {
        }

        return new DeveloperPayloadV2(json);
    }

    @Nullable
    public static DeveloperPayload create(@NonNull PurchaseData purchaseData) throws JSONException {
        // A purchase without a developer payload maps to null rather than an exception.
        String developerPayload = purchaseData.getDeveloperPayload();
        if (developerPayload == null) {
            return null;
        }

        return create(developerPayload);
    }
}
