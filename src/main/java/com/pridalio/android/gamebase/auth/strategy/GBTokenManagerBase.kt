package com.pridalio.android.gamebase.auth.strategy

import com.pridalio.android.gamebase.base.GamebaseError
import com.pridalio.android.gamebase.token.TokenManager
import com.pridalio.android.gamebase.tokeninfo.TokenInfo
import kotlinx.coroutines.delay

abstract class GBTokenManagerBase : TokenManager {
    private var loggedInInfo = TokenInfo()
    private var processing = false

    /**
     * @param info 현재 인증 정보 입니다.
     */
    protected fun setLoggedInInfo(info: TokenInfo) {
        loggedInInfo = info
    }

    /**
     * @return 현재 인증 정보를 반환합니다.
     */
    protected fun getLoggedInInfo(): TokenInfo {
        return loggedInInfo
    }

    /**
     * @return 현재 인증 정보를 반환합니다.
     */
    override fun getLastLoggedInInfo(): TokenInfo {
        return loggedInInfo
    }

    protected fun setProcessing(processing: Boolean) {
        this.processing = processing
    }

    override fun isProcessing(): Boolean {
        return processing
    }

    /**
     * Polls every 200 ms until processing ends or the budget runs out. For example, 5 seconds
     * gives at most 25 polls.
     */
    override suspend fun waitAndGetLastLoggedInInfo(maxWaitingSeconds: Int): Result<TokenInfo> {
        // A budget of zero or less skips the loop; error 101 then comes only if processing is
        // still on.
        var timeoutMs = maxWaitingSeconds * 1000
        val pollIntervalMs = 200
        var interruption: InterruptedException? = null

        while (isProcessing() && timeoutMs > 0) {
            try {
                delay(pollIntervalMs.toLong())
                timeoutMs -= pollIntervalMs
            } catch (e: InterruptedException) {
                interruption = e
                break
            }
        }

        if (interruption != null) {
            return Result.failure(
                GamebaseError.newError(
                        GBTokenManagerBase::class.java.name,
                        999, interruption
                )
            )
        }
        // The processing state decides, so processing that ends on the final poll still succeeds.
        return if (!isProcessing()) {
            Result.success(getLastLoggedInInfo())
        } else {
            Result.failure(
                GamebaseError.newErrorWithAppendMessage(
                        GBTokenManagerBase::class.java.name,
                        101, "Process is not finished yet."
                )
            )
        }
    }
}
