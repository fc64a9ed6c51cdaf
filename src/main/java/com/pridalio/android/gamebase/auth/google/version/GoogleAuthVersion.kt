package com.pridalio.android.gamebase.auth.google.version

/**
 * Version of this module, exposed as a compile-time constant.
 */
object GoogleAuthVersion {
    const val version = "2.83.0"
}
