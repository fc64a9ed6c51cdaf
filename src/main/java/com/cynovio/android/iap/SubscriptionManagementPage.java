/*
 * Builds the store link where a user manages a subscription. It returns a Google Play
 * subscriptions-center URL only for the Google store code, and null for every other store.
 */
package com.cynovio.android.iap;

import android.net.Uri;

/**
 * The store page where the user manages a subscription.
 */
final class SubscriptionManagementPage {

    private SubscriptionManagementPage() {
    }

    /**
     * Google Play links to its subscriptions center for the product. ONE store opens its page
     * through its own SDK, so there is no URL for it, nor for any other store: null.
     *
     * @param packageName The app's package name.
     * @param storeCode   The store code ("GG" for Google Play).
     * @param productId   The subscription's product ID.
     * @return The page URL, or null.
     */
    static String getUrl(String packageName, String storeCode, String productId) {
        // Any other code, including null, returns null; calling equals on the constant keeps a
        // null storeCode from throwing.
        if (!IapConfiguration.STORE_GOOGLE.equals(storeCode)) {
            return null;
        }
        return Uri.parse("https://play.google.com/store/account/subscriptions").buildUpon()
                .appendQueryParameter("sku", productId)
                .appendQueryParameter("package", packageName)
                .build()
                .toString();
    }
}
