/*
 * Common contract for developer payload formats: verify against a user key and app secret, expose
 * the payment sequence, and serialise.
 */
package com.cynovio.android.iap.onestore.payloads;

import androidx.annotation.NonNull;

import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

public interface DeveloperPayload {
    boolean verify(@NonNull String userKey, @NonNull String appSecret) throws NoSuchAlgorithmException;

    @NonNull
    String getPaymentSeq();

    @NonNull
    String toJson() throws JSONException;
}
