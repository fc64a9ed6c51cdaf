package com.cynovio.android.iap.core;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.cynovio.android.iap.core";
    public static final String BUILD_TYPE = "release";
    /**
     * Same value as the iapSdkVersion that IapLogger reports.
     */
    public static final String VERSION_NAME = "2.2.0";
}
