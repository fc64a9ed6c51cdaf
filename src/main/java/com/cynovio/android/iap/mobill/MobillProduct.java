package com.cynovio.android.iap.mobill;

import org.json.JSONObject;

/**
 * 스토어 상품 등록 정보
 */
public class MobillProduct {

    /**
     * Keys in the server product object. If one of them is renamed, its getter returns null or 0
     * instead of failing.
     */
    private static final String PRODUCT_NAME_KEY = "productName";
    private static final String PRODUCT_TYPE_KEY = "productType";
    private static final String PRODUCT_NO_KEY = "productNo";
    private static final String MARKET_PRODUCT_ID_KEY = "marketProductId";
    private static final String USING_STATUS_KEY = "usingStatus";
    private static final String REGISTER_TIME_MILLIS_KEY = "registerTimeMillis";

    private final String jsonString;
    private final JSONObject json;

    /**
     * The text form is taken once here. equals, hashCode and toJsonString use this snapshot, while
     * the getters read the stored object.
     */
    MobillProduct(JSONObject product) {
        jsonString = product.toString();
        json = product;
    }

    /**
     * 해당 상품의 스토어에 등록된 상품 ID 를 반환합니다.
     *
     * @return 스토어에 등록된 Product ID
     */
    public String getMarketProductId() {
        return JsonUtils.optString(json, MARKET_PRODUCT_ID_KEY);
    }

    /**
     * NHN Mobill 에 등록된 상품 이름을 반환합니다. 
     *
     * @return NHN Mobill 에 등록된 상품 이름
     */
    public String getProductName() {
        return JsonUtils.optString(json, PRODUCT_NAME_KEY);
    }

    /**
     * NHN Mobill 에 등록된 상품 번호를 반환합니다. 
     *
     * @return NHN Mobill 에 등록된 상품 번호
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
     * 상품 등록 일시 (밀리초)를 반환합니다.
     *
     * @return 상품 등록 일시
     */
    public long getRegisterTimeMillis() {
        // A missing time reads as 0.
        return JsonUtils.optLong(json, REGISTER_TIME_MILLIS_KEY);
    }

    /**
     * 사용 중인 상품 유무를 반환합니다.
     *
     * @return 사용중인 상품 유무
     */
    public boolean isInUse() {
        // The comparison ignores case, so "use" also counts. A missing status gives false.
        return "USE".equalsIgnoreCase(getUsingStatus());
    }

    /**
     * 상품 사용 상태를 반환합니다.
     *
     * @return 상품 사용 상태
     */
    private String getUsingStatus() {
        return JsonUtils.optString(json, USING_STATUS_KEY);
    }

    /**
     * Two products are equal only when their snapshot texts match character for character.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MobillProduct that = (MobillProduct) o;
        return jsonString.equals(that.jsonString);
    }

    @Override
    public int hashCode() {
        return jsonString.hashCode();
    }

    /**
     * 해당 {@link MobillProduct}의 json 원문을 반환합니다.
     *
     * @return json 원문
     */
    public String toJsonString() {
        return jsonString;
    }

    @Override
    public String toString() {
        return "MobillProduct: " + jsonString;
    }
}
