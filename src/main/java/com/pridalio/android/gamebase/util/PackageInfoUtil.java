/*
 * Fetches PackageInfo through the overload that each API level expects, and passes
 * NameNotFoundException on to the caller.
 */
package com.pridalio.android.gamebase.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Package look-ups in the form each Android version asks for.
 */
public final class PackageInfoUtil {

    private PackageInfoUtil() {
    }

    @SuppressWarnings( "deprecation" )
    public static PackageInfo getPackageInfoCompat( PackageManager packageManager, String packageName, int flags )
            throws PackageManager.NameNotFoundException {
        // From API 33 the int-flags overload is deprecated, so the flags are wrapped in
        // PackageInfoFlags. Older devices lack that type and use the int form, whose deprecation
        // warning the annotation hides.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
            return packageManager.getPackageInfo( packageName, PackageManager.PackageInfoFlags.of( flags ) );
        }
        return packageManager.getPackageInfo( packageName, flags );
    }
}
