package com.cynovio.android.iap.google;

import android.util.Base64;

import com.cynovio.android.util.Validate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play 결제 프로파일.
 * <p>
 * 상품 타입과 결제 순번을 JSON으로 만들어 Base-64로 인코딩한다.
 */
public class IapProfile {
    private static final String KEY_TYPE = "type";
    private static final String KEY_SEQ = "seq";

    /**
     * These indexes are what goes into the encoded JSON. Renumbering them breaks the decoding of
     * profiles that were already encoded.
     */
    private static final int TYPE_CONSUMABLE = 0;
    private static final int TYPE_NON_CONSUMABLE = 1;
    private static final int TYPE_AUTO_RENEWABLE = 2;
    private static final int TYPE_NON_RENEWABLE = 3;
    private static final int TYPE_CONSUMABLE_AUTO_RENEWABLE = 4;

    /**
     * 결제 프로파일 빌더 객체
     *
     * @return 결제 프로파일 빌더 객체
     */
    public static Builder builder() {
        return new Builder();
    }

    private final String encoded;
    private final String productType;
    private final String paymentSequence;

    private IapProfile(final String productType, final String paymentSequence) throws JSONException {
        this.productType = productType;
        this.paymentSequence = paymentSequence;
        // getBytes uses the platform default charset, and NO_WRAP keeps line breaks out of the
        // string. Example: CONSUMABLE with seq A1 encodes JSON holding type 0 and seq A1.
        this.encoded = new String(Base64.encode(toJson().toString().getBytes(), Base64.NO_WRAP));
    }

    private IapProfile(final String encodedProfile) throws JSONException {
        // Bad Base-64 throws IllegalArgumentException from Base64.decode, not the declared
        // JSONException.
        this(new JSONObject(new String(Base64.decode(encodedProfile, Base64.NO_WRAP))));
    }

    private IapProfile(final JSONObject profile) throws JSONException {
        // Both keys are required. A missing key throws JSONException, and an unknown type index
        // throws IllegalArgumentException.
        this(indexToProductType(profile.getInt(KEY_TYPE)), profile.getString(KEY_SEQ));
    }

    /**
     * Must stay the exact inverse of productTypeToIndex.
     */
    private static String indexToProductType(int index) {
        switch (index) {
            case TYPE_CONSUMABLE:
                return "CONSUMABLE";
            case TYPE_NON_CONSUMABLE:
                return "NON_CONSUMABLE";
            case TYPE_AUTO_RENEWABLE:
                return "AUTO_RENEWABLE";
            case TYPE_NON_RENEWABLE:
                return "NON_RENEWABLE";
            case TYPE_CONSUMABLE_AUTO_RENEWABLE:
                return "CONSUMABLE_AUTO_RENEWABLE";
            default:
                throw new IllegalArgumentException("Unknown product type index.");
        }
    }

    /**
     * putOpt skips null values. Here both keys are always present, because the builder rejects
     * empty fields and decoding yields non-null values.
     */
    private JSONObject toJson() throws JSONException {
        return new JSONObject()
                .putOpt(KEY_TYPE, productTypeToIndex(productType))
                .putOpt(KEY_SEQ, paymentSequence);
    }

    /**
     * A null type throws NullPointerException from the switch. An unlisted type, including
     * lowercase spellings, throws IllegalArgumentException.
     */
    private static int productTypeToIndex(String productType) {
        switch (productType) {
            case "CONSUMABLE":
                return TYPE_CONSUMABLE;
            case "NON_CONSUMABLE":
                return TYPE_NON_CONSUMABLE;
            case "AUTO_RENEWABLE":
                return TYPE_AUTO_RENEWABLE;
            case "NON_RENEWABLE":
                return TYPE_NON_RENEWABLE;
            case "CONSUMABLE_AUTO_RENEWABLE":
                return TYPE_CONSUMABLE_AUTO_RENEWABLE;
        }
        throw new IllegalArgumentException("Unknown product type.");
    }

    /**
     * 인코딩된 프로파일 문자열로부터 결제 프로파일 객체를 생성한다.
     *
     * @param encodedProfile 프로파일 문자열
     * @return 객체로 변환된 결제 프로파일 객체
     * @throws JSONException 디코딩 실패
     */
    public static IapProfile fromEncoded(String encodedProfile) throws JSONException {
        return new IapProfile(encodedProfile);
    }

    /**
     * Base-64 인코딩된 문자열에 매칭되는지 확인한다.
     *
     * @param encodedProfile 인코딩된 문자열
     * @return 일치하면 ``true``, 그렇지 않으면 ``false``
     */
    public boolean equalsEncoded(String encodedProfile) {
        // Compares the encoded text exactly, so JSON with the same values in a different order or
        // spacing does not match.
        return encoded.equals(encodedProfile);
    }

    /**
     * 결제 프로파일 Base-64 인코딩 정보를 반환한다.
     *
     * @return 결제 프로파일 인코딩 값
     */
    public String getEncoded() {
        return encoded;
    }

    /**
     * 결제 프로파일의 결제 순번 정보를 반환한다.
     *
     * @return 결제 프로파일의 결제 순번
     */
    public String getPaymentSequence() {
        return paymentSequence;
    }

    /**
     * 결제 프로파일의 상품 타입 정보를 반환한다.
     *
     * @return 결제 프로파일의 상품 타입
     */
    public String getProductType() {
        return productType;
    }

    /**
     * 프로파일 데이터를 JSON 문자열로 변환한다.
     *
     * @return JSON 문자열
     */
    public String toJsonString() {
        try {
            return toJson().toString(2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only when serialization fails; toString then prints "IapProfile: null".
        return null;
    }

    @Override
    public String toString() {
        return "IapProfile: " + toJsonString();
    }

    /**
     * IapProfile 빌더 객체.
     */
    public static class Builder {
        private String productType;
        private String paymentSequence;

        /**
         * 결제 순번을 설정한다.
         *
         * @param paymentSequence 결제 순번
         * @return IapProfile 빌더 객체
         */
        public IapProfile.Builder setPaymentSequence(String paymentSequence) {
            this.paymentSequence = paymentSequence;
            return this;
        }

        /**
         * 결제 상품 타입을 설정한다.
         *
         * @param productType 결제 상품 타입
         * @return IapProfile 빌더 객체
         */
        public IapProfile.Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        /**
         * IapProfile 객체를 빌드한다.
         *
         * @return IapProfile 객체
         */
        public IapProfile build() throws JSONException {
            // Only null and empty values are rejected here. An unknown type still fails later, in
            // productTypeToIndex.
            Validate.notNullOrEmpty(productType, "Product type cannot be null or empty.");
            Validate.notNullOrEmpty(paymentSequence, "Payment sequence cannot be null or empty.");
            return new IapProfile(productType, paymentSequence);
        }
    }
}
