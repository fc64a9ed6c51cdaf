/*
 * Contract for reading the last login's token, either at once or through a suspend call that first
 * waits for a login in progress.
 */
package com.pridalio.android.gamebase.token

import com.pridalio.android.gamebase.tokeninfo.TokenInfo

/**
 * Keeps the token of the last login, and tells whether a login is in progress.
 */
interface TokenManager {
    fun getLastLoggedInInfo(): TokenInfo

    fun isProcessing(): Boolean

    /**
     * Waits at most maxWaitingSeconds for a login in progress to end, then gives its token.
     */
    suspend fun waitAndGetLastLoggedInInfo(maxWaitingSeconds: Int): Result<TokenInfo>
}
