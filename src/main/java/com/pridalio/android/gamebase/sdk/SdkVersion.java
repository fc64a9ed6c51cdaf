/*
 * Exposes the SDK version as a public static constant string.
 */
package com.pridalio.android.gamebase.sdk;

public class SdkVersion {
    public static final String version = "2.83.0";
}
