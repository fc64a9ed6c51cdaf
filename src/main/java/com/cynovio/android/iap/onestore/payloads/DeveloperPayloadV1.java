/*
 * Holds a payload made of a hashed app key and a payment sequence, serialised as Base64 of a JSON
 * object under the keys ak and ps. It is built either from a raw app key, which is hashed at once
 * so this class never stores the key itself, or read back from JSON, where the stored hash is kept
 * as is.
 */
package com.cynovio.android.iap.onestore.payloads;

import android.util.Base64;

import androidx.annotation.NonNull;

import com.cynovio.android.security.HashAlgorithm;

import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

final class DeveloperPayloadV1 implements DeveloperPayload {
    private static final String KEY_APP_KEY = "ak";
    private static final String KEY_PAYMENT_SEQ = "ps";

    @NonNull
    private final String appKeyHash;

    @NonNull
    private final String paymentSeq;

    DeveloperPayloadV1(@NonNull String appKey, @NonNull String paymentSeq) throws NoSuchAlgorithmException {
        this.appKeyHash = hashAppKey(appKey);
        this.paymentSeq = paymentSeq;
    }

    @NonNull
    private JSONObject toJsonObject() throws JSONException {
        return new JSONObject()
                .put(KEY_APP_KEY, appKeyHash)
                .put(KEY_PAYMENT_SEQ, paymentSeq);
    }

    @Override
    public boolean verify(@NonNull String userKey, @NonNull String appSecret) throws NoSuchAlgorithmException {
        // Only userKey is hashed and compared against the stored app key hash; appSecret plays no
        // part in this format.
        return matches(userKey);
    }

    boolean matches(@NonNull String appKey) throws NoSuchAlgorithmException {
        return appKeyHash.equals(hashAppKey(appKey));
    }

    @NonNull
    @Override
    public String toString() {
        return "DeveloperPayload{" +
                "mAppKey='" + appKeyHash + '\'' +
                ", mPaymentSeq='" + paymentSeq + '\'' +
                '}';
    }

    @NonNull
    @Override
    public String toJson() throws JSONException {
        // getBytes uses the platform default charset, matching the plain new String call used when
        // decoding.
        return Base64.encodeToString(toJsonObject().toString().getBytes(), Base64.NO_WRAP);
    }

    @NonNull
    @Override
    public String getPaymentSeq() {
        return paymentSeq;
    }

    @NonNull
    private static String hashAppKey(@NonNull String appKey) throws NoSuchAlgorithmException {
        return HashAlgorithm.md5().hash(appKey).toString();
    }

    DeveloperPayloadV1(@NonNull JSONObject json) throws JSONException {
        // getString throws JSONException if either key is missing, and the factory relies on that
        // to fall back to V2.
        this.appKeyHash = json.getString(KEY_APP_KEY);
        this.paymentSeq = json.getString(KEY_PAYMENT_SEQ);
    }

    DeveloperPayloadV1(@NonNull String base64) throws JSONException {
        this(new JSONObject(new String(Base64.decode(base64, Base64.NO_WRAP))));
    }
}
