/*
 * Holds a payload that binds a user to a purchase: a hash of the user key concatenated with the
 * app secret, the payment sequence, and the product type stored as a small integer. verify
 * recomputes the hash from the supplied values and compares the strings. The two switch helpers
 * map the type name to its index and back, so the type round-trips through JSON under the keys uk,
 * ps and pt.
 */
package com.cynovio.android.iap.onestore.payloads;

import android.util.Base64;

import androidx.annotation.NonNull;

import com.cynovio.android.security.HashAlgorithm;

import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

final class DeveloperPayloadV2 implements DeveloperPayload {
    private static final String KEY_USER_KEY = "uk";
    private static final String KEY_PRODUCT_TYPE_INDEX = "pt";
    private static final String KEY_PAYMENT_SEQ = "ps";

    private static final int PRODUCT_TYPE_CONSUMABLE = 0;
    private static final int PRODUCT_TYPE_NON_CONSUMABLE = 1;
    private static final int PRODUCT_TYPE_AUTO_RENEWABLE = 2;
    private static final int PRODUCT_TYPE_NON_RENEWABLE = 3;

    /**
     * Index 0 to 3, matching the PRODUCT_TYPE constants; the name is recovered only through
     * productTypeName.
     */
    private final int productTypeIndex;

    @NonNull
    private final String paymentSeq;

    @NonNull
    private final String userKeyHash;

    DeveloperPayloadV2(@NonNull String userKey, @NonNull String productType, @NonNull String paymentSeq, @NonNull String appSecret) throws NoSuchAlgorithmException {
        this.userKeyHash = hash(userKey, appSecret);
        this.paymentSeq = paymentSeq;
        // An unrecognised productType name throws IllegalArgumentException here, so no payload is
        // built for it.
        this.productTypeIndex = productTypeIndexOf(productType);
    }

    @Override
    public boolean verify(@NonNull String userKey, @NonNull String appSecret) throws NoSuchAlgorithmException {
        return userKeyHash.equals(hash(userKey, appSecret));
    }

    @NonNull
    @Override
    public String getPaymentSeq() {
        return paymentSeq;
    }

    @NonNull
    public String getProductType() {
        return productTypeName(productTypeIndex);
    }

    @NonNull
    @Override
    public String toString() {
        return "DeveloperPayload{" +
                "mUserKey='" + userKeyHash + '\'' +
                ", mPaymentSeq='" + paymentSeq + '\'' +
                ", mProductTypeIndex=" + productTypeIndex +
                '}';
    }

    @NonNull
    private String hash(@NonNull String userKey, @NonNull String appSecret) throws NoSuchAlgorithmException {
        // The user key and secret are concatenated before hashing, so verify must be given the
        // same pair, in the same order, as was used at creation.
        return HashAlgorithm.md5().hash(userKey + appSecret).toString();
    }

    @NonNull
    @Override
    public String toJson() throws JSONException {
        // Writes the three fields under the same keys that the JSONObject constructor reads.
        JSONObject json = new JSONObject()
                .put(KEY_USER_KEY, userKeyHash)
                .put(KEY_PAYMENT_SEQ, paymentSeq)
                .put(KEY_PRODUCT_TYPE_INDEX, productTypeIndex);

        return json.toString();
    }

    DeveloperPayloadV2(@NonNull JSONObject json) throws JSONException {
        this.userKeyHash = json.getString(KEY_USER_KEY);
        this.paymentSeq = json.getString(KEY_PAYMENT_SEQ);
        // getInt throws JSONException when pt is absent or not numeric; the index is not
        // range-checked here, only when getProductType is called.
        this.productTypeIndex = json.getInt(KEY_PRODUCT_TYPE_INDEX);
    }

    DeveloperPayloadV2(@NonNull String base64) throws JSONException {
        this(new JSONObject(new String(Base64.decode(base64, Base64.NO_WRAP))));
    }

    private static int productTypeIndexOf(@NonNull String productType) {
        // Example: "AUTO_RENEWABLE" gives 2, and productTypeName(2) gives "AUTO_RENEWABLE" back;
        // matching is exact and case-sensitive.
        switch (productType) {
            case "CONSUMABLE":
                return PRODUCT_TYPE_CONSUMABLE;

            case "NON_CONSUMABLE":
                return PRODUCT_TYPE_NON_CONSUMABLE;

            case "AUTO_RENEWABLE":
                return PRODUCT_TYPE_AUTO_RENEWABLE;

            case "NON_RENEWABLE":
                return PRODUCT_TYPE_NON_RENEWABLE;
        }

        throw new IllegalArgumentException("Unknown product type.");
    }

    @NonNull
    private static String productTypeName(int productTypeIndex) {
        switch (productTypeIndex) {
            case PRODUCT_TYPE_CONSUMABLE:
                return "CONSUMABLE";

            case PRODUCT_TYPE_NON_CONSUMABLE:
                return "NON_CONSUMABLE";

            case PRODUCT_TYPE_AUTO_RENEWABLE:
                return "AUTO_RENEWABLE";

            case PRODUCT_TYPE_NON_RENEWABLE:
                return "NON_RENEWABLE";
        }

        throw new IllegalArgumentException("Unknown product type index.");
    }
}
