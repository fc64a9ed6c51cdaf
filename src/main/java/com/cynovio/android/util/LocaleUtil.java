/*
 * Returns the country part of the JVM's default locale, read fresh on every call so that a locale
 * change is seen at once.
 */
package com.cynovio.android.util;

import java.util.Locale;

/**
 * Locale helpers.
 */
public final class LocaleUtil {

    private LocaleUtil() {
    }

    /**
     * The country code of the default locale (e.g. "KR"); empty when the locale has none.
     */
    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }
}
