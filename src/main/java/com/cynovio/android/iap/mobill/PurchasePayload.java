package com.cynovio.android.iap.mobill;

import org.json.JSONObject;

/**
 * 사용자 구매에 대한 부가 정보
 */
public class PurchasePayload {
    /**
     * developer payload 에 해당하는 key 값
     */
    public static final String DEVELOPER_PAYLOAD_KEY = "developerPayload";

    /**
     * IAP payload 에 해당하는 key 값
     */
    public static final String IAP_PAYLOAD_KEY = "iapPayload";

    /**
     * Gamebase payload 에 해당하는 key 값
     */
    public static final String GAMEBASE_PAYLOAD_KEY = "gamebasePayload";

    private final JSONObject json;

    /**
     * Wraps the given payload object as is.
     */
    PurchasePayload(JSONObject payload) {
        json = payload;
    }

    /**
     * payload 의 특정 필드 값을 반환합니다.
     *
     * @param key 찾고자 하는 필드 키 값. 하기의 값을 가질 수 있습니다. <br>
     *            {@link PurchasePayload#DEVELOPER_PAYLOAD_KEY} <br>
     *            {@link PurchasePayload#GAMEBASE_PAYLOAD_KEY} <br>
     *            {@link PurchasePayload#IAP_PAYLOAD_KEY}
     * @return payload value
     */
    public String getValue(String key) {
        // Any key may be passed, not only the three constants. An absent key, JSON null or the
        // text "null" gives null.
        return JsonUtils.optString(json, key);
    }
}
