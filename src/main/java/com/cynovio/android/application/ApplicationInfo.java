/*
 * Reads facts about the app from the given Context on each call, with no caching: the package
 * name, the label resolved through PackageManager, and the package's versionName.
 */
package com.cynovio.android.application;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Facts about the running app.
 */
public final class ApplicationInfo {

    private ApplicationInfo() {
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * The app's label as shown to the user.
     */
    public static String getLabel(Context context) {
        // loadLabel returns a CharSequence, and String.valueOf flattens it to a String.
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    /**
     * The versionName of the app's package; null when it cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            // Flags 0 asks only for the basic package info, which already includes versionName.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
