/*
 * Static helpers that read typed fields from an org.json object, treating a missing key and a JSON
 * null alike. The require methods throw JSONException naming the key, and the opt methods fall
 * back to null, false, 0.0 or 0L. Model wrappers such as MobillProducts read their fields through
 * the opt helpers.
 */
package com.cynovio.android.iap.mobill;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    public static Object requireValue(JSONObject json, String key) throws JSONException {
        // The has/isNull check comes first because get alone would return JSONObject.NULL for a
        // JSON null instead of failing.
        if (!json.has(key) || json.isNull(key)) throw new JSONException(key + " is null");
        return json.get(key);
    }

    public static boolean requireBoolean(JSONObject json, String key) throws JSONException {
        if (!json.has(key) || json.isNull(key)) throw new JSONException(key + " is null");
        return json.getBoolean(key);
    }

    public static double requireDouble(JSONObject json, String key) throws JSONException {
        if (!json.has(key) || json.isNull(key)) throw new JSONException(key + " is null");
        return json.getDouble(key);
    }

    public static long requireLong(JSONObject json, String key) throws JSONException {
        if (!json.has(key) || json.isNull(key)) throw new JSONException(key + " is null");
        return json.getLong(key);
    }

    public static String requireString(JSONObject json, String key) throws JSONException {
        // 문자열 "null" 도 값이 없는 것으로 처리합니다.
        if (!json.has(key) || json.isNull(key) || "null".equalsIgnoreCase(json.optString(key))) {
            throw new JSONException(key + " is null");
        }
        return json.getString(key);
    }

    public static Object optValue(JSONObject json, String key) {
        return (json.has(key) && !json.isNull(key)) ? json.opt(key) : null;
    }

    public static boolean optBoolean(JSONObject json, String key) {
        // Short-circuit returns false for a missing or null key before optBoolean is reached.
        return (json.has(key) && !json.isNull(key)) && json.optBoolean(key);
    }

    public static double optDouble(JSONObject json, String key) {
        return (json.has(key) && !json.isNull(key)) ? json.optDouble(key) : 0.0;
    }

    public static long optLong(JSONObject json, String key) {
        return (json.has(key) && !json.isNull(key)) ? json.optLong(key) : 0L;
    }

    public static String optString(JSONObject json, String key) {
        if (!json.has(key) || json.isNull(key)) return null;
        String value = json.optString(key);
        // 문자열 "null" 도 값이 없는 것으로 처리합니다.
        return "null".equalsIgnoreCase(value) ? null : value;
    }

    public static Map<String, Object> toMap(JSONObject payload) {
        // An empty object yields null rather than an empty map, so callers must null-check;
        // otherwise each key maps to optValue, which stores null for JSON nulls.
        if (payload.length() == 0) return null;

        Map<String, Object> parameters = new HashMap<>();
        Iterator<String> iterator = payload.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            parameters.put(key, JsonUtils.optValue(payload, key));
        }
        return parameters;
    }
}
