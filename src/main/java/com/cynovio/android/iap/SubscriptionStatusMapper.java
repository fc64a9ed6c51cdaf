/*
 * Converts one MobillPurchase into an IapSubscriptionStatus for querySubscriptionsStatus. Every
 * identifier, the currency, the token and the status must be non-empty. Optional payload and
 * subscription data are then read with defaults. The market status string becomes a numeric code,
 * and a management page URL is built from the package name, store code and product ID. The raw
 * status string is kept next to the code.
 */
package com.cynovio.android.iap;

import com.cynovio.android.iap.mobill.MobillPurchase;
import com.cynovio.android.iap.mobill.PurchasePayload;
import com.cynovio.android.iap.mobill.SubscriptionInfo;
import com.cynovio.android.util.TextUtil;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
class SubscriptionStatusMapper {

    static IapSubscriptionStatus toSubscriptionStatus(MobillPurchase userPurchase) throws IapException {
        long price;

        final String packageName = userPurchase.getMarketAppId();
        final String storeCode = userPurchase.getMarketId();
        final String paymentId = userPurchase.getMarketPurchaseId();
        final String paymentSeq = userPurchase.getPurchaseNo();
        final String productId = userPurchase.getMarketProductId();
        final String productSeq = userPurchase.getProductNo();
        final String productType = userPurchase.getProductType();
        final String userId = userPurchase.getUserId();
        final String priceCurrencyCode = userPurchase.getCurrency();
        final String accessToken = userPurchase.getPurchaseToken();
        String status = userPurchase.getMarketPurchaseStatus();

        // The checks run in this order, and the first empty value decides the exception. The
        // package name is required because the management page URL is built from it.
        if (TextUtil.isEmpty(packageName)) {
            throw IapExceptions.NULL_PACKAGE_NAME;
        }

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

        // Unlike PurchaseMapper, this requires the currency and token to be non-empty, not merely
        // non-null.
        if (TextUtil.isEmpty(priceCurrencyCode)) {
            throw IapExceptions.NULL_PRICE_CURRENCY_CODE;
        }

        if (TextUtil.isEmpty(accessToken)) {
            throw IapExceptions.NULL_ACCESS_TOKEN;
        }

        if (TextUtil.isEmpty(status)) {
            throw IapExceptions.NULL_PURCHASE_STATUS;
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

        // Without subscription info, expiry stays 0 and originalPaymentId stays null. The linked
        // payment ID is never read here.
        long expiryTime = 0;
        String originalPaymentId = null;
        final SubscriptionInfo subscriptionInfo = userPurchase.getSubscription();

        if (subscriptionInfo != null) {
            originalPaymentId = subscriptionInfo.getOriginalMarketPurchaseId();
            expiryTime = subscriptionInfo.getExpiryTimeMillis();
        }

        // status was checked non-empty above, so the switch in toStatusCode never receives null.
        final int statusCode = toStatusCode(status);
        final String statusDescription = status;
        final String manageUrl = SubscriptionManagementPage.getUrl(packageName, storeCode, productId);

        // Same rule as PurchaseMapper: extras stays null unless iapPayload or gamebasePayload is
        // present, and developerPayload stays in its own field.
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

        // The cast to long drops any fraction; for example, 1200.0 becomes 1200.
        price = (long) userPurchase.getPrice();

        return IapSubscriptionStatus.newBuilder()
                .setStoreCode(storeCode)
                .setPaymentId(paymentId)
                .setOriginalPaymentId(originalPaymentId)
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
                .setStatusCode(statusCode)
                .setStatusDescription(statusDescription)
                .setSubscriptionManagementPageUrl(manageUrl)
                .setExtras(extras)
                .build();
    }

    /**
     * Six statuses share code 0, six others each get their own code, and anything else yields
     * 9999. The switch compares strings exactly, so a status in other letter case, such as
     * "renewed", also falls to 9999.
     */
    private static int toStatusCode(String status) {
        switch (status) {
            case "PAUSE_SCHEDULED":
            case "REPURCHASED":
            case "RECOVERED":
            case "RESTARTED":
            case "PURCHASED":
            case "RENEWED":
                return 0;
            case "PAUSED":
                return 10;
            case "EXPIRED":
                return 13;
            case "ON_HOLD":
                return 5;
            case "CANCELED_SUBSCRIPTION":
                return 3;
            case "IN_GRACE":
                return 6;
            case "REVOKED":
                return 12;
            default:
                // Unknown statuses are not rejected, and the raw string still reaches
                // statusDescription.
                return 9999;
        }
    }
}
