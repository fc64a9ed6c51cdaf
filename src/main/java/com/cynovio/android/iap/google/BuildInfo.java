package com.cynovio.android.iap.google;

/**
 * Library build information.
 */
public final class BuildInfo {

    /**
     * Name of the library.
     */
    public static final String LIBRARY_PACKAGE_NAME = "com.cynovio.android.iap.google";

    /**
     * Version name of the library.
     */
    public static final String VERSION_NAME = "2.2.0";

    /**
     * Build type of the library.
     */
    public static final String BUILD_TYPE = "release";

    /**
     * Debugging switch for the library.
     */
    public static final boolean DEBUG = false;
}
