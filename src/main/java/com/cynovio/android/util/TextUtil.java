/*
 * Null-tolerant string checks: isEmpty treats null and zero length alike, and emptyStringIfNull
 * maps null to an empty string.
 */
package com.cynovio.android.util;

/**
 * String helpers.
 */
public final class TextUtil {

    private TextUtil() {
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static String emptyStringIfNull(String text) {
        return text == null ? "" : text;
    }
}
