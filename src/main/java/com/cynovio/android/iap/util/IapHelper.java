/*
 * Static helpers for the store code: a country code for requests, product-type tests and a
 * conversion from a micros amount to a float price. The class holds no state and cannot be
 * instantiated.
 */
package com.cynovio.android.iap.util;

import android.content.Context;

import com.cynovio.android.iap.IapProduct;
import com.cynovio.android.telephony.TelephonyInfo;
import com.cynovio.android.util.LocaleUtil;
import com.cynovio.android.util.TextUtil;

/**
 * Helpers shared by the store layers.
 */
public final class IapHelper {

    private IapHelper() {
    }

    /**
     * The SIM country, else the locale's country, else "ZZ" (unknown).
     *
     * @param context A context.
     * @return The 2-letter country code.
     */
    public static String getCountryCode(Context context) {
        // Null and empty both fall through, because TextUtil.isEmpty treats them alike, so a
        // missing telephony service and a SIM with no country both go on to the locale.
        String countryCode = TelephonyInfo.getSimCountryIso(context);
        if (TextUtil.isEmpty(countryCode)) {
            countryCode = LocaleUtil.getCountry();
        }
        if (TextUtil.isEmpty(countryCode)) {
            countryCode = "ZZ";
        }
        return countryCode;
    }

    public static boolean isConsumable(IapProduct product) {
        // The constant comes first, so a null product type gives false instead of throwing, and
        // the match ignores case, so consumable also counts.
        return "CONSUMABLE".equalsIgnoreCase(product.getProductType());
    }

    public static boolean isAutoRenewable(IapProduct product) {
        return "AUTO_RENEWABLE".equalsIgnoreCase(product.getProductType());
    }

    public static boolean isConsumableAutoRenewable(IapProduct product) {
        return "CONSUMABLE_AUTO_RENEWABLE".equalsIgnoreCase(product.getProductType());
    }

    /**
     * @param micros A price in micro-units, e.g. 1990000.
     * @return The price, e.g. 1.99.
     */
    public static float priceFloatValueOfMicros(long micros) {
        // Dividing by a double keeps the fraction that long division would drop (1500 gives
        // 0.0015, not 0); the cast to float then rounds to about seven significant digits.
        return (float) (micros / 1000000d);
    }
}
