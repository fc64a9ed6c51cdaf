/*
 * Computes the signature of a GET or POST Mobill request from the app key, method, URL, request
 * time and body. The two overloads differ only in whether a body is read, and both end in one
 * private method.
 */
package com.cynovio.android.iap.mobill;

import android.util.Base64;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs a Mobill request: Base64(HmacSHA256(key = app key, METHOD \n URL \n requested time \n
 * body)). It reads the request's parts one by one and never its getHeaders() or toString(),
 * which call back into the signer.
 */
final class MobillSigner {

    private MobillSigner() {
    }

    static String sign(MobillRequestGet request, long requestTime)
            throws NoSuchAlgorithmException, InvalidKeyException {
        // A GET has no body, so null is passed and the signed text ends right after the time and
        // its newline.
        return sign(request.getAppKey(), request.getMethod(), request.getUrl(), null, requestTime);
    }

    static String sign(MobillRequestPost request, long requestTime)
            throws NoSuchAlgorithmException, InvalidKeyException {
        return sign(request.getAppKey(), request.getMethod(), request.getUrl(), request.getBody(), requestTime);
    }

    private static String sign(String appKey, String method, URL url, String body, long requestTime)
            throws NoSuchAlgorithmException, InvalidKeyException {
        Mac mac = Mac.getInstance("HmacSHA256");
        // The app key's UTF-8 bytes are the HMAC key, so the same key text always gives the same
        // signature for the same message.
        mac.init(new SecretKeySpec(appKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        // The URL is joined through its toString form, and a null body becomes empty, so a null
        // body and an empty body give the same signed text.
        String message = method + "\n" + url + "\n" + requestTime + "\n" + (body != null ? body : "");
        // NO_WRAP keeps the Base64 output on one line, with no line breaks inside.
        return Base64.encodeToString(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }
}
