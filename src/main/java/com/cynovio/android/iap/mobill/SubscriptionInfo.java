package com.cynovio.android.iap.mobill;

import org.json.JSONObject;

/**
 * 구독 정보
 */
public class SubscriptionInfo {
    /**
     * original marketPurchaseId 에 해당하는 key 값
     */
    public static final String ORIGINAL_MARKET_PURCHASE_ID_KEY = "originalMarketPurchaseId";
    /**
     * linked marketPurchaseId 에 해당하는 key 값
     */
    public static final String LINKED_MARKET_PURCHASE_ID_KEY = "linkedMarketPurchaseId";
    /**
     * 구독 소멸 날짜에 해당하는 key 값
     */
    public static final String EXPIRY_TIME_MILLIS_KEY = "expiryTimeMillis";
    /**
     * 구독 갱신 날짜에 해당하는 key 값
     */
    public static final String RENEWAL_TIME_MILLIS_KEY = "renewalTimeMillis";

    private final JSONObject json;

    /**
     * Wraps the subscription object as is. Unlike the purchase and product models, this class
     * keeps no text snapshot and defines no equality.
     */
    SubscriptionInfo(JSONObject subscription) {
        json = subscription;
    }

    /**
     * 구독 소멸 날짜를 반환합니다.
     *
     * @return 구독 소멸 날짜 (밀리초)
     */
    public long getExpiryTimeMillis() {
        // Values are in milliseconds. A missing field reads as 0 rather than throwing, so check
        // for 0 before using it as a time.
        return JsonUtils.optLong(json, EXPIRY_TIME_MILLIS_KEY);
    }

    /**
     * linked marketPurchaseId를 반환합니다.
     *
     * @return linked marketPurchaseId
     */
    public String getLinkedMarketPurchaseId() {
        return JsonUtils.optString(json, LINKED_MARKET_PURCHASE_ID_KEY);
    }

    /**
     * original marketPurchaseId를 반환합니다.
     *
     * @return original marketPurchaseId
     */
    public String getOriginalMarketPurchaseId() {
        return JsonUtils.optString(json, ORIGINAL_MARKET_PURCHASE_ID_KEY);
    }

    /**
     * 구독 갱신 날짜 (밀리초)를 반환합니다.
     *
     * @return 구독 갱신 날짜
     */
    public long getRenewalTimeMillis() {
        // A missing renewal time reads as 0.
        return JsonUtils.optLong(json, RENEWAL_TIME_MILLIS_KEY);
    }
}
