/*
 * Reads the app key string from the app's own manifest meta-data through PackageManager, and
 * returns null whenever the key cannot be found.
 */
package com.pridalio.android.gamebase.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads the app's Gamebase settings.
 */
public final class AppInfoUtil {

    /**
     * The manifest meta-data that holds the Gamebase app key.
     */
    private static final String META_DATA_APP_KEY = "com.pridalio.android.gamebase.APP_KEY";

    private AppInfoUtil() {
    }

    /**
     * @return the app key from the app's manifest meta-data, or null when it is not set.
     */
    public static String getAppKey( Context context ) {
        try {
            // GET_META_DATA is required; without it metaData comes back null and the method
            // returns null.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo( context.getPackageName(), PackageManager.GET_META_DATA );
            Bundle metaData = info.metaData;
            // Bundle.getString also returns null when the value is not a String, for example a key
            // written as a plain number in the manifest.
            return metaData == null ? null : metaData.getString( META_DATA_APP_KEY );
        } catch ( PackageManager.NameNotFoundException e ) {
            return null;
        }
    }
}
