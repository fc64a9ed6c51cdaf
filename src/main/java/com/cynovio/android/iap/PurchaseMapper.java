/*
 * Converts one MobillPurchase into an IapPurchase for the verification and purchase-query methods
 * of BaseIapClient. Required identifiers are checked first, then optional subscription and payload
 * data are read with defaults, and everything goes through the IapPurchase builder. A failed check
 * throws an IapException constant, which aborts the whole list a caller is building.
 */
package com.cynovio.android.iap;

import com.cynovio.android.iap.mobill.MobillPurchase;
import com.cynovio.android.iap.mobill.PurchasePayload;
import com.cynovio.android.iap.mobill.SubscriptionInfo;
import com.cynovio.android.util.TextUtil;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
class PurchaseMapper {

    static IapPurchase toPurchase(MobillPurchase userPurchase) throws IapException {
        float price;

        final String storeCode = userPurchase.getMarketId();
        final String paymentId = userPurchase.getMarketPurchaseId();
        final String paymentSeq = userPurchase.getPurchaseNo();
        final String productId = userPurchase.getMarketProductId();
        final String productSeq = userPurchase.getProductNo();
        final String productType = userPurchase.getProductType();
        final String userId = userPurchase.getUserId();
        final String priceCurrencyCode = userPurchase.getCurrency();
        final String accessToken = userPurchase.getPurchaseToken();

        // Store code, payment sequence, product ID, product number, product type and user ID must
        // be non-empty. The market purchase ID is not checked and can pass through as null.
        if (TextUtil.isEmpty(storeCode)) {
            throw IapExceptions.NULL_STORE_CODE;
        }

        if (TextUtil.isEmpty(paymentSeq)) {
            throw IapExceptions.NULL_PAYMENT_SEQUENCE;
        }

        if (TextUtil.isEmpty(productId)) {
            throw IapExceptions.NULL_PRODUCT_ID;
        }

        if (TextUtil.isEmpty(productSeq)) {
            throw IapExceptions.NULL_PRODUCT_SEQUENCE;
        }

        if (TextUtil.isEmpty(productType)) {
            throw IapExceptions.NULL_PRODUCT_TYPE;
        }

        if (TextUtil.isEmpty(userId)) {
            throw IapExceptions.NULL_USER_ID;
        }

        // Currency code and access token are only null-checked, so an empty string is accepted
        // here, unlike in SubscriptionStatusMapper.
        if (priceCurrencyCode == null) {
            throw IapExceptions.NULL_PRICE_CURRENCY_CODE;
        }

        if (accessToken == null) {
            throw IapExceptions.NULL_ACCESS_TOKEN;
        }

        // Without subscription info, expiry stays 0 and the original and linked payment IDs stay
        // null.
        long expiryTime = 0;
        String originalPaymentId = null;
        String linkedPaymentId = null;
        final SubscriptionInfo subscriptionInfo = userPurchase.getSubscription();

        if (subscriptionInfo != null) {
            originalPaymentId = subscriptionInfo.getOriginalMarketPurchaseId();
            linkedPaymentId = subscriptionInfo.getLinkedMarketPurchaseId();
            expiryTime = subscriptionInfo.getExpiryTimeMillis();
        }

        String developerPayload = null;
        String iapPayload = null;
        String gamebasePayload = null;
        final PurchasePayload payloadObject = userPurchase.getPayload();

        if (payloadObject != null) {
            developerPayload = payloadObject.getValue("developerPayload");
            iapPayload = payloadObject.getValue("iapPayload");
            gamebasePayload = payloadObject.getValue("gamebasePayload");
        }

        // Extras stays null unless iapPayload or gamebasePayload is present. For example, a
        // payload with only developerPayload gives null extras, while developerPayload plus
        // iapPayload gives a one-entry map holding iapPayload. developerPayload always goes to its
        // own field, never into extras.
        Map<String, String> extras = null;
        if (iapPayload != null || gamebasePayload != null) {
            extras = new HashMap<>();

            if (iapPayload != null) {
                extras.put("iapPayload", iapPayload);
            }

            if (gamebasePayload != null) {
                extras.put("gamebasePayload", gamebasePayload);
            }
        }

        // The price is narrowed to float for the builder.
        price = (float) userPurchase.getPrice();

        return IapPurchase.newBuilder()
                .setStoreCode(storeCode)
                .setPaymentId(paymentId)
                .setOriginalPaymentId(originalPaymentId)
                .setLinkedPaymentId(linkedPaymentId)
                .setPaymentSequence(paymentSeq)
                .setProductId(productId)
                .setProductSeq(productSeq)
                .setProductType(productType)
                .setUserId(userId)
                .setPrice(price)
                .setPriceCurrencyCode(priceCurrencyCode)
                .setAccessToken(accessToken)
                .setPurchaseType(userPurchase.getNormalizedEnvironment())
                .setPurchaseTime(userPurchase.getMarketPurchaseTimeMillis())
                .setExpiryTime(expiryTime)
                .setDeveloperPayload(developerPayload)
                .setExtras(extras)
                .build();
    }
}
