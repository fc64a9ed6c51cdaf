/*
 * Base for signed GET requests: subclasses supply the URL, and this class builds every header map
 * from the app key, a request time fixed at construction and a signature, with a null body and
 * fixed timeouts. toString and toJsonString serve logging.
 */
package com.cynovio.android.iap.mobill;

import com.cynovio.android.http.HttpRequest;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

abstract class MobillRequestGet implements HttpRequest {
    private final String appKey;
    private final Map<String, String> customHeaders;
    /**
     * Taken once, so repeated getHeaders calls report the same time and sign with it.
     */
    private final long requestTime;

    /**
     * Connect and read use the same value, 10000.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 10000;

    MobillRequestGet(final String appKey, final Map<String, String> headers) {
        this.appKey = appKey;
        this.customHeaders = headers;
        this.requestTime = System.currentTimeMillis();
    }

    @Override
    public Map<String, String> getHeaders() {
        // A new map on each call; the fixed headers are put after the custom ones, so they
        // override a custom header of the same name.
        Map<String, String> headers = new HashMap<String, String>();
        if (this.customHeaders != null) {
            headers.putAll(customHeaders);
        }
        headers.put("X-NHN-TCIAP-AppKey", appKey);
        headers.put("X-NHN-TCIAP-Requested", String.valueOf(requestTime));
        // Signing runs on each call; when it fails, signature() returns null and the header is
        // left out rather than failing the request.
        String signature = signature();
        if (signature != null) {
            headers.put("X-NHN-TCIAP-Signature", signature);
        }
        return headers;
    }

    public String getAppKey() {
        return appKey;
    }

    @Override
    public int getConnectTimeout() {
        return CONNECT_TIMEOUT;
    }

    @Override
    public int getReadTimeout() {
        return READ_TIMEOUT;
    }

    @Override
    public String getMethod() {
        return "GET";
    }

    /**
     * Passes the request itself and its fixed time to MobillSigner; both security exceptions are
     * printed and turned into a null result.
     */
    public String signature() {
        try {
            return MobillSigner.sign(this, requestTime);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String toString() {
        return "url: " + getUrl() + "\n"
                + "headers: " + getHeaders();
    }

    /**
     * Returns null if JSON building fails; it calls getHeaders, so the request is signed again
     * just for the log output.
     */
    public String toJsonString(int indentSpaces) {
        try {
            return new JSONObject()
                    .putOpt("url", getUrl())
                    .putOpt("headers", new JSONObject(getHeaders()))
                    .toString(indentSpaces);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String getBody() {
        return null;
    }

}
