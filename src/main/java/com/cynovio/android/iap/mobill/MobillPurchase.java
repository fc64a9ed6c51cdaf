package com.cynovio.android.iap.mobill;

import org.json.JSONObject;

/**
 * Mobill 스토어 구매 정보
 */
public class MobillPurchase {

    /**
     * 구독/정기결제 상품의 상태를 나타내는 값입니다.
     */
    public interface SubscriptionEventType {
        /**
         * 복구된 구독/정기결제
         */
        String RECOVERED = "RECOVERED";

        /**
         * 갱신된 구독/정기결제
         */
        String RENEWED = "RENEWED";

        /**
         * 구독/정기결제 취소
         */
        String CANCELED_SUBSCRIPTION = "CANCELED_SUBSCRIPTION";

        /**
         * 구독/정기결제 구매
         */
        String PURCHASED = "PURCHASED";

        /**
         * 재구입된 구독/정기결제
         */
        String REPURCHASED = "REPURCHASED";

        /**
         * 결제보류된 구독/정기결제
         */
        String ON_HOLD = "ON_HOLD";

        /**
         * 유예기간인 구독/정기결제
         */
        String IN_GRACE = "IN_GRACE";

        /**
         * 재개된 구독/정기결제
         */
        String RESTARTED = "RESTARTED";

        /**
         * 일시중지된 구독/정기결제
         */
        String PAUSED = "PAUSED";

        /**
         * 일시중지 예정인 구독/정기결제
         */
        String PAUSE_SCHEDULED = "PAUSE_SCHEDULED";

        /**
         * 철회 처리가 된 구독/정기결제
         */
        String REVOKED = "REVOKED";

        /**
         * 만료된 구독/정기결제
         */
        String EXPIRED = "EXPIRED";
    }

    /**
     * Keys in the server purchase object. Each getter returns null, 0, 0.0 or false when its key
     * is missing, so reading a field never throws.
     */
    private static final String MARKET_ID_KEY = "marketId";
    private static final String MARKET_APP_ID_KEY = "marketAppId";
    private static final String PRODUCT_NO_KEY = "productNo";
    private static final String MARKET_PRODUCT_ID_KEY = "marketProductId";
    private static final String PRODUCT_TYPE_KEY = "productType";

    private static final String USER_ID_KEY = "userId";

    private static final String MARKET_PURCHASE_ID_KEY = "marketPurchaseId";
    private static final String PURCHASE_NO_KEY = "purchaseNo";
    private static final String PURCHASE_TOKEN_KEY = "purchaseToken";
    private static final String MARKET_PURCHASE_STATUS_KEY = "marketPurchaseStatus";
    private static final String MARKET_PURCHASE_TIME_MILLIS_KEY = "marketPurchaseTimeMillis";
    private static final String PRICE_KEY = "price";
    private static final String CURRENCY_KEY = "currency";
    private static final String ENVIRONMENT_KEY = "environment";
    private static final String IS_TEST_PURCHASE_KEY = "isTestPurchase";
    private static final String IS_COMPLETED_PURCHASE_KEY = "isCompletedPurchase";

    private static final String SUBSCRIPTION_KEY = "subscription";
    private static final String PAYLOAD_KEY = "payload";

    private final String jsonString;
    private final JSONObject json;

    /**
     * The text form is taken once here. equals, hashCode and toJsonString use this snapshot, while
     * the getters read the stored object.
     */
    MobillPurchase(JSONObject purchase) {
        jsonString = purchase.toString();
        json = purchase;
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
     * 해당 결제에 사용된 payload 를 반환합니다.
     *
     * @return 결제 payload
     */
    public PurchasePayload getPayload() {
        // Gives null when the payload is missing or is not a JSON object. Each call creates a new
        // wrapper.
        JSONObject payload = json.optJSONObject(PAYLOAD_KEY);
        return payload == null ? null : new PurchasePayload(payload);
    }

    /**
     * 상품 가격을 반환합니다.
     *
     * @return 상품 가격
     */
    public double getPrice() {
        // A missing price reads as 0.0, the same as a zero price.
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
     * 스토어의 결제 구분자를 반환합니다.
     *
     * @return 스토어 결제 구분자
     */
    public String getMarketPurchaseId() {
        return JsonUtils.optString(json, MARKET_PURCHASE_ID_KEY);
    }

    /**
     * NHN Mobill 에 등록된 결제 번호를 반환합니다.
     *
     * @return NHN Mobill에 등록된 결제번호
     */
    public String getPurchaseNo() {
        return JsonUtils.optString(json, PURCHASE_NO_KEY);
    }

    /**
     * 스토어에서 획득한 결제 상태를 반환합니다.
     *
     * @return 스토어 결제 상태
     */
    public String getMarketPurchaseStatus() {
        return JsonUtils.optString(json, MARKET_PURCHASE_STATUS_KEY);
    }

    /**
     * 스토어에서 획득한 구매 일시 (밀리초)를 반환합니다.
     *
     * @return 결제 일시
     */
    public long getMarketPurchaseTimeMillis() {
        // A missing purchase time reads as 0.
        return JsonUtils.optLong(json, MARKET_PURCHASE_TIME_MILLIS_KEY);
    }

    /**
     * 구매 토큰을 반환합니다.
     *
     * @return 구매토큰
     */
    public String getPurchaseToken() {
        return JsonUtils.optString(json, PURCHASE_TOKEN_KEY);
    }

    /**
     * 결제가 진행된 환경을 반환합니다.
     *
     * @return 결제 환경
     * @see com.cynovio.android.iap.mobill.MobillPurchase#getNormalizedEnvironment()
     */
    public String getEnvironment() {
        return JsonUtils.optString(json, ENVIRONMENT_KEY);
    }

    /**
     * 결제 환경을 반환하되, Sandbox 환경인 경우 Test 를 반환합니다.
     *
     * @return 결제 환경
     * @see com.cynovio.android.iap.mobill.MobillPurchase#getEnvironment()
     */
    public String getNormalizedEnvironment() {
        // Only "Sandbox" is mapped, in any case, e.g. "sandbox" becomes "Test". Every other value,
        // including null, is returned unchanged.
        String environment = getEnvironment();
        return "Sandbox".equalsIgnoreCase(environment)
                ? "Test"
                : environment;
    }

    /**
     * 결제 수단(스토어 코드)을 반환합니다.
     *
     * @return 결제 수단
     */
    public String getMarketId() {
        return JsonUtils.optString(json, MARKET_ID_KEY);
    }

    /**
     * 구독 결제인 경우 구독 관련한 정보
     *
     * @return subscription info
     */
    public SubscriptionInfo getSubscription() {
        // Gives null when the subscription field is missing or is not an object, which is the case
        // for non-subscription purchases.
        JSONObject subscription = json.optJSONObject(SUBSCRIPTION_KEY);
        return subscription == null ? null : new SubscriptionInfo(subscription);
    }

    /**
     * 결제 유저 ID를 반환합니다.
     *
     * @return 유저 ID
     */
    public String getUserId() {
        return JsonUtils.optString(json, MobillPurchase.USER_ID_KEY);
    }

    /**
     * 구매완료 처리 여부를 반환합니다.
     *
     * @return 구매완료 처리 여부
     */
    public boolean isCompletedPurchase() {
        // A missing flag reads as false, so a purchase without this field counts as not completed.
        return JsonUtils.optBoolean(json, MobillPurchase.IS_COMPLETED_PURCHASE_KEY);
    }

    /**
     * Mobill에 테스트 결제로 등록된 결제 여부를 반환합니다.
     *
     * @return 테스트 결제 여부 (false: 실제 결제, true: 테스트 결제)
     */
    public boolean isTestPurchase() {
        // A missing flag reads as false, so a purchase without this field counts as a real
        // purchase, not a test.
        return JsonUtils.optBoolean(json, MobillPurchase.IS_TEST_PURCHASE_KEY);
    }

    /**
     * Equality compares the snapshot texts, so the same purchase serialized differently is not
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MobillPurchase that = (MobillPurchase) o;
        return jsonString.equals(that.jsonString);
    }

    @Override
    public int hashCode() {
        return jsonString.hashCode();
    }

    /**
     * 해당 {@link MobillPurchase}의 json 원문을 반환합니다.
     *
     * @return json 원문
     */
    public String toJsonString() {
        return jsonString;
    }

    @Override
    public String toString() {
        return "MobillPurchase: " + jsonString;
    }
}
