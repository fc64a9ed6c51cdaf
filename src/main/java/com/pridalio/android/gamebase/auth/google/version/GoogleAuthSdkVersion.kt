package com.pridalio.android.gamebase.auth.google.version

/**
 * SDK version string, a compile-time constant matching the module version.
 */
object GoogleAuthSdkVersion {
    const val version = "2.83.0"
}
