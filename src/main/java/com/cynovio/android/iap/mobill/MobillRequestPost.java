/*
 * Base for signed POST requests whose subclasses supply getUrl and a JSON getBody. Headers,
 * request time, signing and timeouts work as in the GET base, with a JSON content type added.
 */
package com.cynovio.android.iap.mobill;

import com.cynovio.android.http.HttpRequest;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

abstract class MobillRequestPost implements HttpRequest {
    private final String appKey;
    private final Map<String, String> customHeaders;
    /**
     * Set when this constructor runs, which for subclasses is before their own URL and body are
     * built.
     */
    private final long requestTime;

    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 10000;

    MobillRequestPost(final String appKey, final Map<String, String> headers) {
        this.appKey = appKey;
        this.customHeaders = headers;
        this.requestTime = System.currentTimeMillis();
    }

    public String getAppKey() {
        return appKey;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        if (this.customHeaders != null) {
            headers.putAll(customHeaders);
        }
        // Put after the custom headers, so a custom Content-Type is replaced by the JSON one.
        headers.put("Content-Type", "application/json");
        headers.put("X-NHN-TCIAP-AppKey", appKey);
        headers.put("X-NHN-TCIAP-Requested", String.valueOf(requestTime));
        // Signed anew on each call; a null signature leaves the header out.
        String signature = signature();
        if (signature != null) {
            headers.put("X-NHN-TCIAP-Signature", signature);
        }
        return headers;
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
        return "POST";
    }

    /**
     * Passes the request and its fixed time to MobillSigner; both security exceptions are printed
     * and turned into null.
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

    /**
     * The body is parsed back into a JSONObject so it prints indented; a body that is not a JSON
     * object raises JSONException and the method returns null. Headers go under the key header,
     * not headers as in the GET form.
     */
    public String toJsonString(int indentSpaces) {
        try {
            return new JSONObject()
                    .putOpt("url", getUrl())
                    .putOpt("header", new JSONObject(getHeaders()))
                    .putOpt("body", new JSONObject(getBody()))
                    .toString(indentSpaces);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String toString() {
        return "url: " + getUrl() + "\n"
                + "headers: " + getHeaders() + "\n"
                + "body: " + getBody();
    }

}
