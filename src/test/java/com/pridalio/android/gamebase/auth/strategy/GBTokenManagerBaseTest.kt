/*
 * Tests waitAndGetLastLoggedInInfo through the LoginTokenManager subclass. The wait gives the
 * token that the login hands over when the login ends in time. It fails with GamebaseException
 * code 101 while the login is still processing after the budget.
 */
package com.pridalio.android.gamebase.auth.strategy

import com.pridalio.android.gamebase.base.GamebaseException
import com.pridalio.android.gamebase.tokeninfo.TokenInfo
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class GBTokenManagerBaseTest {

    @Test
    fun waitReturnsTheTokenOnceTheLoginEnds() = runBlocking<Unit> {
        val manager = LoginTokenManager()
        val token = TokenInfo()
        manager.onLoginStarted()
        launch {
            // runBlocking runs this child on the test's own thread, so the wait below must suspend
            // rather than block, or the login could not finish.
            delay(500)
            manager.onLoginFinished(token)
        }

        assertSame(token, manager.waitAndGetLastLoggedInInfo(5).getOrThrow())
        // Nothing is processing now, so even a budget of zero gives the token.
        assertSame(token, manager.waitAndGetLastLoggedInInfo(0).getOrThrow())
    }

    @Test
    fun waitGivesError101WhenTheLoginDoesNotEndInTime() = runBlocking<Unit> {
        val manager = LoginTokenManager()
        manager.onLoginStarted()

        val error = manager.waitAndGetLastLoggedInInfo(1).exceptionOrNull() as GamebaseException
        assertEquals(101, error.code)
    }
}
