/*
 * Offers one static method that ignores both halves and returns null for any input, so every
 * caller must handle a null result.
 */
package com.cynovio.android.util;

/**
 * The joining of the two halves of a hidden string (see {@link #mergeStrings}).
 */
public final class StringMerger {

    private StringMerger() {
    }

    /**
     * The halves given by MobillUrls are hidden server addresses, and this build does not restore
     * them: it returns null, so a URL is reached only through MobillConfig's forced URL.
     */
    public static String mergeStrings(String first, String second) {
        return null;
    }
}
