/*
 * Parses a Mobill response body once in the constructor and exposes the shared envelope fields.
 * Typed subclasses read their own result through getJSONObject.
 */
package com.cynovio.android.iap.mobill;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The envelope of every Mobill response:
 * {"success": true|false, "code": int, "message": "...", "result": {...},
 * "traceError": {"code": "...", "message": "..."}}. "result" is read by the subclasses, only on
 * success; "traceError" is optional. A missing success flag counts as failure.
 */
abstract class MobillResponse {
    private final JSONObject json;

    /**
     * Throws JSONException when the body is not a JSON object, so a bad body fails here rather
     * than in a getter.
     */
    MobillResponse(String body) throws JSONException {
        this.json = new JSONObject(body);
    }

    JSONObject getJSONObject() {
        return json;
    }

    boolean isFailure() {
        // optBoolean gives false for a missing or non-boolean flag, so such a body reads as
        // failure.
        return !json.optBoolean("success");
    }

    /**
     * A missing code reads as 0.
     */
    int getCode() {
        return json.optInt("code");
    }

    String getMessage() {
        return json.optString("message");
    }

    boolean hasTraceError() {
        return json.optJSONObject("traceError") != null;
    }

    /**
     * Call this, and getTraceErrorMessage, only when hasTraceError is true; otherwise
     * optJSONObject returns null and the call throws NullPointerException.
     */
    String getTraceErrorCode() {
        return json.optJSONObject("traceError").optString("code");
    }

    String getTraceErrorMessage() {
        return json.optJSONObject("traceError").optString("message");
    }

    String toJsonString(int indentSpaces) throws JSONException {
        return json.toString(indentSpaces);
    }
}
