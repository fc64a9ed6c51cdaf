/*
 * Formats a handled GamebaseException into one error-level log line, e.g. login : auth (3) failed,
 * extras: {step=2}.
 */
package com.pridalio.android.gamebase

import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.base.log.Logger

private const val TAG = "GamebaseReportError"

/**
 * Records an error that was handled where it happened: the place, the error's domain, code and
 * message, and any extra values.
 */
fun reportError(where: String, extras: Map<String, Any>?, exception: GamebaseException) {
    // Null extras and empty extras both add nothing to the line.
    val extraText = if (extras.isNullOrEmpty()) "" else ", extras: $extras"
    Logger.e(TAG, "$where : ${exception.domain} (${exception.code}) ${exception.message}$extraText")
}
