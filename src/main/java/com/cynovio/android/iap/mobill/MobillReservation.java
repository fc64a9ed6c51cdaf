package com.cynovio.android.iap.mobill;

import org.json.JSONObject;

/**
 * Mobill을 이용한 물품 예약
 */
public class MobillReservation {
    /**
     * Keys in the server reservation object. A missing key gives null or 0 from its getter rather
     * than an exception.
     */
    private static final String MARKET_ID_KEY = "marketId";
    private static final String USER_ID_KEY = "userId";
    private static final String PRODUCT_NO_KEY = "productNo";
    private static final String MARKET_PRODUCT_ID_KEY = "marketProductId";
    private static final String PRODUCT_TYPE_KEY = "productType";
    private static final String PURCHASE_NO_KEY = "purchaseNo";
    private static final String PURCHASE_TOKEN_KEY = "purchaseToken";
    private static final String PRICE_KEY = "price";
    private static final String CURRENCY_KEY = "currency";
    private static final String MARKET_APP_ID_KEY = "marketAppId";
    private static final String REGISTER_TIME_MILLIS_KEY = "registerTimeMillis";

    private static final String PAYLOAD_KEY = "payload";

    private final String jsonString;
    private final JSONObject json;

    /**
     * 예약 JSON 으로부터 {@link MobillReservation} 을 생성합니다.
     *
     * @param reservation 예약에 대한 JSON 객체
     */
    public MobillReservation(JSONObject reservation) {
        // Unlike the purchase and product models, this constructor is public. The text snapshot is
        // taken once here and backs equals, hashCode and toJsonString.
        jsonString = reservation.toString();
        json = reservation;
    }

    /**
     * 스토어에 등록한 앱 구분자를 반환합니다.
     *
     * @return 스토어에 등록한 앱 구분자
     */
    public String getMarketAppId() {
        return JsonUtils.optString(json, MARKET_APP_ID_KEY);
    }

    /**
     * 해당 예약에 사용된 payload 를 반환합니다.
     *
     * @return 예약에 대해 설정한 payload
     */
    public PurchasePayload getPayload() {
        // Gives null when the payload is missing or is not a JSON object.
        JSONObject payload = json.optJSONObject(PAYLOAD_KEY);
        return payload == null ? null : new PurchasePayload(payload);
    }

    /**
     * 상품 가격을 반환합니다.
     *
     * @return 상품 가격
     */
    public double getPrice() {
        // A missing price reads as 0.0.
        return JsonUtils.optDouble(json, PRICE_KEY);
    }

    /**
     * 상품 가격의 통화를 반환합니다.
     *
     * @return currency
     */
    public String getCurrency() {
        return JsonUtils.optString(json, CURRENCY_KEY);
    }

    /**
     * 스토어에 등록한 상품 코드를 반환합니다.
     *
     * @return 상품 코드
     */
    public String getMarketProductId() {
        return JsonUtils.optString(json, MARKET_PRODUCT_ID_KEY);
    }

    /**
     * NHN Mobill 에 등록한 상품 번호를 반환합니다.
     *
     * @return NHN Mobill에 등록한 상품 번호
     */
    public String getProductNo() {
        return JsonUtils.optString(json, PRODUCT_NO_KEY);
    }

    /**
     * 상품 타입을 반환합니다.
     *
     * @return 상품 타입
     */
    public String getProductType() {
        return JsonUtils.optString(json, PRODUCT_TYPE_KEY);
    }

    /**
     * NHN Mobill에 등록된 결제번호를 반환합니다.
     *
     * @return NHN Mobill에 등록된 결제번호
     */
    public String getPurchaseNo() {
        return JsonUtils.optString(json, PURCHASE_NO_KEY);
    }

    /**
     * Mobill 예약에 사용된 purchase token 을 반환합니다.
     *
     * @return purchase token
     */
    public String getPurchaseToken() {
        return JsonUtils.optString(json, PURCHASE_TOKEN_KEY);
    }

    /**
     * 예약이 등록된 시점 (밀리초).
     *
     * @return 예약 등록 시점
     */
    public long getRegisterTimeMillis() {
        // A missing registration time reads as 0.
        return JsonUtils.optLong(json, REGISTER_TIME_MILLIS_KEY);
    }

    /**
     * 스토어 코드 값을 반환합니다.
     *
     * @return 스토어 코드(Code)
     */
    public String getMarketId() {
        return JsonUtils.optString(json, MARKET_ID_KEY);
    }

    /**
     * 현 예약에 설정된 User ID를 반환합니다.
     *
     * @return 사용자 식별자
     */
    public String getUserId() {
        return JsonUtils.optString(json, USER_ID_KEY);
    }

    /**
     * Two reservations are equal only when their snapshot texts match exactly.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MobillReservation that = (MobillReservation) o;
        return jsonString.equals(that.jsonString);
    }

    @Override
    public int hashCode() {
        return jsonString.hashCode();
    }

    /**
     * 해당 {@link MobillReservation}의 json 원문을 반환합니다.
     *
     * @return json 원문
     */
    public String toJsonString() {
        return jsonString;
    }

    @Override
    public String toString() {
        return "MobillReservation: " + jsonString;
    }
}
